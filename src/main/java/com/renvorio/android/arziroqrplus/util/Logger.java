package com.renvorio.android.arziroqrplus.util;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public final class Logger {

    public static final String TAG = "ArziroQR";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void b(String message) {
        Log.i(TAG, message);
    }

    public static void b(String message, Throwable error) {
        Log.w(TAG, message, error);
    }
}
