package com.melletra.mobile.android_sdk.def;

/**
 * The API domain the app talks to, stored by name.
 */
public enum ApiDomain {
    /**
     * Stored by name, so renaming this constant breaks values already stored.
     */
    PRODUCTION
}
