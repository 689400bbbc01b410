package com.melletra.mobile.android_sdk.def;

/**
 * Where the reading of the camera's frames stands; sent between threads as its ordinal.
 */
public enum ProcessingStatus {
    IN_PROGRESS,
    COMPLETED;

    /** The status whose ordinal this is. */
    public static ProcessingStatus valueOf(int ordinal) {
        // The ordinal must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
        return values()[ordinal];
    }
}
