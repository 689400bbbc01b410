package com.melletra.mobile.android_sdk.util;

import android.util.Log;

/** Passes messages sent through this class to an optional interceptor. */
public class STLogger {
    /**
     * Receives each wtf message as its tag, its message, the stack trace text, and a pre-formatted
     * string combining the three.
     */
    public interface Interceptor {
        /**
         * Notification of an intercepted message.
         */
        void onIntercept(String tag, String message, String stack, String str);
    }

    private static Interceptor sInterceptor;

    /**
     * This method is synchronized on the class, so only one interception runs at a time across all
     * threads.
     */
    private static synchronized void intercept(
            String tag, String message, String stack, String str) {
        Interceptor interceptor = sInterceptor;
        if (interceptor == null) {
            return;
        }
        // A log in the Interceptor should not trigger another Interceptor callback or it could loop.
        sInterceptor = null;
        interceptor.onIntercept(tag, message, stack, str);
        // If onIntercept throws, this line is skipped and the interceptor stays cleared.
        sInterceptor = interceptor;
    }

    public static synchronized void restoreDefaultSetting() {
        sInterceptor = null;
    }

    /**
     * Sets an optional interceptor for sent messages, overriding any previous value.
     *
     * null can be passed to stop intercepting messages.
     */
    public static synchronized void setInterceptor(Interceptor interceptor) {
        sInterceptor = interceptor;
    }

    public static void wtf(String tag, String str) {
        intercept(tag, str, null, format(tag, str, null));
    }

    public static void wtf(String tag, String str, Throwable tr) {
        String stackTrace = getStackString(tr);
        intercept(tag, str, stackTrace, format(tag, str, stackTrace));
    }

    public static void wtf(String tag, Throwable tr) {
        String stackTrace = getStackString(tr);
        intercept(tag, null, stackTrace, format(tag, null, stackTrace));
    }

    private STLogger() {}

    private static String format(String tag, String str, String stack) {
        // A null message or stack is printed as the text "null", for example "tag\nnull\nstack".
        return String.format("%s\n%s\n%s", tag, str, stack);
    }

    private static String getStackString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }
}
