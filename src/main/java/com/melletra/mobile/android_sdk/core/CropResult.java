package com.melletra.mobile.android_sdk.core;

import com.melletra.mobile.android_sdk.def.CropType;

/**
 * A crop of the base image, with where it lies and, for a carrier crop, the pattern centres in it.
 */
public class CropResult {
    private final CropType cropType;
    private final SimpleImage crop;
    private final FPoint[] newPatternCenters;
    private final int[] offsets;

    /**
     * All values are kept as given, with no copy or check; the arrays are shared with the caller.
     */
    public CropResult(CropType cropType, SimpleImage crop, FPoint[] newPatternCenters, int[] offsets) {
        this.cropType = cropType;
        this.crop = crop;
        this.newPatternCenters = newPatternCenters;
        this.offsets = offsets;
    }

    public CropType getCropType() {
        return cropType;
    }

    public SimpleImage getCrop() {
        return crop;
    }

    public FPoint[] getNewPatternCenters() {
        return newPatternCenters;
    }

    public int[] getOffsets() {
        return offsets;
    }
}
