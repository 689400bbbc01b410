package com.melletra.mobile.android_sdk.camera;

import android.os.Message;

/**
 * A camera manager: it gets back, on the main thread, the results its processing threads send.
 */
public interface CameraManager {
    /**
     * Called on the main thread by ProcessHandler for each message sent to it.
     */
    void manageCamResult(Message msg);
}
