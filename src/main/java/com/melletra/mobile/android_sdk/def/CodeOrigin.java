/*
 * Says which kind of code a scan result was matched from.
 */
package com.melletra.mobile.android_sdk.def;

public enum CodeOrigin {
    UNKNOWN,
    REGULAR,
    PROOFSHEET
}
