package com.melletra.mobile.android_sdk.core.sgv;

/**
 * Parameters for map type 7, built from the decoded array.
 */
public class Sgv7EncodedParams extends EncodedParams {
    /**
     * Passes the decoded array straight to EncodedParams; adds no state of its own.
     */
    public Sgv7EncodedParams(int[] decoded) {
        super(decoded);
    }
}
