/*
 * Replacement for the ZXing fork's ReaderST: a reader whose result carries the symbol's size.
 */
package com.google.zxing.multi;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result2D;

import java.util.Map;

public interface ReaderST {
    Result2D decodeST(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws ReaderException;
}
