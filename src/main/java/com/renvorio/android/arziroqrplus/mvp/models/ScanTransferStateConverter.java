package com.renvorio.android.arziroqrplus.mvp.models;

/**
 * Stores whether a scan's image has been transferred, as text.
 */
public final class ScanTransferStateConverter {
    private ScanTransferStateConverter() {
    }

    public static String toString(Boolean transferred) {
        return transferred == null ? null : transferred.toString();
    }

    public static Boolean fromString(String value) {
        // Only "true", in any case, reads as true; any other non-null text reads as false.
        return value == null ? null : Boolean.valueOf(value);
    }
}
