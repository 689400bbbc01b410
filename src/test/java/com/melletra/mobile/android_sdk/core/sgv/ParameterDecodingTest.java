/*
 * Round-trips parameter arrays through the parameter string, its lower-case form and the extended
 * code id, and checks that malformed input yields null rather than an exception. It also traces
 * how ContentEncoder slices its bits and how Sgv8EncodedParams derives the placeholder size and
 * offset. In each sample the first element is the map type, and ConfigReader.getConfig supplies
 * the bit widths that Codes.params uses, so encoding and decoding share one layout.
 */
package com.melletra.mobile.android_sdk.core.sgv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melletra.mobile.android_sdk.Codes;
import com.melletra.mobile.android_sdk.core.decoding.ContentEncoder;
import com.melletra.mobile.android_sdk.core.decoding.EncodingFormat;
import com.melletra.mobile.android_sdk.core.decoding.ParameterException;

import org.junit.Test;

public class ParameterDecodingTest {

    @Test
    public void everyMapTypeDecodesFromItsParameterStringAndItsExtendedId() {
        // Each row starts with a map type that has a configuration; the type 8 row ends in 2, the
        // fingerprint-outside case seen in the last test.
        int[][] samples = {
                {1, 7, 0, 5, 3, 100, 1000, 63},
                {4, 255, 33, 1, 31, 0, 200},
                {6, 17},
                {7, 1, 2, 3, 4, 5, 6},
                {8, 5, 40, 100, 12, 8, 12, 2},
                {9, 9, 9, 9, 63, 9, 9, 1, 15},
        };
        for (int[] sample : samples) {
            int[] widths = ConfigReader.getConfig(sample[0]);
            String params = Codes.params(sample, widths);
            assertArrayEquals(sample, ConfigReader.decodeParamString(params));
            // Lower case must decode the same, so letters are read without regard to case.
            assertArrayEquals(sample, ConfigReader.decodeParamString(params.toLowerCase()));
            assertArrayEquals(sample, ConfigReader.decodeExtendedId(Codes.codeId(params)));
            // getEncodedParams keeps the map type as its version, and for type 8 it builds the
            // Sgv8 subclass checked below.
            EncodedParams encoded = ConfigReader.getEncodedParams(sample);
            assertEquals(sample[0], encoded.getVersion());
        }
        assertTrue(ConfigReader.getEncodedParams(samples[4]) instanceof Sgv8EncodedParams);
    }

    @Test
    public void badInputGivesNull() {
        // type 2 has no map, a character outside the alphabet, too few characters, a short id
        assertNull(ConfigReader.decodeParamString(Codes.params(new int[]{2, 0}, new int[]{10, 10})));
        assertNull(ConfigReader.decodeParamString("08W00"));
        assertNull(ConfigReader.decodeParamString("06"));
        assertNull(ConfigReader.decodeParamString(null));
        // Null input gives null from both decoders, and a type with no configuration, such as 5,
        // gives null from getConfig and getEncodedParams.
        assertNull(ConfigReader.decodeExtendedId("0123456789012345678"));
        assertNull(ConfigReader.decodeExtendedId(null));
        assertNull(ConfigReader.getConfig(5));
        assertNull(ConfigReader.getEncodedParams(new int[]{5, 1}));
    }

    @Test
    public void encoderCutsTheBitStringIntoFieldsAndChecksItsInput() throws Exception {
        ContentEncoder encoder = new ContentEncoder(EncodingFormat.QR_LIMITED_ALPHANUMERIC);
        // "V" is 31 (11111) and "1" is 1 (00001): 1111100001 read as 3, 4 and 3 bits
        assertArrayEquals(new int[]{7, 12, 1}, encoder.decode("V1", new int[]{3, 4, 3}));
        // Two 5-bit characters give 10 bits, so the single 10-bit field holds 1111100001 = 512 +
        // 256 + 128 + 64 + 32 + 1 = 993; lower-case v reads as V.
        assertArrayEquals(new int[]{993}, encoder.decode("v1", new int[]{10}));
        // Widths summing to 11 exceed the 10 bits that two characters carry, and '-' is outside
        // this alphabet; both raise ParameterException.
        assertThrows(ParameterException.class, () -> encoder.decode("V1", new int[]{10, 1}));
        assertThrows(ParameterException.class, () -> encoder.decode("V-", new int[]{10}));
    }

    @Test
    public void sgv8PlaceholderSizeAndOffsetFollowTheFingerprintLocation() {
        // inside, border 12 - marker 8 <= cell 5: two cells more
        Sgv8EncodedParams inside = new Sgv8EncodedParams(8, 5, 40, 100, 12, 8, 12, 1);
        assertEquals(42, inside.getPlaceholderSizeCells());
        assertEquals(0, inside.getSecureGraphicOffset());
        assertFalse(inside.isFpOutside());
        // inside, border 20 - marker 8 > cell 5: as stored
        assertEquals(40, new Sgv8EncodedParams(8, 5, 40, 100, 12, 8, 20, 1).getPlaceholderSizeCells());
        // outside: as stored, shifted by 10
        Sgv8EncodedParams outside = new Sgv8EncodedParams(new int[]{8, 5, 40, 100, 12, 8, 12, 2});
        assertEquals(40, outside.getPlaceholderSizeCells());
        assertEquals(10, outside.getSecureGraphicOffset());
        assertTrue(outside.isFpOutside());
    }
}
