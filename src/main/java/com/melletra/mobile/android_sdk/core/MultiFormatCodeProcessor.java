/*
 * Decodes a single grayscale frame with ZXing and classifies the result into a CodeState. The
 * constructor turns the requested formats into ZXing hints once and decides whether frames go
 * through RotatedLuminanceSource. getData then decodes via decodeLum and runs the text through the
 * ContentMatcher. For REGULAR matches it decodes the parameter string with ConfigReader to choose
 * between NOT_PARAMETRIZED, NOT_PROPRIETARY, OK and NO_AUTH. The reader and its hints are built in
 * the constructor and reused for every frame.
 */
package com.melletra.mobile.android_sdk.core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.melletra.mobile.android_sdk.core.sgv.ConfigReader;
import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.MatcherResultBase;
import com.melletra.mobile.android_sdk.util.BaseMatcher;
import com.melletra.mobile.android_sdk.util.ContentMatcher;
import com.melletra.mobile.android_sdk.util.STMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class MultiFormatCodeProcessor {
    private final MultiFormatReader reader;
    private final ArrayList<BarcodeFormatST> formats;
    private final boolean tryHarder;
    private boolean useRotatedLuminance = false;

    private final ContentMatcher contentMatcher;

    /**
     * Uses a single STMatcher as the only content matcher.
     */
    public MultiFormatCodeProcessor(ArrayList<BarcodeFormatST> formats, boolean tryHarder){
        this(formats, Collections.singletonList(
                new STMatcher()),
                tryHarder
        );
    }

    public MultiFormatCodeProcessor(ArrayList<BarcodeFormatST> formats, List<BaseMatcher> matchers, boolean tryHarder){
        // The list is kept by reference, so later edits to it show in getFormats but not in the
        // ZXing hints, which are built once below.
        this.formats = formats;
        this.tryHarder = tryHarder;
        this.contentMatcher = new ContentMatcher(matchers);
        // The 2D formats; requesting any format outside this set switches every frame to the
        // rotated source.
        ArrayList<BarcodeFormatST> formats2D = new ArrayList<>(
                Arrays.asList(
                        BarcodeFormatST.AZTEC,
                        BarcodeFormatST.DATA_MATRIX,
                        BarcodeFormatST.MAXICODE,
                        BarcodeFormatST.QR_CODE
                )
        );

        ArrayList<BarcodeFormat> zxingFormats = new ArrayList<>();

        for (BarcodeFormatST format : formats) {
            // Maps by enum name, so each BarcodeFormatST must share a name with a ZXing
            // BarcodeFormat, or Enum.valueOf throws IllegalArgumentException here.
            zxingFormats.add(BarcodeFormat.valueOf(format.name()));
            // Set once any non-2D format appears: [QR_CODE, CODE_128] sets it, while [QR_CODE,
            // AZTEC] leaves it false.
            if (!this.useRotatedLuminance && !formats2D.contains(format)){
                this.useRotatedLuminance = true;
            }
        }

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, zxingFormats);
        hints.put(DecodeHintType.TRY_HARDER, tryHarder);

        // decodeWithState reuses the hints set here rather than taking them per call.
        reader = new MultiFormatReader();
        reader.setHints(hints);
    }

    public ArrayList<BarcodeFormatST> getFormats() {
        return formats;
    }

    public boolean isTryHarder() {
        return tryHarder;
    }

    private Result decodeLum(int width, int height, byte[] image) {
        LuminanceSource luminanceSource;
        // The plain source reads the first width*height bytes as the luminance plane, with no crop
        // and no horizontal flip.
        if (useRotatedLuminance){
            luminanceSource = new RotatedLuminanceSource(width, height, image);
        } else {
            luminanceSource = new PlanarYUVLuminanceSource(image, width, height, 0, 0, width, height, false);
        }
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(luminanceSource));

        Result result = null;
        // Any decoding failure, including ZXing's not-found case when the frame holds no code, is
        // printed and becomes a null result.
        try {
            result = reader.decodeWithState(binaryBitmap);
        } catch (Exception ex) {
            System.err.println(ex.toString());
        }

        return result;
    }

    public BarcodeData getData(byte[] image, int width, int height) {
        BarcodeData barcodeData = new BarcodeData();
        Result result = decodeLum(width, height, image);

        // A null result leaves format and message unset and reports UNREADABLE.
        if (result == null) {
            barcodeData.setState(CodeState.UNREADABLE);
            return barcodeData;
        }

        barcodeData.setBarcodeFormat(BarcodeFormatST.valueOf(result.getBarcodeFormat().name()));
        barcodeData.setMessage(result.getText());

        String content = result.getText();
        MatcherResultBase matcherResult = contentMatcher.matchContent(content);

        barcodeData.setMatcherResult(matcherResult);
        barcodeData.setOrigin(matcherResult.getOrigin());

        // Content that does not match is NOT_PROPRIETARY. A match with any origin other than
        // REGULAR is OK without reading parameters.
        if (!matcherResult.getMatches()) {
            barcodeData.setState(CodeState.NOT_PROPRIETARY);
        } else {
            if (matcherResult.getOrigin() == CodeOrigin.REGULAR) {
                if (matcherResult.getEncodedParamsString() == null || matcherResult.getEncodedParamsString().isEmpty()){
                    barcodeData.setState(CodeState.NOT_PARAMETRIZED);
                } else {
                    int[] intParams = ConfigReader.decodeParamString(matcherResult.getEncodedParamsString());
                    // An undecodable parameter string returns early as NOT_PROPRIETARY, before
                    // encoded params or int params are stored.
                    if (intParams == null) {
                        barcodeData.setState(CodeState.NOT_PROPRIETARY);
                        return barcodeData;
                    }

                    EncodedParams encResult = ConfigReader.getEncodedParams(intParams);


                    barcodeData.setEncodedParams(encResult);
                    barcodeData.setParams(intParams);

                    // A null EncodedParams or any version other than 6 yields OK; only version 6
                    // yields NO_AUTH.
                    if (encResult == null || encResult.getVersion() != 6) {
                        barcodeData.setState(CodeState.OK);
                    } else {
                        barcodeData.setState(CodeState.NO_AUTH);
                    }
                }
            } else {
                barcodeData.setState(CodeState.OK);
            }
        }

        return barcodeData;
    }
}
