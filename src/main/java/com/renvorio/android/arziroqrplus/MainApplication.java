package com.renvorio.android.arziroqrplus;

import android.app.Application;
import android.content.Context;

import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;

import java.util.UUID;

/**
 * The application: holds what the screens share and sets up the install on the splash's flow.
 */
public class MainApplication extends Application {

    /** The key that the terms dialog's accept button stores. */
    public static final String TERMS_WARNING_DIALOG_SHOWN_BEFORE = "TERMS_WARNING_DIALOG_SHOWN_BEFORE";

    /** The terms dialog shows until its accept button has been tapped once. */
    public static boolean shouldShowTermsDialog(Context context) {
        return !SharedPreferencesHelper.getBoolean(context, TERMS_WARNING_DIALOG_SHOWN_BEFORE, false);
    }

    /** Runs on every pass of the splash flow; the install id is set once, when it is missing. */
    public void initialize() {
        if (SharedPreferencesHelper.getUuid(this) == null) {
            SharedPreferencesHelper.setUuid(this, UUID.randomUUID().toString());
        }
    }
}
