package com.melletra.mobile.android_sdk.util;

import android.content.Context;

import com.melletra.mobile.android_sdk.def.CameraApiVersion;

/**
 * The per-device settings the camera managers read: no enforced camera API, no dummy output, and
 * zoom as consistent as the stored preference says.
 */
public class ModelSettingsManager {
    private final Context context;

    public ModelSettingsManager(Context context) {
        this.context = context;
    }

    public CameraApiVersion getEnforcedCameraApi() {
        // Always NONE: no device gets a camera API forced.
        return CameraApiVersion.NONE;
    }

    public boolean isZoomConsistent() {
        return SharedPreferencesHelper.isZoomConsistent(context);
    }

    public boolean getUsesDummyOutput() {
        // Always false: managers built with these settings never use a dummy output.
        return false;
    }
}
