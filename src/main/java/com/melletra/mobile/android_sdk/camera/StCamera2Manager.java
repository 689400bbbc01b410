/*
 * Drives a Camera2 preview and turns delivered frames into 2D-code results that are handed back to
 * the caller through a handler. The camera listener admits one frame at a time under OBJ_LOCK. It
 * passes that frame to a three-thread pool, which either reads code content or runs authentication
 * verification through LocalProcessing. Authentication keeps an 8-bit window of recent successful
 * reads and a queue of results; once enough frames in the window are OK, the sharpest result is
 * cropped and reported as completed. A decisive result pauses processing, and frames are dropped
 * until restartProcessing reopens admission. Results are wrapped in a Message for processHandler,
 * and manageCamResult forwards a message's FrameData to the ManagerCallback.
 */
package com.melletra.mobile.android_sdk.camera;

import android.app.Activity;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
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
import com.melletra.mobile.android_sdk.util.managers.CaptureQualityManager;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Covers the unchecked cast of the texture view to the caller's requested View type in
 * getPreviewView.
 */
@SuppressWarnings("unchecked")
public class StCamera2Manager extends MelleTraCameraManager implements CameraManager
{
    private final Activity mActivity;
    private final AutoFitTextureView mTextureView;
    private Camera2Instance cameraInstance;
    private final ManagerCallback mManagerCallback;
    /**
     * Static, so every instance shares it; it guards frame admission flags, zoom state, timing
     * fields and all calls into localProcessing.
     */
    private static final Object OBJ_LOCK = new Object();
    /**
     * While true, frames reaching onImageAvailable are closed without being read.
     */
    private boolean processingPaused;
    private boolean mSupportedPhone;
    /**
     * Allows only one frame in flight: set in onImageAvailable and cleared only by
     * closeImageAndAllowNewFrame.
     */
    private boolean isProcessingFrame;
    private boolean mRequireDetailedContent;
    private boolean mAddAngleData;
    private boolean isQa;
    /**
     * Full-resolution luminance buffer reused for every frame; it is allocated once from the first
     * processing size reported.
     */
    private byte[] mGrayscaledImage;
    private float mTrueZoomFactor;
    private CaptureQualityManager captureManager;
    private CropType cropType = CropType.FP;
    private ExpectedCodeFormat mExpectedCodeFormat;
    private int mProcessingImHeight;
    private int mProcessingImWidth;
    private List<BaseMatcher> mMatchers;
    /**
     * Set by restartProcessing and by each authentication frame; the difference to now is the
     * frame interval passed to captureManager.
     */
    private long lastFrameTime;
    /**
     * Marks the first authentication frame after a restart so it can be kept out of
     * capture-quality setup.
     */
    private boolean firstFrameAfterRestart;
    // auth
    private final int FRAMES_READ_IN_WINDOW = 4;
    /**
     * Keeps only the low 8 bits of bitArray, matching windowSize.
     */
    private final int mask = 255;
    private final int windowSize = 8;
    /**
     * Bit 0 is the current frame, bit 1 the previous one, and so on; a set bit means that frame's
     * state was OK.
     */
    private int bitArray = 0;
    /**
     * Holds at most windowSize entries, one per authentication frame: the OK result itself or an
     * empty CodeData2D placeholder.
     */
    private final ArrayDeque<CodeData2D> fifo = new ArrayDeque<>();
    private LocalProcessing localProcessing;
    /**
     * Integer divisor between the full and the downscaled image dimensions; set by
     * setScalingFactor.
     */
    private int mScalingFactor;
    private byte[] mScaledGrayscaledImage;
    private boolean mScanForAuth = false;
    /**
     * While true, frames are read for content at full resolution even when authentication scanning
     * is requested.
     */
    private boolean mZoomedOut = true;
    private ExecutorService executorService;
    private final JniInterfacer jniInterfacer = new JniInterfacer();
    private final ModelSettingsManager modelSettings;
    private CameraPoseEstimator poseEstimator;

    private final ProcessHandler processHandler = new ProcessHandler(this);

