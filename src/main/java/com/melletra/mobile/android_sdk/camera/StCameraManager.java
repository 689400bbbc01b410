/*
 * Turns Android camera 1 preview frames into code-reading and authentication results. Each preview
 * frame is accepted only when no other frame is in flight, then processed on its own new thread,
 * and the result is wrapped in a FrameData message posted to processHandler. manageCamResult
 * passes the FrameData of a received message to the manager callback. Authentication scanning
 * keeps a window of the last eight frames and completes only after four good reads in that window.
 * Content scanning completes on the first readable frame. Flags, zoom state and every call into
 * localProcessing are guarded by the one OBJ_LOCK monitor.
 */
package com.melletra.mobile.android_sdk.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceView;
import android.view.View;

import com.melletra.mobile.android_sdk.camera.config.CameraConfig;
import com.melletra.mobile.android_sdk.camera.config.CameraConfigRnD;
import com.melletra.mobile.android_sdk.camera.config.ManagerConfig;
import com.melletra.mobile.android_sdk.camera.config.ManagerConfigRnD;
import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.melletra.mobile.android_sdk.core.CropResult;
import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.core.ROI;
import com.melletra.mobile.android_sdk.core.auth.DMProcessor;
import com.melletra.mobile.android_sdk.core.auth.LocalProcessing;
import com.melletra.mobile.android_sdk.core.auth.QrProcessor;
import com.melletra.mobile.android_sdk.core.auth.TwoDCodeProcessor;
import com.melletra.mobile.android_sdk.core.metrics.CameraPoseEstimator;
import com.melletra.mobile.android_sdk.def.AuthSupportMode;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.CaptureQualityEvent;
import com.melletra.mobile.android_sdk.def.CodeData;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.CropType;
import com.melletra.mobile.android_sdk.def.ExpectedCodeFormat;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ScanningContext;
import com.melletra.mobile.android_sdk.util.BaseMatcher;
import com.melletra.mobile.android_sdk.util.JniInterfacer;
import com.melletra.mobile.android_sdk.util.Logger;
import com.melletra.mobile.android_sdk.util.ModelSettingsManager;
import com.melletra.mobile.android_sdk.util.SystemUtils;
import com.melletra.mobile.android_sdk.util.managers.CaptureQualityManager;
import com.melletra.mobile.android_sdk.util.managers.CaptureQualityManager.QualityProcessData;

import java.util.ArrayDeque;
import java.util.List;

/*
  Camera manager using the Android camera 1 API.
 */
public class StCameraManager extends MelleTraCameraManager implements CameraManager {

