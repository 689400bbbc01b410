package com.melletra.mobile.android_sdk.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.melletra.mobile.android_sdk.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instance class to setup and handle Camera operations.
 */
@SuppressWarnings("deprecation")
public class CameraInstance {
    private final String TAG = "CameraInstance";

    private static final Object OBJ_LOCK = new Object();
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    /**
     * Display orientation applied to the camera preview.
     */
    private final int DefaultDisplayOrientation = 90;

    /**
     * Camera actual used preview dimension.
     */
    private int mPreviewWidth;
    /**
     * Camera actual used preview dimension.
     */
    private int mPreviewHeight;

    private Context mContext;
    private Camera mCamera = null;
    private boolean mZoomIsConsistent;
    private Point mDisplaySizes;
    private AutoFitSurfaceView mPreviewSurface;
    private boolean isFlashOn;
    private Camera.PreviewCallback mPreviewCallback;
    private byte[] mCallbackBuffer;
    private CameraInstanceListener mListener;
    private boolean cameraStopped = false;
    private boolean cameraRunning = false;

    private float mDesiredZoom = 4;

    private String baseFocusMode;
    private boolean mIsZoomedIn;
    private boolean mIsZoomingIn;
    private float zoomRatio;
    private int zoomIndex;

    /**
     * SurfaceHolder callback to get notified when Surface is ready.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            startPreview(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            startPreview(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            releaseCamera();
        }
    };

    /**
     * UI thread Handler to run tasks on UI thread.
     */
    private final Handler mMessageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mContext != null) {
                Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Default Camera constructor
     * @param context Application context
     * @param zoomIsConsistent Whether zoom is supported at this resolution
     * @param displaySizes screen size in pixels
     * @param previewSurface surface where preview will be applied {@link AutoFitSurfaceView}
     * @param mPreviewCallback {@link Camera.PreviewCallback} receiving the preview frames.
     * @param listener Callback to listen for camera events.
     */
    public CameraInstance(Context context, boolean zoomIsConsistent, Point displaySizes, AutoFitSurfaceView previewSurface, Camera.PreviewCallback mPreviewCallback, CameraInstanceListener listener) {
        this.mContext = context;
        this.mZoomIsConsistent = zoomIsConsistent;
        this.mDisplaySizes = displaySizes;
        this.mPreviewSurface = previewSurface;
        this.mPreviewCallback = mPreviewCallback;
        this.mListener = listener;
    }

    /**
     * Desired Zoom constructor
     * @param context Application context
     * @param zoomIsConsistent Whether zoom is supported at this resolution
     * @param displaySizes screen size in pixels
     * @param previewSurface surface where preview will be applied {@link AutoFitSurfaceView}
     * @param mPreviewCallback {@link Camera.PreviewCallback} receiving the preview frames.
     * @param listener Callback to listen for camera events.
     * @param desiredZoom Suggested desiredZoom for highest quality image.
     */
    public CameraInstance(Context context, boolean zoomIsConsistent, Point displaySizes, AutoFitSurfaceView previewSurface, Camera.PreviewCallback mPreviewCallback, CameraInstanceListener listener, float desiredZoom) {
        // The zoom must be between 1 and 4. Without consistent zoom only 4 is accepted, because
        // that path always reports 4x.
        if (desiredZoom < 1 || desiredZoom > 4 || (!zoomIsConsistent && desiredZoom != 4)) {
            throw new IllegalArgumentException("Unsupported zoom level");
        }
        this.mContext = context;
        this.mZoomIsConsistent = zoomIsConsistent;
        this.mDisplaySizes = displaySizes;
        this.mPreviewSurface = previewSurface;
        this.mPreviewCallback = mPreviewCallback;
        this.mListener = listener;
        this.mDesiredZoom = desiredZoom;

    }

    /**
     * Calculate area of {@link Camera.Area} for auto focus according to touch location and size.
     *
     * @param centerX x position of touch/tap.
     * @param centerY Y position of touch/tap.
     * @param coefficient Scaling factor.
     * @param xPreviewSize Screen width in pixels.
     * @param yPreviewSize Screen height in pixels.
     * @return the focus area rectangle.
     */
    private Rect calculateTapArea(float centerX, float centerY, float coefficient, int xPreviewSize, int yPreviewSize) {
        int areaSize = Float.valueOf(30 * coefficient).intValue();
        int x = (int) centerX;
        int y = (int) centerY;

        int left = x - areaSize / 2;
        int right = x + areaSize / 2;
        int top = y - areaSize / 2;
        int bottom = y + areaSize / 2;

        if (left < 0) {
            left = 0;
        } else if (right > xPreviewSize) {
            left = xPreviewSize - areaSize;
        }

        if (top < 0) {
            top = 0;
        } else if (bottom > yPreviewSize) {
            top = yPreviewSize - areaSize;
        }

        int leftFocus = left * 2000 / xPreviewSize - 1000;
        int topFocus = top * 2000 / yPreviewSize - 1000;

        Rect tappedRect = new Rect(leftFocus, topFocus, leftFocus + areaSize,
                topFocus + areaSize);

        return tappedRect;
    }

    /**
     * Choose an optimal size for image processing given the desired zoom level
     * @param sizes The list of available sizes
     * @param pictureSize The size of the image being captured
     * @param ratioSizes All avaialable zoom ratios mapped to display
     * resolution scaled down.
     * @param width display width
     * @param height display height
     * @return {@link SizeAndRatio} The size to be set as preview and the zoom ratio to be used with it.
     */
    private SizeAndRatio choseOptimalProcessingSize(List<Camera.Size> sizes, Camera.Size pictureSize, SparseArray<Size> ratioSizes, int width, int height) {
        //Parallel lists will make this significantly easier.
        List<Camera.Size> perfectYet = new ArrayList<>();
        List<Camera.Size> perfectNo = new ArrayList<>();
        List<Camera.Size> better = new ArrayList<>();
        List<Camera.Size> worse = new ArrayList<>();
        List<Camera.Size> lastChance = new ArrayList<>();
        int minsize = Math.min(pictureSize.width, pictureSize.height);
        // For example, with mDesiredZoom 4 and a 4000x3000 picture, minsize is 3000 and the
        // preview heights allowed range from 750 to 1000.
        int[] validSize = getZoomRangeLimits(mDesiredZoom, minsize);
        float displayRatio = (float) width / (float) height;

        Map<Integer, Integer> correspondingZoomMap1 = new HashMap<>();
        Map<Integer, Integer> correspondingZoomMap2 = new HashMap<>();
        Map<Integer, Integer> correspondingZoomMap3 = new HashMap<>();
        Map<Integer, Integer> correspondingZoomMap4 = new HashMap<>();
        Map<Integer, Integer> correspondingZoomMap5 = new HashMap<>();

        populateZoomLists(sizes, validSize[0], validSize[1], displayRatio, pictureSize, ratioSizes, perfectYet, correspondingZoomMap1, perfectNo, correspondingZoomMap2, better, correspondingZoomMap3, worse, correspondingZoomMap4, lastChance, correspondingZoomMap5);

        // When only out-of-range sizes remain and the zoom is above 2, those sizes are sorted
        // again into fresh buckets. Whatever that second pass cannot place stays in the new
        // lastChance list.
        if (perfectYet.size() == 0 && perfectNo.size() == 0 && better.size() == 0 && worse.size() == 0 && mDesiredZoom > 2) {
            // Sort the remaining sizes again into fresh buckets
            List<Camera.Size> lastChance2 = new ArrayList<>();
            Map<Integer, Integer> correspondingZoomMap5_2 = new HashMap<>();

            perfectYet.clear();
            perfectNo.clear();
            better.clear();
            worse.clear();

            correspondingZoomMap1.clear();
            correspondingZoomMap2.clear();
            correspondingZoomMap3.clear();
            correspondingZoomMap4.clear();

            populateZoomLists(lastChance, validSize[0], validSize[1], displayRatio, pictureSize, ratioSizes, perfectYet, correspondingZoomMap1, perfectNo, correspondingZoomMap2, better, correspondingZoomMap3, worse, correspondingZoomMap4, lastChance2, correspondingZoomMap5_2);
            lastChance = lastChance2;
        }

        if (perfectYet.size() > 0) {
            Camera.Size bestSize = Collections.min(perfectYet, new CompareSizesByArea());
            // The map key is width * 10000 + height; for example, 1920x1080 maps to 19201080. The
            // key is unique as long as the height is below 10000, and it must match the key
            // written in populateZoomLists().
            int bestZoom = correspondingZoomMap1.get(
                    bestSize.width * 10000 + bestSize.height);
            return new SizeAndRatio(bestSize, bestZoom);

        } else if (perfectNo.size() > 0) {
            Camera.Size bestSize = Collections.min(perfectNo, new CompareSizesByArea());
            int bestZoom = correspondingZoomMap2.get(bestSize.width * 10000 + bestSize.height);
            return new SizeAndRatio(bestSize, bestZoom);

        } else if (better.size() > 0) {
            Camera.Size bestSize = Collections.min(better, new CompareSizesByArea());
            int bestZoom = correspondingZoomMap3.get(
                    bestSize.width * 10000 + bestSize.height);
            return new SizeAndRatio(bestSize, bestZoom);

        } else if (worse.size() > 0) {
            Camera.Size bestSize = Collections.min(worse, new CompareSizesByArea());
            int bestZoom = correspondingZoomMap4.get(bestSize.width * 10000 + bestSize.height);
            return new SizeAndRatio(bestSize, bestZoom);

        } else if (lastChance.size() > 0) {
            Camera.Size bestSize = Collections.min(lastChance, new CompareSizesByArea());
            int bestZoom = correspondingZoomMap5.get(bestSize.width * 10000 + bestSize.height);
            return new SizeAndRatio(bestSize, bestZoom);
        }

        return null;
    }

    /**
     * Given a desired zoom level and a picture resolution, find all reasonable resolutions to use with this picture
     * @param desiredZoom The zoom required
     * @param pictureMinSize The size of the image being captured
     * @return List of min and max preview dimensions
     */
    private int[] getZoomRangeLimits(float desiredZoom, int pictureMinSize){
        int bestFitMaxSize;
        int perfectMaxSize;
        int perfectMinSize;
        int worstFitMinSize;
        int[] validSize = new int[4];

        // At 1x zoom the lower bound is the picture side divided by 1.5 rather than by the zoom,
        // so some smaller previews are still accepted.
        if(desiredZoom == 1){
            bestFitMaxSize = pictureMinSize;
            worstFitMinSize = (int)((float)pictureMinSize/1.5f);
        }else if(desiredZoom < 2){
            bestFitMaxSize = pictureMinSize;
            worstFitMinSize = (int)((float)pictureMinSize/desiredZoom);
        }else{
            bestFitMaxSize = (int) ((float) pictureMinSize / (desiredZoom - 1));
            worstFitMinSize = (int) ((float) pictureMinSize / desiredZoom);
        }
        validSize[0] = bestFitMaxSize;
        validSize[1] = worstFitMinSize;

        if(desiredZoom > 2){
            if(desiredZoom >= 3){
                perfectMaxSize = (int)((float)pictureMinSize / (desiredZoom - 2));
            }else{
                perfectMaxSize = pictureMinSize;
            }
            perfectMinSize = (int)((float)pictureMinSize / (desiredZoom - 1));
        }else{
            perfectMaxSize = pictureMinSize;
            perfectMinSize = pictureMinSize;
        }
        validSize[2] = perfectMaxSize;
        validSize[3] = perfectMinSize;

        return validSize;
    }

    /**
     * Find the best sizes and put them the correct buckets in order of preference.
     * @param sizes List of all resolutions available
     * @param validMaxSize the max allowed size
     * @param validMinSize the min allowed size
     * @param displayRatio the aspect ratio of the display
     * @param currentBestSize the size of the image being processed
     * @param ratioSizes all zoom ratios available
     * @param perfectYet list to put the perfect sizes whose display mapped pixel resolution is exactly as best as the image captured
     * @param correspondingZoomMap1 map of sizes to zoom levels
     * @param perfectNo list to put perfect sizes of other pixel densities
     * @param correspondingZoomMap2 map of sizes to zoom levels
     * @param better list to put better, well matched aspect ratios
     * @param correspondingZoomMap3 map of sizes to zoom levels
     * @param worse list to put partially matched sizes
     * @param correspondingZoomMap4 map of sizes to zoom levels
     * @param lastChance list to put sizes who have a low or unlikely chance of capturing an image big enough.
     * @param correspondingZoomMap5 map of sizes to zoom levels
     */
    private void populateZoomLists(List<Camera.Size> sizes, int validMaxSize, int validMinSize, float displayRatio,
                                   Camera.Size currentBestSize, SparseArray<Size> ratioSizes, List<Camera.Size> perfectYet,
                                   Map<Integer, Integer> correspondingZoomMap1, List<Camera.Size> perfectNo,
                                   Map<Integer, Integer> correspondingZoomMap2, List<Camera.Size> better,
                                   Map<Integer, Integer> correspondingZoomMap3, List<Camera.Size> worse,
                                   Map<Integer, Integer> correspondingZoomMap4, List<Camera.Size> lastChance,
                                   Map<Integer, Integer> correspondingZoomMap5) {
        float refFramePercent;
        float currentBestRatio = (float) currentBestSize.width / (float) currentBestSize.height;
        float inMapDifference;
        float minDifferenceZoom;
        int bestFitZoom;

        for(Camera.Size size : sizes){
            int width = size.width;
            int height = size.height;
            float sizeRatio = (float) width / (float) height;

            if(  height <= validMaxSize && height >= validMinSize) {
                // The size matches the display aspect ratio within 0.05, for example 16:9 against
                // 16:9. Whether the zoom is close enough does not matter for this first bucket.
                if (0.05 >= Math.abs(displayRatio - sizeRatio)) {
                    //Perfect aspect match, get the corresponding zoom
                    if (sizeRatio > currentBestRatio) {
                        refFramePercent = ((float) currentBestSize.width / (float) size.width) * 100;
                    } else {
                        refFramePercent = ((float) currentBestSize.height / (float) size.height) * 100;
                    }

                    bestFitZoom = 0;
                    minDifferenceZoom = 1000;
                    for (int i = 0; i < ratioSizes.size(); i++) {
                        inMapDifference = Math.abs(ratioSizes.keyAt(i) - refFramePercent);
                        if (inMapDifference < minDifferenceZoom) {
                            bestFitZoom = ratioSizes.keyAt(i);
                            minDifferenceZoom = inMapDifference;
                        }
                    }
                    perfectYet.add(size);
                    correspondingZoomMap1.put(size.width * 10000 + size.height, bestFitZoom);

                } else if (0.05 >= Math.abs(currentBestRatio - (float) size.width / (float) size.height)) {
                    // Perfect aspect equal the original, but scaled size, get the corresponding zoom
                    if (sizeRatio > currentBestRatio) {
                        refFramePercent = ((float) currentBestSize.width/
                                (float) size.width) * 100;
                    } else {
                        refFramePercent = ((float) currentBestSize.height/
                                (float) size.height) * 100;
                    }

                    bestFitZoom = 0;
                    minDifferenceZoom = 1000;

                    for (int i = 0; i < ratioSizes.size(); i++) {
                        inMapDifference = Math.abs(ratioSizes.keyAt(i) - refFramePercent);
                        if (inMapDifference < minDifferenceZoom) {
                            bestFitZoom = ratioSizes.keyAt(i);
                            minDifferenceZoom = inMapDifference;
                        }
                    }

                    // The size is only put in perfectNo if a supported zoom ratio lies within 1
                    // percentage point of the ideal one. Otherwise it goes in better.
                    if (minDifferenceZoom <= 1) {
                        perfectNo.add(size);
                        correspondingZoomMap2.put(size.width* 10000 +size.height, bestFitZoom);
                    }else {
                        better.add(size);
                        correspondingZoomMap3.put(size.width * 10000 + size.height, bestFitZoom);
                    }
                } else {
                    //Find a good match with a higher bad aspect ratio
                    minDifferenceZoom = 10000;
                    bestFitZoom = 0;
                    for(int i = 0; i < ratioSizes.size(); i++){
                        Size ratioSize = ratioSizes.get(ratioSizes.keyAt(i));
                        if(sizeRatio > currentBestRatio) {
                            inMapDifference = Math.abs(size.width - ratioSize.getWidth());
                        }else{
                            inMapDifference = Math.abs(size.height - ratioSize.getHeight());
                        }
                        if(inMapDifference < minDifferenceZoom){
                            bestFitZoom = ratioSizes.keyAt(i);
                            minDifferenceZoom = inMapDifference;
                        }
                    }
                    correspondingZoomMap4.put(size.width* 10000 +size.height, bestFitZoom);
                    worse.add(size);
                }
            }else if( height >= validMinSize){
                //Just find a good match with a higher resolution
                minDifferenceZoom = 10000;
                bestFitZoom = 0;
                for(int i = 0; i < ratioSizes.size(); i++){
                    Size ratioSize = ratioSizes.get(ratioSizes.keyAt(i));
                    if(sizeRatio > currentBestRatio) {
                        inMapDifference = Math.abs(size.width - ratioSize.getWidth());
                    }else{
                        inMapDifference = Math.abs(size.height - ratioSize.getHeight());
                    }
                    if(inMapDifference < minDifferenceZoom){
                        bestFitZoom = ratioSizes.keyAt(i);
                        minDifferenceZoom = inMapDifference;
                    }
                }
                correspondingZoomMap5.put(size.width* 10000 +size.height, bestFitZoom);
                lastChance.add(size);
            }
        }
    }

    /**
     * Find the most appropriate size to match for a give resolution to achieve a flat resolution, no hardware zoom.
     * @param sizes List of {@link Camera.Size} of preview size.
     * @param currentWidth Current screen width.
     * @param currentHeight Current screen height.
     * @return Most appropriate {@link Camera.Size}
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int currentWidth, int currentHeight) {
        final double ASPECT_TOLERANCE = 0.12;
        double targetRatio = (double) currentWidth / currentHeight;
        if (sizes == null) {
            return null;
        }

        Camera.Size bestSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.height - currentHeight) < minDiff) {
                bestSize = size;
                minDiff = Math.abs(size.height - currentHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (bestSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - currentHeight) < minDiff) {
                    bestSize = size;
                    minDiff = Math.abs(size.height - currentHeight);
                }
            }
        }
        return bestSize;
    }

    /**
     * Calculate a zoom index to have lowest possible zoom to current {@link #mDesiredZoom}
     *
     * @param cameraParameters the current set parameters
     * @return an index to achieve a zoom level as close to our desired
     */
    private int getZoomIndex(Camera.Parameters cameraParameters) {
        int lastZoomIndex = 30;//30 is around 4x zoom

        if (mZoomIsConsistent) {
            // Get the zoom ratios supported by the camera
            List<Integer> zoomRatios = cameraParameters.getZoomRatios();
            int desiredZoom = (int)(mDesiredZoom * 100);
            int minDifference = Math.abs(zoomRatios.get(0) - desiredZoom);
            lastZoomIndex = 0;
            for (int i = 1; i < zoomRatios.size(); i++) {
                int difference = Math.abs(zoomRatios.get(i) - desiredZoom);
                if (difference < minDifference) {
                    minDifference = difference;
                    lastZoomIndex = i;
                }
            }
            zoomRatio = (float)zoomRatios.get(lastZoomIndex)/100f;
        }

        return lastZoomIndex;
    }

    /**
     * Prepare required parameters and return them in object.
     *
     * @return modified camera params
     */
    private Camera.Parameters initialiseParameters() {
        // Get camera params
        final Camera.Parameters cameraParameters = mCamera.getParameters();

        // Set camera focus mode
        List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
        if (supportedFocusModes
                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (supportedFocusModes
                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (supportedFocusModes
                .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        baseFocusMode = cameraParameters.getFocusMode();

        //Default to flash off
        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        synchronized (OBJ_LOCK) {
            isFlashOn = false;
        }

        return cameraParameters;
    }

    /**
     * Open back facing camera.
     *
     * @return true if camera setup was successful.
     */
    private boolean openCamera() {
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            // The camera is in use by another app or disabled.
            e.printStackTrace();
            return false;
        }
        if (mCamera == null) {
            return false;
        }

        if (!setUpCameraOutput()) {
            mCamera.release();
            mCamera = null;
            return false;
        }

        return true;
    }

    /**
     * Set up preview dimension and buffer receiver.
     *
     * @return true if set up is successful.
     */
    private boolean setUpCameraOutput() {
        cameraStopped = false;

        if (mCamera != null) {
            final Camera.Parameters cameraParams = initialiseParameters();
            mCamera.setParameters(cameraParams);

            // Setup preview dimension
            setCameraPreviewSize(mDisplaySizes.x, mDisplaySizes.y);

            // Setup buffer callback to get frames.
             PixelFormat pixelFormat = new PixelFormat();
             PixelFormat.getPixelFormatInfo(ImageFormat.NV21, pixelFormat);
             // NV21 uses 12 bits per pixel; for example, 1920 * 1080 * 12 / 8 = 3,110,400 bytes.
             // The buffer is only created when none exists yet or a larger preview needs more.
             int previewBufferSize = mPreviewWidth * mPreviewHeight * pixelFormat.bitsPerPixel / 8;
             if (mCallbackBuffer == null || mCallbackBuffer.length < previewBufferSize) {
                mCallbackBuffer = new byte[previewBufferSize];
            }
            return true;
        }
        return false;
    }

    /**
     * Preview dimensions setup.
     * @param currentWidth screen width in pixels
     * @param currentHeight screen height in pixels
     */
    private void setCameraPreviewSize(int currentWidth, int currentHeight) {
        try {
            // Get Camera Params
            Camera.Parameters parameters = mCamera.getParameters();

            // Get available previewSizes
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

            // Calculate proper Camera preview sizes according to device screen
            int requiredWidth;
            int requiredHeight;
            // In portrait the screen sizes are swapped, so the required preview is compared with
            // width as the long side.
            int orientation = mContext.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                requiredWidth = currentHeight;
                requiredHeight = currentWidth;
            } else {
                requiredWidth = currentWidth;
                requiredHeight = currentHeight;
            }

            // The largest picture size by area is the reference that the preview and zoom are
            // matched against.
            Camera.Size pictureSize = Collections.max(parameters.getSupportedPictureSizes(), new CompareSizesByArea());

            if(mZoomIsConsistent) {
                List<Integer> zoomList = parameters.getZoomRatios();

                int picMinSize = Math.min(pictureSize.width, pictureSize.height);
                int picMaxSize = Math.max(pictureSize.width, pictureSize.height);

                int minSizeDivided;
                int maxSizeDivided;
                SparseArray<Size> ratioSizes = new SparseArray<>();
                SizeAndRatio bestZoom;

                for(Integer ratio: zoomList){
                    // Only ratios from 1x to 4x are kept. For example, at 200 a 4000x3000 picture
                    // becomes 2000x1500.
                    if(ratio >= 100 && ratio <= 400) {
                        maxSizeDivided = Math.round(picMaxSize / ((float) ratio / 100));
                        minSizeDivided = Math.round(picMinSize / ((float) ratio / 100));
                        ratioSizes.put(ratio, new Size(maxSizeDivided, minSizeDivided));
                    }
                }

                bestZoom = choseOptimalProcessingSize(previewSizes, pictureSize, ratioSizes, requiredWidth, requiredHeight);

                if(bestZoom == null) {
                    Camera.Size previewSize = getOptimalPreviewSize(previewSizes, currentHeight, currentWidth);
                    if(previewSize != null) {
                        mPreviewWidth = previewSize.width;
                        mPreviewHeight = previewSize.height;
                        zoomIndex = getZoomIndex(parameters);
                        zoomRatio = (float) zoomList.get(zoomIndex)/100f;
                    }else{
                        throw new RuntimeException("Couldn't find any sutable preview size");
                    }
                }else {
                    // bestZoom.ratio is a ratio value, not an index, so its position in zoomList
                    // becomes zoomIndex.
                    zoomIndex = zoomList.indexOf(bestZoom.ratio);
                    zoomRatio = (float) bestZoom.ratio/100;
                    mPreviewWidth = bestZoom.size.width;
                    mPreviewHeight = bestZoom.size.height;
                }
                parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
                mCamera.setParameters(parameters);

                // The display is rotated 90 degrees, so the surface gets the swapped aspect unless
                // the orientation is undefined.
                if (orientation == Configuration.ORIENTATION_UNDEFINED) {
                    mPreviewSurface.setAspectRatio(mPreviewWidth, mPreviewHeight);
                } else {
                    mPreviewSurface.setAspectRatio(mPreviewHeight, mPreviewWidth);
                }
                mListener.onProcessingImageSizeReady(new Size(mPreviewWidth, mPreviewHeight), zoomRatio, zoomIndex);

            }else {
                // Without consistent zoom, a fixed index 30 and a 4x ratio are reported, matching
                // the only value the constructor allows.
                zoomIndex = 30;
                zoomRatio = 4;

                // Use the required size directly when the camera supports it
                if(previewSizes.contains(mCamera.new Size(requiredWidth, requiredHeight))) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mPreviewWidth = currentHeight;
                        mPreviewHeight = currentWidth;
                    } else {
                        mPreviewWidth = currentWidth;
                        mPreviewHeight = currentHeight;
                    }
                    parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
                    mCamera.setParameters(parameters);

                }else {
                    Camera.Size previewSize = null;
                    switch (orientation) {
                        case Configuration.ORIENTATION_PORTRAIT:
                            previewSize = getOptimalPreviewSize(previewSizes, currentHeight, currentWidth);
                            break;
                        case Configuration.ORIENTATION_LANDSCAPE:
                            previewSize = getOptimalPreviewSize(previewSizes, currentWidth, currentHeight);
                            break;
                    }

                    if (previewSize != null) {
                        mPreviewWidth = previewSize.width;
                        mPreviewHeight = previewSize.height;

                        parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
                        mCamera.setParameters(parameters);
                    }
                }

                if (orientation == Configuration.ORIENTATION_UNDEFINED) {
                    mPreviewSurface.setAspectRatio(mPreviewWidth, mPreviewHeight);
                } else {
                    mPreviewSurface.setAspectRatio(mPreviewHeight, mPreviewWidth);
                }

                mListener.onProcessingImageSizeReady(new Size(mPreviewWidth, mPreviewHeight), zoomRatio, zoomIndex);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start preview on Surface.
     *
     * @param surfaceHolder camera preview will be showed on this Surface.
     */
    private void startPreview(SurfaceHolder surfaceHolder) {
        synchronized (OBJ_LOCK) {
            if (cameraStopped) return;
            if (!cameraRunning) {
                try {
                    mCamera.setDisplayOrientation(DefaultDisplayOrientation);
                    // Add buffer callback receiver.
                    setCallbackBuffer(mPreviewCallback);
                    // Add buffer to receive frame data.
                    mCamera.addCallbackBuffer(mCallbackBuffer);
                    // Setup Preview Surface
                    mCamera.setPreviewDisplay(surfaceHolder);
                    // Start camera preview
                    mCamera.startPreview();
                    cameraRunning = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = Message.obtain();
                    msg.obj = "Camera setup failed.";
                    mMessageHandler.sendMessage(msg);
                    return;
                }
            }
        }
        // This runs an initial focus with a 100x100 reference area.
        doAutoFocus(0,0,100,100);
    }

    /**
     * Set Camera Buffer callbacks required to get camera frames.
     *
     * @param mCameraBufferReceiver camera frame will be delivered to receiver.
     */
    private void setCallbackBuffer(Camera.PreviewCallback mCameraBufferReceiver) {
        synchronized (OBJ_LOCK) {
            if (mCamera != null) {
                mCamera.setPreviewCallbackWithBuffer(mCameraBufferReceiver);
            }
        }
    }

    /**
     * Get Camera instance.
     *
     * @return Camera instance
     */
    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Set No Zoom.
     * Reset to minimum zoom. Also reset value of zoom flags.
     *
     */
    public void setNoZoom() {
        setZoom(0);
        resetZoomFlags();
    }

    /**
     * Set camera torch on or off.
     *
     * @param on turn camera torch On or Off
     */
    public void setTorchOnOff(boolean on) {
        synchronized (OBJ_LOCK) {
            if (mCamera != null) {
                // Repeating the current torch state does nothing. A null flash mode means the
                // device has no flash.
                if ((isFlashOn && on) || (!isFlashOn && !on)) {
                    return;
                }

                Camera.Parameters cameraParameters = mCamera.getParameters();

                if (cameraParameters.getFlashMode() == null) {
                    Message msg = Message.obtain();
                    msg.obj = "Torch mode is not available.";
                    mMessageHandler.sendMessage(msg);
                    return;
                }

                if (on) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                isFlashOn = on;
                mCamera.setParameters(cameraParameters);
            } else {
                Logger.d(TAG, "mCamera is null");
            }
        }
    }

    /**
     * Release camera resources.
     */
    public void releaseCamera() {
        synchronized (OBJ_LOCK) {
            if (mCamera != null) {
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                cameraStopped = true;
                cameraRunning = false;

                try {
                    mCamera.release();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                mCamera = null;
            }
        }
    }

    public void startCamera() {
        resetZoomFlags();

        if (openCamera()) {
            if (mPreviewSurface.getHolder().getSurface().isValid()) {
                startPreview(mPreviewSurface.getHolder());
            } else {
                mPreviewSurface.getHolder().addCallback(surfaceHolderCallback);
            }
        } else {
            Message msg = Message.obtain();
            msg.obj = "Camera setup failed, camera couldn't be opened.";
            mMessageHandler.sendMessage(msg);
        }
    }

    /**
     * Perform autofocus on a metering area, single mode.
     * @param x Touched coordinates.
     * @param y Touched coordinates.
     * @param displayWidth Current screen width.
     * @param displayHeight Current screen Height.
     */
    public void doAutoFocus(float x, float y, int displayWidth, int displayHeight) {
        if (mCamera == null || isCameraStopped()) {
            return;
        }

        synchronized (OBJ_LOCK) {
            Camera.Parameters params;
            String mode;
            try {
                params = mCamera.getParameters();
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            mode = params.getFocusMode();

            if (mode.equals(Camera.Parameters.FOCUS_MODE_EDOF)
                    || mode.equals(Camera.Parameters.FOCUS_MODE_FIXED)
                    || mode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                return;
            }

            mCamera.cancelAutoFocus();

            Rect focusRect = calculateTapArea(x, y, 1f, displayWidth, displayHeight);
            Rect meteringRect = calculateTapArea(x, y, 1.5f, displayWidth, displayHeight);

            if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    || mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            if (params.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(focusRect, 1000));
                params.setFocusAreas(focusAreas);
            }

            if (params.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreas = new ArrayList<>();
                meteringAreas.add(new Camera.Area(meteringRect, 1000));
                params.setMeteringAreas(meteringAreas);
            }

            try {
                mCamera.cancelAutoFocus();
                mCamera.setParameters(params);
                mCamera.startPreview();

                doFocus(mCamera);
            } catch (RuntimeException e) {
                e.printStackTrace();
                // If applying the tap areas fails, the base mode is restored without areas. If
                // that also fails, the message is shown and the activity stack is closed.
                try {
                    params.setFocusMode(baseFocusMode);
                    if (params.getMaxNumFocusAreas() > 0) {
                        params.setFocusAreas(null);
                    }
                    if (params.getMaxNumMeteringAreas() > 0) {
                        params.setMeteringAreas(null);
                    }
                    mCamera.cancelAutoFocus();
                    mCamera.setParameters(params);
                    mCamera.startPreview();
                } catch (RuntimeException e1) {
                    e.printStackTrace();

                    Message msg = Message.obtain();
                    msg.obj = "Camera hardware or other low-level error.";
                    mMessageHandler.sendMessage(msg);

                    // Finish application.
                    mMessageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mContext != null) {
                                // This assumes the Context passed in is an Activity. Any other
                                // Context makes this cast throw.
                                Activity screen = (Activity) mContext;
                                screen.finishAffinity();
                                System.exit(0);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Register callback for auto focus observer.
     *
     * @param camera camera instance which on which focus will be applied.
     */
    private void doFocus(Camera camera) {
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (camera != null) {
                    synchronized (OBJ_LOCK) {
                        final Camera.Parameters params = camera.getParameters();
                        final String mode = params.getFocusMode();

                        // The parameters are reset only when the tap focus changed the mode, so a
                        // base AUTO mode keeps its areas.
                        if (!mode.equals(baseFocusMode)) {
                            params.setFocusMode(baseFocusMode);

                            if (params.getMaxNumFocusAreas() > 0) {
                                params.setFocusAreas(null);
                            }

                            if (params.getMaxNumMeteringAreas() > 0) {
                                params.setMeteringAreas(null);
                            }

                            camera.setParameters(params);
                            camera.startPreview();
                        }
                    }

                }
            }
        });
    }

    /**
     * Starts a background thread that steps the zoom from index 0 up to zoomIndex, one step every
     * 5 ms, then reports completion through the handler. Message 1 means zoom is not supported and
     * message 0 means the zoom finished. Only one zoom-in runs until resetZoomFlags() or
     * setNoZoom() clears the flags.
     */
    public void doSmoothZoomIn(final Handler callback) {
        // The flag check and set share one lock, so a second call made while a zoom is running or
        // done returns at once.
        synchronized (OBJ_LOCK) {
         if(mIsZoomingIn || mIsZoomedIn) return;
            mIsZoomingIn = true;
        }

        if(mCamera == null) return;
        final Camera.Parameters cameraParameters = mCamera.getParameters();

        if(!cameraParameters.isZoomSupported()){
            callback.sendEmptyMessage(1);
            return;
        }
        // The target is the zoomIndex that setCameraPreviewSize() chose. For example, with
        // zoomIndex 30 the loop applies 31 steps (0 through 30 inclusive), which takes at least
        // about 155 ms.
        final int zoomStart = 0;
        final int zoomEnd = zoomIndex;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int tempZoom = zoomStart;
                boolean continueZoom = true;

                // The lock is held for the whole ramp, so releaseCamera(), setZoom() and autofocus
                // wait until it ends. mCamera is checked again inside the loop because it may be
                // released before the thread takes the lock.
                synchronized (OBJ_LOCK) {
                    if(mCamera == null) return;
                    while (continueZoom) {
                        // The end test runs before the step, so zoomEnd itself is still applied on
                        // the last pass.
                        if(tempZoom >= zoomEnd){
                            continueZoom = false;
                        }
                        try {
                            Thread.sleep(5);
                            cameraParameters.setZoom(tempZoom);
                            if(mCamera != null) {
                                mCamera.setParameters(cameraParameters);
                                mCamera.startPreview();
                            }
                        }
                        catch (InterruptedException e){
                            e.printStackTrace();
                            // An interrupt ends the ramp early, but the flags are still set to
                            // zoomed-in and message 0 is still sent.
                            continueZoom = false;
                        }
                        tempZoom++;
                    }
                    mIsZoomingIn = false;
                    mIsZoomedIn = true;
                    callback.sendEmptyMessage(0);
                }
            }
        });
        t.setName("ZOOM THREAD");
        t.start();
    }

    public void setZoom(int zoomLevel) {
        synchronized (OBJ_LOCK) {
            if (mCamera == null) {
                return;
            }

            final Camera.Parameters cameraParameters = mCamera.getParameters();

            if (!cameraParameters.isZoomSupported()) {
                Message msg = Message.obtain();
                msg.obj = "Camera zoom is not supported.";
                mMessageHandler.sendMessage(msg);
                return;
            }

            final List<Integer> zoomRatios = cameraParameters.getZoomRatios();

            // zoomLevel is an index into getZoomRatios(), not a ratio. Values outside the range
            // are ignored without any message.
            if (zoomLevel < 0 || zoomLevel >= zoomRatios.size()) {
                return;
            }

            cameraParameters.setZoom(zoomLevel);
            mCamera.setParameters(cameraParameters);
            mCamera.startPreview();

        }
    }

    public int[] getPreviewDimensions() {
        return new int[] { mPreviewWidth, mPreviewHeight };
    }

    /**
     * Orders sizes by pixel count, using long arithmetic.
     */
    static class CompareSizesByArea implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.width * lhs.height -
                    (long) rhs.width * rhs.height);
        }
    }

    private void resetZoomFlags(){
        synchronized (OBJ_LOCK) {
            mIsZoomedIn = false;
            mIsZoomingIn = false;
        }
    }

    /**
     * ratio holds a zoom ratio in hundredths.
     */
    private class SizeAndRatio{
        public Camera.Size size;
        public int ratio;

        public SizeAndRatio(Camera.Size size, int ratio){
            this.size = size;
            this.ratio = ratio;
        }
    }

    public Boolean isCameraStopped() {
        return cameraStopped;
    }

    public interface CameraInstanceListener {
        void onProcessingImageSizeReady(Size size, float zoom, int index);
    }

}
