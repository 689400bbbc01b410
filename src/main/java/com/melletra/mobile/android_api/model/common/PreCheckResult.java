/*
 * Holds the result of a pre-check call as read by Gson: the exists flag, activation and training
 * status codes, a blur threshold adjustment, a settings key and a nested AuthSettings block. The
 * setters let callers build or change the same values by hand. Fields absent from the JSON keep
 * their Java defaults of false, 0 or null.
 */
package com.melletra.mobile.android_api.model.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PreCheckResult {
    @Expose
    @SerializedName("exists")
    private boolean exists;

    @Expose
    @SerializedName("activation_status")
    private int activationStatus;

    @Expose
    @SerializedName("training_status")
    private int trainingStatus;

    @Expose
    @SerializedName("blur_threshold_adjustment")
    private int blurThresholdAdjustment;

    @Expose
    @SerializedName("settings_key")
    private String settingsKey;

    /**
     * Null when the response has no auth_settings object, so callers must check it before reading.
     */
    @Expose
    @SerializedName("auth_settings")
    private AuthSettings authSettings;

    public int getActivationStatus() {
        return activationStatus;
    }

    public AuthSettings getAuthSettings() {
        return authSettings;
    }

    public int getBlurThresholdAdjustment() {
        return blurThresholdAdjustment;
    }

    public String getSettingsKey() {
        return settingsKey;
    }

    public int getTrainingStatus() {
        return trainingStatus;
    }

    public boolean isExists() {
        return exists;
    }

    public void setActivationStatus(int activationStatus) {
        this.activationStatus = activationStatus;
    }

    public void setAuthSettings(AuthSettings authSettings) {
        this.authSettings = authSettings;
    }

    public void setBlurThresholdAdjustment(int blurThresholdAdjustment) {
        this.blurThresholdAdjustment = blurThresholdAdjustment;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void setSettingsKey(String settingsKey) {
        this.settingsKey = settingsKey;
    }

    public void setTrainingStatus(int trainingStatus) {
        this.trainingStatus = trainingStatus;
    }

    /**
     * Nested block under auth_settings. Its blur_threshold_adjustment is a separate JSON value
     * from the top-level one, and this code never copies one into the other. encodedParameters is
     * kept exactly as the string received.
     */
    public static class AuthSettings {
        @Expose
        @SerializedName("blur_threshold_adjustment")
        private int blurThresholdAdjustment;

        @Expose
        @SerializedName("encoded_parameters")
        private String encodedParameters;

        public int getBlurThresholdAdjustment() {
            return blurThresholdAdjustment;
        }

        public String getEncodedParameters() {
            return encodedParameters;
        }

        public void setBlurThresholdAdjustment(int blurThresholdAdjustment) {
            this.blurThresholdAdjustment = blurThresholdAdjustment;
        }

        public void setEncodedParameters(String encodedParameters) {
            this.encodedParameters = encodedParameters;
        }
    }
}
