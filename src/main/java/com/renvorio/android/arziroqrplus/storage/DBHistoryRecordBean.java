/*
 * Holds one saved scan: its id, network and notice states, the cropImg and baseImg strings with
 * their sync flags, a timestamp, a random id, a selection flag and the scan's result. The scan
 * screen fills in the timestamp, random id and result, and DBHelper.insert then sets the id. Plain
 * getters and setters with no checks.
 */
package com.renvorio.android.arziroqrplus.storage;

import com.renvorio.android.arziroqrplus.mvp.models.LocalResultBean;
import com.renvorio.android.arziroqrplus.mvp.models.OfflineScanNotificationState;
import com.renvorio.android.arziroqrplus.mvp.models.WifiStatusType;

/**
 * One saved scan, a row of the DBHistoryRecordBean table.
 */
public class DBHistoryRecordBean {
    /**
     * Null until DBHelper.insert sets it from the new row's id.
     */
    private Long id;
    private WifiStatusType wifiStatus;
    private OfflineScanNotificationState readState;
    private String cropImg;
    /**
     * Boolean rather than boolean, so an unknown state stays null, distinct from false;
     * ScanTransferStateConverter keeps that null as null text.
     */
    private Boolean cropSync;
    private String baseImg;
    private Boolean baseSync;
    /**
     * The scan screen writes it as "yyyy-MM-dd HH:mm:ss" in the root locale, so sorting the text
     * also sorts by time.
     */
    private String imgTimeStamp;
    /**
     * A random UUID for each record, set by the scan screen, separate from the database id.
     */
    private String uuid;
    private boolean isSelected;
    private LocalResultBean localResultBean;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public WifiStatusType getWifiStatus() {
        return wifiStatus;
    }

    public void setWifiStatus(WifiStatusType wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    public OfflineScanNotificationState getReadState() {
        return readState;
    }

    public void setReadState(OfflineScanNotificationState readState) {
        this.readState = readState;
    }

    public String getCropImg() {
        return cropImg;
    }

    public void setCropImg(String cropImg) {
        this.cropImg = cropImg;
    }

    public Boolean getCropSync() {
        return cropSync;
    }

    public void setCropSync(Boolean cropSync) {
        this.cropSync = cropSync;
    }

    public String getBaseImg() {
        return baseImg;
    }

    public void setBaseImg(String baseImg) {
        this.baseImg = baseImg;
    }

    public Boolean getBaseSync() {
        return baseSync;
    }

    public void setBaseSync(Boolean baseSync) {
        this.baseSync = baseSync;
    }

    public String getImgTimeStamp() {
        return imgTimeStamp;
    }

    public void setImgTimeStamp(String imgTimeStamp) {
        this.imgTimeStamp = imgTimeStamp;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public LocalResultBean getLocalResultBean() {
        return localResultBean;
    }

    public void setLocalResultBean(LocalResultBean localResultBean) {
        this.localResultBean = localResultBean;
    }
}
