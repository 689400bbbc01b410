package com.melletra.mobile.android_sdk.core.decoding;

/**
 * The alphabets parameter strings are written in; a character's value is its index.
 */
public enum EncodingFormat {
    /** 32 characters of the code-id alphabet, 5 bits each: digits first, then letters. */
    QR_LIMITED_ALPHANUMERIC("0123456789ABCDEFGHIJKLMNOPQRSTUV", 5);

    /**
     * A character's value is its index, so reordering the alphabet changes every decoded field.
     */
    private final String alphabet;
    private final int bitsPerCharacter;

    EncodingFormat(String alphabet, int bitsPerCharacter) {
        this.alphabet = alphabet;
        this.bitsPerCharacter = bitsPerCharacter;
    }

    public String getAlphabet() {
        return alphabet;
    }

    public int getBitsPerCharacter() {
        return bitsPerCharacter;
    }
}
