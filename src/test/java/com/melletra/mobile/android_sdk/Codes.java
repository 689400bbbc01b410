package com.melletra.mobile.android_sdk;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/**
 * Test images made with ZXing's writers, as grey bytes, and parameter strings written bit by bit.
 */
public final class Codes {
    /**
     * 32 characters, one for each five-bit value from 0 to 31.
     */
    public static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUV";

    private Codes() {
    }

    /** A grey image (black 0, white 255) of the code, size by size pixels. */
    public static byte[] grey(String text, BarcodeFormat format, int size) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, size, size);
        byte[] image = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Row-major, y * size + x. A set bit is a dark module and becomes 0.
                image[y * size + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        return image;
    }

    /** The fields written MSB first, five bits a character, the last one padded with zeros. */
    public static String params(int[] values, int[] widths) {
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            String field = Integer.toBinaryString(values[i]);
            // Values must be non-negative and fit their widths; a wider value makes repeat throw.
            // Example: {5, 1} in widths {4, 2} gives "010101".
            bits.append("0".repeat(widths[i] - field.length())).append(field);
        }
        // "010101" is padded to "0101010000", read as 10 and 16, which gives "AG".
        while (bits.length() % 5 != 0) {
            bits.append('0');
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 5) {
            text.append(ALPHABET.charAt(Integer.parseInt(bits.substring(i, i + 5), 2)));
        }
        return text.toString();
    }

    /** A code id: ten characters, the parameter string, ten characters. */
    public static String codeId(String params) {
        // Puts the parameters between two fixed ten-character runs.
        return "AAAAAAAAAA" + params + "BBBBBBBBBB";
    }
}
