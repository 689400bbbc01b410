package com.melletra.mobile.android_sdk.def;

/**
 * What a crop of the base image holds: the fingerprint area or the whole carrier.
 */
public enum CropType {
    FP,
    CARRIER
}
