package com.renvorio.android.arziroqrplus.ui.activity;

import android.content.DialogInterface;

/**
 * This is the decline button of the terms dialog.
 */
class SplashActivity$1 implements DialogInterface.OnClickListener{
    public final SplashActivity activity;

    public SplashActivity$1(SplashActivity activity){
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // Declining closes the splash without starting MainActivity or recording any acceptance.
        activity.finish();
    }
}
