/*
 * Estimates a 3x3 projective transform from point correspondences and maps single points through
 * it. computeHomography writes into H in place, and applyHomography, getH and getMatrixDouble read
 * it. Until a computation or setH runs, H is the identity.
 */
package com.melletra.mobile.android_sdk.core.auth;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import com.melletra.mobile.android_sdk.core.FPoint;

public class Homography {

    private Matrix H;

    public Homography() {
        this.H = Matrix.identity(3,3);
    }

    public int[] applyHomography(float[] p) {
        double[][] doubles = new double[3][1];
        doubles[0][0] = p[0];
        doubles[1][0] = p[1];
        doubles[2][0] = 1.0;
        Matrix point = new Matrix(doubles);

        Matrix mapped = H.times(point);

        // Divides by the third homogeneous coordinate; the int casts then truncate toward zero, so
        // 12.9 becomes 12 and -0.7 becomes 0.
        mapped = mapped.times(1.0/mapped.get(2,0));

        return new int[] {
                (int)(mapped.get(0, 0)),
              (int)(mapped.get(1, 0))
        };
    }

    /**
     * Builds two rows per correspondence, so dstPoints must hold at least as many points as
     * srcPoints. The nine entries of H come from the eigenvector of A-transpose-A with the
     * smallest eigenvalue, which minimizes the norm of A times h over unit-length h; four pairs
     * are the minimum for a unique solution.
     */
    public void computeHomography(FPoint[] srcPoints, FPoint[] dstPoints) {

        double[][] A = new double[srcPoints.length * 2][];
        for (int i = 0; i < srcPoints.length; i++) {

            A[i * 2] = new double[]{
                    srcPoints[i].getX(),
                    srcPoints[i].getY(),
                    1, 0, 0, 0,
                    -srcPoints[i].getX() * dstPoints[i].getX(),
                    -srcPoints[i].getY() * dstPoints[i].getX(),
                    -dstPoints[i].getX()
            };

            A[i * 2 + 1] = new double[]{
                    0, 0, 0, srcPoints[i].getX(), srcPoints[i].getY(), 1,
                    -srcPoints[i].getX() * dstPoints[i].getY(),
                    -srcPoints[i].getY() * dstPoints[i].getY(),
                    -dstPoints[i].getY()
            };
        }

        Matrix matA = new Matrix(A);
        final EigenvalueDecomposition decomposition = matA.transpose().times(matA).eig();
        double[] eigenvalues = decomposition.getRealEigenvalues();

        // We need the smallest eigenvalue
        int smallestIdx = 0;
        double smallestVal = eigenvalues[smallestIdx];
        for (int i = 0; i < eigenvalues.length; i++) {
            // Using <= makes ties pick the highest index.
            if (eigenvalues[i] <= smallestVal) {
                smallestIdx = i;
                smallestVal = eigenvalues[i];
            }
        }

        // Corresponding eigenvector with normalized values of H matrix
        final Matrix v = decomposition.getV();


        // Fill the 3x3 matrix row by row from the eigenvector
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                // Eigenvector entry i*3+j becomes H(i, j). Because set writes into the existing
                // Matrix, a matrix obtained earlier from getH or passed to setH changes too.
                H.set(i,j,v.get(i * 3 + j, smallestIdx));
            }
        }
    }

    public Matrix getH() {
        return H;
    }

    public double[] getMatrixDouble() {
        // Row-major copy: index i*3+j holds H(i, j).
        double[] d = new double[9];
        for (int i =0; i < 3; ++i) {
            for (int j =0; j < 3; ++j) {
                d[i*3+j] = H.get(i,j);
            }
        }
        return d;
    }


    public void setH(final Matrix h) {
        H = h;
    }
}
