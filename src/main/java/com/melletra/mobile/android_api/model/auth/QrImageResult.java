/*
 * Holds the single message string from a QR image response; the constructor sets it and
 * getResultMessage reads it.
 */
package com.melletra.mobile.android_api.model.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class QrImageResult {
    @Expose
    @SerializedName("message")
    private final String message;


    public QrImageResult(String message) {
        this.message = message;
    }

    public String getResultMessage() {
        return message;
    }
}