    private final Camera2Instance.Camera2InstanceListener instanceListener = new Camera2Instance.Camera2InstanceListener()
    {
        @Override
        public void onPreviewImageSizeReady(Size imageSize, Size captureSize, float maxZoom)
        {
            // Reports the code's share of the preview height, the camera's maximum zoom and the
            // max/min capture-resolution ratio.
            mManagerCallback.onConfigurationDone(getCodeProportionInPreview(imageSize, captureSize, modelSettings.getMinCaptureRes()), maxZoom, getCaptureResolutionLimitsRatio());
        }

        @Override
        public void onProcessingImageSizeReady(Size imageSize, float trueZoom)
        {
            Log.d("camMan", "processing image size found");
            // Only the first reported size is kept, so later calls cannot change the dimensions
            // behind the already allocated buffers.
            if (mProcessingImHeight == 0)
            {
                mProcessingImHeight = imageSize.getHeight();
                mProcessingImWidth = imageSize.getWidth();
            }
            if (mGrayscaledImage == null)
            {
                mGrayscaledImage = new byte[mProcessingImWidth * mProcessingImHeight];
            }
            mTrueZoomFactor = trueZoom;
            // Must follow the size and zoom assignments, because the scaling formula reads both.
            // Example: height 1080 and zoom 4.0 give (1.0 * 648) / 108 = 6, so a 1920x1080 frame
            // is scaled to 320x180.
            setScalingFactor(100);
            // Opens frame admission only once the buffers and scaling factor exist.
            restartProcessing();
        }

        @Override
        public void onCameraParamsKnown(float[] params)
        {
            // Uses the camera's own parameters when any are supplied; otherwise the estimator
            // falls back to its defaults.
            if(params != null && params.length != 0)
            {
                poseEstimator = new CameraPoseEstimator(params);
            }
            else
            {
                poseEstimator = new CameraPoseEstimator();
            }
        }

        @Override
        public void onImageAvailable(Image image, CaptureResult captureResult)
        {
            boolean allowReading = false;
            // The check and the claim happen in one synchronized block, so two callbacks cannot
            // both take a frame.
            synchronized(OBJ_LOCK)
            {
                if (!isProcessingFrame && !processingPaused)
                {
                    allowReading = true;
                }
                if(allowReading)
                {
                    isProcessingFrame = true;
                }
            }
            if(allowReading)
            {
                // Authentication runs only when auth scanning is on, the phone's model settings
                // support it and the camera is zoomed in; otherwise content is read.
                if(!mScanForAuth)
                {
                    scanForCodeContent(image, mRequireDetailedContent);
                }
                else
                {
                    if (mSupportedPhone && !mZoomedOut)
                    {
                        scanForAuthentication(image, captureResult);
                    } else
                    {
                        scanForCodeContent(image, mRequireDetailedContent);
                    }
                }
            }
            else
            {
                // Rejected frames are closed at once so their buffers return to the camera
                // pipeline.
                image.close();
            }
        }
    };

    /**
     * Checks that the centre of the code's bounding box lies within a sixth of the image width of
     * the image centre on both axes. Example: width 1920 gives a margin of 320; a centre of (1100,
     * 600) in a 1920x1080 image is off by 140 and 60, so the result is true.
     */
    @Override
    public boolean checkCodePositioning(CodeData2D res)
    {
        ROI position = getPositionParams(res.getCorners());
        int x = position.getX() + (position.getWidth() / 2);
        int y = position.getY() + (position.getHeight() / 2);
        int margin = mProcessingImWidth / 6;
        return Math.abs(x - (mProcessingImWidth/2)) < margin && Math.abs(y - (mProcessingImHeight/2)) < margin;
    }

