package com.melletra.mobile.android_sdk.core.sgv;

/**
 * The parameters decoded from a code's parameter string; the version is the map type.
 */
public abstract class EncodedParams {
    public abstract int getVersion();
}
