/*
 * Sends debug messages to Android's log, under the library's fixed tag or under one the caller
 * passes.
 */
package com.melletra.mobile.android_sdk.util;

import android.util.Log;

/**
 * The library's debug log.
 */
public final class Logger {
    private static final String TAG = "MelleTraSDK";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
