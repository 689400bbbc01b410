package com.melletra.mobile.android_sdk.def;

/**
 * The code formats the library reads; each constant carries the name of ZXing's BarcodeFormat, so
 * the two convert by name.
 */
public enum BarcodeFormatST {
    /**
     * Names must match ZXing's BarcodeFormat exactly; a rename breaks the conversion.
     */
    AZTEC,
    CODE_39,
    CODE_93,
    CODE_128,
    DATA_MATRIX,
    EAN_8,
    EAN_13,
    ITF,
    MAXICODE,
    QR_CODE,
    RSS_14,
    RSS_EXPANDED,
    UPC_A,
    UPC_E
}
