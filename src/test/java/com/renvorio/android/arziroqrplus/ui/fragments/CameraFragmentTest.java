/*
 * Robolectric tests for MainActivity's camera screen. openScan builds the activity with the camera
 * allowed, takes the camera from the CameraFragment and stores its preview size. frame builds NV21
 * frames of that size, and show feeds one to the shadow camera's preview callback, waits for its
 * buffer to come back, then drains the main looper. The tests check what a read leaves in the
 * database, the toast and the fragment stack. They also cover frames that arrive during a read, a
 * camera that fails to open, a refused permission and the how-to-use button.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.melletra.android.st.R;
import com.melletra.mobile.android_sdk.Codes;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.Records;
import com.renvorio.android.arziroqrplus.mvp.view.ScanResultFakeURLFragment;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Every test here runs with ShadowPreviewSurfaceView, so the preview holder reports that its
 * surface was created and sized, and the fragment can start previewing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPreviewSurfaceView.class)
public class CameraFragmentTest {
    /**
     * Set by openScan. width and height are the camera's preview size, which frame needs to size
     * its buffer.
     */
    private MainActivity activity;
    private Camera camera;
    private int width;
    private int height;

    private void openScan() throws Exception {
        Records.allowCamera();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup, including the surface callbacks that
        // ShadowPreviewSurfaceView posts, before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        CameraFragment scan = (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
        camera = Records.camera(scan);
        // The preview size comes from the camera's own parameters, so built frames match the
        // buffers the fragment expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
    }

    /** An NV21 frame whose Y plane holds the QR code (or nothing), centred. */
    private byte[] frame(String text) throws Exception {
        // NV21 is a full Y plane of width*height bytes followed by interleaved VU at half that
        // size. For example, 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 255 everywhere makes an all-white picture, and the chroma tail is then set to the
        // neutral 128.
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        if (text != null) {
            // The code's side is the shorter dimension, so it fits. Its rows start at the top row
            // and are shifted right by (width - side) / 2; for 640×480, side is 480 and the shift
            // is 80.
            int side = Math.min(width, height);
            byte[] code = Codes.grey(text, BarcodeFormat.QR_CODE, side);
            for (int y = 0; y < side; y++) {
                // Copies grey row y of the side×side image into luma row y of the frame.
                System.arraycopy(code, y * side, frame, y * width + (width - side) / 2, side);
            }
        }
        return frame;
    }

    private void show(byte[] frame) throws Exception {
        // Counts the buffers handed back so far; the wait below needs one more than this.
        int buffers = shadowOf(camera).getAddedCallbackBuffers().size();
        shadowOf(camera).invokePreviewCallback(frame);
        // the frame is read on its own thread, which hands the buffer back when it is done
        Records.waitFor(() -> shadowOf(camera).getAddedCallbackBuffers().size() > buffers);
        // Lets any work the read posted to the main thread run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anStLinkIsSavedAndShownAndScanningGoesOn() throws Exception {
        openScan();
        assertTrue(shadowOf(camera).isPreviewing());
        // A link on the st4.ch path whose id comes from Codes. It is expected to be saved, shown
        // as a toast with its full text and stored with corners, while CameraFragment stays shown.
        String link = "https://st4.ch/Q/" + Codes.codeId(Codes.params(new int[]{6, 200}, new int[]{10, 8}));
        show(frame(link));
        assertEquals(1, DBHelper.count(activity));
        assertEquals(link, ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.getSavedScanResult().getLocalResultBean().getQrCodeData().getCorners());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG));

        // A blank frame decodes to nothing, so no row is added.
        show(frame(null));
        assertEquals(1, DBHelper.count(activity));

        // A link to another host is saved as a second row. The activity moves to
        // ScanResultFakeURLFragment and the camera is released.
        show(frame("https://www.example.com/fake"));
        assertEquals(2, DBHelper.count(activity));
        assertEquals("https://www.example.com/fake",
                activity.getSavedScanResult().getLocalResultBean().getQrCodeData().getMessage());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ScanResultFakeURLFragment.TAG));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void framesThatComeDuringAReadGoBackAndTheReadGoesOn() throws Exception {
        openScan();
        byte[] first = frame("https://www.example.com/fake");
        byte[] second = frame(null);
        byte[] third = frame(null);
        // The three frames go in back to back with no wait, so the second and third arrive while
        // the first is still being read.
        shadowOf(camera).invokePreviewCallback(first);
        shadowOf(camera).invokePreviewCallback(second);
        shadowOf(camera).invokePreviewCallback(third);
        // the first frame's read still holds the slot, so the third goes straight back as well
        assertTrue(shadowOf(camera).getAddedCallbackBuffers().contains(third));
        // The first buffer coming back marks the end of its read.
        Records.waitFor(() -> shadowOf(camera).getAddedCallbackBuffers().contains(first));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first frame's link was stored; the frames that arrived during the read were not
        // read.
        assertEquals(1, DBHelper.count(activity));
    }

    /** The camera is held by another app. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        /**
         * Makes Camera.open throw, as it does on a device when another app holds the camera.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void aCameraInUseShowsTheFailure() {
        Records.allowCamera();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Camera setup failed, camera couldn't be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedPermissionShowsThePermissionScreen() {
        // Without Records.allowCamera, the activity has to ask for permissions and stores
        // PERMISSIONS_REQUESTED.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SharedPreferencesHelper.getBoolean(activity, CameraFragment.PERMISSIONS_REQUESTED, false));
        // Answers the same request code the activity used, with PERMISSION_DENIED for every
        // result.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, Records.PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(RequestPermissionFragment.TAG));

        activity.findViewById(R.id.permission_settings_button).performClick();
        // A default of true means this passes only if the flag is stored as false, not merely
        // absent.
        assertFalse(SharedPreferencesHelper.getBoolean(activity, CameraFragment.PERMISSIONS_REQUESTED, true));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The intent opens this app's own details page in system settings.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        activity.findViewById(R.id.permission_close_button).performClick();
        // Closing the permission screen finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void howToUseButtonTakesTheUserToScan() {
        Records.allowCamera();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the how-to-use page; its scan button should bring CameraFragment back.
        activity.selectDrawerItem(R.id.drawer_how_to_use);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.how_to_use_scan_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG));
    }
}
