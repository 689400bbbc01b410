/*
 * Provides an init step whose callback always reports success.
 */
package com.renvorio.android.arziroqrplus;

import android.app.Activity;

public final class ABUtils {
    public interface AbUtilsCallback {
        void onFail();

        void onOk();
    }

    /**
     * Calls onOk synchronously, before returning; activity is not read.
     */
    public void init(Activity activity, AbUtilsCallback callback) {
        callback.onOk();
    }
}
