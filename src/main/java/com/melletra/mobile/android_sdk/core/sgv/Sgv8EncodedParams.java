/*
 * Holds eight integer parameters for version 8, filled by position from a decoded array or from
 * explicit values, and never changed afterwards. The overrides derive layout values from
 * fingerprintLocation. A location of 2 marks the fingerprint as outside, which adds an offset of
 * 10 and turns off the placeholder enlargement.
 */
package com.melletra.mobile.android_sdk.core.sgv;

public class Sgv8EncodedParams extends FpV2EncodedParams {
    private final int version;
    private final int cellSizeInPixels;
    private final int placeholderSizeCells;
    private final int physicalSize;
    private final int minSpacePix;
    private final int markerSize;
    private final int borderSize;

    /**
     * Only the value 2 is treated as outside; every other value counts as inside.
     */
    private final int fingerprintLocation;
    public int getBorderSize() {
        return borderSize;
    }


    @Override
    public int getCellSizeInPixels() {
        return cellSizeInPixels;
    }

    public int getFingerprintLocation() {
        return fingerprintLocation;
    }

    @Override
    public int getMarkerSize() {
        return markerSize;
    }

    public int getMinSpacePix() {
        return minSpacePix;
    }

    @Override
    public int getPhysicalSize() {
        return physicalSize;
    }



    @Override
    public int getSecureGraphicOffset() {
        // For example, a location of 2 gives an offset of 10, and a location of 1 gives 0.
        return (this.fingerprintLocation == 2) ? 10 : 0;
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    @Override
    public boolean isFpOutside() {
        return (fingerprintLocation == 2);
    }
    public Sgv8EncodedParams(int version, int cellSizeInPixels, int placeholderSizeCells, int physicalSize, int minSpacePix, int markerSize, int borderSize, int fingerprintLocation) {
        this.version=version;
        this.cellSizeInPixels=cellSizeInPixels;
        this.placeholderSizeCells=placeholderSizeCells;
        this.physicalSize=physicalSize;
        this.minSpacePix=minSpacePix;
        this.markerSize=markerSize;
        this.borderSize=borderSize;
        this.fingerprintLocation=fingerprintLocation;
    }

    /**
     * Indices 0 to 7 map to the fields in constructor order, and an array shorter than 8 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Sgv8EncodedParams(int[] decoded) {
        this.version = decoded[0];
        this.cellSizeInPixels = decoded[1];
        this.placeholderSizeCells = decoded[2];
        this.physicalSize = decoded[3];
        this.minSpacePix = decoded[4];
        this.markerSize = decoded[5];
        this.borderSize = decoded[6];
        this.fingerprintLocation = decoded[7];
    }

    @Override
    public int getPlaceholderSizeCells() {
        // With the fingerprint inside, a border of 12, a marker of 8 and a cell of 5 give 12 - 8 =
        // 4, which is at most 5, so the placeholder grows by 2. With a location of 2, the stored
        // value is returned unchanged.
        if(!isFpOutside() && (this.borderSize-this.markerSize)<=this.cellSizeInPixels) {
            return this.placeholderSizeCells + 2;
        } else {
            return this.placeholderSizeCells;
        }
    }

}
