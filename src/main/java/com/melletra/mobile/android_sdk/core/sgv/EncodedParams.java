package com.melletra.mobile.android_sdk.core.sgv;

/**
 * The parameters decoded from a code's parameter string; the version is the map type, the first
 * field of the decoded array.
 */
public abstract class EncodedParams {
    private final int mapType;

    /**
     * Without a decoded array the version is 0.
     */
    protected EncodedParams() {
        this.mapType = 0;
    }

    protected EncodedParams(int[] decoded) {
        // decoded must hold at least one field; an empty array throws
        // ArrayIndexOutOfBoundsException.
        this.mapType = decoded[0];
    }

    public int getVersion() {
        return mapType;
    }
}
