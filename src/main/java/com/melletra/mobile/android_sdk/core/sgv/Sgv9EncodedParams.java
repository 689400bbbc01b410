package com.melletra.mobile.android_sdk.core.sgv;

/**
 * Parameters for map type 9, built from the decoded array.
 */
public class Sgv9EncodedParams extends EncodedParams {
    /**
     * Passes the decoded array straight to EncodedParams; adds no state of its own.
     */
    public Sgv9EncodedParams(int[] decoded) {
        super(decoded);
    }
}
