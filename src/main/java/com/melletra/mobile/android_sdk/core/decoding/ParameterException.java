package com.melletra.mobile.android_sdk.core.decoding;

/**
 * A parameter string that cannot be decoded.
 */
public class ParameterException extends Exception {
    /**
     * A checked exception; its message names the too-short string or the stray character.
     */
    public ParameterException(String message) {
        super(message);
    }
}
