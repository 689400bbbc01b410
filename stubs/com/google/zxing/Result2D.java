/*
 * Replacement for the ZXing fork's Result2D: a read of a 2D code with the symbol's size in modules.
 */
package com.google.zxing;

public final class Result2D {
    public final Result result;
    /** The symbol's width in modules, from the detector. */
    public final int width;
    /** The symbol's height in modules, from the detector. */
    public final int height;

    public Result2D(Result result, int width, int height) {
        this.result = result;
        this.width = width;
        this.height = height;
    }
}
