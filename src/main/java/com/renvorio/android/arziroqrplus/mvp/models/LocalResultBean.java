/*
 * Pairs the decoded code of one scan with the place it was made; LocalResultConverter turns the
 * pair into JSON text and back.
 */
package com.renvorio.android.arziroqrplus.mvp.models;

import com.melletra.mobile.android_sdk.core.CodeData2D;

/**
 * What a scan read and where it was made.
 */
public class LocalResultBean {
    private CodeData2D qrCodeData;
    /**
     * Null when no location was known at scan time.
     */
    private LocationData localData;

    public LocalResultBean(CodeData2D qrCodeData, LocationData localData) {
        this.qrCodeData = qrCodeData;
        this.localData = localData;
    }

    public CodeData2D getQrCodeData() {
        return qrCodeData;
    }

    public void setQrCodeData(CodeData2D qrCodeData) {
        this.qrCodeData = qrCodeData;
    }

    public LocationData getLocalData() {
        return localData;
    }
}
