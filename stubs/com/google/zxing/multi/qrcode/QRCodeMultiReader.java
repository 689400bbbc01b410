/*
 * Replacement for the ZXing fork's QRCodeMultiReader: finds every QR code in the image with ZXing's
 * multi detector and decodes each with ZXing's QR decoder. The corners of each result are the
 * three finder pattern centres (bottom left, top left, top right) and the fourth corner of their
 * parallelogram.
 */
package com.google.zxing.multi.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.Result2D;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.multi.ReaderST;
import com.google.zxing.multi.qrcode.detector.MultiDetector;
import com.google.zxing.qrcode.decoder.Decoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class QRCodeMultiReader implements ReaderST {

    private final Decoder decoder = new Decoder();

    public Result2D[] decodeMultipleST(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException {
        List<Result2D> results = new ArrayList<>();
        for (DetectorResult detected : new MultiDetector(image.getBlackMatrix()).detectMulti(hints)) {
            try {
                DecoderResult decoded = decoder.decode(detected.getBits(), hints);
                ResultPoint[] found = detected.getPoints();
                ResultPoint bottomLeft = found[0];
                ResultPoint topLeft = found[1];
                ResultPoint topRight = found[2];
                ResultPoint[] corners = {bottomLeft, topLeft, topRight, new ResultPoint(
                        topRight.getX() + bottomLeft.getX() - topLeft.getX(),
                        topRight.getY() + bottomLeft.getY() - topLeft.getY())};
                Result result = new Result(decoded.getText(), decoded.getRawBytes(), corners, BarcodeFormat.QR_CODE);
                results.add(new Result2D(result, detected.getBits().getWidth(), detected.getBits().getHeight()));
            } catch (ReaderException e) {
                // a symbol that does not decode is left out
            }
        }
        if (results.isEmpty()) {
            throw NotFoundException.getNotFoundInstance();
        }
        return results.toArray(new Result2D[0]);
    }

    @Override
    public Result2D decodeST(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException {
        return decodeMultipleST(image, hints)[0];
    }
}
