/*
 * Replacement for the ZXing fork's DataMatrixReader: ZXing's Data Matrix detector and decoder,
 * as a ReaderST and as a plain ZXing Reader (ZXing's MultiFormatReader makes one by this name).
 */
package com.google.zxing.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.Result2D;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.detector.Detector;
import com.google.zxing.multi.ReaderST;

import java.util.Map;

public final class DataMatrixReader implements Reader, ReaderST {

    private final Decoder decoder = new Decoder();

    @Override
    public Result2D decodeST(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, ChecksumException, FormatException {
        DetectorResult detected = new Detector(image.getBlackMatrix()).detect();
        DecoderResult decoded = decoder.decode(detected.getBits());
        Result result = new Result(decoded.getText(), decoded.getRawBytes(), detected.getPoints(),
                BarcodeFormat.DATA_MATRIX);
        return new Result2D(result, detected.getBits().getWidth(), detected.getBits().getHeight());
    }

    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        return decode(image, null);
    }

    /**
     * Hints are ignored here, so PURE_BARCODE has no effect and the detector always runs. ZXing's
     * DataMatrixReader instead reads pure bits when that hint is set.
     */
    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, ChecksumException, FormatException {
        return decodeST(image, hints).result;
    }

    @Override
    public void reset() {
    }
}
