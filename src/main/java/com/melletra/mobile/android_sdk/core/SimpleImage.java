/*
 * Wraps a width, a height and a byte array, without copying the array or checking that it holds
 * width × height bytes.
 */
package com.melletra.mobile.android_sdk.core;

import android.graphics.Bitmap;

/**
 * A grey image: one byte a pixel, row after row.
 */
public class SimpleImage {
    private final int width;
    private final int height;
    private final byte[] data;

    public SimpleImage(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }

    /** The image as an opaque grey bitmap. */
    public Bitmap createBitmap() {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Masking reads the byte as 0..255 rather than as a negative number, and that grey
            // fills red, green and blue with full alpha. E.g. byte -1 gives 255 and the pixel
            // 0xFFFFFFFF. An array shorter than width × height throws here.
            int grey = data[i] & 0xFF;
            pixels[i] = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
