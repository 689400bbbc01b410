package com.melletra.mobile.android_sdk.def;

/**
 * Which Android camera API a manager drives; NONE leaves the choice to the device.
 */
public enum CameraApiVersion {
    /**
     * ModelSettingsManager always returns this, so no device gets an API forced.
     */
    NONE,
    CAMERA_V1,
    CAMERA_V2
}
