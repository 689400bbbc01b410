/*
 * Scan outcome states, each carrying an integer code equal to its declaration position, from 0 to
 * 9.
 */
package com.melletra.mobile.android_sdk.def;

public enum CodeState {
    UNREADABLE(0),
    OK(1),
    TOO_SMALL(2),
    BLURRY(3),
    NOT_PROPRIETARY(4),
    FP_NOT_IN_FRAME(5),
    NO_AUTH(6),
    GLARE(7),
    NOT_PARAMETRIZED(8),
    TOO_BIG(9),
    ;

    private int state;

    CodeState(int state) {
        this.state = state;
    }

    public int getState() { return state; }
}