    /**
     * Reads the manager config, then lets non-zero RnD values replace the model-settings
     * thresholds and resolutions. The quality timeout and margin are taken from an RnD config as
     * given, even when zero.
     */
    private void initializeManager(ManagerConfig mConfig, ModelSettingsManager s)
    {
        mRequireDetailedContent = mConfig.requireDetailedContent();
        mAddAngleData = mConfig.returnAngleInfo();
        mMatchers = mConfig.getMatchers();
        mExpectedCodeFormat = mConfig.getExpectedCodeFormat();
        float minCaptureRes = s.getMinCaptureRes();
        float maxCaptureRes = s.getMaxCaptureRes();
        int qrBlurThresh = s.getQrBlurThresh();
        int markerBlurThresh = s.getMarkerBlurThresh();
        int qualityTimeout = CaptureQualityManager.DEFAULT_TIMEOUT, qualityLowerMargin = CaptureQualityManager.DEFAULT_LOWER_THRESH_MARGIN;
        if(mConfig instanceof ManagerConfigRnD)
        {
            ManagerConfigRnD mConfigRnD = (ManagerConfigRnD) mConfig;
            isQa = mConfigRnD.isQa();
            cropType = mConfigRnD.getCropType();
            int configQrBlurThresh = mConfigRnD.getQrBlurThreshold();
            int configMarkerBlurThresh = mConfigRnD.getQrBlurThreshold();
            float configMinCaptureRes = mConfigRnD.getMinCaptureResolution();
            float configMaxCaptureRes = mConfigRnD.getMaxCaptureResolution();
            qrBlurThresh = configQrBlurThresh != 0 ? configQrBlurThresh : qrBlurThresh;
            markerBlurThresh = configMarkerBlurThresh != 0 ? configMarkerBlurThresh : markerBlurThresh;
            minCaptureRes = configMinCaptureRes != 0 ? configMinCaptureRes : minCaptureRes;
            maxCaptureRes = configMaxCaptureRes != 0 ? configMaxCaptureRes : maxCaptureRes;
            qualityTimeout = mConfigRnD.getQualityTimeout();
            qualityLowerMargin = mConfigRnD.getQualityLowerMargin();
        }
        // Both LocalProcessing and CaptureQualityManager receive the same resolved QR blur
        // threshold.
        localProcessing = new LocalProcessing(minCaptureRes, maxCaptureRes, qrBlurThresh, markerBlurThresh, getCodeProcessor(mExpectedCodeFormat, mMatchers));
        captureManager = new CaptureQualityManager(qrBlurThresh, qualityTimeout, qualityLowerMargin);
    }

    /**
     * A null matcher list selects each processor's no-argument constructor. Any other format
     * throws IllegalArgumentException, and a null format throws NullPointerException from the
     * switch.
     */
    private TwoDCodeProcessor getCodeProcessor(ExpectedCodeFormat expectedCodeFormat, List<BaseMatcher> matchers)
    {
        switch(expectedCodeFormat)
        {
            case QR_CODE:
                return matchers == null? new QrProcessor() : new QrProcessor(matchers);
            case DATAMATRIX:
                return matchers == null ? new DMProcessor() : new DMProcessor(matchers);
            case QR_AND_DATAMATRIX:
                return matchers == null ? new TwoDCodeProcessor() : new TwoDCodeProcessor(matchers);
            default:
                throw new IllegalArgumentException("The provided expected format: " + expectedCodeFormat + " is not supported");
        }
    }

    /**
     * For an RnD config, each override applies only if it was set; otherwise model settings
     * decide. Desired zoom can only come from an RnD config.
     */
    private void instantiateCamera(CameraConfig mConfig, ModelSettingsManager s)
    {
        Camera2Instance.Builder instanceBuilder = new Camera2Instance.Builder(mActivity, instanceListener, mTextureView)
                                                                                   .startZoomedOut(mConfig.startZoomedOut())
                                                                                   .startWithTorchOn(mConfig.startWithTorchOn());
        if(mConfig instanceof CameraConfigRnD)
        {
            CameraConfigRnD mConfigRnD = (CameraConfigRnD) mConfig;
            instanceBuilder.desiredZoom(mConfigRnD.getDesiredZoom());
            instanceBuilder.useDummyOutput(mConfigRnD.dummyOutputHasBeenSet()? mConfigRnD.useDummyOutput() : s.getUsesDummyOutput());
            instanceBuilder.desiredCameraId(mConfigRnD.desiredCamHasBeenSet()? mConfigRnD.getDesiredCameraId() : s.getDesiredCameraId());
            instanceBuilder.desiredPhysicalCameraId(mConfigRnD.desiredPhysCamHasBeenSet()? mConfigRnD.getDesiredPhysicalCameraId() : s.getDesiredPhysicalCameraId());
        }
        else
        {
            instanceBuilder.useDummyOutput(s.getUsesDummyOutput());
            instanceBuilder.desiredCameraId(s.getDesiredCameraId());
            instanceBuilder.desiredPhysicalCameraId(s.getDesiredPhysicalCameraId());
        }
        cameraInstance = instanceBuilder.build();
    }

    /**
     * Auth support is off only when the model's mode is NONE. initializeManager runs before
     * instantiateCamera, so localProcessing and captureManager exist before any listener callback
     * can reach them.
     */
    StCamera2Manager(Builder builder)
    {
        mActivity = builder.activity;
        mManagerCallback = builder.managerCallback;
        mTextureView = new AutoFitTextureView(mActivity);
        this.modelSettings = builder.modelSettings;
        mSupportedPhone = !(modelSettings.getAuthSupportMode() == AuthSupportMode.NONE);
        mZoomedOut = builder.scanEngineParams.getCameraConfig().startZoomedOut();
        initializeManager(builder.scanEngineParams.getManagerConfig(), modelSettings);
        instantiateCamera(builder.scanEngineParams.getCameraConfig(), modelSettings);
        executorService = Executors.newFixedThreadPool(3);
    }

