package com.melletra.mobile.android_sdk.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands each message sent from a processing thread to its manager, on the main thread.
 */
public class ProcessHandler<T extends CameraManager> extends Handler {
    private final T manager;

    public ProcessHandler(T manager) {
        // The main looper means manageCamResult always runs on the UI thread, whichever thread
        // sends. The handler keeps a strong reference to the manager.
        super(Looper.getMainLooper());
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        manager.manageCamResult(msg);
    }
}
