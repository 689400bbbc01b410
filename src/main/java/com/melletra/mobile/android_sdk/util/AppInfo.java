package com.melletra.mobile.android_sdk.util;

/**
 * The calling app's version, as requests report it.
 */
public class AppInfo {
    private final String versionName;

    public AppInfo(String versionName) {
        // Null passes through; HttpHelper fills this from the package manager.
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }
}
