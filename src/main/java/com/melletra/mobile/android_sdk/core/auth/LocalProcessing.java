/*
 * Reads a 2D code (QR or Data Matrix) from a camera frame through a replaceable TwoDCodeProcessor,
 * grades how well it was captured, and cuts regions out of the frame. verifyScan decodes a
 * downscaled copy of the frame and may swap in server-supplied encoded parameters whose message
 * matches. It then optionally sharpens the QR corner points by local thresholding and region
 * growing, and checkCaptureQuality writes a state plus size, blur and glare scores onto the
 * CodeData2D. getCrop must come after a verifyScan that stored the base image: it builds a
 * homography from a grid of two units per cell to image pixels and crops either the carrier area
 * or the area of the placeholder or outside graphic. Two static locks shared by every instance
 * guard the processor and the server parameters; the threshold fields are read and written without
 * locking.
 */
package com.melletra.mobile.android_sdk.core.auth;

import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.melletra.mobile.android_sdk.core.CropResult;
import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.ROI;
import com.melletra.mobile.android_sdk.core.SimpleImage;
import com.melletra.mobile.android_sdk.core.blur.BlurData;
import com.melletra.mobile.android_sdk.core.blur.BlurDetector;
import com.melletra.mobile.android_sdk.core.blur.BlurDetector2D;
import com.melletra.mobile.android_sdk.core.blur.SecureGraphicProcessor;
import com.melletra.mobile.android_sdk.core.glare.GlareDetector;
import com.melletra.mobile.android_sdk.core.sgv.FpV2EncodedParams;
import com.melletra.mobile.android_sdk.core.sgv.Sgv6EncodedParams;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.CodeData;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.CropType;

