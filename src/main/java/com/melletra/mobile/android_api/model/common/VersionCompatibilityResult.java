/*
 * Holds a version compatibility response as read by Gson: status, detail, error code, the
 * requested version, and a Versions block with the default and supported version numbers. There
 * are no setters, so values come only from deserialization.
 */
package com.melletra.mobile.android_api.model.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VersionCompatibilityResult {
    @Expose
    @SerializedName("detail")
    private String detail;

    @Expose
    @SerializedName("error_code")
    private String errorCode;

    @Expose
    @SerializedName("requested")
    private String requested;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("versions")
    private Versions versions;

    public String getDetail() {
        return detail;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getRequested() {
        return requested;
    }

    public String getStatus() {
        return status;
    }

    public Versions getVersions() {
        return versions;
    }

    public class Versions {
        @Expose
        @SerializedName("default")
        private int defaultVersion;

        /**
         * Stays null, not empty, when the response has no supported list.
         */
        @Expose
        @SerializedName("supported")
        private List<Integer> supportedVersions = null;

        /**
         * Returns 0 when the default key is absent.
         */
        public int getDefault() {
            return defaultVersion;
        }

        public List<Integer> getSupported() {
            return supportedVersions;
        }
    }
}
