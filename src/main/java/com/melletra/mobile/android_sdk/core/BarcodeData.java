/*
 * Holds the outcome of one read in plain mutable fields, each with a getter and a setter. Nothing
 * is computed or checked, and every field starts null. The params array is stored and returned by
 * reference, so a caller that changes it changes what every other holder sees.
 */
package com.melletra.mobile.android_sdk.core;

import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.MatcherResultBase;

/**
 * What one read of a code gives: its state, content, format and what the matchers and the
 * parameter decoding made of it.
 */
public class BarcodeData {
    private CodeState state;
    private String message;
    private BarcodeFormatST barcodeFormat;
    private CodeOrigin origin;
    private MatcherResultBase matcherResult;
    private EncodedParams encodedParams;
    /**
     * It is set independently of encodedParams; nothing here keeps the two in agreement.
     */
    private int[] params;

    public CodeState getState() {
        return state;
    }

    public void setState(CodeState state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public BarcodeFormatST getBarcodeFormat() {
        return barcodeFormat;
    }

    public void setBarcodeFormat(BarcodeFormatST barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
    }

    public CodeOrigin getOrigin() {
        return origin;
    }

    public void setOrigin(CodeOrigin origin) {
        this.origin = origin;
    }

    public MatcherResultBase getMatcherResult() {
        return matcherResult;
    }

    public void setMatcherResult(MatcherResultBase matcherResult) {
        this.matcherResult = matcherResult;
    }

    public EncodedParams getEncodedParams() {
        return encodedParams;
    }

    public void setEncodedParams(EncodedParams encodedParams) {
        this.encodedParams = encodedParams;
    }

    public int[] getParams() {
        return params;
    }

    public void setParams(int[] params) {
        this.params = params;
    }
}
