package com.renvorio.android.arziroqrplus.network;

/**
 * Told when a request is not sent because the device has no network connection.
 */
public interface NetworkLimitedCallbackListener {
    /**
     * Called on the caller's thread, before any request is built.
     */
    void onLimited();
}
