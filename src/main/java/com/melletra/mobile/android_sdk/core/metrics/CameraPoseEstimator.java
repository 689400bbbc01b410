/*
 * Estimates the tilt angle, in degrees, between the camera's optical axis and a flat code pattern,
 * using four detected corner points. When intrinsics K are given, each frame goes through a
 * homography from fixed model points, then an extrinsic estimate, then the angle. Without K, a
 * coarse angle is taken from the ratios of edge lengths. While the same message keeps arriving,
 * one homography is kept per 4-degree angle bin until three of them let it solve for K, and up to
 * six are used to refine it. setupState moves from UNCALIBRATED to BASIC_CALIBRATION to
 * REFINED_CALIBRATION, and the public computeAngle is synchronized because it changes the
 * collected data, K and the extrinsic estimator.
 */
package com.melletra.mobile.android_sdk.core.metrics;

import Jama.Matrix;

import android.util.Log;

import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.def.CameraPoseSetup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CameraPoseEstimator{

    /**
     * Cached model corners for the last qrSize and cellSize pair; getModelPoints rebuilds them
     * only when either size changes.
     */
    private FPoint[] modelPoints;
    private int currentQrSize;
    private int currentCellSize;


    /**
     * The first K is solved once at least this many homographies are collected, while refinement
     * in checkAndComputeAngle stops adding frames once MAX_SET_REFINING_SIZE are held.
     */
    private final int MIN_SET_SIZE = 3;
    private final int MAX_SET_REFINING_SIZE = 6;
    /**
     * Width in degrees of the coarse-angle bins used by isDataUseful, so at most one frame is kept
     * per bin.
     */
    private final int ANGLE_BIN_SIZE = 4;
    /**
     * Starts empty, so the first non-empty message is treated as different and only resets the
     * collected data.
     */
    private String currentMessage = "";
    private CameraPoseSetup setupState;

    private Matrix K;
    private HomographyEstimator homographyEstimator = new HomographyEstimator();
    private ExtrinsicViewEstimator extrinsicViewEstimator;
    private Matrix opticalAxis = new Matrix(new double[][]{{0},{0},{1}},3,1);

    /**
     * Bin indices already taken, kept in step with dataSets; both are cleared together by
     * resetEstimator.
     */
    private HashSet<Integer> referenceDistributionSet = new HashSet<>();
    private List<CalibrationReference>  dataSets = new ArrayList<>();

    public CameraPoseEstimator(Matrix K) {
        this.K= K;
        extrinsicViewEstimator = new ExtrinsicViewEstimator(K);
        setupState = CameraPoseSetup.CAMERA_PROVIDED;
    }

    public CameraPoseEstimator(float[] K) {
        // Entries 0 and 1 go on the diagonal, 2 and 3 into the last column, and 4 into the row-0
        // column-1 position.
        double[][] k = {{K[0], K[4], K[2]}, {0, K[1], K[3]}, {0, 0, 1}};
        Matrix Kmatrix = new Matrix(k, 3, 3);
        this.K= Kmatrix;
        extrinsicViewEstimator = new ExtrinsicViewEstimator(Kmatrix);
        setupState = CameraPoseSetup.CAMERA_PROVIDED;
    }

    /**
     * No K and no extrinsic estimator yet, so computeExtrinsicParameters returns null until
     * calibration succeeds.
     */
    public CameraPoseEstimator() {
        setupState = CameraPoseSetup.UNCALIBRATED;
    }


    /**
     * Falls back to the coarse edge-ratio angle whenever no extrinsic estimate is available.
     */
    private double computeAngle(FPoint[] points, int qrSize, int cellSize) {

        FPoint[] modelPoints = getModelPoints(qrSize, cellSize);
        Matrix homography = homographyEstimator.estimateHomography(modelPoints, points);
        ViewTransform viewTransform = computeExtrinsicParameters(homography);
        if(viewTransform == null) return computeCoarseAngle(points, qrSize);
        return computeAngleEstimate(viewTransform);
    }

    private double computeAngleEstimate(ViewTransform viewTransform){
        // estimate the angle
        Matrix n = viewTransform.getMatrix().transpose();
        // The transposed view matrix applied to the z axis; the angle is the arccos of that
        // vector's z component over its length.
        Matrix R = n.times(opticalAxis);
        double angle =  Math.acos((opticalAxis.transpose().times(R)).get(0,0)/Math.sqrt((R.transpose().times(R)).get(0,0)))*180/Math.PI;
        // Folds obtuse results so a flipped normal gives the same tilt, for example 120 becomes
        // 60.
        if(angle> 90) angle = -angle + 180;
        Log.d("CamPose", "better angle " + angle);
        return angle;
    }

    private void addDataPoints(FPoint[] points, double coarseAngle, int qrSize, int cellSize){
        FPoint[] modelPoints = getModelPoints(qrSize, cellSize);
        Matrix homography = homographyEstimator.estimateHomography(modelPoints, points);
        dataSets.add(new CalibrationReference(coarseAngle, points, homography));
    }

    /**
     * Used in BASIC_CALIBRATION: it may add this frame and re-solve K, and it then returns the
     * refined pose angle.
     */
    private double checkAndComputeAngle(FPoint[] points, int qrSize, int cellSize, int w, int h){

        // 1000 marks that no coarse angle was computed, which happens when refinement is already
        // full.
        double angle = 1000;
        Matrix homography = null;
        if(dataSets.size() < MAX_SET_REFINING_SIZE){

            Log.d("CamPose", "refining");
            // compute coarse angle
            angle= computeCoarseAngle(points, qrSize);
            Log.d("CamPose", "coarse angle " + angle);
            // check if it is useful
            if(isDataUseful(angle)) {
                Log.d("CamPose", "is useful in refining");
                // add to the data sets
                addDataPoints(points,angle,qrSize, cellSize);

                // compute K
                Matrix K = computeIntrinsicParameters(dataSets, w, h);

                if(K != null){
                    Log.d("CamPose", "K is refined");
                    setK(K);
                    // update extrinsics view
                    extrinsicViewEstimator = new ExtrinsicViewEstimator(K);
                    setupState = CameraPoseSetup.REFINED_CALIBRATION;
                }

                // Reuses the homography just stored so it is not estimated twice; it stays null
                // when the frame was rejected.
                homography = dataSets.get(dataSets.size()-1).getHomography();
            }
        }
        // compute homography
        if(homography == null) {
            FPoint[] modelPoints = getModelPoints(qrSize, cellSize);
            homography = homographyEstimator.estimateHomography(modelPoints, points);

        }
        // compute extrinsic
        ViewTransform viewTransform = computeExtrinsicParameters(homography);
        if(viewTransform == null) {
            Log.d("CamPose", "no extrinsics....");
            // With no coarse angle yet, one is computed here so the caller always gets an
            // estimate.
            if(angle == 1000)
                return computeCoarseAngle(points, qrSize);
            return angle;
        }
        // compute angle estimate
        return computeAngleEstimate(viewTransform);
    }

    /**
     * Sides d1 (p0-p1) and d3 (p2-p3) face each other, as do d2 (p1-p2) and d4 (p3-p0). The sides
     * that reach p3 are scaled by (qrSize-7)/(qrSize-10), which is 1.2 for qrSize 25. The longer
     * side of the more unequal pair is taken as the full length and the mean of the other pair as
     * the shortened one. Example: d1=d3=60, d2=100, d4=80 gives a1=100, a2=60 and acos(0.6)=53.13
     * degrees.
     */
    private double computeCoarseAngle(FPoint[] points, int qrSize){
        double edgeRatio =((double)(qrSize-7))/((double)(qrSize-10));
        double d1 = Math.sqrt((points[1].getX()-points[0].getX())*(points[1].getX()-points[0].getX()) + (points[1].getY()-points[0].getY())*(points[1].getY()-points[0].getY()));
        double d2 = Math.sqrt((points[1].getX()-points[2].getX())*(points[1].getX()-points[2].getX()) + (points[1].getY()-points[2].getY())*(points[1].getY()-points[2].getY()));
        double d3 = edgeRatio*Math.sqrt((points[3].getX()-points[2].getX())*(points[3].getX()-points[2].getX()) + (points[3].getY()-points[2].getY())*(points[3].getY()-points[2].getY()));
        double d4 = edgeRatio*Math.sqrt((points[3].getX()-points[0].getX())*(points[3].getX()-points[0].getX()) + (points[3].getY()-points[0].getY())*(points[3].getY()-points[0].getY()));
        double a1, a2;
        // The pair that differs more gives a1, and if its maximum is still below the other pair's
        // mean, the roles swap.
        if(Math.abs(d4-d2) >= Math.abs(d1-d3)){
            a1 = Math.max(d4,d2);
            a2 =(d1+d3)/2;
            if(a1<a2){
                a1 = Math.max(d1,d3);
                a2 =(d4+d2)/2;
            }
        }
        else{
            a1 = Math.max(d1,d3);
            a2 =(d4+d2)/2;
            if(a1<a2){
                a1 = Math.max(d4,d2);
                a2 =(d1+d3)/2;
            }
        }
        double angle  = Math.acos(a2/a1)*180/Math.PI;
        return angle;
    }

    private ViewTransform computeExtrinsicParameters(Matrix homography){

        // Null until a K exists, which makes every caller fall back to the coarse angle.
        if(extrinsicViewEstimator == null) return null;
        return extrinsicViewEstimator.estimateViewTransform(homography);

    }

    /**
     * Homographies are passed in the order they were collected, with the principal point assumed
     * at the image centre, for example 640 and 360 for a 1280 by 720 image.
     */
    private Matrix computeIntrinsicParameters(List<CalibrationReference> calibrationParameters, int w, int h){
        Matrix[] homographies = new Matrix[calibrationParameters.size()];
        for(int i=0; i< calibrationParameters.size(); i++){
            homographies[i] = calibrationParameters.get(i).getHomography();
        }
        CameraIntrinsicsEstimator cameraIntrinsicsEstimator = new CameraIntrinsicsEstimator();
        return cameraIntrinsicsEstimator.getCameraIntrinsicsZhang4(homographies, (double)w/2, (double)h/2);
    }

    /**
     * Callers must pass image corners in the same order as these model corners.
     */
    private FPoint[] getModelPoints(int qrSize, int cellSize) {
        if (modelPoints == null || qrSize != currentQrSize || cellSize != currentCellSize) { //first time call or sizes changed
            currentQrSize = qrSize;
            currentCellSize = cellSize;
            modelPoints = makeModelPoints(qrSize, cellSize);
        }

        return modelPoints;
    }

    /**
     * Works in units of 4*cellSize per module, with y negated. For qrSize 21 and cellSize 1 the
     * corners are (14,-70), (14,-14), (70,-14) and (58,-58). The fourth corner lies three modules
     * inside the others.
     */
    private FPoint[] makeModelPoints(int qrSize, int cellSize) {
        float centeredBaseX = 0;
        float centeredBaseY = 0;

        FPoint[] modelPoints = new FPoint[4];
        modelPoints[0] = new FPoint(4 * cellSize * 3.5f - centeredBaseX, -4 * cellSize * (qrSize - 3.5f) - centeredBaseY);
        modelPoints[1] = new FPoint(4 * cellSize * (3.5f) - centeredBaseX, -4 * cellSize * (3.5f ) - centeredBaseY);
        modelPoints[2] = new FPoint(4 * cellSize * (qrSize - 3.5f) - centeredBaseX, -4 * cellSize * (3.5f) - centeredBaseY);
        modelPoints[3] = new FPoint(4 * cellSize * (qrSize - 6.5f) - centeredBaseX, -4 * cellSize * (qrSize - 6.5f) - centeredBaseY);

        return modelPoints;
    }

    // check if the values of the angles for the input are useful for the calibration
    private boolean isDataUseful(double angle){
        // Rounds to the nearest multiple of 4 symmetrically about zero: 5 goes to bin 1, 1.9 to
        // bin 0 and -3 to bin -1. HashSet.add returns false for a bin already taken.
        int  quadrant = 1;
        if(angle<=-ANGLE_BIN_SIZE/2.0)
            quadrant = -1;
        int angleIndexAsQuadrant = (int)quadrant*(int)((quadrant*angle+ANGLE_BIN_SIZE/2.0)/ANGLE_BIN_SIZE);
        return referenceDistributionSet.add(angleIndexAsQuadrant);

    }

    private boolean isSameMessage(String m){
        return currentMessage.equals(m);
    }

    /**
     * A null or empty message is not stored, so while a non-empty message is current, each such
     * frame counts as different and clears the collected data.
     */
    private void setCurrentMessage(String m){
        if(m != null && !m.equals(""))
            currentMessage = m;
    }

    private void setK(Matrix K){
        this.K = K;
    }

    /**
     * K, setupState and the extrinsic estimator are left as they are, so only the collection of
     * frames starts over.
     */
    private void resetEstimator(){
        dataSets.clear();
        referenceDistributionSet.clear();
    }

    /**
     * points must hold at least four corners, indexed 0 to 3, in the order of the model points.
     */
    public synchronized PoseInfo computeAngle(String message, FPoint[] points, int qrSize, int cellSize, int w, int h) {

        Log.d("CamPose", "QR points: (" + points[0].getX() + "," + points[0].getY() + "), (" + points[1].getX() + "," + points[1].getY() + "), (" + points[2].getX() + "," + points[2].getY() + "), (" + points[3].getX() + "," + points[3].getY() + ")  ");
        double angle;
        // Once K is known from outside or from refinement, no more frames are collected.
        if(setupState == CameraPoseSetup.CAMERA_PROVIDED || setupState == CameraPoseSetup.REFINED_CALIBRATION) {
            angle  =computeAngle(points, qrSize, cellSize);
            return new PoseInfo(angle,setupState);
        }
        if(setupState == CameraPoseSetup.BASIC_CALIBRATION){
            return new PoseInfo(checkAndComputeAngle(points, qrSize, cellSize, w, h),setupState);
        }
        // this is the case of uncalibrated camera
        angle= computeCoarseAngle(points, qrSize);
        Log.d("CamPose", "coarse angle: " + angle);
        // the first check to see if the message is the same
        if(isSameMessage(message)) {
            // check if it is useful
            if (isDataUseful(angle)) {
                Log.d("CamPose", "is useful ");
                // add to the data sets
                addDataPoints(points, angle, qrSize, cellSize);

                // K is solved again on every accepted frame from the third onward until one solve
                // succeeds.
                if (dataSets.size() >= MIN_SET_SIZE) {
                    // compute K
                    Log.d("CamPose", "computing K");
                    Matrix K = computeIntrinsicParameters(dataSets, w, h);
                    if (K != null) {
                        Log.d("CamPose", "K is set up ");
                        setK(K);
                        setupState = CameraPoseSetup.BASIC_CALIBRATION;
                        // The estimator is built on the new K, also when the default constructor
                        // left it null, so the extrinsics below use the calibration.
                        extrinsicViewEstimator = new ExtrinsicViewEstimator(K);
                        // compute extrinsics
                        ViewTransform viewTransform = computeExtrinsicParameters(dataSets.get(dataSets.size() - 1).getHomography());
                        // If extrinsics fail, the coarse angle is returned below, still tagged as
                        // BASIC_CALIBRATION.
                        if (viewTransform != null)
                            return new PoseInfo(computeAngleEstimate(viewTransform), setupState);

                    }
                }
            }
        }
        else{
            Log.d("CamPose", "different message");
            // A new message discards all collected frames, so calibration only combines views of
            // one message; this frame itself is not kept.
            setCurrentMessage(message);
            resetEstimator();
        }
        return new PoseInfo(angle,setupState);

    }



    /**
     * One accepted frame, holding its corners, coarse angle and homography;
     * computeIntrinsicParameters reads only the homography.
     */
    private class CalibrationReference{
        private double coarseAngle;
        private FPoint[] points;
        private Matrix homography;

        public CalibrationReference(double coarseAngle,FPoint[] points,Matrix homography) {
            this.coarseAngle = coarseAngle;
            this.points = points;
            this.homography = homography;
        }

        public double getCoarseAngle() {
            return coarseAngle;
        }

        public Matrix getHomography() {
            return homography;
        }

        public FPoint[] getPoints() {
            return points;
        }
    }

}
