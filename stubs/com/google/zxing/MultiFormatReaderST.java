/*
 * Replacement for the ZXing fork's MultiFormatReaderST: tries QR Code, then Data Matrix, as the
 * POSSIBLE_FORMATS hint allows (both when it is missing).
 */
package com.google.zxing;

import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.multi.ReaderST;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.Collection;
import java.util.Map;

public final class MultiFormatReaderST implements ReaderST {

    @Override
    public Result2D decodeST(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws ReaderException {
        Collection<?> formats = hints == null ? null : (Collection<?>) hints.get(DecodeHintType.POSSIBLE_FORMATS);
        if (formats == null || formats.contains(BarcodeFormat.QR_CODE)) {
            try {
                return new QRCodeMultiReader().decodeST(image, hints);
            } catch (ReaderException e) {
                // not a QR code: try the next format
            }
        }
        if (formats == null || formats.contains(BarcodeFormat.DATA_MATRIX)) {
            return new DataMatrixReader().decodeST(image, hints);
        }
        throw NotFoundException.getNotFoundInstance();
    }
}