    /**
     * Accepts a null image. It clears the in-flight flag under the lock so the next delivered
     * frame can be admitted.
     */
    private void closeImageAndAllowNewFrame(Image image)
    {
        if(image != null)
        {
            image.close();
        }
        synchronized (OBJ_LOCK)
        {
            isProcessingFrame = false;
        }
    }

    /**
     * Divides the model's maximum capture resolution by its minimum.
     */
    private float getCaptureResolutionLimitsRatio()
    {
        return modelSettings.getMaxCaptureRes() / modelSettings.getMinCaptureRes();
    }

    /**
     * Divides the given size by 2.54 and by the preview height, widening it when the preview is
     * narrower than the capture. Example: preview 1440x1080 (1.333) and capture 1920x1080 (1.778)
     * give a factor of 1.333. A size of 2.54 then yields 1.333 / 1080 ≈ 0.00123.
     */
    private float getCodeProportionInPreview(Size preview, Size capture, float codeSizeInCm)
    {
        float previewRatio = (float) preview.getWidth()/preview.getHeight();
        float captureRatio = (float) capture.getWidth()/capture.getHeight();
        float ratioFactor =  previewRatio < captureRatio ? captureRatio / previewRatio : 1.0f;
        return codeSizeInCm / 2.54f * ratioFactor / preview.getHeight();
    }

    /**
     * Copies the first plane row by row into a dense width*height array and discards each row's
     * padding. It assumes the image width equals mProcessingImWidth.
     */
    private byte[] getByteArray(Image image)
    {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int rowStride = image.getPlanes()[0].getRowStride();
        final byte[] res = new byte[mProcessingImWidth * mProcessingImHeight];
        if(rowStride > image.getWidth())
        {
            byte[] extraRow = new byte[rowStride - image.getWidth()];
            for (int row = 0; row < image.getHeight() - 1; row++) // in all rows except for the last one
            {
                buffer.get(res, row * mProcessingImWidth, mProcessingImWidth);
                buffer.get(extraRow);
            }
            // The last row is read without its padding because the buffer may end right after the
            // last pixel.
            buffer.get(res, (image.getHeight() - 1) * mProcessingImWidth, mProcessingImWidth);
        }
        else
        {
            buffer.get(res);
        }
        return res;
    }

    /**
     * Copies the first width*height bytes, which is the luminance block of a planar YUV array.
     */
    private void getYFromYUV(byte[] y, byte[] yuv, int width, int height)
    {
        System.arraycopy(yuv,  0, y, 0, width * height);
    }

    /**
     * Reads a frame on the pool for code content only. Zoomed out, it reads the full-resolution
     * image. Zoomed in, it either fully verifies both images when detailed content is required or
     * reads the downscaled image.
     */
    private void scanForCodeContent(Image image, boolean detailedCodeContent)
    {
        executorService.execute(() ->
                                {
                                    CodeData2D newResult;
                                    if (mZoomedOut)
                                    {
                                        // Extracts the luminance plane honouring the row stride
                                        // into the shared full-resolution buffer.
                                        jniInterfacer.getYArray(image.getPlanes()[0].getBuffer(), mProcessingImWidth, mProcessingImHeight,
                                                                image.getPlanes()[0].getRowStride(), mGrayscaledImage);
                                        synchronized (OBJ_LOCK)
                                        {
                                            newResult = localProcessing
                                                    .readCode(mGrayscaledImage, mProcessingImWidth, mProcessingImHeight,
                                                              false);
                                        }
                                    }
                                    else
                                    {
                                        jniInterfacer.scaleAndExtractFromBuffer(image.getPlanes()[0].getBuffer(),
                                                                                mProcessingImWidth, mProcessingImHeight,
                                                                                image.getPlanes()[0].getRowStride(),
                                                                                mScalingFactor, mGrayscaledImage,
                                                                                mScaledGrayscaledImage);
                                        if (detailedCodeContent)
                                        {
                                            synchronized (OBJ_LOCK)
                                            {
                                                newResult = localProcessing
                                                        .verifyScan(mGrayscaledImage, mProcessingImWidth,
                                                                    mProcessingImHeight,
                                                                    mScaledGrayscaledImage, mScalingFactor,
                                                                    mAddAngleData, isQa);
                                            }
                                        }
                                        else
                                        {
                                            synchronized (OBJ_LOCK)
                                            {
                                                newResult = localProcessing
                                                        .readCode(mScaledGrayscaledImage, mProcessingImWidth / mScalingFactor,
                                                                  mProcessingImHeight / mScalingFactor, false);
                                            }
                                        }
                                    }
                                    // Any readable result pauses processing, so later frames are
                                    // dropped until restartProcessing is called.
                                    if (newResult.getState() != CodeState.UNREADABLE)
                                    {
                                        pauseProcessing();
                                        Logger.d("Message: " + newResult.getMessage());
                                    }
                                    // On phones without auth support the result is still reported,
                                    // but its status is UNSUPPORTED.
                                    if (mSupportedPhone)
                                    {
                                        reportData(newResult, ScanningContext.CONTENT, ProcessingStatus.COMPLETED, null);
                                    }
                                    else
                                    {
                                        reportData(newResult, ScanningContext.CONTENT, ProcessingStatus.UNSUPPORTED,
                                                   null);

                                    }
                                    closeImageAndAllowNewFrame(image);
                                });
    }