    /**
     * Static, so one monitor is shared by every instance of this class. It guards the pause, busy,
     * zoom and timing flags and serialises all use of localProcessing across processing threads
     * and the public setters.
     */
    private static final Object OBJ_LOCK = new Object();
    private final Context mContext;
    private final ManagerCallback mManagerCallback;
    private final CameraPoseEstimator poseEstimator;
    private final ModelSettingsManager modelSettings;
    private final AutoFitSurfaceView previewSurface;
    public static final String TAG = "Camera1Manager";
    private CameraInstance cameraInstance;
    private CaptureQualityManager captureManager;
    /**
     * Replaced by resetAuthParams and changed by setAuthParams from other threads, so each call
     * into it is made under OBJ_LOCK.
     */
    private LocalProcessing localProcessing;
    private ExpectedCodeFormat mExpectedCodeFormat;
    /**
     * Buffers reused across frames: the full-size luma copy (width × height bytes) and the
     * downscaled one sized from mScalingFactor. Because they are shared, only one frame may be
     * processed at a time, which the isProcessingFrame gate enforces.
     */
    private byte[] mGrayscaledImage, mScaledGrayscaledImage;
    private List<BaseMatcher> mMatchers;
    private int mPreviewHeight, mPreviewWidth;
    private int mScalingFactor;
    private float mTrueZoomFactor;
    private long lastFrameTime;
    /**
     * firstFrameAfterRestart is set by restartProcessing and cleared by the next authentication
     * frame, so that frame's interval, which is measured from the restart, is kept out of
     * capture-quality setup.
     */
    private boolean firstFrameAfterRestart, processingPaused = false, isProcessingFrame = false, isQa = false;
    private final boolean mConsistentZoom, mSupportedPhone;
    private CropType cropType = CropType.FP;
    /**
     * mask keeps only the low eight bits of bitArray, so it records exactly the last eight frames,
     * matching windowSize, the cap on fifo; four set bits complete a read.
     */
    private final int FRAMES_READ_IN_WINDOW = 4, mask = 0xff, windowSize = 8;
    private int bitArray = 0;
    /**
     * Holds recent results for picking the sharpest one; frames that did not read OK add an empty
     * CodeData2D instead.
     */
    private final ArrayDeque<CodeData2D> fifo = new ArrayDeque<>();
    /**
     * mZoomedOut true makes content scanning read the full-resolution image and turns
     * authentication scanning off until doZoomIn runs.
     */
    private boolean mDetailedContentScan = false, mScanForAuth = false, mZoomedOut = true, mStartWithTorchOn = false;
    private final ProcessHandler processHandler = new ProcessHandler<>(this);
    private final JniInterfacer jniInterfacer = new JniInterfacer();
    private boolean mAddAngleData = false;
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            // A frame that arrives while another is being processed, while the camera is stopped
            // or while processing is paused is handed straight back to the camera. The camera can
            // then reuse the buffer, so frames are dropped rather than queued. The busy flag stays
            // with the frame in progress, which clears it when it is done.
            if (isProcessingFrame || cameraInstance.isCameraStopped() || processingPaused){
                camera.addCallbackBuffer(data);
            } else{
                // The first check above runs without the lock, so two callbacks can both reach
                // this point; rechecking under the lock lets only one of them claim the busy flag.
                synchronized (OBJ_LOCK) {
                    if (isProcessingFrame)
                        return;
                    isProcessingFrame = true;
                }
                // Authentication needs the mode switched on, a phone whose auth support mode is
                // not NONE, and a zoomed-in camera; every other case reads code content.
                if (mScanForAuth && mSupportedPhone && !mZoomedOut) {
                    scanForAuthentication(data, camera);
                } else {
                    scanForCodeContent(data, camera, mDetailedContentScan);
                }
            }
        }
    };

    /**
     * In a YUV frame the luma plane comes first, so copying the first width × height bytes yields
     * the grayscale image without any conversion.
     */
    private void getYFromYUV(byte[] yData, byte[] data, int previewWidth, int previewHeight) {
        System.arraycopy(data, 0, yData, 0, previewWidth * previewHeight);
    }


    private void getScaledYFromYUV2(byte[] scaledY, byte[] previousArrayY, byte[] data, int previewWidth, int previewHeight, int scalingFactor) {
        int rowIndexCurrent, rowIndexScaled = previewHeight / scalingFactor, rowIndexPrevious, rowInitialIndex, colIndexCurrent,
                colIndexScaled = previewWidth / scalingFactor, colInitialIndex, xInArray, divideBy = scalingFactor * scalingFactor;
        while (--rowIndexScaled >= 0) {
            rowIndexCurrent = rowIndexScaled * (previewWidth / scalingFactor);
            rowInitialIndex = rowIndexScaled * scalingFactor;
            colIndexScaled = previewWidth / scalingFactor;
            while (--colIndexScaled >= 0) {
                xInArray = 0;
                colInitialIndex = colIndexScaled * scalingFactor;
                rowIndexPrevious = scalingFactor;
                while (--rowIndexPrevious >= 0) {
                    int row = (rowInitialIndex + rowIndexPrevious) * previewWidth;
                    colIndexCurrent = scalingFactor;
                    while (--colIndexCurrent >= 0) {
                        int index = colInitialIndex + colIndexCurrent + row;
                        int val = data[index];
                        previousArrayY[index] = data[index];
                        xInArray += val & 0xff;
                    }
                }
                scaledY[rowIndexCurrent + colIndexScaled] = (byte) (xInArray / divideBy);
            }
        }
    }

    private void getScaledYFromYUV3(byte[] scaledY, byte[] previousArrayY, byte[] data, int previewWidth, int previewHeight, int scalingFactor) {
        int i = previewHeight / scalingFactor, j, indexCurrent, indexPrevious,
                x, y, yInArray, previousHolder, divideBy = scalingFactor * scalingFactor;
        System.arraycopy(data, 0, previousArrayY, 0, previewWidth * previewHeight);
        while (--i >= 0) {
            indexCurrent = i * scalingFactor;
            j = previewWidth / scalingFactor;
            while (--j >= 0) {
                indexPrevious = j * scalingFactor;
                x = scalingFactor;
                yInArray = 0;
                while (--x >= 0) {
                    y = scalingFactor;
                    while (--y >= 0) {
                        previousHolder = (indexCurrent + x) * previewWidth + (indexPrevious + y);
                        yInArray = yInArray + (data[previousHolder] & 0xff);
                    }
                }
                scaledY[i * (previewWidth / scalingFactor) + j] = (byte) (yInArray / divideBy);
            }
        }
    }


    private void getScaledYFromYUV4(byte[] scaledY, byte[] previousArrayY, byte[] data, int previewWidth, int previewHeight, int scalingFactor) {
        int i = previewHeight / scalingFactor, j, indexCurrent, indexPrevious,
                x, indexPrev1, indexPrev2, prevIndexX, prevIndexY, yInArray, indexFinal, divideBy = scalingFactor * scalingFactor;
        while (--i >= 0) {
            indexCurrent = i * (previewWidth / scalingFactor);
            j = previewWidth / scalingFactor;
            while (--j >= 0) {
                indexPrevious = j * scalingFactor;
                x = i * scalingFactor;
                indexPrev1 = x * previewWidth;
                yInArray = 0;
                indexPrev2 = (x + scalingFactor) * previewWidth;
                indexFinal = indexPrev1;
                while (indexFinal < indexPrev2) {
                    prevIndexX = indexFinal + indexPrevious;
                    prevIndexY = indexFinal + indexPrevious + scalingFactor;
                    while (prevIndexX < prevIndexY) {
                        previousArrayY[prevIndexX] = data[prevIndexX];
                        yInArray = yInArray + (data[prevIndexX] & 0xff);
                        prevIndexX++;
                    }
                    indexFinal += previewWidth;
                }
                scaledY[indexCurrent + j] = (byte) (yInArray / divideBy);
            }
        }
    }

    private void getScaledYFromYUV5(byte[] scaledY, byte[] previousArrayY, byte[] data, int previewWidth, int previewHeight, int scalingFactor) {
        int rows = previewHeight / scalingFactor, cols = previewWidth / scalingFactor, indexCurrent,
                prevIndex;
        prevIndex = 0;
        for (int i = 0; i < rows; i++) {
            indexCurrent = i * cols;
            for (int j = 0; j < cols; j++) {
                scaledY[indexCurrent + j] = data[j * scalingFactor + prevIndex];
            }
            prevIndex += previewWidth * scalingFactor;
        }
        System.arraycopy(data, 0, previousArrayY, 0, previewWidth * previewHeight);
    }

    private void getYFromYUV(byte[] scaledY, byte[] previousArrayY, byte[] data, int previewWidth, int previewHeight, int scalingFactor) {

        int i = previewHeight / scalingFactor, j, x, y, xInArray, indexInPreviousY, indexFinal,
                divideBy = scalingFactor * scalingFactor;

        while (--i >= 0) {
            j = previewWidth / scalingFactor;
            while (--j >= 0) {
                xInArray = 0;
                x = scalingFactor;
                while (--x >= 0) {
                    y = scalingFactor;
                    while (--y >= 0) {
                        indexInPreviousY = (i * scalingFactor + x) * previewWidth + (j * scalingFactor + y);
                        previousArrayY[indexInPreviousY] = data[indexInPreviousY];
                        xInArray += data[indexInPreviousY] & 0xff;
                    }

                }
                indexFinal = i * (previewWidth / scalingFactor) + j;
                scaledY[indexFinal] = (byte) (xInArray / divideBy);
            }
        }
    }

    /**
     * Picks the processor for the expected format, using the no-argument constructor when there
     * are no matchers. Any other format throws IllegalArgumentException, which surfaces from the
     * constructor through initializeManager or from resetAuthParams.
     */
    private TwoDCodeProcessor getCodeProcessor(ExpectedCodeFormat expectedCodeFormat, List<BaseMatcher> mMatchers) {
        switch (expectedCodeFormat) {
            case QR_CODE:
                if (mMatchers == null)
                    return new QrProcessor();
                return new QrProcessor(mMatchers);
            case DATAMATRIX:
                if (mMatchers == null)
                    return new DMProcessor();
                return new DMProcessor(mMatchers);
            case QR_AND_DATAMATRIX:
                if (mMatchers == null)
                    return new TwoDCodeProcessor();
                return new TwoDCodeProcessor(mMatchers);
            default:
                throw new IllegalArgumentException("The provided expected format: " + expectedCodeFormat + " is not supported");
        }
    }

    /**
     * Drains fifo completely and returns the entry with the highest blur score. The comparison is
     * strict, so ties keep the earlier entry: scores 3, 7, 7 return the first 7. Empty
     * placeholders can win only if no real entry scores above an empty one.
     */
    private CodeData2D getMaxQrResult() {
        CodeData2D codeData2D, maxQrResult = new CodeData2D();
        while (!fifo.isEmpty()) {
            codeData2D = fifo.poll();
            if (maxQrResult.getBlurScore() < codeData2D.getBlurScore())
                maxQrResult = codeData2D;
        }
        return maxQrResult;
    }

    /**
     * Builds the axis-aligned bounding box of the corners, truncating each coordinate to int.
     * Corners (10,5), (30,5), (30,25), (10,25) give ROI(10, 5, 20, 20). An empty array leaves the
     * MAX/MIN sentinels in place.
     */
    private static ROI getPositionParams(FPoint[] edges) {

        int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, y2 = Integer.MIN_VALUE, x2 = Integer.MIN_VALUE;

        for (FPoint edge : edges) {
            if (edge.getX() < x1)
                x1 = (int) edge.getX();
            if (edge.getY() < y1)
                y1 = (int) edge.getY();
            if (edge.getX() > x2)
                x2 = (int) edge.getX();
            if (edge.getY() > y2)
                y2 = (int) edge.getY();

        }
        return new ROI(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Starts from the model settings and, for an RnD config, replaces each threshold or resolution
     * with the config value when that value is non-zero, so zero means keep the model value. It
     * then builds localProcessing and captureManager, which every processing thread uses.
     */
    private void initializeManager(ManagerConfig config, ModelSettingsManager model) {
        float minCaptureRes, maxCaptureRes;
        int qrBlurThresh, markerBlurThresh, qualityTimeout, qualityLowerMargin;
        mDetailedContentScan = config.requireDetailedContent();
        mAddAngleData = config.returnAngleInfo();
        mMatchers = config.getMatchers();
        mExpectedCodeFormat = config.getExpectedCodeFormat();
        minCaptureRes = model.getMinCaptureRes();
        maxCaptureRes = model.getMaxCaptureRes();
        qrBlurThresh = model.getQrBlurThresh();
        markerBlurThresh = model.getMarkerBlurThresh();
        if (config instanceof ManagerConfigRnD) {
            ManagerConfigRnD confRnd = (ManagerConfigRnD) config;
            isQa = confRnd.isQa();
            cropType = confRnd.getCropType();
            int configQrBlurThresh, configMarkerBlurThresh;
            configQrBlurThresh = confRnd.getQrBlurThreshold();
            configMarkerBlurThresh = confRnd.getQrBlurThreshold();
            float configMinCaptureRes, configMaxCaptureRes;
            configMinCaptureRes = confRnd.getMinCaptureResolution();
            configMaxCaptureRes = confRnd.getMaxCaptureResolution();
            if (configQrBlurThresh != 0)
                qrBlurThresh = configQrBlurThresh;
            if (configMarkerBlurThresh != 0)
                markerBlurThresh = configMarkerBlurThresh;
            if (configMinCaptureRes != 0)
                minCaptureRes = configMinCaptureRes;
            if (configMaxCaptureRes != 0)
                maxCaptureRes = configMaxCaptureRes;
            qualityTimeout = confRnd.getQualityTimeout();
            qualityLowerMargin = confRnd.getQualityLowerMargin();
        } else {
            qualityTimeout = CaptureQualityManager.DEFAULT_TIMEOUT;
            qualityLowerMargin = CaptureQualityManager.DEFAULT_LOWER_THRESH_MARGIN;
        }
        // captureManager receives the final QR blur threshold, the same one given to
        // localProcessing, so both judge blur alike until setAuthParams changes them together.
        localProcessing = new LocalProcessing(minCaptureRes, maxCaptureRes,
                qrBlurThresh, markerBlurThresh, getCodeProcessor(mExpectedCodeFormat, mMatchers));
        captureManager = new CaptureQualityManager(qrBlurThresh, qualityTimeout, qualityLowerMargin);
    }

    /**
     * Both branches register previewCallback and listener, so frames and size-ready events come
     * back into this manager. Only an RnD config passes a desired zoom.
     */
    private void instantiateCamera(CameraConfig config, ModelSettingsManager modelSettingsManager){
        if (config instanceof CameraConfigRnD){
            cameraInstance = new CameraInstance(mContext, modelSettingsManager.isZoomConsistent(),
                    SystemUtils.getDefaultDisplaySize(mContext),
                    previewSurface,
                    previewCallback,
                    listener,
                    ((CameraConfigRnD) config).getDesiredZoom());
        } else {
            cameraInstance = new CameraInstance(mContext, modelSettingsManager.isZoomConsistent(),
                    SystemUtils.getDefaultDisplaySize(mContext),
                    previewSurface,
                    previewCallback,
                    listener);
        }
    }

    /**
     * Message.obtain takes a message from the platform pool. Posting through the handler moves the
     * callback off the processing thread and onto the handler's looper thread.
     */
    private void reportData(final CodeData2D codeData2D, final ScanningContext scanningContext, final ProcessingStatus processingStatus, QualityProcessData capture) {
        FrameData frameData = new FrameData(scanningContext, processingStatus, codeData2D, capture);
        Message message = Message.obtain();
        message.obj = frameData;
        processHandler.sendMessage(message);
    }

    /**
     * Handing the buffer back and clearing the busy flag under one lock means the next callback
     * cannot find the flag clear before the buffer is back with the camera.
     */
    private void returnBufferAndAllowNewFrame(byte[] data, Camera camera) {
        synchronized (OBJ_LOCK) {
            camera.addCallbackBuffer(data);
            isProcessingFrame = false;
        }

    }

    /**
     * For a scale s this returns 2/s × ((s + 0.1)/1.11 − s) + 1. For s = 1 that is 2 × (0.991 − 1)
     * + 1 ≈ 0.982, and for s = 0.5 it is 4 × (0.5405 − 0.5) + 1 ≈ 1.162.
     */
    private float getCaptureResolutionLimitsRatio(float bestTargetScale) {
        return 2 / bestTargetScale * ((bestTargetScale + 0.1f) / 1.11f - bestTargetScale) + 1;
    }

    /**
     * Runs one authentication frame on a new thread. It extracts the images, verifies the scan,
     * updates the eight-frame window, lets captureManager raise quality events, and then reports
     * IN_PROGRESS, COMPLETED or BLOCKED. The branches that go on to process the frame end by
     * returning the buffer and clearing the busy flag.
     */
    private void scanForAuthentication(final byte[] data, final Camera camera) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                long timeProcessing = System.currentTimeMillis();
                Logger.d("in runnable " + String.valueOf(timeProcessing));
                synchronized (OBJ_LOCK) {
                    if (cameraInstance.isCameraStopped()) {
                        camera.addCallbackBuffer(data);
                        return;
                    }
                }
                // Sliding window of the last frames: one bit per frame, set when the frame was read OK
                bitArray = (bitArray << 1) & mask;
                // Drops the oldest result so fifo holds at most windowSize entries, in step with
                // the shifted bit window.
                if (fifo.size() >= windowSize) {
                    fifo.poll();
                }
                Logger.d("time before grayscale " + String.valueOf(System.currentTimeMillis() - timeProcessing));
                // The native call fills both the full-size and the scaled grayscale buffers from
                // the raw frame in one pass.
                jniInterfacer.scaleAndExtractFromArray(data, mPreviewWidth, mPreviewHeight, mScalingFactor, mGrayscaledImage, mScaledGrayscaledImage);
                Logger.d("time before verification " + String.valueOf(System.currentTimeMillis() - timeProcessing));
                CodeData2D codeData2D;
                QualityProcessData processData;
                synchronized (OBJ_LOCK) {
                    codeData2D = localProcessing.verifyScan(mGrayscaledImage, mPreviewWidth, mPreviewHeight, mScaledGrayscaledImage, mScalingFactor, mAddAngleData, isQa);
                }
                Logger.d("time after verification " + String.valueOf(System.currentTimeMillis() - timeProcessing));
                boolean isFirstFrameOfSession;
                long time;
                // A proofsheet read under the FP crop type is treated as not proprietary, so the
                // switch below ends the session instead of trying to authenticate it.
                if (codeData2D.getOrigin() == CodeOrigin.PROOFSHEET && cropType == CropType.FP) {
                    codeData2D.setState(CodeState.NOT_PROPRIETARY);
                }
                // Non-OK frames push a placeholder here. OK frames are added in the switch only
                // after the quality check, so an OK frame stopped by a capture event is not added.
                if (codeData2D.getState() != CodeState.OK) {
                    fifo.add(new CodeData2D());
                }
                // Pose angles are computed only for QR results whose state is none of the four
                // excluded ones, using the code's message, corners, width, cell size and the
                // preview size.
                if (mAddAngleData && codeData2D.getBarcodeFormat() == BarcodeFormatST.QR_CODE && codeData2D.getState() != CodeState.UNREADABLE
                        && codeData2D.getState() != CodeState.NO_AUTH && codeData2D.getState() != CodeState.NOT_PROPRIETARY
                        && codeData2D.getState() != CodeState.NOT_PARAMETRIZED) {
                    codeData2D.setAngleInfo(poseEstimator.computeAngle(codeData2D.getMessage(), codeData2D.getCorners(), codeData2D.getWidth(), codeData2D.getEncodedParams().getCellSizeInPixels(), mPreviewWidth, mPreviewHeight));
                }
                // Reads and updates the frame timing under the lock because restartProcessing
                // resets lastFrameTime and the first-frame flag from other threads.
                synchronized (OBJ_LOCK) {
                    isFirstFrameOfSession = firstFrameAfterRestart;
                    time = System.currentTimeMillis() - lastFrameTime;
                    lastFrameTime = System.currentTimeMillis();
                    if (firstFrameAfterRestart)
                        firstFrameAfterRestart = false;
                }
                // Until captureManager is set up, processData stays null and qualifying frames
                // only feed the setup: blurry, glare or OK frames that are not the first after a
                // restart. After setup, any event other than NONE blocks the session and skips the
                // switch.
                if (!captureManager.isSetup()) {
                    processData = null;
                    if (!isFirstFrameOfSession && (codeData2D.getState() == CodeState.BLURRY || codeData2D.getState() == CodeState.GLARE || codeData2D.getState() == CodeState.OK)) {
                        captureManager.addToSetup(System.currentTimeMillis(), time, codeData2D);
                    }
                } else {
                    processData = captureManager.treatResult(codeData2D, System.currentTimeMillis(), time);
                    if (processData != null && processData.getCaptureQualityEvent() != CaptureQualityEvent.NONE) {
                        treatCaptureIssue(codeData2D, processData);
                        returnBufferAndAllowNewFrame(data, camera);
                        return;
                    }
                }
                switch (codeData2D.getState()) {
                    case OK:
                        Logger.d("Blur: " + codeData2D.getBlurScore());
                        // The shift above left the lowest bit clear, so this sets it for the
                        // current frame. Starting from 0b0111, the shift gives 0b1110 and this
                        // gives 0b1111, whose bit count of 4 triggers the best-result crop.
                        bitArray++;
                        fifo.add(codeData2D);
                        Logger.d("time before OK read " + String.valueOf(System.currentTimeMillis() - timeProcessing));
                        if (Integer.bitCount(bitArray) >= FRAMES_READ_IN_WINDOW) {
                            // getMaxQrResult empties fifo, so the next window starts with no
                            // stored results.
                            CodeData2D bestResult = getMaxQrResult();
                            CropResult cropResults;
                            synchronized (OBJ_LOCK) {
                                cropResults = localProcessing.getCrop(bestResult, cropType, isQa);
                            }
                            // A null crop reports nothing, yet the window and captureManager are
                            // still reset below, so collection starts over.
                            if (cropResults != null) {
                                bestResult.setCropResult(cropResults);
                                // Pausing before the report makes later preview frames go straight
                                // back to the camera until restartProcessing runs.
                                pauseProcessing();
                                QualityProcessData reportQualityProcess;
                                // With no quality data yet, the report carries event NONE and both
                                // timeout percentages at 100.
                                if (processData == null)
                                    reportQualityProcess = new QualityProcessData(CaptureQualityEvent.NONE, bestResult, 100.0f, 100.0f);
                                else
                                    reportQualityProcess = new QualityProcessData(processData.getCaptureQualityEvent(), bestResult, processData.getTimeoutPercent(), processData.getTimeoutReadFramesPercent());
                                // The current frame's data is reported, while the chosen best
                                // result travels inside the quality data with its crop attached.
                                reportData(codeData2D, ScanningContext.AUTH, ProcessingStatus.COMPLETED, reportQualityProcess);
                            }
                            bitArray = 0;
                            captureManager.reset();
                        } else {
                            reportData(codeData2D, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, processData);
                        }
                        returnBufferAndAllowNewFrame(data, camera);
                        break;
                    case BLURRY:
                        reportData(codeData2D, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, processData);
                        returnBufferAndAllowNewFrame(data, camera);
                        break;
                    // These states end the session: processing pauses, quality tracking resets and
                    // the result is reported as COMPLETED.
                    case NOT_PROPRIETARY:
                    case NO_AUTH:
                        pauseProcessing();
                        captureManager.reset();
                        reportData(codeData2D, ScanningContext.AUTH, ProcessingStatus.COMPLETED, processData);
                        returnBufferAndAllowNewFrame(data, camera);
                        break;
                    case UNREADABLE:
                    case TOO_SMALL:
                    case TOO_BIG:
                    case FP_NOT_IN_FRAME:
                    case NOT_PARAMETRIZED:
                    case GLARE:
                        reportData(codeData2D, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, processData);
                        returnBufferAndAllowNewFrame(data, camera);
                        break;
                    // Any state not listed is returned silently, with no report.
                    default:
                        returnBufferAndAllowNewFrame(data, camera);
                        break;
                }
            }
        }, "ProcessingThread").start();
    }


    /**
     * Reads code content on a new thread. Zoomed out, it reads the full-size luma copy. Zoomed in,
     * it either verifies the scan at full size when readSubstring is set or reads the scaled
     * image. Any state but UNREADABLE pauses processing, and each frame is reported as COMPLETED
     * or, on an unsupported phone, UNSUPPORTED.
     */
    private void scanForCodeContent(final byte[] data, final Camera camera, final boolean readSubstring) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                CodeData2D codeData2D;
                if (mZoomedOut) {
                    getYFromYUV(mGrayscaledImage, data, mPreviewWidth, mPreviewHeight);
                    synchronized (OBJ_LOCK) {
                        codeData2D = localProcessing.readCode(mGrayscaledImage, mPreviewWidth, mPreviewHeight, false);
                    }
                } else {
                    jniInterfacer.scaleAndExtractFromArray(data, mPreviewWidth, mPreviewHeight, mScalingFactor, mGrayscaledImage, mScaledGrayscaledImage);
                    Log.d("HERE", "grequire details " + readSubstring);
                    if (readSubstring) {
                        synchronized (OBJ_LOCK) {
                            codeData2D = localProcessing.verifyScan(mGrayscaledImage, mPreviewWidth, mPreviewHeight, mScaledGrayscaledImage, mScalingFactor, mAddAngleData, isQa);
                        }
                    } else {
                        synchronized (OBJ_LOCK) {
                            // The dimensions are divided by the same mScalingFactor that
                            // setScalingFactor used to size mScaledGrayscaledImage, so they
                            // describe that buffer exactly.
                            codeData2D = localProcessing.readCode(mScaledGrayscaledImage, mPreviewWidth / mScalingFactor, mPreviewHeight / mScalingFactor, false);
                        }
                    }
                }
                if (codeData2D.getState() != CodeState.UNREADABLE) {
                    pauseProcessing();
                    Logger.d("Message: " + codeData2D.getMessage());
                }
                if (mSupportedPhone)
                    reportData(codeData2D, ScanningContext.CONTENT, ProcessingStatus.COMPLETED, null);
                else
                    reportData(codeData2D, ScanningContext.CONTENT, ProcessingStatus.UNSUPPORTED, null);

                returnBufferAndAllowNewFrame(data, camera);
            }
        }).start();
    }

    /**
     * Called by CameraInstance once the processing size is known. It sizes the buffers, applies
     * zoom and torch, restarts processing and reports the configuration.
     */
    private CameraInstance.CameraInstanceListener listener = new CameraInstance.CameraInstanceListener() {
        @Override
        public void onProcessingImageSizeReady(Size imageSize, float trueZoomFactor, int desiredZoomConsistent) {
            mPreviewWidth = imageSize.getWidth();
            mPreviewHeight = imageSize.getHeight();
            // The buffer is reallocated only when it is too small, so a later, smaller preview
            // reuses the larger array.
            if (mGrayscaledImage == null || mGrayscaledImage.length < mPreviewWidth * mPreviewHeight)
                mGrayscaledImage = new byte[mPreviewWidth * mPreviewHeight];
            mTrueZoomFactor = trueZoomFactor;
            // Must follow the size and zoom assignments above, because setScalingFactor reads
            // mPreviewHeight, mPreviewWidth and mTrueZoomFactor.
            setScalingFactor(100);
            if (!mZoomedOut)
                cameraInstance.setZoom(desiredZoomConsistent);
            cameraInstance.setTorchOnOff(mStartWithTorchOn);
            restartProcessing();
            // The same value, the model's minimum capture resolution divided by 2.54 and by the
            // preview height, is passed both directly and through getCaptureResolutionLimitsRatio.
            mManagerCallback.onConfigurationDone(
                    modelSettings.getMinCaptureRes() / 2.54f / mPreviewHeight,
                    trueZoomFactor,
                    getCaptureResolutionLimitsRatio(modelSettings.getMinCaptureRes() / 2.54f / mPreviewHeight));
        }
    };

    private void setScalingFactor(int previewWidth, int previewHeight) {
        mScalingFactor = (int) (previewHeight * 0.6 / 108.0);
    }

    /**
     * Attaches a crop to the capture manager's current best data when it has one and the crop
     * succeeds, then pauses and reports the session as BLOCKED with that quality data.
     */
    private void treatCaptureIssue(CodeData2D codeData2D, QualityProcessData processData) {
        CodeData2D processedData = processData.getCurrentBestData();
        if (processedData != null) {
            CropResult cropResult;
            synchronized (OBJ_LOCK) {
                cropResult = localProcessing.getCrop(processedData, cropType, isQa);
            }
            if (cropResult != null) {
                processedData.setCropResult(cropResult);
            }
        }
        pauseProcessing();
        reportData(codeData2D, ScanningContext.AUTH, ProcessingStatus.BLOCKED, processData);
    }

    /**
     * True when the centre of the corners' bounding box lies within width/6 of the frame centre on
     * both axes; the vertical tolerance is also based on the width. For 1920×1080 the tolerance is
     * 320, so a centre at (1200, 600) passes.
     */
    @Override
    public boolean checkCodePositioning(CodeData2D codeData2D) {
        ROI codeRoi = getPositionParams(codeData2D.getCorners());
        int x = (codeRoi.getX() + (codeRoi.getWidth() / 2));
        int y = codeRoi.getY() + (codeRoi.getHeight() / 2);
        int ratio = mPreviewWidth / 6;
        return Math.abs(x - mPreviewWidth / 2) < ratio && Math.abs(y - mPreviewHeight / 2) < ratio;
    }


    @Override
    public void doAutoFocus(float x, float y, int w, int h) {
        cameraInstance.doAutoFocus(x, y, w, h);
    }

    /**
     * Zooms in only from the zoomed-out state, and the lock keeps two concurrent calls from both
     * starting a smooth zoom.
     */
    @Override
    public void doZoomIn(Handler outHandler) {
        synchronized (OBJ_LOCK) {
            if (mZoomedOut) {
                mZoomedOut = false;
                cameraInstance.doSmoothZoomIn(outHandler);
            }
        }
    }

    @Override
    public boolean isZoomedOut() {
        synchronized (OBJ_LOCK) {
            return mZoomedOut;
        }
    }


    @Override
    public void pauseProcessing() {
        synchronized (OBJ_LOCK) {
            processingPaused = true;
        }
    }

    /**
     * Pausing first makes frames that arrive during release go straight back to the camera instead
     * of being processed.
     */
    @Override
    public void releaseCamera() {
        pauseProcessing();
        captureManager.reset();
        cameraInstance.releaseCamera();
    }

    /**
     * Rebuilds localProcessing from model settings alone, dropping server parameters and the bias
     * added by setAuthParams as well as any RnD overrides made in initializeManager.
     */
    @Override
    public void resetAuthParams() {
        synchronized (OBJ_LOCK) {
            captureManager.setBlurThreshold(modelSettings.getQrBlurThresh());
            localProcessing = new LocalProcessing(modelSettings.getMinCaptureRes(), modelSettings.getMaxCaptureRes(),
                    modelSettings.getQrBlurThresh(), modelSettings.getMarkerBlurThresh(), getCodeProcessor(mExpectedCodeFormat, mMatchers));

        }
    }

    @Override
    public void resetZoom() {
        synchronized (OBJ_LOCK) {
            cameraInstance.setNoZoom();
            mZoomedOut = true;

        }
    }

    /**
     * The reset timer and first-frame flag keep the gap before the restart out of the first
     * frame's interval.
     */
    @Override
    public void restartProcessing() {
        synchronized (OBJ_LOCK) {
            processingPaused = false;
            lastFrameTime = System.currentTimeMillis();
            firstFrameAfterRestart = true;
        }
    }

    /**
     * The threshold is the model's QR blur threshold plus the code's bias, for example 120 + (−10)
     * = 110, applied to captureManager and to both the QR and marker thresholds of
     * localProcessing.
     */
    @Override
    public void setAuthParams(CodeData codeData) {
        synchronized (OBJ_LOCK) {
            int addedToBlurThreshold = modelSettings.getQrBlurThresh() + codeData.getBlurThresholdBias();
            captureManager.setBlurThreshold(addedToBlurThreshold);
            localProcessing.setQrBlurThreshold(addedToBlurThreshold);
            localProcessing.setMarkersBlurThreshold(addedToBlurThreshold);
            localProcessing.setServerProvidedParams(codeData);

        }
    }

    @Override
    public void setAuthScanning(boolean scan) {
        synchronized (OBJ_LOCK) {
            mScanForAuth = scan;
            if (!scan)
                captureManager.reset();
        }
    }

    /**
     * Restarting processing first makes sure the first frames are not dropped by a pause left over
     * from an earlier session.
     */
    @Override
    public void startCamera() {
        restartProcessing();
        cameraInstance.startCamera();
    }

    /**
     * The factor is (height × 0.6 / 108) × zoom / 4, further scaled by the percentage when it is
     * below 100. For height 1080 and zoom 4 at 100 it is 6, giving a 320×180 buffer for a
     * 1920-wide preview. A factor that truncates to zero makes the integer divisions throw
     * ArithmeticException.
     */
    @Override
    public void setScalingFactor(int squarePercentage) {
        synchronized (OBJ_LOCK) {
            if (squarePercentage < 100) {
                mScalingFactor = (int) ((mPreviewHeight * 0.6 / 108) * (squarePercentage / 100.0));
                mScaledGrayscaledImage = new byte[(mPreviewWidth / mScalingFactor) * (mPreviewHeight / mScalingFactor)];
            }
            if (squarePercentage < 100) {
                mScalingFactor = (int) ((mPreviewHeight * 0.6 / 108) * (squarePercentage / 100.0) * mTrueZoomFactor / 4);
            } else {
                mScalingFactor = (int) (mTrueZoomFactor / 4.0 * (mPreviewHeight * 0.6) / 108);
            }
            mScaledGrayscaledImage = new byte[(mPreviewWidth / mScalingFactor) * (mPreviewHeight / mScalingFactor)];
        }

    }

    public CameraInstance getCameraInstance(){
        return cameraInstance;
    }

    public SurfaceView getSurfaceView() {
        return previewSurface;
    }

    /**
     * Sets the context, callback and settings first, then builds the processing objects and only
     * then the camera instance, which is given previewCallback and listener.
     */
    StCameraManager(Builder builder){
        mContext = builder.activity;
        mManagerCallback = builder.managerCallback;
        previewSurface = new AutoFitSurfaceView(mContext);
        mZoomedOut = (builder.scanEngineParams.getCameraConfig()).startZoomedOut();
        this.mStartWithTorchOn = builder.scanEngineParams.getCameraConfig().startWithTorchOn();
        modelSettings = builder.modelSettings;
        mSupportedPhone = modelSettings.getAuthSupportMode() != AuthSupportMode.NONE;
        mConsistentZoom = modelSettings.isZoomConsistent();
        initializeManager(builder.scanEngineParams.getManagerConfig(), modelSettings);
        instantiateCamera(builder.scanEngineParams.getCameraConfig(), modelSettings);
        poseEstimator = new CameraPoseEstimator();
    }


    /**
     * Unchecked cast: the caller's T must be a supertype of AutoFitSurfaceView, or the assignment
     * at the call site throws ClassCastException.
     */
    @Override
    public <T extends View> T getPreviewView() {
        return (T) previewSurface;
    }

    /**
     * Expects msg.obj to hold the FrameData that reportData placed there.
     */
    @Override
    public void manageCamResult(Message msg) {
        FrameData frameData = (FrameData) msg.obj;
        mManagerCallback.onCameraResult(frameData);
    }

    @Override
    public void setCameraTorchModeOnOff(boolean switchOnOff) {
        cameraInstance.setTorchOnOff(switchOnOff);
    }
}
