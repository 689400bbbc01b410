package com.melletra.mobile.android_sdk.util;

import java.nio.ByteBuffer;

/**
 * Copies of camera frames, in Java.
 */
public class JniInterfacer {

    /**
     * Copies the Y plane of a frame, row by row: each row of the plane is rowStride bytes long,
     * of which the first width bytes are the image's.
     */
    public void getYArray(ByteBuffer yPlane, int width, int height, int rowStride, byte[] destination) {
        // Reads through a duplicate, so the caller's buffer position is left as it was.
        ByteBuffer plane = yPlane.duplicate();
        for (int row = 0; row < height; row++) {
            // With width 640 and stride 768, row 2 reads plane byte 1536 into destination byte
            // 1280; destination needs width * height bytes.
            plane.position(row * rowStride);
            plane.get(destination, row * width, width);
        }
    }
}
