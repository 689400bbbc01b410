package com.melletra.mobile.android_sdk.core.sgv;

/**
 * Parameters for map type 1, built from the decoded array.
 */
public class Sgv1EncodedParams extends EncodedParams {
    public Sgv1EncodedParams(int[] decoded) {
        // Only the first field, the map type, is kept; the rest of the array is not read here.
        super(decoded);
    }
}
