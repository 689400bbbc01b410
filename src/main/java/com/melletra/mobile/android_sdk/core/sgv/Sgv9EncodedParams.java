package com.melletra.mobile.android_sdk.core.sgv;

/**
 * Parameters for map type 9, built from the decoded array whose first field is the type.
 */
public class Sgv9EncodedParams extends EncodedParams {
    private final int version;

    public Sgv9EncodedParams(int[] decoded) {
        this.version = decoded[0];
    }

    @Override
    public int getVersion() {
        return version;
    }
}
