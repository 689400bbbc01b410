/*
 * Renders links as greyscale QR, Data Matrix and Code 128 images with Codes.grey and reads them
 * back through the QR, Data Matrix and multi-format processors. It checks the decoded text, the
 * format, the corners, the parsed code id and the state picked for each kind of content. readQr is
 * the shared path: text is drawn into a 300 by 300 byte frame and handed to QrProcessor.getContent
 * with that same width and height. Parameter strings come from Codes.params, given a values array
 * and a bit-width array of equal length, and Codes.codeId turns them into a code id placed after
 * an st4.ch path.
 */
package com.melletra.mobile.android_sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.melletra.mobile.android_sdk.Codes;
import com.melletra.mobile.android_sdk.core.auth.DMProcessor;
import com.melletra.mobile.android_sdk.core.auth.QrProcessor;
import com.melletra.mobile.android_sdk.core.auth.TwoDCodeProcessor;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.util.STMatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CodeReadingTest {
    /**
     * Side in pixels of the square frames rendered with it; each frame holds SIZE * SIZE one-byte
     * grey pixels, row after row.
     */
    private static final int SIZE = 300;
    /**
     * Bit widths of the eight fields, 56 bits in all; each entry of TYPE_8_VALUES must fit its
     * width, for example 40 in 6 bits (at most 63) and 1 in 3 bits (at most 7).
     */
    private static final int[] TYPE_8 = {10, 8, 6, 8, 5, 8, 8, 3};
    /**
     * Field values, the first being the map type 8; the first test expects getParams to return
     * exactly this array and the encoded params to report version 8.
     */
    private static final int[] TYPE_8_VALUES = {8, 5, 40, 100, 12, 8, 12, 1};

    private CodeData2D readQr(String text) throws Exception {
        return new QrProcessor().getContent(Codes.grey(text, BarcodeFormat.QR_CODE, SIZE), SIZE, SIZE, true);
    }

    @Test
    public void stLinkWithParametersReadsOkWithEverythingDecoded() throws Exception {
        String id = Codes.codeId(Codes.params(TYPE_8_VALUES, TYPE_8));
        String link = "https://st4.ch/Q/" + id;
        CodeData2D data = readQr(link);
        assertEquals(CodeState.OK, data.getState());
        assertEquals(link, data.getMessage());
        assertEquals(4, data.getCorners().length);
        for (FPoint corner : data.getCorners()) {
            assertNotNull(corner);
        }
        assertEquals(BarcodeFormatST.QR_CODE, data.getBarcodeFormat());
        assertEquals(CodeOrigin.REGULAR, data.getOrigin());
        assertEquals(id, data.getMatcherResult().getCodeId());
        assertEquals("st4.ch", data.getMatcherResult().getHost());
        assertArrayEquals(TYPE_8_VALUES, data.getParams());
        assertEquals(8, data.getEncodedParams().getVersion());
        // the symbol's size in modules: a QR code is 17 + 4 * version modules wide
        assertEquals(0, (data.getWidth() - 17) % 4);
        assertEquals(data.getWidth(), data.getHeight());
    }

    @Test
    public void statesFollowTheParametersAndTheContent() throws Exception {
        // Type 6 with the value 200, which fits its 8-bit field, decodes but gives NO_AUTH rather
        // than OK, so decoding alone does not make a code OK.
        String noAuth = Codes.codeId(Codes.params(new int[]{6, 200}, new int[]{10, 8}));
        assertEquals(CodeState.NO_AUTH, readQr("https://st4.ch/Q/" + noAuth).getState());
        // An id on the same host with no decodable parameters gives NOT_PARAMETRIZED, which is
        // kept apart from the NOT_PROPRIETARY of a foreign link.
        assertEquals(CodeState.NOT_PARAMETRIZED, readQr("https://st4.ch/Q/SHORTID123").getState());
        // map type 3 has no configuration, so the parameters do not decode
        String unknownType = Codes.codeId(Codes.params(new int[]{3, 1}, new int[]{10, 10}));
        assertEquals(CodeState.NOT_PROPRIETARY, readQr("https://st4.ch/Q/" + unknownType).getState());
        CodeData2D foreign = readQr("https://www.example.com/some/page");
        assertEquals(CodeState.NOT_PROPRIETARY, foreign.getState());
        assertEquals(false, foreign.getMatcherResult().getMatches());
        // An all-white frame (every byte 255 unsigned) holds no symbol, so the reader returns
        // UNREADABLE instead of throwing.
        byte[] blank = new byte[SIZE * SIZE];
        Arrays.fill(blank, (byte) 255);
        assertEquals(CodeState.UNREADABLE, new QrProcessor().getContent(blank, SIZE, SIZE, true).getState());
    }

    @Test
    public void dataMatrixIsReadAndOtherFormatsAreRejected() throws Exception {
        String link = "https://st4.ch/Q/" + Codes.codeId(Codes.params(TYPE_8_VALUES, TYPE_8));
        CodeData2D data = new DMProcessor().getContent(Codes.grey(link, BarcodeFormat.DATA_MATRIX, SIZE), SIZE, SIZE, true);
        assertEquals(CodeState.OK, data.getState());
        assertEquals(BarcodeFormatST.DATA_MATRIX, data.getBarcodeFormat());
        assertEquals(link, data.getMessage());

        // The constructor checks the formats that its subclass returns from obtainFormats, so a
        // two-dimensional processor asking for the linear EAN-13 fails at construction, before any
        // image is read.
        assertThrows(IllegalArgumentException.class, () -> new TwoDCodeProcessor(Collections.singletonList(new STMatcher())) {
            @Override
            protected Set<BarcodeFormatST> obtainFormats() {
                return Collections.singleton(BarcodeFormatST.EAN_13);
            }
        });
    }

    @Test
    public void multiFormatReadsQrAndAVerticalLinearCodeThroughTheRotatedSource() throws Exception {
        // A QR-only processor reads a foreign link: the message comes back intact while the state
        // is NOT_PROPRIETARY.
        MultiFormatCodeProcessor qr = new MultiFormatCodeProcessor(new ArrayList<>(Collections.singletonList(BarcodeFormatST.QR_CODE)), false);
        BarcodeData read = qr.getData(Codes.grey("https://www.example.com/", BarcodeFormat.QR_CODE, SIZE), SIZE, SIZE);
        assertEquals(CodeState.NOT_PROPRIETARY, read.getState());
        assertEquals("https://www.example.com/", read.getMessage());

        int width = 400;
        int height = 300;
        // The horizontal code is rendered 400 pixels wide; only its middle row, width / 2, is
        // sampled below, using a row stride of width.
        byte[] horizontal = Codes.grey("CODE128TEST", BarcodeFormat.CODE_128, width);
        // turn the bars on their side: row y of the vertical code is column y of the horizontal one
        byte[] vertical = new byte[width * height];
        // y runs over all 400 columns of the source row and becomes the row index of an image 300
        // wide and 400 tall; for example, every pixel of vertical row 0 is horizontal[200 * 400 +
        // 0].
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < height; x++) {
                vertical[y * height + x] = horizontal[(width / 2) * width + y];
            }
        }
        MultiFormatCodeProcessor linear = new MultiFormatCodeProcessor(new ArrayList<>(Collections.singletonList(BarcodeFormatST.CODE_128)), false);
        // Width and height are passed as 300 and 400 to match the stride used above; the bars now
        // run across the rows, so the code reads top to bottom and is found only through the
        // turned source the test name refers to.
        BarcodeData code = linear.getData(vertical, height, width);
        assertEquals(BarcodeFormatST.CODE_128, code.getBarcodeFormat());
        assertEquals("CODE128TEST", code.getMessage());
        assertEquals(CodeState.NOT_PROPRIETARY, code.getState());
    }
}
