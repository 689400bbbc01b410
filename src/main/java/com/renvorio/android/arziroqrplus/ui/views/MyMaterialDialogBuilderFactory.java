/*
 * A static-only holder whose get returns a plain MaterialDialog.Builder for the given context with
 * nothing preset; callers configure and show the dialog.
 */
package com.renvorio.android.arziroqrplus.ui.views;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog builders in the app's style.
 */
public final class MyMaterialDialogBuilderFactory {
    private MyMaterialDialogBuilderFactory() {
    }

    public static MaterialDialog.Builder get(Context context) {
        return new MaterialDialog.Builder(context);
    }
}
