/*
 * Runs the back camera through camera2 on a handler thread of its own. startCamera opens the
 * camera once a surface is ready. openCamera picks one YUV size, reports it and the focal lengths
 * to the listener, and sets up an ImageReader. The opened device then gets a session whose
 * repeating request targets both the preview surface and the reader. Images and completed capture
 * results both go to an AssocHelper built on the listener. Focus and torch calls change the one
 * shared request builder and reissue it through repeat, and the stopped flag keeps a late open or
 * repeat from acting after releaseCamera.
 */
package com.melletra.mobile.android_sdk.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.melletra.mobile.android_sdk.util.SystemUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The back camera through the camera 2 API: a preview on a texture view (or on a dummy surface)
 * and YUV frames for processing, each handed to the listener with its capture result.
 */
public class Camera2Instance {
    private static final String TAG = "Camera2Instance";
    /** Frames for processing are at most this many pixels wide. */
    private static final int MAX_PROCESSING_WIDTH = 1920;

    /**
     * openCamera calls onCameraParamsKnown first, then onPreviewImageSizeReady and
     * onProcessingImageSizeReady, all on the thread that runs openCamera.
     */
    public interface Camera2InstanceListener {
        void onPreviewImageSizeReady(Size previewSize, Size displaySize, float ratio);

        void onProcessingImageSizeReady(Size size, float ratio);

        void onCameraParamsKnown(float[] focalLength);

        void onImageAvailable(Image image, CaptureResult partialResult);
    }

    public static class Builder {
        private final Activity activity;
        private final Camera2InstanceListener listener;
        private final AutoFitTextureView textureView;
        /**
         * False unless it is set, so by default the preview needs the texture view's surface.
         */
        private boolean useDummyOutput;

        public Builder(Activity activity, Camera2InstanceListener listener, AutoFitTextureView textureView) {
            this.activity = activity;
            this.listener = listener;
            this.textureView = textureView;
        }

        /** Sends the preview to a surface of its own instead of the texture view. */
        public Builder useDummyOutput(boolean useDummyOutput) {
            this.useDummyOutput = useDummyOutput;
            return this;
        }

        public Camera2Instance build() {
            return new Camera2Instance(this);
        }
    }

    private final Activity activity;
    private final Camera2InstanceListener listener;
    private final AutoFitTextureView textureView;
    private final boolean useDummyOutput;
    /**
     * Receives images from the reader and results from captureCallback, both on the camera handler
     * thread; releaseCamera resets it.
     */
    private final AssocHelper assocHelper;

    /**
     * These fields hold values only between startCamera and releaseCamera; the camera callbacks
     * set device and session on the handler thread.
     */
    private HandlerThread thread;
    private Handler handler;
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    private CaptureRequest.Builder request;
    private Rect sensorArea;
    /**
     * True until startCamera and again after releaseCamera. onOpened and repeat check it, so a
     * device that opens after release is closed instead of used.
     */
    private boolean stopped = true;

    private Camera2Instance(Builder builder) {
        activity = builder.activity;
        listener = builder.listener;
        textureView = builder.textureView;
        useDummyOutput = builder.useDummyOutput;
        assocHelper = new AssocHelper(listener);
    }

