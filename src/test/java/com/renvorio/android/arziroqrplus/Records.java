package com.renvorio.android.arziroqrplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import com.melletra.mobile.android_sdk.camera.CameraInstance;
import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.renvorio.android.arziroqrplus.mvp.models.LocalResultBean;
import com.renvorio.android.arziroqrplus.mvp.models.LocationData;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordDao_Impl;
import com.renvorio.android.arziroqrplus.ui.fragments.CameraFragment;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test records written through the generated DAO, as the app writes them.
 */
public final class Records {
    private Records() {
    }

    /** The permissions the scan screen asks for. */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The user has allowed the camera and the location, and the device's camera reports zoom as
     * devices do: zoom supported, ratios 1x, 2x and 4x (Robolectric's own reports none). Robolectric
     * keeps camera 0's parameters and hands them to the app's later Camera.open. (Tests that open
     * the scan screen also take ShadowPreviewSurfaceView.)
     */
    public static void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 2);
        parameters.set("zoom-ratios", "100,200,400");
        camera.release();
    }

    /** The camera that the scan screen's manager has open (null when none is). */
    public static Camera camera(CameraFragment scan) throws Exception {
        return camera(field(scan, "cameraManager"));
    }

    /** The camera that a camera manager has open (null when none is). */
    public static Camera camera(Object manager) throws Exception {
        return ((CameraInstance) field(manager, "cameraInstance")).getCamera();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static DBHistoryRecordDao_Impl dao() {
        return (DBHistoryRecordDao_Impl) ((MainApplication) RuntimeEnvironment.getApplication())
                .database.DBHistoryRecordDao();
    }

    public static DBHistoryRecordBean record(String message, LocationData location) {
        CodeData2D code = new CodeData2D();
        code.setMessage(message);
        DBHistoryRecordBean record = new DBHistoryRecordBean();
        record.setUuid(message);
        record.setImgTimeStamp("2026-12-12 10:00:00");
        record.setLocalResultBean(new LocalResultBean(code, location));
        return record;
    }

    public static long insert(DBHistoryRecordBean record) {
        // in a transaction, as Room's own DAO methods write, so the history's observers hear of it
        return ((MainApplication) RuntimeEnvironment.getApplication()).database.runInTransaction(
                () -> dao().get__insertionAdapterOfDBHistoryRecordBean().insertAndReturnId(record));
    }

    /** Runs the main looper until the condition holds (the history is read on another thread). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