import java.util.ArrayDeque;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class LocalProcessing {
    /**
     * Static, so it is shared by all instances: every call into codeProcessor and every
     * replacement of it runs under this one monitor, even across LocalProcessing objects.
     */
    private static final Object PROCESSOR_LOCK = new Object();
    /**
     * Static monitor for serverProvidedParams, held both by the setters and by the
     * compare-and-replace step in verifyScan, so that step sees one consistent value.
     */
    private static final Object OBJ_LOCK = new Object();
    /**
     * Decoder used by readCode and verifyScan; replaced only under PROCESSOR_LOCK.
     */
    private TwoDCodeProcessor codeProcessor;
    /**
     * Lower bound for the capture resolution and also the divisor of the size proportion, so 0
     * makes that proportion infinite (or NaN when the resolution is also 0, though that case never
     * reaches the division).
     */
    private float mMinCaptureResolution;
    /**
     * Upper bound for the capture resolution; anything strictly above it is graded TOO_BIG.
     */
    private float mMaxCaptureResolution;
    /**
     * Blur threshold passed to BlurDetector on the QR, proofsheet and fallback paths of
     * checkCaptureQuality.
     */
    private int mQrBlurThreshold;
    /**
     * Blur threshold passed to BlurDetector2D on the marker path used for codes whose graphic sits
     * outside the code.
     */
    private int mMarkersBlurThreshold;

    /**
     * When non-null and its message equals the decoded message, its encoded params replace the
     * decoded ones in verifyScan; null disables the override.
     */
    private CodeData serverProvidedParams;

    /**
     * Uses a QrProcessor as the decoder; setCodeProcessor can replace it later.
     */
    public LocalProcessing(float minCaptureResolution,
                           float maxCaptureResolution,
                           int qrBlurThreshold,
                           int markersBlurThreshold) {
        mMinCaptureResolution = minCaptureResolution;
        mMaxCaptureResolution = maxCaptureResolution;
        mQrBlurThreshold = qrBlurThreshold;
        mMarkersBlurThreshold = markersBlurThreshold;
        codeProcessor = new QrProcessor();
    }

    /**
     * Same as the four-argument constructor, but with a caller-supplied decoder.
     */
    public LocalProcessing(float minCaptureResolution,
                           float maxCaptureResolution,
                           int qrBlurThreshold,
                           int markersBlurThreshold,
                           @NotNull TwoDCodeProcessor codeProcessor) {
        mMinCaptureResolution = minCaptureResolution;
        mMaxCaptureResolution = maxCaptureResolution;
        mQrBlurThreshold = qrBlurThreshold;
        mMarkersBlurThreshold = markersBlurThreshold;
        this.codeProcessor = codeProcessor;

    }

    /**
     * Applies a 3x3 projective matrix stored row by row in H to each point and returns new points,
     * leaving the input untouched. With H as the identity {1,0,0,0,1,0,0,0,1}, (3,4) maps to
     * (3,4)/1 = (3,4).
     */
    private FPoint[] applyHomographyOnPoints(FPoint[] points, double[] H) {
        double a00 = H[0];
        double a01 = H[1];
        double a02 = H[2];
        double a10 = H[3];
        double a11 = H[4];
        double a12 = H[5];
        double a20 = H[6];
        double a21 = H[7];
        double a22 = H[8];


        FPoint[] newPoints = new FPoint[points.length];
        int i = 0;

        for (FPoint point : points) {
            double x = point.getX();
            double y = point.getY();

            // Both coordinates share the denominator x*a20 + y*a21 + a22; when it is 0 the double
            // division gives Infinity or NaN, and that value is carried into the float point.
            double newX = (x * a00 + y * a01 + a02) / (x * a20 + y * a21 + a22);
            double newY = (x * a10 + y * a11 + a12) / (x * a20 + y * a21 + a22);

            newPoints[i] = new FPoint((float) newX, (float) newY);
            i++;

        }

        return newPoints;
    }

    /**
     * Computes the pixel size of one cell and the capture resolution, picks a blur/glare check by
     * origin, version and graphic placement, and stores the outcome on codeData through
     * setQualityResults.
     */
    private void checkCaptureQuality(byte[] data,
                                     int width,
                                     int height,
                                     CodeData2D codeData,
                                     boolean fpOnly) {
        float cellSize = getCellSizeInCapturedIm(codeData);
        QualityCheckResult qualityCheckResult;

        // A recorded size of 100 makes the divisor in getCaptureResolution exactly 1, so codes
        // without a physical size are graded at their raw resolution.
        int recordedSize = 100;

        if (codeData.getOrigin() != CodeOrigin.PROOFSHEET) {
            int codeVersion = codeData.getEncodedParams().getVersion();

            // Only these versions carry FpV2EncodedParams; any other version keeps the default of
            // 100.
            if (codeVersion == 4 || codeVersion == 7 || codeVersion == 8 || codeVersion == 9) {
                recordedSize = ((FpV2EncodedParams) codeData.getEncodedParams()).getPhysicalSize();
            }
        }

        // Example: a QR 25 cells wide with cells of 8 px and recordedSize 100 gives 25*8*2.54/1 =
        // 508; with recordedSize 50 the divisor is 0.5 and the result is 1016.
        float captureResolution = getCaptureResolution(codeData, cellSize, recordedSize);

        // A zero cell size or a zero resolution (formats other than QR and Data Matrix return 0)
        // leaves the result null, which setQualityResults turns into UNREADABLE.
        if (cellSize != 0 && captureResolution != 0) {
            if (captureResolution < mMinCaptureResolution) {
                qualityCheckResult = new QualityCheckResult(CodeState.TOO_SMALL);
            } else if (captureResolution > mMaxCaptureResolution) {
                qualityCheckResult = new QualityCheckResult(CodeState.TOO_BIG);
            } else if (codeData.getOrigin() == CodeOrigin.PROOFSHEET ||
                    (codeData.getEncodedParams().getVersion() == 7 && fpOnly)) {
                // Proofsheet codes, and version 7 when fpOnly is set, are graded on the code
                // itself with the QR blur threshold, and this is tested before the outside-graphic
                // branch.
                qualityCheckResult = qrQualityCheck(data, width, codeData, cellSize, mQrBlurThreshold);

            } else if (codeData.getOrigin() != CodeOrigin.PROOFSHEET &&
                    codeData.getEncodedParams().isFpOutside()) {
                // A graphic placed outside the code is graded on its markers with the marker blur
                // threshold; this branch can also return FP_NOT_IN_FRAME or UNREADABLE.
                qualityCheckResult = secureGraphicQualityCheck(data,
                        width,
                        height,
                        codeData,
                        cellSize,
                        mMarkersBlurThreshold,
                        true);

            } else {
                // All remaining cases are graded on the code area.
                qualityCheckResult = qrQualityCheck(data, width, codeData, cellSize, mQrBlurThreshold);
            }

            // Set on every non-null result, whatever its state. Example: resolution 508 with a
            // minimum of 400 gives 1.27.
            qualityCheckResult.setSizeProportion(captureResolution / mMinCaptureResolution);

        } else {
            qualityCheckResult = null;
        }

        setQualityResults(codeData, qualityCheckResult);
    }

    /**
     * Returns the seed unchanged when its pixel is black (0); on a white (255) pixel it moves to
     * the nearest black pixel along the four axes, or keeps the old seed when findNearestBlack
     * gives up.
     */
    private FPoint checkSeed(byte[] data, int width, int height, FPoint seed) {
        // The index is computed in float from the seed's coordinates and then truncated to an int.
        byte value = data[(int) (seed.getY() * width + seed.getX())];

        if (value == (byte) 255) {
            FPoint newSeed = findNearestBlack(data, width, height, seed);

            if (newSeed != null) {
                seed = newSeed;

            }
        }

        return seed;
    }

    /**
     * Averages the coordinates of all 255 pixels in a width-by-height map (dimArray[0],
     * dimArray[1]) and adds the crop offset, turning the region's centroid back into base-image
     * coordinates.
     */
    private FPoint computeCenterOfMass(byte[] data, int[] dimArray, int offsetX, int offsetY) {
        int width = dimArray[0];
        int height = dimArray[1];

        float avgX = 0;
        float avgY = 0;
        float totalPoints = 0;

        for (int h = 0; h < width; h++) {
            for (int w = 0; w < height; w++) {
                byte point = data[w * width + h];

                if (point == (byte) 255) {
                    avgY += w;
                    avgX += h;
                    totalPoints++;

                }
            }
        }

        // With no 255 pixels the sums are 0/0 and the point is NaN; maps from performRegionGrowing
        // always hold at least the seed pixel.
        return new FPoint(offsetX + (avgX / totalPoints), offsetY + (avgY / totalPoints));
    }

    /**
     * Copies a newWidth x newHeight window whose top-left is (offsetX, offsetY) from a row-major
     * image of width originalWidth, one row per arraycopy.
     */
    private byte[] cropByteArray(byte[] originalData, int originalWidth, int offsetX, int offsetY, int newWidth, int newHeight) {
        byte[] newData = new byte[newWidth * newHeight];

        for (int y = 0; y < newHeight; y++) {
            int startIndex = ((y + offsetY) * originalWidth) + offsetX;
            // System.arraycopy throws IndexOutOfBoundsException when a row reaches past
            // originalData, so callers must pass a window that lies inside the image.
            System.arraycopy(originalData, startIndex, newData, y * newWidth, newWidth);
        }

        return newData;
    }

    /**
     * Projects the area of the graphic, either outside the code or in a central placeholder
     * square, from grid space to the image through H, crops its bounding box from the base image
     * and reports the crop's top-left in image coordinates.
     */
    private CropResult cropUnSynchronisedFp(CodeData2D codeData, double[] H, int placeHolderSize, boolean fpOnly) {
        FPoint[] homographyProjections;
        int codeVersion = codeData.getEncodedParams().getVersion();

        // Version 7 without fpOnly always takes the outside area; in every other case the encoded
        // isFpOutside flag decides between the outside area and the central placeholder.
        if (codeVersion == 7 && !fpOnly) {
            homographyProjections = applyHomographyOnPoints(getFpOutsideProjections(codeData), H);

        } else {
            if (codeData.getEncodedParams().isFpOutside()) {
                homographyProjections = applyHomographyOnPoints(getFpOutsideProjections(codeData), H);
            } else {
                homographyProjections = applyHomographyOnPoints(getQrCenterPlaceholderProjections(placeHolderSize, codeData.getWidth()), H);
            }
        }

        // The bounding box is clamped to the base image, so cropByteArray below stays in range
        // even when the projected area partly leaves the frame.
        ROI ROI = getCropParams(homographyProjections, codeData.getBaseImage().getWidth(), codeData.getBaseImage().getHeight());

        byte[] croppedData = cropByteArray(codeData.getBaseImage().getData(),
                codeData.getBaseImage().getWidth(),
                ROI.getX(),
                ROI.getY(),
                ROI.getWidth(),
                ROI.getHeight());

        SimpleImage croppedImage = new SimpleImage(ROI.getWidth(), ROI.getHeight(), croppedData);
        // The offset lets callers map crop pixels back to base-image pixels by adding (x, y).
        return new CropResult(croppedImage, new int[]{ROI.getX(), ROI.getY()}, CropType.FP);
    }

    /**
     * Grades a code area: a blurry result stops here with BLURRY and no glare score; otherwise
     * glare is measured over ROI and compared to a fixed limit.
     */
    private QualityCheckResult evaluateQuality(BlurData testBlur, byte[] data, int dataWidth, ROI ROI) {
        QualityCheckResult qualityCheckResult = new QualityCheckResult();
        qualityCheckResult.setBlurScore(testBlur.getScore());

        if (testBlur.isBlurry()) {
            qualityCheckResult.setCodeState(CodeState.BLURRY);
        } else {
            float glareScore = new GlareDetector().detectGlare(data, dataWidth, ROI);
            qualityCheckResult.setGlareScore(glareScore);

            // Strictly greater: a glare score of exactly 0.02 still yields OK.
            if (glareScore > 0.02f) {
                qualityCheckResult.setCodeState(CodeState.GLARE);
            } else {
                qualityCheckResult.setCodeState(CodeState.OK);
            }
        }

        return qualityCheckResult;
    }

    /**
     * Flood-fills in place: every black (0) pixel 4-connected to the seed, after checkSeed has
     * moved it, is painted 255. origin holds {width, height}.
     */
    private void fillWhiteCenter(byte[] image, int[] origin, FPoint seed) {
        byte[] imageChecked = new byte[origin[0] * origin[1]];

        // add with poll makes this a FIFO queue, so the fill runs breadth-first despite the
        // variable's name.
        ArrayDeque<FPoint> stack = new ArrayDeque<>();
        FPoint newSeed = checkSeed(image, origin[0], origin[1], seed);
        stack.add(newSeed);

        // The seed is marked as visited but not painted, and because it is already marked no
        // neighbour will repaint it.
        imageChecked[(int) (newSeed.getY() * origin[0] + newSeed.getX())] = (byte) 255;

        while (!stack.isEmpty()) {
            FPoint currentPixel = stack.poll();
            int currentX = (int) currentPixel.getX();
            int currentY = (int) currentPixel.getY();

            int nextX;
            int nextY;

            // At an image border the neighbour keeps the current coordinates, so its index is the
            // current pixel, which is already marked and is skipped.
            for (int i = 0; i < 4; i++) {
                nextX = currentX;
                nextY = currentY;

                switch (i) {
                    case 0:
                        if (currentX > 0) {
                            nextX--;
                        }
                        break;
                    case 1:
                        if (currentX < origin[0] - 1) {
                            nextX++;
                        }
                        break;
                    case 2:
                        if (currentY > 0) {
                            nextY--;
                        }
                        break;
                    case 3:
                        if (currentY < origin[1] - 1) {
                            nextY++;
                        }
                        break;
                }

                int index = (nextY * origin[0]) + nextX;

                // Marking before testing means each pixel is examined once, which bounds the work
                // at width*height.
                if (imageChecked[index] == (byte) 0) {
                    imageChecked[index] = (byte) 255;

                    if (image[index] == (byte) 0) {
                        image[index] = (byte) 255;

                        stack.add(new FPoint(nextX, nextY));
                    }
                }
            }
        }
    }

    /**
     * Probes the four axis directions (right, left, down, up) at distance 1, 2, 3 and so on, and
     * returns the first black pixel found. Diagonal pixels are never probed.
     */
    private FPoint findNearestBlack(byte[] data, int width, int height, FPoint point) {
        FPoint newPoint = null;

        int centerX = (int) point.getX();
        int centerY = (int) point.getY();
        // Start of the seed's row; adding an x offset to it addresses pixels on the same row.
        int centerIdx = (centerY * width);
        int leftX;
        int rightX;
        int leftY;
        int rightY;
        int distanceToCenter = 1;

        // The search stops with null as soon as any of the four arms would leave the image, so the
        // reach is limited by the nearest border. Example: seed (10,10) in a 20x20 image probes
        // distances 1 to 9; at 10, rightX is 20 and the method returns null.
        while (true) {
            leftX = centerX - distanceToCenter;

            if (leftX < 0) {
                return null;
            }

            rightX = centerX + distanceToCenter;

            if (rightX >= width) {
                return null;
            }

            leftY = centerY - distanceToCenter;

            if (leftY < 0) {
                return null;
            }

            rightY = centerY + distanceToCenter;

            if (rightY >= height) {
                return null;
            }

            if (data[centerIdx + centerX + distanceToCenter] == (byte) 0) {
                newPoint = new FPoint(rightX, centerY);
                break;
            }

            if (data[centerIdx + centerX - distanceToCenter] == (byte) 0) {
                newPoint = new FPoint(leftX, centerY);
                break;
            }

            if (data[(rightY * width) + centerX] == (byte) 0) {
                newPoint = new FPoint(centerX, rightY);
                break;
            }

            if (data[(leftY * width) + centerX] == (byte) 0) {
                newPoint = new FPoint(centerX, leftY);
                break;
            }

            distanceToCenter++;
        }

        return newPoint;
    }

    /**
     * Gives cells-per-code times pixels-per-cell, scaled by 2.54 and by 100/recordedSize. Data
     * Matrix uses its height in cells and QR its width; other formats return 0.
     */
    private float getCaptureResolution(CodeData2D codeData, float cellSize, int recordedSize) {
        float resolution = 0f;
        int imageSize = 0;

        switch (codeData.getBarcodeFormat()) {
            case DATA_MATRIX:
                imageSize = codeData.getHeight();
                break;
            case QR_CODE:
                imageSize = codeData.getWidth();
                break;
            default:
                return resolution;
        }

        resolution = (imageSize * cellSize * 2.54f) / (recordedSize / 100f);

        return resolution;
    }

    private CropResult getCarrierCrop(CodeData2D codeData, double[] H) {
        FPoint[] carrierProjections = getCarrierProjections(codeData);
        boolean isFpOutside = (codeData.getOrigin() != CodeOrigin.PROOFSHEET &&
                codeData.getEncodedParams().isFpOutside());

        if (isFpOutside) {
            carrierProjections = getFpOutsideCarrierProjections(codeData);
        }

        FPoint[] homographyProjections = applyHomographyOnPoints(carrierProjections, H);

        ROI ROI = getCropParams(homographyProjections, codeData.getBaseImage().getWidth(), codeData.getBaseImage().getHeight());
        FPoint[] newCorners = codeData.getCorners();

        newCorners = new FPoint[newCorners.length];

        for (int i = 0; i < newCorners.length; i++) {
            FPoint auxPoint = codeData.getCorners()[i];
            newCorners[i] = new FPoint(auxPoint.getX() - ROI.getX(), auxPoint.getY() - ROI.getY());
        }

        byte[] croppedData = cropByteArray(codeData.getBaseImage().getData(),
                codeData.getBaseImage().getWidth(),
                ROI.getX(),
                ROI.getY(),
                ROI.getWidth(),
                ROI.getHeight());

        SimpleImage croppedImage = new SimpleImage(ROI.getWidth(), ROI.getHeight(), croppedData);

        return new CropResult(croppedImage, new int[]{0, 0}, newCorners, CropType.CARRIER);
    }

    /**
     * Corners of the carrier area in grid space (two units per cell), in the same order as the
     * code's corners for each format, with a margin of two cells added on every side. Returns null
     * for other formats.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private FPoint[] getCarrierProjections(CodeData2D codeData) {
        FPoint[] projections = null;
        float scaleFactor = 2f;
        float offSet;

        switch (codeData.getBarcodeFormat()) {
            case DATA_MATRIX:
                // -2 * 2 = -4 units, that is, two cells before the first cell; the far edges sit
                // at 2*(size + 2), two cells past the last one.
                offSet = -2 * scaleFactor;

                projections = new FPoint[]{
                        (new FPoint(offSet, offSet)),
                        (new FPoint(offSet, scaleFactor * (codeData.getHeight() + 2))),
                        (new FPoint(scaleFactor * (codeData.getWidth() + 2), scaleFactor * (codeData.getHeight() + 2))),
                        (new FPoint(scaleFactor * (codeData.getWidth() + 2), offSet))
                };
                break;
            case QR_CODE:
                int qrCodeWidth = codeData.getWidth();
                offSet = -2 * scaleFactor;

                // Example: a QR 25 cells wide gives (-4,54), (-4,-4), (54,-4), (54,54), in the
                // same corner order as getPointProjections.
                projections = new FPoint[]{
                        (new FPoint(offSet, scaleFactor * (qrCodeWidth + 2))),
                        (new FPoint(offSet, offSet)),
                        (new FPoint(scaleFactor * (qrCodeWidth + 2), offSet)),
                        (new FPoint(scaleFactor * (qrCodeWidth + 2), scaleFactor * (qrCodeWidth + 2)))
                };
                break;
        }

        return projections;
    }

    /**
     * Estimates the pixel length of one cell from the distances between corners; returns 0 for
     * other formats, which makes checkCaptureQuality store UNREADABLE.
     */
    private float getCellSizeInCapturedIm(CodeData2D codeData) {
        float cellSize = 0f;
        FPoint[] corners = codeData.getCorners();

        switch (codeData.getBarcodeFormat()) {
            case DATA_MATRIX:
                // Data Matrix: the 0-1 and 3-2 sides are averaged and divided by height - 1 cells,
                // the 0-3 and 1-2 sides by width - 1, and the two results are averaged.
                float v1 = (((float) Math.sqrt(Math.pow(corners[0].getY() - corners[1].getY(), 2)
                        + Math.pow(corners[0].getX() - corners[1].getX(), 2))
                        + (float) Math.sqrt(Math.pow(corners[3].getY() - corners[2].getY(), 2)
                        + Math.pow(corners[3].getX() - corners[2].getX(), 2))) / 2f / (codeData.getHeight() - 1));
                float v2 = ((float) Math.sqrt(Math.pow(corners[0].getY() - corners[3].getY(), 2)
                        + Math.pow(corners[0].getX() - corners[3].getX(), 2))
                        + (float) Math.sqrt(Math.pow(corners[1].getY() - corners[2].getY(), 2)
                        + Math.pow(corners[1].getX() - corners[2].getX(), 2))) / 2f / (codeData.getWidth() - 1);

                cellSize = (v1 + v2) / 2f;
                break;
            case QR_CODE:
                int qrSize = codeData.getWidth();
                // QR: the 0-1 and 1-2 distances are averaged and divided by width - 7 cells.
                // Example: 25 cells with corners 144 px apart gives 144/18 = 8 px.
                v1 = ((float) Math.sqrt(Math.pow(corners[0].getY() - corners[1].getY(), 2)
                        + Math.pow(corners[0].getX() - corners[1].getX(), 2))
                        + (float) Math.sqrt(Math.pow(corners[1].getY() - corners[2].getY(), 2)
                        + Math.pow(corners[1].getX() - corners[2].getX(), 2))) / 2f / (qrSize - 7);
                cellSize = v1;
                break;
        }

        return cellSize;
    }

    /**
     * Bounding box of the marker candidates' integer points. Unlike the image-clamped overload,
     * the width is max - min with no +1 and no clamping, and an empty list leaves the extremes at
     * their Integer limits.
     */
    private static ROI getCropParams(ArrayList<SecureGraphicProcessor.Candidate> fpCenters) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (SecureGraphicProcessor.Candidate candidate : fpCenters) {
            if (candidate.getPoint().x < minX) {
                minX = candidate.getPoint().x;
            }

            if (candidate.getPoint().y < minY) {
                minY = candidate.getPoint().y;
            }

            if (candidate.getPoint().x > maxX) {
                maxX = candidate.getPoint().x;
            }

            if (candidate.getPoint().y > maxY) {
                maxY = candidate.getPoint().y;
            }
        }

        return new ROI(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Returns four image-pixel points outlining the band beside a Data Matrix where the outside
     * graphic must appear: points 0 and 1 start at corner 1 and run along the 0-to-1 direction,
     * points 2 and 3 start at corner 2 and run along the 3-to-2 direction.
     */
    private FPoint[] getDMXOutsideLimits(CodeData2D codeData, float cellSize) {
        FPoint[] freeSGProjections = null;
        FpV2EncodedParams encodedParams = (FpV2EncodedParams) codeData.getEncodedParams();
        int placeholderDiam = encodedParams.getPlaceholderSizeCells();
        int sgOffset = encodedParams.getSecureGraphicOffset();
        int recordedSize = encodedParams.getPhysicalSize();
        // Example: placeholder 10 cells, offset 5, recordedSize 50, height 20 and cells of 8 px
        // give (10 + (10/50)*20) * 8 = 14 * 8 = 112 px.
        float freeSGMinDist = ((float) placeholderDiam + (((sgOffset * 2f) / recordedSize) * (float) codeData.getHeight())) * cellSize;
        // Each band starts half a cell beyond the corner it grows from.
        float cellSizeFP = 0.5f * cellSize;

        freeSGProjections = new FPoint[4];
        FPoint[] corners = codeData.getCorners();
        // looseNorm stays (0,0) unless recordedSize is below 100, so the default factor of 1 adds
        // no sideways shift.
        float normalFactor = 1f;
        FPoint looseNorm = new FPoint(0f, 0f);
        // Get points between 0-1 and 2-3
        FPoint vec01 = getNormalizedVector(corners[0], corners[1]);

        // For small recorded sizes the band is pushed sideways along looseNorm by one cell, or by
        // more when the graphic is wider than the code.
        if (recordedSize < 100) {
            normalFactor = 1f * cellSize;
            float sine45Deg = (float) Math.sqrt(0.5d * cellSize * cellSize);
            FPoint vec32 = getNormalizedVector(corners[3], corners[1]);
            looseNorm = getNormalizedVector(new FPoint(vec01.getX() * cellSizeFP, vec01.getY() * cellSizeFP),
                    new FPoint(vec32.getX() * sine45Deg, vec32.getY() * sine45Deg));

            // When the graphic's minimum extent exceeds the code's height in pixels, the shift
            // becomes half of what is left after subtracting (height - 1) cells.
            if (freeSGMinDist > (float) codeData.getHeight() * cellSize) {
                normalFactor = ((freeSGMinDist - ((float) (codeData.getHeight() - 1) * cellSize)) / 2f);
            }
        }

        // Points 0 and 1 start from corner 1
        freeSGProjections[0] = new FPoint(corners[1].getX() + (vec01.getX() * cellSizeFP) + (normalFactor * looseNorm.getX()), corners[1].getY() + (vec01.getY() * cellSizeFP) + (normalFactor * looseNorm.getY()));
        // Point 1 lies freeSGMinDist farther along the same direction, so points 0 and 1 span the
        // band's length.
        freeSGProjections[1] = new FPoint(corners[1].getX() + (vec01.getX() * (freeSGMinDist + cellSizeFP)) + (normalFactor * looseNorm.getX()), corners[1].getY() + (vec01.getY() * (freeSGMinDist + cellSizeFP)) + (normalFactor * looseNorm.getY()));
        // Get points 2-3
        FPoint v23 = getNormalizedVector(corners[3], corners[2]);
        // The sideways shift is subtracted here and added for points 0 and 1, so both band edges
        // move apart by the same amount.
        freeSGProjections[2] = new FPoint(corners[2].getX() + (v23.getX() * cellSizeFP) - (normalFactor * looseNorm.getX()), corners[2].getY() + (v23.getY() * cellSizeFP) - (normalFactor * looseNorm.getY()));
        freeSGProjections[3] = new FPoint(corners[2].getX() + (v23.getX() * (freeSGMinDist + cellSizeFP)) - (normalFactor * looseNorm.getX()), corners[2].getY() + (v23.getY() * (freeSGMinDist + cellSizeFP)) - (normalFactor * looseNorm.getY()));
        return freeSGProjections;

    }

    /**
     * Carrier corners in grid space (two units per cell) for codes whose graphic lies outside: on
     * three sides the margin is augmentCells units, and on the graphic's side the box reaches
     * cells units past the code's far edge.
     */
    private FPoint[] getFpOutsideCarrierProjections(CodeData2D codeData) {
        FPoint[] carrierCorners = null;
        float cells;
        FpV2EncodedParams encodedParams = (FpV2EncodedParams) codeData.getEncodedParams();

        int placeholderDiam = encodedParams.getPlaceholderSizeCells();
        int sgOffset = encodedParams.getSecureGraphicOffset();
        int recordedSize = encodedParams.getPhysicalSize();

        // Example: placeholder 10, offset 5, recordedSize 50 and width 25 give (10 + 0.2*25) * 2 =
        // 30 units, that is, 15 cells.
        cells = ((float) placeholderDiam + (((sgOffset * 2f) / recordedSize) * (float) codeData.getWidth())) * 2;
        float augmentCells = 4;

        // Continuing the example: (30 - (25 + 4)*2)/2 = -14, which is not positive, so the side
        // margin stays at 4 units.
        if (recordedSize < 100) {
            // If the minimum size of the FP is bigger than the normal margin, expand the code border
            float normalSize = (cells - ((codeData.getWidth() + augmentCells) * 2)) / 2f;

            if (normalSize > 0) {
                augmentCells += normalSize;
            }
        }

        switch (codeData.getBarcodeFormat()) {
            case DATA_MATRIX:
                carrierCorners = new FPoint[4];
                // Data Matrix: the extended edge is the bottom (y = 2*height + cells), matching
                // corner order 0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right.
                carrierCorners[0] = new FPoint(-augmentCells, -augmentCells);
                carrierCorners[1] = new FPoint(-augmentCells, 2 * codeData.getHeight() + cells);
                carrierCorners[2] = new FPoint(2 * codeData.getWidth() + augmentCells, 2 * codeData.getHeight() + cells);
                carrierCorners[3] = new FPoint(2 * codeData.getWidth() + augmentCells, -augmentCells);
                break;
            case QR_CODE:
                carrierCorners = new FPoint[4];
                // QR: corner 0 is bottom-left, so with the example values the box is (-4,80),
                // (-4,-4), (54,-4), (54,80).
                carrierCorners[0] = new FPoint(-augmentCells, 2 * codeData.getWidth() + cells);
                carrierCorners[1] = new FPoint(-augmentCells, -augmentCells);
                carrierCorners[2] = new FPoint(2 * codeData.getWidth() + augmentCells, -augmentCells);
                carrierCorners[3] = new FPoint(2 * codeData.getWidth() + augmentCells, 2 * codeData.getWidth() + cells);
                break;
        }

        return carrierCorners;
    }

    /**
     * Picks the image-space outline of the outside graphic for the code's format; any other format
     * throws a RuntimeException, which escapes secureGraphicQualityCheck and checkCaptureQuality
     * because neither catches it.
     */
    private FPoint[] getFpOutsideCropLimit(CodeData2D codeData, float cellSize) {
        FPoint[] projections;

        switch (codeData.getBarcodeFormat()) {
            case DATA_MATRIX:
                projections = getDMXOutsideLimits(codeData, cellSize);
                break;
            case QR_CODE:
                projections = getQrOutsideLimits(codeData, cellSize);
                break;
            default:
                throw new RuntimeException("Illegal Barcode Format");
        }

        return projections;

    }

    /**
     * Area of the outside graphic in grid space: a band below the code's bottom edge (y from
     * 2*size to 2*size + cellsProjection), as wide as the code, and widened for small recorded
     * sizes when the graphic is wider than the code.
     */
    private FPoint[] getFpOutsideProjections(CodeData2D codeData) {
        FPoint[] projections = null;

        FpV2EncodedParams encodedParams = (FpV2EncodedParams) codeData.getEncodedParams();
        int placeholderDiam = encodedParams.getPlaceholderSizeCells();
        int sgOffset = encodedParams.getSecureGraphicOffset();
        int recordedSize = encodedParams.getPhysicalSize();

        float scale = 2f;

        // Example: placeholder 10, offset 5, recordedSize 50 and width 25 give (10 + (10/50)*25) *
        // 2 = 30 units.
        float cellsProjection = ((float) placeholderDiam + (((sgOffset * 2f) / recordedSize) * (float) codeData.getWidth())) * scale;
        float normalSize = 0f;

        // normalSize is still 0 here, so the expansion is (cellsProjection - 2*width)/2; the
        // example gives (30 - 50)/2 = -10, and the band keeps the code's width.
        if (recordedSize < 100) {
            // If the minimum size of the FP is bigger than the normal margin, expand the code border
            float expansion = (cellsProjection - (codeData.getWidth() + normalSize) * scale) / 2f;

            if (expansion > 0) {
                normalSize = expansion + 0;
            }
        }

        switch (codeData.getBarcodeFormat()) {
            case DATA_MATRIX:
                // The band runs x from -normalSize to 2*width + normalSize, so any expansion is
                // split evenly to the left and right.
                float margin = 0f - normalSize;

                projections = new FPoint[]{
                        (new FPoint(margin, scale * codeData.getHeight())),
                        (new FPoint(margin, scale * codeData.getHeight() + cellsProjection)),
                        (new FPoint((scale * codeData.getWidth() + normalSize), scale * codeData.getHeight() + cellsProjection)),
                        (new FPoint((scale * codeData.getWidth() + normalSize), scale * codeData.getHeight()))
                };
                break;

            case QR_CODE:
                int qrCodeWidth = codeData.getWidth();
                margin = 0f - normalSize;
                // QR example: marginY2 = 50 and yProjection = 80, so the band is x 0..50, y
                // 50..80.
                float marginY2 = scale * qrCodeWidth;
                float yProjection = cellsProjection + (scale * qrCodeWidth);

                projections = new FPoint[]{
                        (new FPoint(margin, yProjection)),
                        (new FPoint(margin, marginY2)),
                        (new FPoint((scale * qrCodeWidth + normalSize), marginY2)),
                        (new FPoint((scale * qrCodeWidth + normalSize), yProjection))
                };
                break;
        }

        return projections;
    }

    /**
     * Passes the two point sets to Homography in reversed order; callers pass image points first
     * and grid points second and apply the resulting matrix to grid points to obtain image pixels.
     */
    private double[] getHomographyMatrix(FPoint[] X1, FPoint[] X2) {
        Homography h = new Homography();
        h.computeHomography(X2, X1);

        return h.getMatrixDouble();
    }

    /**
     * Pairs the code's four corners with pattern positions in a grid of cellSize pixels per cell:
     * three points 3.5 cells in from the edges and a fourth at size - 6.5 cells on both axes.
     */
    private double[] getHomographyMatrixFromPatterns(int size, int cellSize, FPoint[] corners) {
        return getHomographyMatrix(corners,
                new FPoint[]{
                        new FPoint((cellSize * 3.5f), cellSize * (float) (size - 3.5)),
                        new FPoint((cellSize * 3.5f), cellSize * 3.5f),
                        new FPoint(cellSize * (float) (size - 3.5), cellSize * 3.5f),
                        new FPoint((cellSize * (float) (size - 6.5)), (cellSize * (float) (size - 6.5)))
                });
    }

    /**
     * Unit vector from origin toward destination; when the two points coincide it returns (0,0)
     * instead of dividing by zero.
     */
    private FPoint getNormalizedVector(FPoint origin, FPoint destination) {
        float[] vector;
        float normal = 0f;

        vector = new float[2];
        vector[0] = destination.getX() - origin.getX();
        vector[1] = destination.getY() - origin.getY();
        normal = (float) Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1]);

        if (normal != 0) {
            vector[0] = vector[0] / normal;
            vector[1] = vector[1] / normal;
        } else {
            vector[0] = 0;
            vector[1] = 0;
        }

        return new FPoint(vector[0], vector[1]);
    }

    /**
     * Grid positions (two units per cell) that correspond to codeData's corners, for building H in
     * getCrop; null for other formats.
     */
    private FPoint[] getPointProjections(CodeData2D codeData) {
        FPoint[] projections = null;
        float offSet;
        float scaleFactor = 2f;

        switch (codeData.getBarcodeFormat()) {
            case DATA_MATRIX:
                // Data Matrix: centres of the four corner cells. Example for 18x18: (1,1), (1,35),
                // (35,35), (35,1).
                offSet = 0.5f * scaleFactor;
                projections = new FPoint[]{
                        (new FPoint(offSet, offSet)),
                        (new FPoint(offSet, scaleFactor * ((float) (codeData.getHeight() - 0.5)))),
                        (new FPoint(scaleFactor * ((float) (codeData.getWidth() - 0.5)), scaleFactor * ((float) (codeData.getHeight() - 0.5)))),
                        (new FPoint(scaleFactor * ((float) (codeData.getWidth() - 0.5)), offSet))
                };
                break;
            case QR_CODE:
                int qrCodeWidth = codeData.getWidth();
                // QR: 3.5 cells in from the edges, plus a fourth point at width - 6.5 cells.
                // Example for width 25: (7,43), (7,7), (43,7), (37,37).
                offSet = 3.5f * scaleFactor;
                projections = new FPoint[]{
                        (new FPoint(offSet, scaleFactor * ((float) (qrCodeWidth - 3.5)))),
                        (new FPoint(offSet, offSet)),
                        (new FPoint(scaleFactor * ((float) (qrCodeWidth - 3.5)), offSet)),
                        (new FPoint(scaleFactor * ((float) (qrCodeWidth - 6.5)), scaleFactor * ((float) (qrCodeWidth - 6.5))))
                };
                break;
        }
        return projections;
    }

    /**
     * Finds the image-pixel corners of the square placeholder centred in a QR by mapping its grid
     * corners through a homography fitted to the code's corners.
     */
    private FPoint[] getQrCenterPlaceholderCorners(int cellSize,
                                                   int placeholderSize,
                                                   int size,
                                                   FPoint[] corners) {

        double[] H = getHomographyMatrixFromPatterns(size, cellSize, corners);

        // (size - placeholderSize)/2 is integer division. Example: size 25, placeholder 9,
        // cellSize 8 gives start 8 and end 17 cells, so the square is 64..136 px in grid space.
        FPoint[] placeholderPoints = new FPoint[]{
                (new FPoint((float) ((size - placeholderSize) / 2) * cellSize, (float) ((size - placeholderSize) / 2) * cellSize)),
                (new FPoint((float) (((size - placeholderSize) / 2) + placeholderSize) * cellSize, (float) ((size - placeholderSize) / 2) * cellSize)),
                (new FPoint((float) (((size - placeholderSize) / 2) + placeholderSize) * cellSize, (float) (((size - placeholderSize) / 2) + placeholderSize) * cellSize)),
                (new FPoint((float) ((size - placeholderSize) / 2) * cellSize, (float) (((size - placeholderSize) / 2) + placeholderSize) * cellSize))
        };

        return applyHomographyOnPoints(placeholderPoints, H);
    }

    /**
     * Centred square of placeholderSize cells in grid space (two units per cell). Example: width
     * 25, placeholder 9 gives offset 16 and the corners (16,34), (16,16), (34,16), (34,34).
     */
    private FPoint[] getQrCenterPlaceholderProjections(int placeholderSize, int width) {
        float cellSize = 2f;
        float offSet = (cellSize * (width - placeholderSize)) / 2f;

        return new FPoint[]{
                (new FPoint(offSet, offSet + (cellSize * placeholderSize))),
                (new FPoint(offSet, offSet)),
                (new FPoint(offSet + (cellSize * placeholderSize), offSet)),
                (new FPoint(offSet + (cellSize * placeholderSize), offSet + (cellSize * placeholderSize)))
        };
    }

    /**
     * Image-pixel outline of the band beside a QR where the outside graphic must appear. Points 0
     * and 1 run from corner 0 along the 1-to-0 direction; points 2 and 3 run from a margin point
     * beyond corner 3, in the direction from corner 2 to that point.
     */
    private FPoint[] getQrOutsideLimits(CodeData2D codeData, float cellSize) {
        FPoint[] freeSGProjections = null;

        FpV2EncodedParams encodedParams = (FpV2EncodedParams) codeData.getEncodedParams();
        int placeholderDiam = encodedParams.getPlaceholderSizeCells();
        int sgOffset = encodedParams.getSecureGraphicOffset();
        int recordedSize = encodedParams.getPhysicalSize();
        // Example: placeholder 10, offset 5, recordedSize 50, width 25 and cells of 8 px give (10
        // + 5) * 8 = 120 px.
        float freeSGMinDist = (((float)placeholderDiam + (((sgOffset * 2f) / recordedSize) * (float)codeData.getWidth())) * cellSize);

        float cellSizeFP = 3.5f * cellSize;
        // sqrt(18)*cellSize is the diagonal of a 3x3-cell square, about 33.9 px for 8 px cells.
        float marginSize = (float) Math.sqrt(18f * cellSize * cellSize);
        float normalFactor = 0f;
        FPoint looseNorm = new FPoint(0f, 0f);

        freeSGProjections = new FPoint[4];
        FPoint[] corners = codeData.getCorners();

        // Get points between 0-1 and 2-3
        FPoint vec10 = getNormalizedVector(corners[1], corners[0]);
        FPoint vec13 = getNormalizedVector(corners[1], corners[3]);
        // Corner 3 pushed outward along the direction from corner 1 to corner 3 by marginSize.
        FPoint corner3Margin = new FPoint(corners[3].getX() + (vec13.getX() * marginSize),
                corners[3].getY() + (vec13.getY() * marginSize));

        if (recordedSize < 100) {
            // There's a margin of 4 cells. Thus, 8 cells' distance
            normalFactor = 4f * cellSize;
            // sqrt(24.5)*cellSize equals 3.5*sqrt(2) cells; looseNorm is the unit vector from the
            // 3.5-cell step along 1-to-0 to this step along 2-to-0.
            float sine45Deg = (float) Math.sqrt(24.5d * cellSize * cellSize);
            FPoint vec20 = getNormalizedVector(corners[2], corners[0]);
            looseNorm = getNormalizedVector(
                    new FPoint(vec10.getX() * cellSizeFP, vec10.getY() * cellSizeFP),
                    new FPoint(vec20.getX() * sine45Deg, vec20.getY() * sine45Deg));

            // Applies only when the graphic's minimum extent exceeds the whole code width; the
            // shift is then half of what is left after subtracting width - 7 cells. The example,
            // 120 against 200 px, keeps 4 cells.
            if (freeSGMinDist > (float) codeData.getWidth() * cellSize) {
                normalFactor = ((freeSGMinDist - ((float) (codeData.getWidth() - 7) * cellSize)) / 2f);
            }
        }

        // Each band starts 3.5 cells beyond its corner and ends freeSGMinDist farther on.
        freeSGProjections[0] = new FPoint(corners[0].getX() + (vec10.getX() * cellSizeFP) + (normalFactor * looseNorm.getX()),
                corners[0].getY() + (vec10.getY() * cellSizeFP) + (normalFactor * looseNorm.getY()));
        freeSGProjections[1] = new FPoint(corners[0].getX() + (vec10.getX() * (freeSGMinDist + cellSizeFP)) + (normalFactor * looseNorm.getX()),
                corners[0].getY() + (vec10.getY() * (freeSGMinDist + cellSizeFP)) + (normalFactor * looseNorm.getY()));

        // Get points 2-3
        FPoint v23 = getNormalizedVector(corners[2], corner3Margin);
        // The sideways shift is subtracted for points 2 and 3 but added for points 0 and 1.
        freeSGProjections[2] = new FPoint(corner3Margin.getX() + (v23.getX() * cellSizeFP) - (normalFactor * looseNorm.getX()),
                corner3Margin.getY() + (v23.getY() * cellSizeFP) - (normalFactor * looseNorm.getY()));
        freeSGProjections[3] = new FPoint(corner3Margin.getX() + (v23.getX() * (freeSGMinDist + cellSizeFP)) - (normalFactor * looseNorm.getX()),
                corner3Margin.getY() + (v23.getY() * (freeSGMinDist + cellSizeFP)) - (normalFactor * looseNorm.getY()));

        return freeSGProjections;
    }

    /**
     * Picks a binarisation level for a dims[0]-wide, dims[1]-high window at origin: the midpoint
     * between the grey levels at 10% and 90% of the window's cumulative histogram.
     */
    private int getThreshold(byte[] data, int dataWidth, int[] origin, int[] dims) {
        int colorNumLimit = 255;
        int[] histogram = new int[colorNumLimit + 1];

        for (int h = 0; h < dims[0]; h++) {
            for (int w = 0; w < dims[1]; w++) {
                // Values are masked with 0xFF so dark pixels fall in the low bins instead of
                // becoming negative indices.
                histogram[data[((origin[1] + w) * dataWidth) + (origin[0] + h)] & 0xFF]++;
            }
        }

        // Example: a 10x10 window, half at grey 20 and half at 200. The 10% limit of 10 is reached
        // after bin 20, leaving level at 21; the 90% limit of 90 is reached after bin 200, leaving
        // high at 201.
        int limit = (int) ((0.1f * dims[0]) * dims[1]);
        int level = 0;
        int total = 0;

        // Each loop ends one past the bin that reaches the limit; a limit of 0 (windows under 10
        // pixels) leaves the level at 0.
        while (total < limit) {
            total += histogram[level];
            level++;
        }

        limit = (int) ((0.9f * dims[0]) * dims[1]);
        int high = 0;
        total = 0;

        while (total < limit) {
            total += histogram[high];
            high++;
        }

        int newHigh = high;
        int newLow = level;

        // For the example, (21 + 201)/2 = 111, so only pixels brighter than 111 become white.
        return (newLow + newHigh) / 2;
    }

    /**
     * True only when every point lies in [0, width) x [0, height); an empty array gives true.
     */
    private boolean isFpInFrame(FPoint[] projections, int width, int height) {
        boolean inFrame = true;

        for (FPoint projection : projections) {
            if (projection.getX() < 0 || projection.getX() >= width ||
                    projection.getY() < 0 || projection.getY() >= height) return false;
        }

        return inFrame;
    }

    /**
     * Returns a fresh map in which the seed and every black (0) pixel 4-connected to it are 255;
     * the input image is not modified. Like fillWhiteCenter, it moves a white seed with checkSeed
     * and visits each pixel once, breadth-first.
     */
    private byte[] performRegionGrowing(byte[] image, int[] origin, FPoint seed) {
        byte[] imageOut = new byte[origin[0] * origin[1]];
        byte[] imageChecked = new byte[origin[0] * origin[1]];

        ArrayDeque<FPoint> stack = new ArrayDeque<FPoint>();

        FPoint newSeed = checkSeed(image, origin[0], origin[1], seed);

        stack.add(newSeed);
        int seedIndex = (int) (newSeed.getY() * origin[0] + newSeed.getX());
        // The seed pixel is always set, so the map holds at least one 255 pixel, which keeps
        // computeCenterOfMass from dividing by zero.
        imageOut[seedIndex] = (byte) 255;
        imageChecked[seedIndex] = (byte) 255;

        while (!stack.isEmpty()) {
            FPoint currentPixel = stack.poll();
            int currentX = (int) currentPixel.getX();
            int currentY = (int) currentPixel.getY();

            for (int i = 0; i < 4; i++) {
                int nextX = currentX;
                int nextY = currentY;

                switch (i) {
                    case 0:
                        // Left
                        if (currentX > 0) {
                            nextX--;
                        }
                        break;
                    case 1:
                        // Right
                        if (currentX < origin[0] - 1) {
                            nextX++;
                        }
                        break;
                    case 2:
                        // Top
                        if (currentY > 0) {
                            nextY--;
                        }
                        break;
                    case 3:
                        // Bottom
                        if (currentY < origin[1] - 1) {
                            nextY++;
                        }
                        break;
                }

                int index = (nextY * origin[0]) + nextX;

                if (imageChecked[index] == (byte) 0) {
                    imageChecked[index] = (byte) 255;

                    // Growth follows black pixels only; white pixels are marked as visited and
                    // stop the region there.
                    if (image[index] == (byte) 0) {
                        imageOut[index] = (byte) 255;
                        stack.add(new FPoint(nextX, nextY));
                    }
                }
            }
        }

        return imageOut;
    }

    /**
     * Blur is tested over the code's corners with the cell size truncated to whole pixels, and
     * glare over the corners' unclamped bounding box.
     */
    private QualityCheckResult qrQualityCheck(byte[] data,
                                              int dataWidth,
                                              CodeData2D codeData,
                                              float cellSize,
                                              int blurThresh) {

        BlurData testBlur = BlurDetector.testBlur(data, dataWidth, codeData.getCorners(), (int) cellSize, blurThresh);

        return evaluateQuality(testBlur, data, dataWidth, getCropParams(codeData.getCorners()));
    }

    /**
     * Grades the secure graphic rather than the code: it finds the graphic's area, detects its
     * markers inside that area, and then tests blur on the marker crop and glare around the
     * markers.
     */
    private QualityCheckResult secureGraphicQualityCheck(byte[] data,
                                                         int width,
                                                         int height,
                                                         CodeData2D codeData,
                                                         float cellSize,
                                                         int blurThresh,
                                                         boolean isFpOutside) {
        FpV2EncodedParams encodedParams = (FpV2EncodedParams) codeData.getEncodedParams();
        FPoint[] projections;
        ROI ROI;

        if (isFpOutside) {
            // When any outline point lies outside the frame the check stops with FP_NOT_IN_FRAME
            // before markers are searched.
            projections = getFpOutsideCropLimit(codeData, cellSize);

            if (!isFpInFrame(projections, width, height)) {
                return new QualityCheckResult(CodeState.FP_NOT_IN_FRAME);
            }

            ROI = getCropParams(projections);
        } else {
            // A graphic inside the code is located only for QR codes, through the central
            // placeholder.
            if (codeData.getBarcodeFormat() == BarcodeFormatST.QR_CODE) {
                projections = getQrCenterPlaceholderCorners((int) cellSize,
                        encodedParams.getPlaceholderSizeCells(),
                        codeData.getWidth(),
                        codeData.getCorners());

                ROI = getCropParams(projections);
            } else {
                // A Data Matrix without an outside graphic cannot be graded on this path and is
                // reported UNREADABLE.
                return new QualityCheckResult(CodeState.UNREADABLE);
            }
        }

        // A null result, meaning no markers were found, gives UNREADABLE below.
        SecureGraphicProcessor.MarkersResult markersResult = SecureGraphicProcessor.detectMarkers(data,
                width, ROI,  (int) cellSize, encodedParams);

        QualityCheckResult qualityCheckResult = new QualityCheckResult();

        if (markersResult != null) {
            // Marker size rescaled from the encoded pixel scale to the capture. Example: cells of
            // 8 px, encoded cells of 4 px and a marker of 6 give (8/4)*6 = 12 px.
            int markerSize = (int) ((cellSize / encodedParams.getCellSizeInPixels()) * encodedParams.getMarkerSize());
            BlurData testBlur = BlurDetector2D.testBlur(markersResult.getCrop().getData(),
                    markersResult.getCrop().getWidth(),
                    markersResult.getCandidates(),
                    markerSize,
                    blurThresh);

            qualityCheckResult = evaluateQuality(testBlur,
                    markersResult.getCrop(),
                    markersResult.getCandidates());
        } else {
            qualityCheckResult.setCodeState(CodeState.UNREADABLE);
        }

        return qualityCheckResult;
    }

    /**
     * Copies state and scores onto codeData; a missing result or missing state becomes UNREADABLE,
     * and in that case the blur, glare and size fields are left as they were.
     */
    private void setQualityResults(CodeData2D codeData, QualityCheckResult qualityCheckResult) {
        if (qualityCheckResult == null ||
                qualityCheckResult.getCodeState() == null) {
            codeData.setState(CodeState.UNREADABLE);

            return;
        }

        codeData.setState(qualityCheckResult.getCodeState());
        codeData.setBlurScore(qualityCheckResult.getBlurScore());
        codeData.setGlareProportion(qualityCheckResult.getGlareScore());
        codeData.setSizeProportion(qualityCheckResult.getSizeProportion());
    }

    /**
     * Replaces each of a QR's four corner points with the centroid of the dark blob around it,
     * found in a local window of the base image; requires setBaseImage to have been called.
     */
    private void updateToPreciseCenters(CodeData2D codeData) {
        // Data Matrix corners are kept as decoded.
        if (codeData.getBarcodeFormat() == BarcodeFormatST.DATA_MATRIX) {
            return;
        }

        FPoint[] corners = codeData.getCorners();
        double v1 = Math.sqrt(Math.pow(corners[0].getY() - corners[1].getY(), 2)
                + Math.pow(corners[0].getX() - corners[1].getX(), 2));
        double v2 = Math.sqrt(Math.pow(corners[1].getY() - corners[2].getY(), 2)
                + Math.pow(corners[1].getX() - corners[2].getX(), 2));
        // Example: the longer side at 144 px with width 25 gives 144/18 = 8 px per cell, then 40
        // px for five cells.
        double cellSize = Math.max(v1, v2) / (codeData.getWidth() - 7);
        cellSize = 5 * cellSize;

        // Window side is the diagonal of that square: sqrt(40^2 + 40^2) = 56.57, rounded to 57.
        int roiSize = Math.round((float) Math.sqrt(Math.pow(cellSize, 2) + Math.pow(cellSize, 2)));
        FPoint[] newCorners = new FPoint[4];
        SimpleImage baseImage = codeData.getBaseImage();

        int offsetX;
        int offsetY;

        int dataRoiWidth;
        int dataRoiHeight;

        for (int k = 0; k < 4; k++) {
            int cornerX = ((int) corners[k].getX());
            int cornerY = ((int) corners[k].getY());

            // The window is centred on the corner, and its top-left is clamped at 0 near the top
            // and left edges.
            offsetX = cornerX - roiSize / 2;
            offsetY = cornerY - roiSize / 2;

            if (offsetX < 0) {
                offsetX = 0;
            }

            if (offsetY < 0) {
                offsetY = 0;
            }

            // Near the right or bottom edge the window is shortened so it ends at the image edge.
            if (offsetX + roiSize - 1 >= baseImage.getWidth()) {
                dataRoiWidth = baseImage.getWidth() - offsetX;
            } else {
                dataRoiWidth = roiSize;
            }

            if (offsetY + roiSize - 1 >= baseImage.getHeight()) {
                dataRoiHeight = baseImage.getHeight() - offsetY;
            } else {
                dataRoiHeight = roiSize;
            }

            byte[] dataRoi = new byte[dataRoiWidth * dataRoiHeight];

            int[] dims = new int[]{dataRoiWidth, dataRoiHeight};
            // The threshold comes from this window alone, so each corner is binarised against its
            // local lighting.
            int thresh = getThreshold(baseImage.getData(),
                    baseImage.getWidth(),
                    new int[]{offsetX, offsetY},
                    dims);

            for (int w = 0; w < dataRoiWidth; w++) {
                for (int h = 0; h < dataRoiHeight; h++) {
                    // Brighter than the threshold becomes white (255) and the rest black (0), so
                    // dark modules become the black pixels that region growing follows.
                    if ((baseImage.getData()[((h + offsetY) * baseImage.getWidth()) + (w + offsetX)] & 0xFF) > thresh) {
                        dataRoi[h * dataRoiWidth + w] = (byte) 255;
                    } else {
                        dataRoi[h * dataRoiWidth + w] = (byte) 0;
                    }
                }
            }

            // For corner 3, black pixels connected to the corner are first painted white and the
            // whole window is then inverted, before growing starts from the same seed.
            if (k == 3) {
                fillWhiteCenter(dataRoi, dims, new FPoint(corners[k].getX() - offsetX, corners[k].getY() - offsetY));

                for (int w = 0; w < dataRoiWidth; w++) {
                    for (int h = 0; h < dataRoiHeight; h++) {
                        int dataIdx = h * dataRoiWidth + w;

                        dataRoi[dataIdx] = dataRoi[dataIdx] == 0 ? (byte) 255 : (byte) 0;
                    }
                }
            }

            byte[] regions = performRegionGrowing(dataRoi,
                    new int[]{dataRoiWidth, dataRoiHeight},
                    new FPoint(corners[k].getX() - offsetX, corners[k].getY() - offsetY));

            // The centroid is shifted back by the window offset, so the new corner is in
            // base-image pixels.
            FPoint point = computeCenterOfMass(regions,
                    new int[]{dataRoiWidth, dataRoiHeight}, offsetX, offsetY);
            newCorners[k] = point;
        }

        // Each call starts again from the current corners, so calling it both in verifyScan and in
        // getCrop refines the points twice.
        codeData.setCorners(newCorners);
    }

    /**
     * Returns a crop of the carrier or of the graphic area, or null when it cannot be made;
     * codeData must already hold the base image stored by verifyScan.
     */
    public CropResult getCrop(CodeData2D codeData, CropType type, boolean fpOutsideExist) {
        // No FP crop for proofsheet codes
        if (type == CropType.FP && codeData.getOrigin() == CodeOrigin.PROOFSHEET) {
            return null;
        }

        try {
            // Refined corners are paired with grid projections so that H maps grid units to
            // base-image pixels.
            updateToPreciseCenters(codeData);
            FPoint[] projections = getPointProjections(codeData);
            double[] H = getHomographyMatrix(codeData.getCorners(), projections);
            int placeholderSize;
            int codeVersion;

            if (type == CropType.FP) {
                codeVersion = codeData.getEncodedParams().getVersion();

                switch (codeVersion) {
                    case 1:
                        // Version 1 takes the size from decoded parameter 7 plus 2; versions 4, 7,
                        // 8 and 9 read it from FpV2EncodedParams.
                        placeholderSize = codeData.getParams()[7] + 2;
                        break;
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        placeholderSize = ((FpV2EncodedParams) codeData.getEncodedParams()).getPlaceholderSizeCells();
                        break;
                    default:
                        // Any other version gets no graphic crop.
                        return null;
                }

                return cropUnSynchronisedFp(codeData, H, placeholderSize, fpOutsideExist);
            } else if (type == CropType.CARRIER) {
                return getCarrierCrop(codeData, H);
            }
        } catch (Exception e) {
        }

        // Reached on any exception inside the try, which is swallowed, and for crop types other
        // than FP and CARRIER.
        return null;
    }

    /**
     * Decodes a frame with the current processor; the lock makes it wait while setCodeProcessor or
     * another decode runs, in any instance.
     */
    public CodeData2D readCode(byte[] data, int width, int height, boolean useNew) {
        synchronized (PROCESSOR_LOCK) {
            return codeProcessor.getContent(data, width, height, useNew);
        }
    }

    /**
     * After this, verifyScan keeps the decoder's own encoded params.
     */
    public void resetServerProvidedParams() {
        synchronized (OBJ_LOCK) {
            serverProvidedParams = null;
        }
    }

    /**
     * Takes effect for the next readCode or verifyScan, and waits for any decode already in
     * progress.
     */
    public void setCodeProcessor(TwoDCodeProcessor codeProcessor) {
        synchronized (PROCESSOR_LOCK) {
            this.codeProcessor = codeProcessor;
        }
    }

    public void setServerProvidedParams(CodeData serverProvidedParams) {
        synchronized (OBJ_LOCK) {
            this.serverProvidedParams = serverProvidedParams;
        }
    }

    /**
     * Decodes the downscaled frame, applies any matching server parameters, and, for readable
     * codes, grades the full-size frame and stores a copy of it as the base image. With
     * checkQuality the copy and corner refinement happen before grading; otherwise the copy is
     * kept only for OK, BLURRY or GLARE.
     */
    public CodeData2D verifyScan(byte[] data,
                                 int width,
                                 int height,
                                 byte[] scaledData,
                                 int scaleFactor,
                                 boolean checkQuality,
                                 boolean fpOutsideExist) {
        CodeData2D codeData;

        synchronized (PROCESSOR_LOCK) {
            // width / scaleFactor is integer division, so the decoder sees the truncated scaled
            // size.
            codeData = codeProcessor.getData(scaledData, width / scaleFactor, height / scaleFactor, scaleFactor);
        }

        // Unreadable, non-proprietary and already NO_AUTH codes are returned as decoded, without
        // quality checks or a base image.
        if (codeData.getState() != CodeState.UNREADABLE &&
                codeData.getState() != CodeState.NOT_PROPRIETARY &&
                codeData.getState() != CodeState.NO_AUTH) {
            synchronized (OBJ_LOCK) {
                if (serverProvidedParams != null && codeData.getMessage().equals(serverProvidedParams.getMessage())) {
                    codeData.setEncodedParams(serverProvidedParams.getEncodedParams());

                    // Server params of the Sgv6 kind end the scan with NO_AUTH before any quality
                    // check.
                    if (serverProvidedParams.getEncodedParams() instanceof Sgv6EncodedParams) {
                        codeData.setState(CodeState.NO_AUTH);

                        return codeData;
                    } else {
                        // Clearing the state means the NOT_PARAMETRIZED return below cannot fire;
                        // checkCaptureQuality then always writes a state, since setQualityResults
                        // maps a missing result to UNREADABLE.
                        codeData.setState(null);
                    }
                }
            }

            if (codeData.getState() == CodeState.NOT_PARAMETRIZED) {
                return codeData;
            }

            // Here the base image must exist first, because updateToPreciseCenters reads it.
            if (checkQuality) {
                SimpleImage baseImage = new SimpleImage(width, height);
                System.arraycopy(data, 0, baseImage.getData(), 0, width * height);

                codeData.setBaseImage(baseImage);
                updateToPreciseCenters(codeData);
                checkCaptureQuality(data, width, height, codeData, fpOutsideExist);
            } else {
                // Without checkQuality the corners are graded as decoded, and a frame graded
                // TOO_SMALL, TOO_BIG, UNREADABLE or FP_NOT_IN_FRAME is not copied.
                checkCaptureQuality(data, width, height, codeData, fpOutsideExist);

                if (codeData.getState() == CodeState.OK ||
                        codeData.getState() == CodeState.BLURRY ||
                        codeData.getState() == CodeState.GLARE) {

                    SimpleImage baseImage = new SimpleImage(width, height);
                    System.arraycopy(data, 0, baseImage.getData(), 0, width * height);

                    codeData.setBaseImage(baseImage);
                }
            }
        }

        return codeData;
    }

    /**
     * Glare is measured around the marker candidates rather than the code: their bounding box is
     * grown by a sixth of its size on every side and clamped to the crop.
     */
    private QualityCheckResult evaluateQuality(BlurData testBlur,
                                               SimpleImage image,
                                               ArrayList<SecureGraphicProcessor.Candidate> candidates) {
        QualityCheckResult qualityCheckResult = new QualityCheckResult();

        qualityCheckResult.setBlurScore(testBlur.getScore());

        if (testBlur.isBlurry()) {
            qualityCheckResult.setCodeState(CodeState.BLURRY);
        } else {
            ROI ROI = getCropParams(candidates);

            // Example: a box at x 60 with width 120 grows by 20 on each side to 40..200, and the
            // end is cut to the image width when it is smaller.
            int widthOffset = ROI.getWidth() / 6;
            int heightOffset = ROI.getHeight() / 6;

            int newStartX = Math.max(ROI.getX() - widthOffset, 0);
            int newStartY = Math.max(ROI.getY() - heightOffset, 0);

            int newEndX = Math.min((ROI.getX() + ROI.getWidth()) + widthOffset, image.getWidth());
            int newEndY = Math.min((ROI.getY() + ROI.getHeight()) + heightOffset, image.getHeight());

            ROI roiCode = new ROI(newStartX, newStartY, newEndX - newStartX, newEndY - newStartY);
            float glareScore = new GlareDetector().detectGlareInRoi(image, roiCode);

            qualityCheckResult.setGlareScore(glareScore);

            if (glareScore > 0.02f) {
                qualityCheckResult.setCodeState(CodeState.GLARE);
            } else {
                qualityCheckResult.setCodeState(CodeState.OK);
            }
        }

        return qualityCheckResult;
    }

    /**
     * Bounding box of the points truncated to ints, with width max - min, no +1 and no clamping to
     * the image.
     */
    private ROI getCropParams(FPoint[] corners) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (FPoint corner : corners) {
            if (corner.getX() < minX) {
                minX = (int) corner.getX();
            }

            if (corner.getY() < minY) {
                minY = (int) corner.getY();
            }

            if (corner.getX() > maxX) {
                maxX = (int) corner.getX();
            }

            if (corner.getY() > maxY) {
                maxY = (int) corner.getY();
            }
        }

        return new ROI(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Bounding box clamped to the image: negative minima become 0 and a maximum at or past the
     * edge is cut to the edge; otherwise the +1 makes the box include the maximum pixel.
     */
    private ROI getCropParams(FPoint[] projections, int imageWidth, int imageHeight) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (FPoint projection : projections) {
            if (projection.getX() < minX) {
                minX = (int) projection.getX();
            }

            if (projection.getY() < minY) {
                minY = (int) projection.getY();
            }

            if (projection.getX() > maxX) {
                maxX = (int) projection.getX();
            }

            if (projection.getY() > maxY) {
                maxY = (int) projection.getY();
            }
        }

        minX = minX < 0 ? 0 : minX;
        minY = minY < 0 ? 0 : minY;

        // Example: x from -3.2 to 50.7 in a 40-pixel-wide image gives minX 0 (-3 clamped) and
        // width 40 - 0 = 40; x from 5 to 30 gives width 26.
        int width = maxX >= imageWidth ? imageWidth - minX : maxX + 1 - minX;
        int height = maxY >= imageHeight ? imageHeight - minY : maxY + 1 - minY;

        return new ROI(minX, minY, width, height);
    }

    /**
     * Plain accessors without locking; new values apply to the next checkCaptureQuality.
     */
    public int getMarkersBlurThreshold() {
        return mMarkersBlurThreshold;
    }


    public float getMaxCaptureResolution() {
        return mMaxCaptureResolution;
    }

    public float getMinCaptureResolution() {
        return mMinCaptureResolution;
    }

    public int getQrBlurThreshold() {
        return mQrBlurThreshold;
    }

    /**
     * Changes the marker blur threshold used by the next marker-based check; not synchronised with
     * scans running on other threads.
     */
    public void setMarkersBlurThreshold(int mMarkersBlurThreshold) {
        this.mMarkersBlurThreshold = mMarkersBlurThreshold;
    }

    public void setMaxCaptureResolution(float mMaxCaptureResolution) {
        this.mMaxCaptureResolution = mMaxCaptureResolution;
    }

    public void setMinCaptureResolution(float mMinCaptureResolution) {
        this.mMinCaptureResolution = mMinCaptureResolution;
    }

    public void setQrBlurThreshold(int mQrBlurThreshold) {
        this.mQrBlurThreshold = mQrBlurThreshold;
    }
}
