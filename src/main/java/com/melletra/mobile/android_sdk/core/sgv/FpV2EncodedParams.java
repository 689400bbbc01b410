/*
 * Declares only abstract getters for the geometry values; each subclass supplies them, while the
 * map type still comes from EncodedParams.
 */
package com.melletra.mobile.android_sdk.core.sgv;

/**
 * Parameters that describe a fingerprint's geometry.
 */
public abstract class FpV2EncodedParams extends EncodedParams {
    public abstract int getCellSizeInPixels();

    public abstract int getMarkerSize();

    public abstract int getPhysicalSize();

    public abstract int getSecureGraphicOffset();

    public abstract boolean isFpOutside();

    public abstract int getPlaceholderSizeCells();
}
