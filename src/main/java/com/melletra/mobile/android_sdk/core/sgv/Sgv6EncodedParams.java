package com.melletra.mobile.android_sdk.core.sgv;

/**
 * Parameters for map type 6, built from the decoded array.
 */
public class Sgv6EncodedParams extends EncodedParams {
    /**
     * Passes the decoded array straight to EncodedParams; adds no state of its own.
     */
    public Sgv6EncodedParams(int[] decoded) {
        super(decoded);
    }
}
