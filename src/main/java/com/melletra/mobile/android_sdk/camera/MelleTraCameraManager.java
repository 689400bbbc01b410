/*
 * Chooses between the two camera APIs by reading the camera2 characteristics of the back camera,
 * without opening any camera.
 */
package com.melletra.mobile.android_sdk.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;

import com.melletra.mobile.android_sdk.def.CameraApiVersion;

/**
 * Chooses the camera API for a device.
 */
public final class MelleTraCameraManager {
    private MelleTraCameraManager() {
    }

    /**
     * Camera 2 where the back camera supports more than the legacy level, camera 1 otherwise
     * (no back camera, or a legacy one).
     */
    public static CameraApiVersion getPreferredCameraApi(Activity activity) throws CameraAccessException {
        android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Only the first back-facing id in list order decides. A missing hardware level counts as
        // legacy, so every other reported level gives CAMERA_V2. CameraAccessException from the
        // list or the characteristics passes to the caller.
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                return level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                        ? CameraApiVersion.CAMERA_V2 : CameraApiVersion.CAMERA_V1;
            }
        }
        return CameraApiVersion.CAMERA_V1;
    }
}
