package com.melletra.mobile.android_sdk.core.sgv;

/**
 * Parameters for map type 4, built from the decoded array.
 */
public class Sgv4EncodedParams extends EncodedParams {
    /**
     * Passes the decoded array straight to EncodedParams; adds no state of its own.
     */
    public Sgv4EncodedParams(int[] decoded) {
        super(decoded);
    }
}
