package com.melletra.mobile.android_sdk.core.decoding;

import java.util.Locale;

/**
 * Reads a parameter string as one bit string, each character giving its value in the format's
 * alphabet (upper and lower case alike), and cuts it into fields of the given bit widths.
 */
public class ContentEncoder {
    private final EncodingFormat format;

    public ContentEncoder(EncodingFormat format) {
        this.format = format;
    }

    public int[] decode(String content, int[] bitWidths) throws ParameterException {
        int bitsPerCharacter = format.getBitsPerCharacter();
        int needed = 0;
        for (int width : bitWidths) {
            needed += width;
        }
        // Fields need this many bits in total, e.g. widths 10 and 5 need 15 bits, i.e. three 5-bit
        // characters. Empty widths return an empty array.
        if (needed > content.length() * bitsPerCharacter) {
            throw new ParameterException("\"" + content + "\" is too short for " + needed + " bits");
        }
        // Upper-casing lets lower-case letters match the upper-case alphabet.
        String upper = content.toUpperCase(Locale.ROOT);
        int[] fields = new int[bitWidths.length];
        int field = 0;
        int filled = 0;
        // Stops once every field is full; characters beyond that are not checked against the
        // alphabet.
        for (int i = 0; i < upper.length() && field < fields.length; i++) {
            int value = format.getAlphabet().indexOf(upper.charAt(i));
            if (value < 0) {
                throw new ParameterException("'" + content.charAt(i) + "' is not in the alphabet");
            }
            for (int bit = bitsPerCharacter - 1; bit >= 0 && field < fields.length; bit--) {
                // Bits go most significant first, and a field may span characters. For example,
                // "1V" (1 and 31) with widths 3 and 7 gives 0 and 63. A width over 31 overflows
                // the int.
                fields[field] = (fields[field] << 1) | ((value >> bit) & 1);
                if (++filled == bitWidths[field]) {
                    field++;
                    filled = 0;
                }
            }
        }
        return fields;
    }
}
