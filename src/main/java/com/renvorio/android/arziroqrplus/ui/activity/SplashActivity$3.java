package com.renvorio.android.arziroqrplus.ui.activity;

import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * This task delays the OK button's fade-in until 600 ms after the checkbox fade begins, which is
 * when that 600 ms fade has finished.
 */
class SplashActivity$3 extends AsyncTask<Void, Void, Void> {
    public final SplashActivity activity;

    public SplashActivity$3(SplashActivity activity){
        this.activity = activity;
    }

    public final Void doInBackground(Void[] params) {
        try {
            // An interruption only cuts the delay short. The fade still runs in onPostExecute.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This runs on the UI thread. It uses splashOkButton, which startSplashFlow has already
     * assigned before running this task.
     */
    public final void onPostExecute(Void v) {
        super.onPostExecute(v);
        AlphaAnimation okButtonFadeIn = new AlphaAnimation(0.0f, 1.0f);
        okButtonFadeIn.setDuration(600);
        activity.splashOkButton.setVisibility(View.INVISIBLE);
        activity.splashOkButton.setAnimation(okButtonFadeIn);
        activity.splashOkButton.setVisibility(View.VISIBLE);
    }
}
