/*
 * Fits a 3x3 planar homography that maps model points to image points by the direct linear
 * transform. Each pair of corresponding points adds two rows to a 2n by 9 system, which
 * MatrixUtils solves as the eigenvector of AᵀA with the smallest eigenvalue. With normalization,
 * which is on by default, both point sets are shifted to their centroid and scaled on each axis
 * before the solve, and the result is mapped back afterwards. The model and image arrays are read
 * in parallel by index.
 */
package com.melletra.mobile.android_sdk.core.metrics;

import Jama.Matrix;

import com.melletra.mobile.android_sdk.core.FPoint;

public class HomographyEstimator {

    private static int maxLmIterations = 1000;
    private static int maxLmEvaluations = 1000;
    private boolean normalizePointCoordinates = true;

    public HomographyEstimator() {
    }

    public HomographyEstimator(boolean normalizePointCoords) {
        this.normalizePointCoordinates = normalizePointCoords;
    }

    /**
     * Centres the points and scales each axis by sqrt(2 / sum of squared deviations). Example: x
     * values 0 and 2 give cx=1, dx=2, sx=1, which maps them to -1 and 1.
     */
    private Matrix getNormalisationMatrix(FPoint[] sourcePoints) {
        int nPoints = sourcePoints.length;
        double[] x = new double[nPoints];
        double[] y = new double[nPoints];
        double sumX = 0;
        double sumY = 0;
        for (int i = 0; i < nPoints; i ++) {
            sumX = sumX + sourcePoints[i].getX();
            sumY = sumY + sourcePoints[i].getY();
            x[i] = sourcePoints[i].getX();
            y[i] = sourcePoints[i].getY();
        }
        double cx = sumX / nPoints;
        double cy = sumY / nPoints;
        double dx = 0;
        double dy = 0;
        for (int i = 0; i < nPoints; i ++) {
            dx = dx + (sourcePoints[i].getX() - cx) * ( sourcePoints[i].getX() - cx);
            dy = dy + (sourcePoints[i].getY() - cy) * (sourcePoints[i].getY() - cy);
        }
        double sx = Math.sqrt(2 / dx);
        double sy = Math.sqrt(2 / dy);
        return new Matrix(new double[][]{
                {sx, 0, (-sx) * cx},
                {0, sy, (-sy) * cy},
                {0, 0, 1},
        });
    }

    /**
     * Applies H to a homogeneous column and divides by its third component to return to plane
     * coordinates.
     */
    private double[] transform(double[][] point,
                               Matrix H) {

        Matrix x = new Matrix(point, 3, 1);
        Matrix r = H.times(x);
        return new double[] {r.get(0, 0) / r.get(2, 0), r.get(1, 0) / r.get(2, 0)};
    }

    /**
     * Each image set is fitted against the same model points, and results keep the input order.
     */
    public Matrix[] estimateHomographies(FPoint[] modelPoints, FPoint[][] imagePointSets) {
        Matrix[] homographies = new Matrix[imagePointSets.length];
        for (int i = 0; i < imagePointSets.length; i++) {
            homographies[i] = estimateHomography(modelPoints, imagePointSets[i]);
        }
        return homographies;
    }

    public Matrix estimateHomography(FPoint[] modelPoints, FPoint[] imagePoints) {
        int nPoints = modelPoints.length;
        Matrix modelPointsNormMatrix;
        if (normalizePointCoordinates) {
            modelPointsNormMatrix = getNormalisationMatrix(modelPoints);
        } else {
            modelPointsNormMatrix =  Matrix.identity(3, 3);
        }
        Matrix imagePointsNormMatrix;
        if (normalizePointCoordinates) {
            imagePointsNormMatrix = getNormalisationMatrix(imagePoints);
        } else {
            imagePointsNormMatrix =  Matrix.identity(3, 3);
        }
        // Each row pair comes from x = (h1·X)/(h3·X) and y = (h2·X)/(h3·X), cross-multiplied into
        // linear equations in the nine entries of h.
        double[][] A = new double[2 * nPoints][9];
        for (int i = 0, j = 0; i < modelPoints.length; i ++, j = j + 2) {
            double[] normalisedModelPoint = transform(new double[][]{{modelPoints[i].getX()}, {modelPoints[i].getY()}, {1}}, modelPointsNormMatrix);
            double[] normalisedImagePoint = transform(new double[][]{{imagePoints[i].getX()}, {imagePoints[i].getY()}, {1}}, imagePointsNormMatrix);
            double X = normalisedModelPoint[0];
            double Y = normalisedModelPoint[1];
            double x = normalisedImagePoint[0];
            double y = normalisedImagePoint[1];
            A[j] = new double[]{X, Y, 1, 0, 0, 0, - (X * x), - (Y * x), - (x)};
            A[j + 1] = new double[]{0, 0, 0, X, Y, 1, - (X * y), - (Y * y), - (y)};
        }
        Matrix solution = MatrixUtils.solveHomogeneousSystemEigen(new Matrix(A));
        Matrix h = new Matrix(new double[][]{
                {solution.get(0, 0), solution.get(1, 0), solution.get(2, 0)},
                {solution.get(3, 0), solution.get(4, 0), solution.get(5, 0)},
                {solution.get(6, 0), solution.get(7, 0), solution.get(8, 0)},
        });
        // The solved h maps normalized model points to normalized image points, so undoing both
        // normalizations gives Ti⁻¹·h·Tm.
        Matrix denormalisedHomography  = imagePointsNormMatrix.inverse().times(h).times(modelPointsNormMatrix);
        // The eigenvector has arbitrary scale and sign, so the matrix is scaled to give H[2][2]=1;
        // it is left unscaled when that entry is near zero.
        if (Math.abs(denormalisedHomography.get(2, 2)) > 1e-7) {
            denormalisedHomography  = denormalisedHomography.times(1 / denormalisedHomography.get(2, 2));
        }
        return denormalisedHomography;
    }
}
