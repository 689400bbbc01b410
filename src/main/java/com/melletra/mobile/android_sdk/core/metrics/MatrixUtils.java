/*
 * Jama helpers for the homography code: a 3-vector cross product and two solvers for the direction
 * x that makes A·x smallest in a homogeneous system A·x=0.
 */
package com.melletra.mobile.android_sdk.core.metrics;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

public class MatrixUtils {
    /**
     * Inputs are read in row-packed order, so 3x1 and 1x3 vectors both work; the result is a
     * column.
     */
    public static Matrix crossProduct3x3(Matrix matrix1, Matrix matrix2) {
        double[] m1 = matrix1.getRowPackedCopy();
        double[] m2 = matrix2.getRowPackedCopy();
        return new Matrix(new double[][]{
            { (m1[1] * m2[2]) - (m2[1]* m1[2])},
            { (m1[2] * m2[0] ) - (m2[2]* m1[0])},
            { (m1[0] * m2[1] ) - (m2[0] * m1[1])}
        });
    }

    /**
     * The eigenvector of AᵀA with the least eigenvalue has unit length. Because of the <= test, a
     * tie picks the later index.
     */
    public static Matrix solveHomogeneousSystemEigen(Matrix matrix) {
        Matrix AtA = ((matrix.transpose()).times(matrix));
        EigenvalueDecomposition eigenvalueDecomposition = AtA.eig();
        double[] eigenValues = eigenvalueDecomposition.getRealEigenvalues();
        double minEigenValue = eigenValues[0];
        int indexOfMinEigenValue = 0;
        for (int i = 0; i < eigenValues.length; i++) {
            if (eigenValues[i] <= minEigenValue) {
                minEigenValue = eigenValues[i];
                indexOfMinEigenValue = i;
            }
        }
        return eigenvalueDecomposition.getV().getMatrix(0, matrix.getColumnDimension() - 1, indexOfMinEigenValue, indexOfMinEigenValue);
    }

    /**
     * Jama orders singular values in decreasing order, so the last column of V belongs to the
     * smallest one.
     */
    public static Matrix solveHomogeneousSystemSVD(Matrix matrix) {
        Matrix V = matrix.svd().getV();
        return V.getMatrix(0, V.getRowDimension() - 1, V.getColumnDimension() - 1, V.getColumnDimension() - 1);
    }

}
