/*
 * A static-only helper that makes a LENGTH_SHORT Toast of the given text and shows it at once.
 */
package com.renvorio.android.arziroqrplus.ui.views;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's short notices.
 */
public final class MyToast {
    private MyToast() {
    }

    public static void shortShow(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