    /**
     * Drains the whole queue and returns the entry with the highest blur score. The strict
     * comparison keeps the earliest among ties. If every entry is a placeholder, a fresh empty
     * CodeData2D is returned.
     */
    private CodeData2D getMaxQrResult()
    {
        CodeData2D candidate;
        CodeData2D max = new CodeData2D();
        while(!fifo.isEmpty())
        {
            candidate = fifo.poll();
            if(max.getBlurScore() < candidate.getBlurScore())
            {
                max = candidate;
            }
        }
        return max;
    }

    /**
     * Builds the axis-aligned bounding box of the corners, truncating coordinates to int. With no
     * corners the box keeps the Integer sentinel values.
     */
    private static ROI getPositionParams(FPoint[] corners)
    {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for(FPoint corner: corners)
        {
            if(corner.getX() < minX)
            {
                minX = (int)corner.getX();
            }
            if(corner.getY() < minY)
            {
                minY = (int)corner.getY();
            }
            if(corner.getX() > maxX)
            {
                maxX = (int)corner.getX();
            }
            if(corner.getY() > maxY)
            {
                maxY = (int)corner.getY();
            }
        }
        return new ROI(minX, minY, maxX-minX, maxY-minY);
    }

    /**
     * Verifies one frame for authentication on the pool and updates the sliding window. It then
     * feeds capture-quality tracking and reports progress, completion or a blocked capture.
     */
    private void scanForAuthentication(Image img, CaptureResult captureResult)
    {
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                long start = System.currentTimeMillis();
                Logger.d("in runnable " + String.valueOf(start));
                // shift the window of read frames and keep only its last bits
                bitArray <<= 1;
                bitArray &= mask;
                // Drops the oldest entry first, so the queue never holds more than windowSize
                // after this frame adds its own.
                if (fifo.size() >= windowSize)
                {
                    fifo.poll();
                }

                Logger.d("time before grayscale " + String.valueOf(System.currentTimeMillis() - start));
                jniInterfacer.scaleAndExtractFromBuffer(img.getPlanes()[0].getBuffer(), mProcessingImWidth, mProcessingImHeight,
                        img.getPlanes()[0].getRowStride(), mScalingFactor, mGrayscaledImage, mScaledGrayscaledImage);

                Logger.d("time before verification " + String.valueOf(System.currentTimeMillis() - start));
                CodeData2D newResult;
                synchronized (OBJ_LOCK)
                {
                    newResult = localProcessing.verifyScan(mGrayscaledImage, mProcessingImWidth,
                                                           mProcessingImHeight,
                                                           mScaledGrayscaledImage, mScalingFactor,
                                                           mAddAngleData, isQa);
                }

                Logger.d("time after verification " + String.valueOf(System.currentTimeMillis() - start));
                // A proof-sheet code is not accepted under the FP crop type, so it is handled as a
                // terminal NOT_PROPRIETARY result.
                if(newResult.getOrigin() == CodeOrigin.PROOFSHEET && cropType == CropType.FP)
                {
                    newResult.setState(CodeState.NOT_PROPRIETARY);
                }

                CaptureQualityManager.QualityProcessData qualityProcessData = null;
                CodeState state = newResult.getState();
                // Non-OK frames add a placeholder so the queue advances in step with the bit
                // window; an OK result is added in the switch below.
                if(state != CodeState.OK)
                {
                    fifo.add(new CodeData2D());
                }

                // Angle data is computed only for QR codes in a usable state. It relies on
                // onCameraParamsKnown having created poseEstimator.
                if(mAddAngleData && newResult.getBarcodeFormat() == BarcodeFormatST.QR_CODE &&
                   newResult.getState() != CodeState.UNREADABLE && newResult.getState() != CodeState.NO_AUTH &&
                   newResult.getState() != CodeState.NOT_PROPRIETARY && newResult.getState() != CodeState.NOT_PARAMETRIZED)
                {
                    newResult.setAngleInfo(poseEstimator.computeAngle(newResult.getMessage(), newResult.getCorners(), newResult.getWidth(), newResult.getEncodedParams().getCellSizeInPixels(), mProcessingImWidth, mProcessingImHeight));
                }

                long timeDiff;
                boolean isFirstFrameAfterRestart;
                // The interval is read and the timestamp updated atomically with the first-frame
                // flag, so a concurrent restart cannot split them.
                synchronized (OBJ_LOCK)
                {
                    isFirstFrameAfterRestart = firstFrameAfterRestart;
                    timeDiff = System.currentTimeMillis() - lastFrameTime;
                    lastFrameTime = System.currentTimeMillis();
                    if (firstFrameAfterRestart)
                    {
                        firstFrameAfterRestart = false;
                    }
                }
                // Until captureManager is set up, only BLURRY, GLARE or OK frames feed its setup.
                // The first frame after a restart is excluded because its interval spans the
                // restart rather than a frame gap.
                if (!captureManager.isSetup())
                {
                    if (!isFirstFrameAfterRestart && (newResult.getState() == CodeState.BLURRY || newResult.getState() == CodeState.GLARE || newResult.getState() == CodeState.OK))
                    {
                        Log.d("camMan", "diff" + timeDiff);
                        captureManager.addToSetup(System.currentTimeMillis(), timeDiff, newResult);
                    }
                }
                else
                {
                    // Once setup is done, any quality event other than NONE ends the attempt as
                    // BLOCKED and skips the window logic.
                    qualityProcessData = captureManager.treatResult(newResult, System.currentTimeMillis(), timeDiff);
                    if (qualityProcessData != null && qualityProcessData.getCaptureQualityEvent() != CaptureQualityEvent.NONE)
                    {
                        treatCaptureIssue(newResult, qualityProcessData);
                        closeImageAndAllowNewFrame(img);
                        return;
                    }
                }
                switch (newResult.getState())
                {
                    case OK:
                        Logger.d("Blur: " + newResult.getBlurScore());
                        // Marks the current frame as read in bit 0, which the shift above left
                        // clear.
                        bitArray = bitArray + 1;
                        fifo.add(newResult);
                        Logger.d("time before OK read " + String.valueOf(System.currentTimeMillis() - start));
                        // Example: a window of OK, OK, not OK, OK, OK gives binary 11011, with
                        // four set bits, so the attempt completes.
                        if (Integer.bitCount(bitArray) >= FRAMES_READ_IN_WINDOW)
                        {
                            CodeData2D finalResult = getMaxQrResult();
                            CropResult cropResult;
                            synchronized (OBJ_LOCK)
                            {
                                cropResult = localProcessing.getCrop(finalResult, cropType, isQa);
                            }
                            // A null crop reports nothing, but the window and captureManager are
                            // still reset below, and processing is not paused.
                            if(cropResult != null)
                            {
                                finalResult.setCropResult(cropResult);
                                pauseProcessing();
                                // During capture-quality setup there is no quality data, so a NONE
                                // event with both percentages at 100 is supplied.
                                if (qualityProcessData == null)
                                {
                                    qualityProcessData = new CaptureQualityManager.QualityProcessData(CaptureQualityEvent.NONE, finalResult, 100, 100);
                                }
                                else
                                {
                                    qualityProcessData = new CaptureQualityManager.QualityProcessData(qualityProcessData.getCaptureQualityEvent(), finalResult, qualityProcessData.getTimeoutPercent(), qualityProcessData.getTimeoutReadFramesPercent());
                                }
                                // The report carries the current frame's result, while the quality
                                // data carries the sharpest cropped result.
                                reportData(newResult, ScanningContext.AUTH, ProcessingStatus.COMPLETED, qualityProcessData);
                            }
                            bitArray = 0;
                            captureManager.reset();
                        }
                        else
                        {
                            reportData(newResult, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, qualityProcessData);
                        }
                        closeImageAndAllowNewFrame(img);
                        break;
                    case BLURRY:
                        Log.d("camMan", " blur " + newResult.getBlurScore());
                        reportData(newResult, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, qualityProcessData);
                        closeImageAndAllowNewFrame(img);
                        break;
                    case UNREADABLE:
                    case TOO_SMALL:
                    case TOO_BIG:
                    case FP_NOT_IN_FRAME:
                    case NOT_PARAMETRIZED:
                    case GLARE:
                        reportData(newResult, ScanningContext.AUTH, ProcessingStatus.IN_PROGRESS, qualityProcessData);
                        closeImageAndAllowNewFrame(img);
                        break;
                    // These states end the scan: processing pauses and the result is reported as
                    // completed.
                    case NO_AUTH:
                    case NOT_PROPRIETARY:
                        pauseProcessing();
                        captureManager.reset();
                        reportData(newResult, ScanningContext.AUTH, ProcessingStatus.COMPLETED, qualityProcessData);
                        closeImageAndAllowNewFrame(img);
                        break;
                    // Other states are only released, with no report.
                    default:
                        closeImageAndAllowNewFrame(img);
                }
            }
        });
    }

    /**
     * Crops the best result captureManager has tracked, if there is one. It then pauses
     * processing, resets quality tracking and reports the current frame as BLOCKED.
     */
    private void treatCaptureIssue(CodeData2D newResult, CaptureQualityManager.QualityProcessData qualityProcessData)
    {
        CodeData2D currentBestData = qualityProcessData.getCurrentBestData();
        if(currentBestData != null)
        {
            CropResult cropResult;
            synchronized (OBJ_LOCK)
            {
                cropResult = localProcessing.getCrop(currentBestData, cropType, isQa);
            }
            if(cropResult != null)
            {
                currentBestData.setCropResult(cropResult);
            }
        }
        pauseProcessing();
        captureManager.reset();
        reportData(newResult, ScanningContext.AUTH, ProcessingStatus.BLOCKED, qualityProcessData);
    }

    /**
     * Takes effect on the next onImageAvailable; frames already on the pool still finish and
     * report.
     */
    @Override
    public void pauseProcessing()
    {
        synchronized (OBJ_LOCK)
        {
            processingPaused = true;
            Log.d("camMan", "processing paused");
        }
    }

    /**
     * Resetting lastFrameTime makes the next interval count from the restart, and the flag keeps
     * that frame out of quality setup.
     */
    @Override
    public void restartProcessing()
    {
        synchronized (OBJ_LOCK)
        {
            processingPaused = false;
            lastFrameTime = System.currentTimeMillis();
            firstFrameAfterRestart = true;
            Log.d("camMan", "processing restarted");
        }
    }

    /**
     * Wraps the result in FrameData and posts it through a pooled Message to processHandler, so
     * delivery happens on that handler's thread.
     */
    private void reportData(CodeData2D codeData2D, ScanningContext scanningContext, ProcessingStatus processingStatus, CaptureQualityManager.QualityProcessData qualityProcessData)
    {
        FrameData data = new FrameData(scanningContext, processingStatus, codeData2D, qualityProcessData);

        Message m = Message.obtain();
        m.obj = data;
        processHandler.sendMessage(m);
    }

    /**
     * Unpacks the FrameData from a posted message and hands it to the caller's callback.
     */
    @Override
    public void manageCamResult(Message message)
    {
        mManagerCallback.onCameraResult((FrameData) message.obj);
    }

    /**
     * Waits up to 3 seconds for queued frames to finish, then interrupts them and waits up to 3
     * more seconds.
     */
    private void shutdownAndAwaitTermination(ExecutorService pool)
    {
        pool.shutdown(); // Disable new tasks from being submitted
        try
        {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(3, TimeUnit.SECONDS))
            {
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(3, TimeUnit.SECONDS))
                {
                    System.err.println("Pool did not terminate");
                }
            }
        }
        catch (InterruptedException ie)
        {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Recreates the pool if releaseCamera shut it down, so the camera can be restarted after a
     * release.
     */
    @Override
    public void startCamera()
    {
        if(executorService == null || executorService.isShutdown())
        {
            executorService = Executors.newFixedThreadPool(3);
        }
        cameraInstance.startCamera();
    }

    /**
     * Replaces localProcessing with one built from model settings only, dropping any
     * server-provided parameters and blur bias.
     */
    @Override
    public void resetAuthParams()
    {
        synchronized (OBJ_LOCK)
        {
            captureManager.setBlurThreshold(modelSettings.getQrBlurThresh());
            localProcessing = new LocalProcessing(modelSettings.getMinCaptureRes(),
                                                  modelSettings.getMaxCaptureRes(),
                                                  modelSettings.getQrBlurThresh(),
                                                  modelSettings.getMarkerBlurThresh(),
                                                  getCodeProcessor(mExpectedCodeFormat, mMatchers));
        }
    }

    /**
     * The new threshold is the model's QR blur threshold plus the result's bias; for example, 100
     * with a bias of -10 gives 90. It is applied everywhere under the lock, so no frame sees a
     * partial update.
     */
    @Override
    public void setAuthParams(CodeData result)
    {
        synchronized (OBJ_LOCK)
        {
            int threshold = modelSettings.getQrBlurThresh() + result.getBlurThresholdBias();
            captureManager.setBlurThreshold(threshold);
            localProcessing.setQrBlurThreshold(threshold);
            localProcessing.setMarkersBlurThreshold(threshold);
            localProcessing.setServerProvidedParams(result);
        }
    }

    @Override
    public void setCameraTorchModeOnOff(boolean torchOn)
    {
        cameraInstance.setTorchOnOff(torchOn);
    }

    /**
     * Leaving auth mode also resets capture-quality tracking, so a later auth session starts its
     * setup afresh.
     */
    @Override
    public void setAuthScanning(boolean scanningFor)
    {
        synchronized (OBJ_LOCK)
        {
            mScanForAuth = scanningFor;
            if (!mScanForAuth)
            {
                captureManager.reset();
            }
        }
    }

    /**
     * Marks the manager as zoomed out, so frames go back to full-resolution content reading.
     */
    @Override
    public void resetZoom()
    {
        synchronized (OBJ_LOCK)
        {
            cameraInstance.setNoZoom();
            mZoomedOut = true;
        }
    }

    /**
     * Zooms in only from the zoomed-out state; repeated calls while zoomed in do nothing.
     */
    @Override
    public void doZoomIn(Handler uiHandler)
    {
        synchronized (OBJ_LOCK)
        {
            if(mZoomedOut)
            {
                mZoomedOut = false;
                cameraInstance.doSmoothZoomIn(uiHandler);
            }

        }
    }

    /**
     * Pauses admission first, so no new frames reach the pool, then releases the camera and waits
     * for the pool to drain.
     */
    @Override
    public void releaseCamera()
    {
        pauseProcessing();
        captureManager.reset();
        cameraInstance.releaseCamera();
        shutdownAndAwaitTermination(executorService);
    }

    /**
     * Returns the texture view created in the constructor, cast to whatever View subtype the
     * caller requests.
     */
    @Override
    public <T extends View> T getPreviewView()
    {
        return (T) mTextureView;
    }

    /**
     * Sizes 100 and above use the full formula; smaller values scale it by the given percentage.
     * Example: 50 with height 1080 and zoom 4.0 gives 0.5 * 6 * 1.0 = 3. The truncated result must
     * be at least 1, because it divides the image dimensions.
     */
    @Override
    public void setScalingFactor(int userDefinedSize)
    {
        synchronized (OBJ_LOCK)
        {
            if (userDefinedSize < 100)
            {
                mScalingFactor = (int) ((userDefinedSize / 100.0) * ((mProcessingImHeight * 0.6) / 108.0) * mTrueZoomFactor / 4.0);
            }
            else
            {
                mScalingFactor = (int) ((((mTrueZoomFactor / 4.0) * (mProcessingImHeight * 0.6)) / 108.0));
            }
            // The scaled buffer is reallocated on each call to match the new factor.
            mScaledGrayscaledImage = new byte[(mProcessingImWidth / mScalingFactor) * (mProcessingImHeight / mScalingFactor)];
        }
    }

    /**
     * Read under the lock because doZoomIn and resetZoom change it from other threads.
     */
    @Override
    public boolean isZoomedOut()
    {
        synchronized (OBJ_LOCK)
        {
            return mZoomedOut;
        }
    }

    /**
     * Passes the tap position and view size straight to the camera instance.
     */
    @Override
    public void doAutoFocus(float x, float y, int viewWidth, int viewHeight)
    {
        cameraInstance.doAutoFocus(x, y, viewWidth, viewHeight);
    }

    /**
     * Exposes the underlying camera instance built in instantiateCamera.
     */
    public Camera2Instance getCameraInstance()
    {
        return cameraInstance;
    }
}
