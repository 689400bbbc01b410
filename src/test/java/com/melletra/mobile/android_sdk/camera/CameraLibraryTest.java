/*
 * Robolectric tests of the camera layer: the Y-plane copy in JniInterfacer, the choice between
 * camera API 1 and 2 by the back camera's hardware level, a Camera2Instance opened against a
 * shadow camera with set sizes and focal length, and a ReadOnlyCameraManager forced onto API 1,
 * for focus areas and for a preview size that changes between starts. Camera work completes
 * through main-looper callbacks, so the tests idle that looper in bounded polling loops before
 * asserting. The Records helpers are called before opening camera 1, to reach the manager's Camera
 * and to wait for a condition.
 */
package com.melletra.mobile.android_sdk.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Looper;
import android.util.Size;

import com.melletra.mobile.android_sdk.def.CameraApiVersion;
import com.melletra.mobile.android_sdk.util.JniInterfacer;
import com.melletra.mobile.android_sdk.util.ModelSettingsManager;
import com.renvorio.android.arziroqrplus.Records;
import com.renvorio.android.arziroqrplus.ui.fragments.ShadowPreviewSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class CameraLibraryTest {

    @Test
    public void yPlaneIsCopiedRowByRowWithoutTheStridePadding() {
        // The plane holds two rows of stride 5 with width 3, so the last two bytes of each row
        // (the 9s) are padding; only 1, 2, 3 and 4, 5, 6 are kept.
        byte[] plane = {1, 2, 3, 9, 9, 4, 5, 6, 9, 9};
        byte[] copy = new byte[6];
        new JniInterfacer().getYArray(ByteBuffer.wrap(plane), 3, 2, 5, copy);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, copy);
    }

    private static void addCamera(Activity activity, int facing, int level) {
        // Each added camera offers two YUV_420_888 output sizes, 3840×2160 and 1280×720, and one
        // focal length, 4.2. Its id is the facing constant as text, for example "1" for
        // LENS_FACING_BACK.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.2f});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(3840, 2160))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .build());
        ShadowCameraManager manager = shadowOf((android.hardware.camera2.CameraManager)
                activity.getSystemService(Context.CAMERA_SERVICE));
        manager.addCamera(String.valueOf(facing), characteristics);
    }

    @Test
    public void theBackCamerasLevelPicksTheApi() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no cameras, with only a FULL front camera, and with a LEGACY back camera, the
        // choice stays CAMERA_V1: the front camera is not considered, and a LEGACY back camera
        // does not qualify.
        assertEquals(CameraApiVersion.CAMERA_V1, MelleTraCameraManager.getPreferredCameraApi(activity));
        addCamera(activity, CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        assertEquals(CameraApiVersion.CAMERA_V1, MelleTraCameraManager.getPreferredCameraApi(activity));
        addCamera(activity, CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        assertEquals(CameraApiVersion.CAMERA_V1, MelleTraCameraManager.getPreferredCameraApi(activity));

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // reset clears the cameras added before, so the new activity sees only a FULL back camera,
        // which selects CAMERA_V2.
        ShadowCameraManager.reset();
        addCamera(other, CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        assertEquals(CameraApiVersion.CAMERA_V2, MelleTraCameraManager.getPreferredCameraApi(other));
    }

    @Test
    public void camera2OpensTheBackCameraAndReportsItsSizes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        addCamera(activity, CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        Size[] processing = new Size[1];
        float[][] focal = new float[1][];
        Camera2Instance camera = new Camera2Instance.Builder(activity, new Camera2Instance.Camera2InstanceListener() {
            @Override
            public void onPreviewImageSizeReady(Size previewSize, Size displaySize, float ratio) {
            }

            @Override
            public void onProcessingImageSizeReady(Size size, float ratio) {
                processing[0] = size;
            }

            @Override
            public void onCameraParamsKnown(float[] focalLength) {
                focal[0] = focalLength;
            }

            @Override
            public void onImageAvailable(Image image, CaptureResult partialResult) {
            }
        }, new AutoFitTextureView(activity)).useDummyOutput(true).build();
        camera.startCamera();
        // startCamera finishes through main-looper callbacks, so the loop idles the looper for up
        // to 100 rounds of 10 ms until the processing size is reported.
        for (int i = 0; i < 100 && processing[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Of the two offered sizes, 1280×720 is the one reported as the processing size, not
        // 3840×2160.
        assertEquals(new Size(1280, 720), processing[0]);
        assertNotNull(focal[0]);
        assertEquals(4.2f, focal[0][0], 0f);
        // session is private, so it is read through reflection; the loop waits for it to be set
        // before the torch, focus and release calls, which are expected to complete without
        // throwing.
        java.lang.reflect.Field session = Camera2Instance.class.getDeclaredField("session");
        session.setAccessible(true);
        for (int i = 0; i < 100 && session.get(camera) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(session.get(camera));
        camera.setTorchOnOff(true);
        camera.doAutoFocus(10, 10, 100, 100);
        camera.releaseCamera();
    }

    /** A manager on camera 1 (Robolectric's Camera stand-in), in an activity of its own. */
    private static ReadOnlyCameraManager cameraOneManager() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // imposeCameraApi puts the manager on API 1 whatever the device reports; the status
        // callback ignores every event.
        return new ReadOnlyCameraManager.Builder(activity, new ModelSettingsManager(activity),
                (status, data) -> { }).imposeCameraApi(CameraApiVersion.CAMERA_V1).build();
    }

    @Test
    @Config(shadows = ShadowPreviewSurfaceView.class)
    public void aTapInTheMiddleOfTheViewFocusesOnTheMiddle() throws Exception {
        Records.allowCamera();
        Camera.Parameters device = Camera.open(0).getParameters();
        // Declares one supported focus area in the Parameters from Camera.open(0); the test relies
        // on the manager seeing these same Parameters.
        device.set("max-num-focus-areas", 1);
        ReadOnlyCameraManager manager = cameraOneManager();
        manager.startCamera();
        // A tap at (540, 960) in a 1080×1920 view is its centre. Camera 1 focus areas use
        // coordinates from -1000 to 1000 with the centre at (0, 0), so the area that was set must
        // contain (0, 0).
        manager.doAutoFocus(540, 960, 1080, 1920);
        Rect area = device.getFocusAreas().get(0).rect;
        assertTrue(area.toShortString(), area.contains(0, 0));
        manager.releaseCamera();
    }

    @Test
    @Config(shadows = ShadowPreviewSurfaceView.class)
    public void aLargerPreviewOnALaterStartIsReadWhole() throws Exception {
        Records.allowCamera();
        Camera.Parameters device = Camera.open(0).getParameters();
        ReadOnlyCameraManager manager = cameraOneManager();
        manager.startCamera();
        manager.releaseCamera();
        // the device now offers only a larger preview, which the next start takes
        ShadowCamera.ShadowParameters sizes = Shadow.extract(device);
        // initSupportedPreviewSizes empties the list first, so 1280×960 is the only size offered.
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(1280, 960);
        manager.startCamera();
        // Idling runs the restart's pending main-looper work before the camera is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = Records.camera(manager);
        assertEquals(1280, camera.getParameters().getPreviewSize().width);
        // A YUV 4:2:0 frame takes 1.5 bytes per pixel: 1280 × 960 × 3 / 2 = 1,843,200 bytes. The
        // added callback buffer must be at least that large to hold the whole frame.
        byte[] frame = new byte[1280 * 960 * 3 / 2];
        assertTrue(shadowOf(camera).getAddedCallbackBuffers().get(0).length >= frame.length);
        shadowOf(camera).invokePreviewCallback(frame);
        // the frame goes back to the camera once its read is done
        Records.waitFor(() -> shadowOf(camera).getAddedCallbackBuffers().contains(frame));
        manager.releaseCamera();
    }
}