    public void startCamera() {
        stopped = false;
        thread = new HandlerThread("Camera2Instance");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Without the dummy output, and while the view has no surface yet, opening waits for
        // onSurfaceTextureAvailable. Returning true from onSurfaceTextureDestroyed lets the view
        // release the SurfaceTexture itself.
        if (useDummyOutput || textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    /**
     * Returns the first id, in the order the system lists them, whose lens faces back. With none
     * it throws CAMERA_ERROR, which openCamera only logs.
     */
    private static String backCamera(android.hardware.camera2.CameraManager manager) throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No back camera");
    }

    /** The widest size at most MAX_PROCESSING_WIDTH wide, or the smallest one when none is. */
    private static Size processingSize(Size[] sizes) {
        // Example: sizes 4032×3024, 1920×1080 and 1280×720 give 1920×1080. If every size is wider
        // than 1920, e.g. 4032 and 2560, the second pass picks the narrowest, 2560. Among equal
        // widths the first one listed is kept.
        Size best = null;
        for (Size size : sizes) {
            if (size.getWidth() <= MAX_PROCESSING_WIDTH && (best == null || size.getWidth() > best.getWidth())) {
                best = size;
            }
        }
        if (best == null) {
            best = sizes[0];
            for (Size size : sizes) {
                best = size.getWidth() < best.getWidth() ? size : best;
            }
        }
        return best;
    }

    /**
     * One size serves for processing, for the listener's preview callback and for the preview
     * buffer in createSession. The ratio is width over height, e.g. about 1.78 for 1920×1080, and
     * the texture view gets the two sides swapped. Access errors or a denied permission are only
     * logged, so the listener may already know the sizes while no device ever opens.
     */
    @SuppressLint("MissingPermission")
    private void openCamera() {
        android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String id = backCamera(manager);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            sensorArea = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            listener.onCameraParamsKnown(focalLengths);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = processingSize(map.getOutputSizes(ImageFormat.YUV_420_888));
            float ratio = (float) size.getWidth() / size.getHeight();
            Point display = SystemUtils.getDefaultDisplaySize(activity);
            textureView.setAspectRatio(size.getHeight(), size.getWidth());
            listener.onPreviewImageSizeReady(size, new Size(display.x, display.y), ratio);
            listener.onProcessingImageSizeReady(size, ratio);
            // The reader holds up to four images at once. Its callback runs on the camera handler,
            // and a null from acquireNextImage is dropped.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 4);
            reader.setOnImageAvailableListener(imageReader -> {
                Image image = imageReader.acquireNextImage();
                if (image != null) {
                    assocHelper.putImage(image);
                }
            }, handler);
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // releaseCamera may have run while the open was pending; such a device is
                    // closed instead of kept.
                    if (stopped) {
                        camera.close();
                        return;
                    }
                    device = camera;
                    createSession(size);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Disconnection and errors close the device and clear it; no session is made
                    // and the listener is not told.
                    camera.close();
                    device = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "Camera error " + error);
                    camera.close();
                    device = null;
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "Cannot open the camera", e);
        }
    }

    /**
     * With the dummy output the preview goes to a new SurfaceTexture that no view shows; otherwise
     * it uses the view's texture, which exists because openCamera waited for it. The preview and
     * reader surfaces are both listed as session outputs, since a request may target only
     * configured surfaces. Autofocus stays continuous until doAutoFocus changes it.
     */
    private void createSession(Size size) {
        try {
            SurfaceTexture texture = useDummyOutput ? new SurfaceTexture(0) : textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface preview = new Surface(texture);
            request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(preview);
            request.addTarget(reader.getSurface());
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            List<Surface> outputs = Arrays.asList(preview, reader.getSurface());
            device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    session = configured;
                    repeat();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                    Log.e(TAG, "Capture session not configured");
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot start the preview", e);
        }
    }

    /**
     * The repeating request and the single focus capture share this callback, so every completed
     * result, the focus-trigger frame included, reaches AssocHelper.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            assocHelper.putData(result);
        }
    };

    /**
     * Builds a new request from the shared builder, so every change made since replaces the
     * running repeat. It does nothing before the session is configured or after release, and
     * IllegalStateException covers a session that is already closed.
     */
    private void repeat() {
        if (session == null || stopped) {
            return;
        }
        try {
            session.setRepeatingRequest(request.build(), captureCallback, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot repeat the request", e);
        }
    }

    /** Focuses on the point (x, y) of a display of the given size. */
    public void doAutoFocus(float x, float y, int displayWidth, int displayHeight) {
        if (session == null || sensorArea == null) {
            return;
        }
        // Maps the display point linearly onto the active array and puts around it a square about
        // a tenth of the array's shorter side wide, clamped to the array. E.g. a 4000×3000 array
        // gives half = 150, and a tap at (540, 960) on a 1080×1920 display maps to (2000, 1500),
        // giving the area 1850..2150 by 1350..1650.
        int half = Math.min(sensorArea.width(), sensorArea.height()) / 20;
        int centerX = (int) (x / displayWidth * sensorArea.width());
        int centerY = (int) (y / displayHeight * sensorArea.height());
        Rect area = new Rect(Math.max(centerX - half, 0), Math.max(centerY - half, 0),
                Math.min(centerX + half, sensorArea.width() - 1), Math.min(centerY + half, sensorArea.height() - 1));
        request.set(CaptureRequest.CONTROL_AF_REGIONS,
                new MeteringRectangle[]{new MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX)});
        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            session.capture(request.build(), captureCallback, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot focus", e);
        }
        // START goes out once, in the single capture. The trigger returns to IDLE before repeat so
        // the repeating request doesn't start a new scan on every frame. AUTO mode and the region
        // stay in the builder for all later requests.
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        repeat();
    }

    /**
     * Does nothing until createSession has made the request. The flash mode stays in the builder
     * and is carried by later repeats and focus captures.
     */
    public void setTorchOnOff(boolean on) {
        if (request == null) {
            return;
        }
        request.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        repeat();
    }

    /**
     * The session is closed before the device, and the reader after both. quitSafely lets messages
     * already due on the handler run first. request and sensorArea keep their values after
     * release.
     */
    public void releaseCamera() {
        stopped = true;
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        assocHelper.reset();
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
    }
}
