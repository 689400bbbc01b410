/*
 * Wraps a row-major luminance buffer as a ZXing LuminanceSource whose width and height are swapped
 * from the input. The constructor rearranges the bytes once into a new array. getRow and getMatrix
 * then read from that array with no crop offset.
 */
package com.melletra.mobile.android_sdk.core;

import com.google.zxing.LuminanceSource;

public class RotatedLuminanceSource extends LuminanceSource {

    private final byte[] luminances;

    private final int dataWidth;
    private final int dataHeight;
    private final int left;
    private final int top;

    /**
     * A 640x480 frame becomes a source reporting width 480 and height 640; data must hold at least
     * width*height bytes.
     */
    public RotatedLuminanceSource(int width, int height, byte[] data) {
        super(height, width);

        this.left = 0;
        this.top  = 0;
        this.dataWidth = height;
        this.dataHeight = width;

        this.luminances = this.rotate90CCW(width, height, data);
    }

    private byte[] rotate90CCW(int width, int height, byte[] input)
    {
        // Output row y, column x takes the input pixel at row height-1-x, column y. With width 4
        // and height 2, output index 0 reads input index 4, the first byte of the last input row.
        byte[] rotated = new byte[width*height];
        for (int y =0; y < width; y++) {
            int rowSrc = y* height;
            for (int x = 0; x < height; x++) {
                rotated[rowSrc+x] = input[(height-1-x)*width+y];
            }
        }
        return rotated;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();

        // Uncropped data can be returned as is
        if (width == dataWidth && height == dataHeight) {
            return luminances;
        }

        int area = width * height;
        byte[] matrix = new byte[area];
        int inputOffset = top * dataWidth + left;

        // If the area left of the crop is the same width as the row data
        // then we can copy it in one pass
        if (width == dataWidth) {
            System.arraycopy(luminances, inputOffset, matrix, 0, area);
            return matrix;
        }

        // Otherwise copy one cropped row at a time
        byte[] luminances = this.luminances;
        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            System.arraycopy(luminances, inputOffset, matrix, outputOffset, width);
            inputOffset += dataWidth;
        }
        return matrix;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        // Rows outside 0..height-1 throw; a supplied buffer is reused only if it holds at least
        // width bytes.
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        int offset = (y + top) * dataWidth + left;
        System.arraycopy(luminances, offset, row, 0, width);
        return row;
    }

    @Override
    public boolean isRotateSupported() {
        return true;
    }

    @Override
    public LuminanceSource rotateCounterClockwise() {
        // Applies the same byte mapping to the already rearranged buffer, so the new source
        // reports the original input's width and height.
        return new RotatedLuminanceSource(dataWidth, dataHeight, luminances);
    }

    @Override
    public LuminanceSource rotateCounterClockwise45() {
        // ZXing's base implementation throws UnsupportedOperationException.
        return super.rotateCounterClockwise45();
    }
}
