package com.melletra.mobile.android_sdk.util;

import android.app.Activity;
import android.graphics.Point;

/**
 * Facts about the device.
 */
public final class SystemUtils {
    private SystemUtils() {
    }

    /** The size of the default display, in pixels. */
    public static Point getDefaultDisplaySize(Activity activity) {
        Point size = new Point();
        // getRealSize counts the system bars too, so this can be larger than the app's window.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }
}
