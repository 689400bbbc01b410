/*
 * Turns camera preview frames into barcode reads and reports each attempt to a ManagerCallback.
 * The Builder gathers options and fills in defaults, and the constructor picks Camera1
 * (CameraInstance feeding previewCallback) or Camera2 (Camera2Instance feeding cam2Listener) from
 * the model settings or the requested API. A frame is accepted only while isProcessingFrame and
 * processingPaused are both clear; its luminance plane is copied into the shared grayscale buffer
 * on a new thread, decoded by the QR-only or the multi-format processor, and posted through
 * processHandler. A readable result pauses processing until restartProcessing runs, which the size
 * listeners and startCamera both call.
 */
package com.melletra.mobile.android_sdk.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Message;
import android.util.Size;
import android.view.View;

import com.melletra.mobile.android_sdk.core.BarcodeData;
import com.melletra.mobile.android_sdk.core.MultiFormatCodeProcessor;
import com.melletra.mobile.android_sdk.core.auth.QrProcessor;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.CameraApiVersion;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.util.BaseMatcher;
import com.melletra.mobile.android_sdk.util.JniInterfacer;
import com.melletra.mobile.android_sdk.util.ModelSettingsManager;
import com.melletra.mobile.android_sdk.util.STMatcher;
import com.melletra.mobile.android_sdk.util.SystemUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReadOnlyCameraManager implements CameraManager {
    /**
     * Static, so it is shared by every instance; it guards isProcessingFrame and processingPaused.
     */
    private static final Object OBJ_LOCK = new Object();
    /**
     * Guards qrOnly and the two processors, so setFormats cannot switch processors while
     * readFrameAndReport is choosing one.
     */
    private final Object FORMAT_LOCK = new Object();
    private final ProcessHandler<ReadOnlyCameraManager> processHandler;
    private final boolean mTryHarder;
    private final List<BaseMatcher> mMatchers;
    private final CameraApiVersion mCameraVersion;
    private final ManagerCallback mManagerCallback;
    private final JniInterfacer jniInterfacer;

    /**
     * Set by pauseProcessing after a readable result and by releaseCamera; cleared by
     * restartProcessing.
     */
    private boolean processingPaused;

    /**
     * Used only while qrOnly is true; once created, setFormats keeps it rather than replacing it.
     */
    private QrProcessor processor;

    private MultiFormatCodeProcessor multiFormatCodeProcessor;

    private boolean qrOnly;

    private CameraInstance cameraInstance;
    private Camera2Instance camera2Instance;
    private AutoFitSurfaceView previewSurface;
    private AutoFitTextureView mTextureView;

    /**
     * One buffer reused by every decode thread, holding width * height luminance bytes; a new
     * frame is copied in only after the busy flag is clear.
     */
    private byte[] mGrayscaledImage;
    private int mProcessingImWidth;
    private int mProcessingImHeight;
    private boolean isProcessingFrame;

    public interface ManagerCallback {
        void onCameraResult(ProcessingStatus status, BarcodeData data);
    }

    public static class Builder {
        private final Activity activity;
        private final ManagerCallback managerCallback;
        /**
         * Passed only to MultiFormatCodeProcessor; the QR-only path ignores it.
         */
        private boolean tryHarder = true;
        /**
         * NONE means no API was requested; build replaces it with the preferred API.
         */
        private CameraApiVersion requiredCameraApi = CameraApiVersion.NONE;
        private final ModelSettingsManager modelSettings;
        private List<BaseMatcher> matcherList;
        private ArrayList<BarcodeFormatST> formatList;

        public Builder(Activity activity, ModelSettingsManager modelSettings, ManagerCallback callback) {
            this.activity = activity;
            this.modelSettings = modelSettings;
            this.managerCallback = callback;
        }

        /**
         * Fills in the preferred camera API, the default formats and the default matchers
         * where none were given, then creates the manager.
         *
         * @return ReadOnlyCameraManager object
         */
        public ReadOnlyCameraManager build() throws CameraAccessException {
            // An API set through imposeCameraApi is kept, but the constructor still lets an API
            // enforced by the model settings override it.
            requiredCameraApi = (requiredCameraApi == CameraApiVersion.NONE) ? MelleTraCameraManager.getPreferredCameraApi(activity) : requiredCameraApi;
            // Eleven default formats are used only when formatList was never set; a list that was
            // given but is empty is kept and goes to the multi-format processor.
            if (formatList == null) {
                formatList = new ArrayList<>();
                formatList.add(BarcodeFormatST.UPC_A);
                formatList.add(BarcodeFormatST.UPC_E);
                formatList.add(BarcodeFormatST.EAN_8);
                formatList.add(BarcodeFormatST.EAN_13);
                formatList.add(BarcodeFormatST.CODE_39);
                formatList.add(BarcodeFormatST.CODE_93);
                formatList.add(BarcodeFormatST.CODE_128);
                formatList.add(BarcodeFormatST.ITF);
                formatList.add(BarcodeFormatST.RSS_14);
                formatList.add(BarcodeFormatST.RSS_EXPANDED);
                formatList.add(BarcodeFormatST.QR_CODE);
            }
            if (matcherList == null) {
                // singletonList returns an immutable list with exactly one STMatcher.
                matcherList = Collections.singletonList(new STMatcher());
            }

            return new ReadOnlyCameraManager(this);
        }

        public Builder tryHarder(boolean tryHarder) {
            this.tryHarder = tryHarder;
            return this;
        }

        /**
         * If you are planning to work with Camera1 API, this is the method for you.
         * <p>
         * Forcing preffered API is OPTIONAL - typically, this method will be redundant.
         *
         * @param cameraVersion enum, either CAMERA_V1 for Camera1, or CAMERA_V2 for Camera2
         * @return Builder object
         */
        public Builder imposeCameraApi(CameraApiVersion cameraVersion) {
            // This choice is overridden whenever the model settings enforce a camera API.
            requiredCameraApi = cameraVersion;
            return this;
        }

        /**
         * List of matchers determines the order that decoder will execute those matchers in
         *
         * @param matchers a list of default matchers creates like follows:
         *                 Collections.singletonList(new STMatcher())
         * @return Builder object
         * @see com.melletra.mobile.android_sdk.util.STMatcher
         */
        public Builder matchers(List<BaseMatcher> matchers) {
            // Passing null here makes build fall back to the single STMatcher.
            matcherList = matchers;
            return this;
        }

        /**
         * This decides what formats we'll try to decode from image.
         * By default, if this method is not called, a default list of formats gets enabled
         *
         * @return Builder object
         */
        public Builder formatList(ArrayList<BarcodeFormatST> formats) {
            // A list holding only QR_CODE selects the QR-only processor; any other list selects
            // the multi-format processor.
            formatList = formats;
            return this;
        }
    }

    private ReadOnlyCameraManager(Builder builder) {
        // The previewCallback, cam1Listener and cam2Listener field initializers run before this
        // body, so they are non-null when passed to the camera instances below.
        processHandler = new ProcessHandler<>(this);
        processingPaused = false;
        isProcessingFrame = false;
        jniInterfacer = new JniInterfacer();

        Activity act = builder.activity;
        mManagerCallback = builder.managerCallback;
        mMatchers = builder.matcherList;

        // The enforced API wins. For example, if the builder asks for CAMERA_V1 and the settings
        // enforce CAMERA_V2, Camera2 is used.
        mCameraVersion = (builder.modelSettings.getEnforcedCameraApi() != CameraApiVersion.NONE)
                ? builder.modelSettings.getEnforcedCameraApi() : builder.requiredCameraApi;
        boolean enableZoom = builder.modelSettings.isZoomConsistent();
        mTryHarder = builder.tryHarder;


        // Only one processor is created. For example, [QR_CODE] gives a QrProcessor with qrOnly
        // true, while [QR_CODE, EAN_13] gives a MultiFormatCodeProcessor with qrOnly false.
        if (builder.formatList.size() == 1 && builder.formatList.contains(BarcodeFormatST.QR_CODE)) {
            processor = new QrProcessor(mMatchers);
            qrOnly = true;
        } else {
            multiFormatCodeProcessor = new MultiFormatCodeProcessor(builder.formatList, mMatchers, mTryHarder);
            qrOnly = false;
        }

        // Any value other than CAMERA_V1 takes the Camera2 branch, so only the fields for the
        // chosen API are set.
        if (mCameraVersion == CameraApiVersion.CAMERA_V1) {
            //noinspection deprecation -- Existence of any deprecated call depends on CameraApiVersion flag.
            previewSurface = new AutoFitSurfaceView(act);
            cameraInstance = new CameraInstance(
                    act,
                    enableZoom,
                    SystemUtils.getDefaultDisplaySize(act),
                    previewSurface,
                    previewCallback,
                    cam1Listener);
        } else {
            mTextureView = new AutoFitTextureView(act);
            // Whether Camera2 uses a dummy output comes from the model settings, not the Builder.
            camera2Instance = new Camera2Instance.Builder(
                    act,
                    cam2Listener,
                    mTextureView)
                    .useDummyOutput(builder.modelSettings.getUsesDummyOutput())
                    .build();
        }
    }

    /**
     * Applies the same single-QR_CODE rule as the constructor. A non-QR list always builds a fresh
     * MultiFormatCodeProcessor with the matchers and tryHarder flag chosen at build time.
     */
    public void setFormats(ArrayList<BarcodeFormatST> formatList) {
        synchronized (FORMAT_LOCK) {
            if (formatList.size() == 1 && formatList.contains(BarcodeFormatST.QR_CODE)) {
                if (processor == null) {
                    processor = new QrProcessor(mMatchers);
                }
                qrOnly = true;
            } else {
                multiFormatCodeProcessor = new MultiFormatCodeProcessor(formatList, mMatchers, mTryHarder);
                qrOnly = false;
            }
        }
    }

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        // Returns the Camera1 buffer and clears the busy flag under OBJ_LOCK, so the next frame
        // can be accepted.
        private void returnBufferAndAllowNewFrame(byte[] data, Camera camera) {
            synchronized (OBJ_LOCK) {
                camera.addCallbackBuffer(data);
                isProcessingFrame = false;
            }
        }

        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            // Any frame that is not decoded must still be handed back via addCallbackBuffer,
            // otherwise Camera1 runs out of preview buffers and stops delivering frames. The busy
            // flag stays with the read in progress, which clears it when it is done.
            if (isProcessingFrame || cameraInstance.isCameraStopped() || processingPaused) {
                camera.addCallbackBuffer(data);
            } else {
                synchronized (OBJ_LOCK) {
                    isProcessingFrame = true;
                }
                // Each accepted frame is decoded on its own new thread, keeping the work off the
                // camera callback thread.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // The copy needs mGrayscaledImage and the processing size already set by
                        // cam1Listener. For example, at 1280x720 it copies the first 921600 bytes.
                        getYFromYUV(mGrayscaledImage, data, mProcessingImWidth, mProcessingImHeight);

                        readFrameAndReport();
                        // The buffer goes back to the camera only after the copy and the decode
                        // have finished.
                        returnBufferAndAllowNewFrame(data, camera);
                    }
                };
                t.start();
            }
        }
    };

    /**
     * Both arrays must hold at least width * height bytes, or System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    private void getYFromYUV(byte[] destination, byte[] source, int width, int height) {
        int size = width * height;
        // The Y plane comes first in the frame, so copying the first width * height bytes gives the grayscale image.
        System.arraycopy(source, 0, destination, 0, size);
    }

    /**
     * Gets called after Processing frame size is ready so we know latest size.
     */
    private CameraInstance.CameraInstanceListener cam1Listener = new CameraInstance.CameraInstanceListener() {
        @Override
        public void onProcessingImageSizeReady(Size size, float zoom, int index) {
            mProcessingImWidth = size.getWidth();
            mProcessingImHeight = size.getHeight();
            // The array is allocated again when a later size is larger, so copies of width * height
            // bytes always fit.
            if (mGrayscaledImage == null || mGrayscaledImage.length < mProcessingImWidth * mProcessingImHeight) {
                mGrayscaledImage = new byte[mProcessingImWidth * mProcessingImHeight];
            }
            // Clearing the pause here means decoding begins only once the buffer and size are
            // ready, including after a size change.
            restartProcessing();
        }
    };

    private Camera2Instance.Camera2InstanceListener cam2Listener = new Camera2Instance.Camera2InstanceListener() {

        @Override
        public void onPreviewImageSizeReady(Size previewSize, Size displaySize, float ratio) {
        }

        @Override
        public void onProcessingImageSizeReady(Size size, float ratio) {
            // Only the first reported size is recorded, because the height is zero only before it
            // is set; the buffer is allocated once from that size.
            if (mProcessingImHeight == 0) {
                mProcessingImHeight = size.getHeight();
                mProcessingImWidth = size.getWidth();
            }
            if (mGrayscaledImage == null) {
                mGrayscaledImage = new byte[mProcessingImWidth * mProcessingImHeight];
            }
            restartProcessing();
        }

        @Override
        public void onCameraParamsKnown(float[] focalLength) {

        }

        // The busy flag is checked and set in one synchronized block, so two image callbacks
        // cannot both start a decode.
        @Override
        public void onImageAvailable(final Image image, CaptureResult partialResult) {
            boolean startProcessing = false;

            synchronized (OBJ_LOCK) {
                if (!isProcessingFrame && !processingPaused) {
                    startProcessing = true;
                }

                if (startProcessing) {
                    isProcessingFrame = true;
                }
            }


            if (startProcessing) {
                new Thread(() -> {
                    // The row stride is passed along with the width and height because rows of the
                    // Y plane can be longer than the image width.
                    jniInterfacer.getYArray(
                            image.getPlanes()[0].getBuffer(),
                            mProcessingImWidth,
                            mProcessingImHeight,
                            image.getPlanes()[0].getRowStride(),
                            mGrayscaledImage
                    );

                    readFrameAndReport();
                    // The Image stays open until the decode ends, since its plane buffer is read
                    // by getYArray.
                    closeImageAndAllowNewFrame(image);
                }).start();
            } else {
                // Skipped images are closed at once so the reader's limited image queue is freed.
                image.close();
            }
        }
    };

    /**
     * Closes the Image if present, then clears the busy flag under OBJ_LOCK so cam2Listener
     * accepts the next frame.
     */
    private void closeImageAndAllowNewFrame(Image image) {
        if (image != null) {
            image.close();
        }
        synchronized (OBJ_LOCK) {
            isProcessingFrame = false;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private byte[] getByteArray(Image image) {
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        byte[] result = new byte[mProcessingImWidth * mProcessingImHeight];
        yBuffer.get(result);
        return result;
    }

    /**
     * Any state other than UNREADABLE counts as a read: it is reported as COMPLETED and stops
     * further decoding. UNREADABLE frames are reported as IN_PROGRESS, so the callback also hears
     * about failed attempts.
     */
    private void readFrameAndReport() {
        BarcodeData result;

        // The processor is chosen and run under FORMAT_LOCK, so a concurrent setFormats waits
        // until this decode finishes.
        synchronized (FORMAT_LOCK) {
            result = qrOnly ?
                    processor.getContent(mGrayscaledImage, mProcessingImWidth, mProcessingImHeight, false) :
                    multiFormatCodeProcessor.getData(mGrayscaledImage, mProcessingImWidth, mProcessingImHeight);
        }

        if (result.getState() != CodeState.UNREADABLE) {
            // Pausing before reporting means frames that arrive while the result is delivered are
            // not started.
            pauseProcessing();
            reportData(result, ProcessingStatus.COMPLETED);
        } else {
            reportData(result, ProcessingStatus.IN_PROGRESS);
        }
    }

    /**
     * Packs the status ordinal into what and the result into obj, then hands the Message to
     * processHandler instead of calling the callback on the worker thread.
     */
    private void reportData(BarcodeData result, ProcessingStatus status) {
        Message m = Message.obtain();

        if (result != null) {
            m.obj = result;
        }
        m.what = status.ordinal();
        processHandler.sendMessage(m);
    }

    @Override
    public void manageCamResult(Message msg) {
        // Reverses the encoding in reportData, turning what back into a ProcessingStatus and
        // casting obj to BarcodeData.
        mManagerCallback.onCameraResult(ProcessingStatus.valueOf(msg.what), (BarcodeData) msg.obj);
    }

    public void pauseProcessing() {
        synchronized (OBJ_LOCK) {
            processingPaused = true;
        }
    }

    public void restartProcessing() {
        synchronized (OBJ_LOCK) {
            processingPaused = false;
        }
    }

    public void releaseCamera() {
        // Pausing first keeps new frames from being started while the camera is released; a decode
        // already running still finishes and reports.
        pauseProcessing();
        if (mCameraVersion == CameraApiVersion.CAMERA_V1) {
            cameraInstance.releaseCamera();
        } else {
            camera2Instance.releaseCamera();
        }
    }

    public View getPreviewView() {
        // Returns the view for the chosen API; the field for the other API was never set.
        return mCameraVersion == CameraApiVersion.CAMERA_V1 ? previewSurface : mTextureView;
    }

    public void doAutoFocus(float x, float y, int w, int h) {
        if (mCameraVersion == CameraApiVersion.CAMERA_V1) {
            cameraInstance.doAutoFocus(x, y, w, h);
        } else {
            camera2Instance.doAutoFocus(x, y, w, h);
        }
    }

    public void setCameraTorchModeOnOff(boolean activate) {
        if (mCameraVersion == CameraApiVersion.CAMERA_V1) {
            cameraInstance.setTorchOnOff(activate);
        } else {
            camera2Instance.setTorchOnOff(activate);
        }
    }

    public void startCamera() {
        // Clearing the pause first means frames are decoded again after a COMPLETED result or
        // releaseCamera had paused processing.
        restartProcessing();
        if (mCameraVersion == CameraApiVersion.CAMERA_V1) {
            cameraInstance.startCamera();
        } else {
            camera2Instance.startCamera();
        }
    }
}
