package com.melletra.mobile.android_sdk.core.sgv;

/**
 * Parameters for map type 4, built from the decoded array whose first field is the type.
 */
public class Sgv4EncodedParams extends EncodedParams {
    private final int version;

    public Sgv4EncodedParams(int[] decoded) {
        this.version = decoded[0];
    }

    @Override
    public int getVersion() {
        return version;
    }
}
