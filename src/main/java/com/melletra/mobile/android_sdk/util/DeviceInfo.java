package com.melletra.mobile.android_sdk.util;

import android.os.Build;

/**
 * Holds a snapshot of device properties that is read once at construction. The values are not
 * refreshed if the system changes them later.
 */
public class DeviceInfo {

    private String model;           // Device model.
    private String os;              // Device's Operating System of the device.
    private String osVersion;       // Device's Operating System version.
    private String kernelVersion;   // Device's Kernel version.
    private String imei;            // Device's IMEI number.


    /**
     * Access point to retrieving the device info. Minimal information.
     * @return  DeviceInfo object.
     */
    public static DeviceInfo getDeviceInfo() {
        // Return Device Informations.
        return new DeviceInfo();
    }

    /**
     * Access point to retrieving the device info. Including IMEI number.
     * @return  DeviceInfo object.
     */
    public static DeviceInfo getDeviceInfo(String imeiNumber) {
        // Return Device Informations.
        return new DeviceInfo(imeiNumber);
    }

    /**
     * Constructor for DeviceInfo.
     */
    public DeviceInfo(){
        // The IMEI stays null with this constructor. Only the overload that takes an IMEI, or
        // setImei, fills it in.
        this.model = Build.MODEL;
        // The kernel version comes from the JVM system property, not from android.os.Build.
        // System.getProperty returns null if the property is not set.
        this.kernelVersion = System.getProperty("os.version");
        // The OS name is a fixed literal, so every instance reports the same OS unless setOs
        // overrides it.
        this.os = "android";
        this.osVersion = Build.VERSION.RELEASE;
    }

    /**
     * Constructor for DeviceInfo with IMEI number.
     */
    public DeviceInfo(String imeiNumber){
        // The argument is stored as given. A null here leaves the IMEI unset, just like the
        // no-argument constructor.
        this.imei = imeiNumber;
        this.model = Build.MODEL;
        this.kernelVersion = System.getProperty("os.version");
        this.os = "android";
        this.osVersion = Build.VERSION.RELEASE;
    }

    /**
     * Getter for IMEI number.
     * @return  String with device's IMEI number.
     */
    public String getImei() {
        return imei;
    }

    /**
     * Getter for Kernel version for the operating system.
     * @return  String with kernel version.
     */
    public String getKernelVersion() {
        return kernelVersion;
    }

    /**
     * Getter for device's model name.
     * @return  String with model name.
     */
    public String getModel() {
        return model;
    }

    /**
     * Getter for device operating system.
     * @return String with the operating system (android).
     */
    public String getOs() {
        return os;
    }

    /**
     * Getter for operating system's version.
     * @return  String with version.
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Setter for IMEI number.
     * @param imei String with IMEI number.
     */
    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Setter for Kernel version.
     * @param kernelVersion String with Kernel version.
     */
    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    /**
     * Setter for device model name.
     * @param model String with model name.
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Setter for operating system name.
     * @param os Operating system name (e.g. "android").
     */
    public void setOs(String os) {
        this.os = os;
    }

    /**
     * Setter for operating system version.
     * @param osVersion String with version.
     */
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
