package com.renvorio.android.arziroqrplus.ui.activity;

import android.content.DialogInterface;

import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;

/**
 * This is the accept button of the terms dialog.
 */
class SplashActivity$2 implements DialogInterface.OnClickListener{
    public final SplashActivity activity;

    public SplashActivity$2(SplashActivity activity){
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // This flag is stored before the flow starts, so shouldShowTermsDialog can skip the dialog
        // on later launches.
        SharedPreferencesHelper.putBoolean(activity.appContext, "TERMS_WARNING_DIALOG_SHOWN_BEFORE", true);
        activity.startSplashFlow();
    }
}
