/*
 * Static wrappers over android.util.Log that write every message under TAG, except the
 * two-argument trace, which takes the caller's tag. Several methods are aliases at the same level:
 * log(String) and d both write debug, and logObject just calls json.
 */
package com.renvorio.android.arziroqrplus.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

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

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message, Throwable error) {
        Log.w(TAG, message, error);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    /** The object as JSON, or as its text where it does not convert (a system service). */
    public static void json(Object object) {
        try {
            // When Gson fails with JsonIOException, the object's toString is logged instead; any
            // other exception from Gson is not caught and reaches the caller.
            Log.d(TAG, new Gson().toJson(object));
        } catch (JsonIOException e) {
            Log.d(TAG, String.valueOf(object));
        }
    }

    public static void log(Object[] parts) {
        Log.d(TAG, java.util.Arrays.toString(parts));
    }

    public static void trace(String message) {
        Log.v(TAG, message);
    }

    public static void trace(String tag, String message) {
        Log.v(tag, message);
    }

    public static void logObject(Object object) {
        json(object);
    }

    public static void logFailure(String message) {
        Log.w(TAG, message);
    }
}
