/*
 * Uses the same table-driven design as the other flow machines, reduced to three events for a flow
 * that starts in AUTH and has no zoom step. Both table rows are identical and hold no null.
 * Whichever row the current state selects, a different unusable code leads to WAITING_FOR_PARAMS,
 * and a different usable code or received params lead to AUTH. The rejection branch in switchState
 * is therefore not reached.
 */
package com.melletra.mobile.android_sdk.controllers;

import com.melletra.mobile.android_sdk.def.NoZoomInDPState;

public class NoZoomInDPStateMachine {
    /**
     * Static, so this lock is shared by every instance of the class.
     */
    private static final Object OBJ_LOCK = new Object();

    private static final int DIFFERENT_UNUSABLE_CODE = 0;
    private static final int DIFFERENT_USABLE_CODE = 1;
    private static final int GOT_PARAMS = 2;

    private NoZoomInDPState currentState = NoZoomInDPState.AUTH;
    /**
     * There are only two rows, so a starting state must have getStateId() 0 or 1, or the lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    private final NoZoomInDPState stateArguments[][] = {
            {
                    NoZoomInDPState.WAITING_FOR_PARAMS,NoZoomInDPState.AUTH,NoZoomInDPState.AUTH
            },
            {
                    NoZoomInDPState.WAITING_FOR_PARAMS,NoZoomInDPState.AUTH,NoZoomInDPState.AUTH
            }
    };

    public NoZoomInDPStateMachine() {
    }

    public NoZoomInDPStateMachine(NoZoomInDPState startingState) {
        currentState = startingState;
    }

    private void switchState(int event) {
        synchronized (OBJ_LOCK) {
            NoZoomInDPState newState = stateArguments[currentState.getStateId()][event];
            if (newState == null) {
                throw new IllegalArgumentException("Illegal transition: this state cannot receive this event! " +
                        "Current state: " + currentState.name() + " event id: " + event);
            }
            currentState = newState;
        }
    }

    public NoZoomInDPState getCurrentState() {
        synchronized (OBJ_LOCK) {
            return currentState;
        }
    }

    public void triggerDifferentUnusableCode() {
        switchState(DIFFERENT_UNUSABLE_CODE);
    }

    public void triggerDifferentUsableCode() {
        switchState(DIFFERENT_USABLE_CODE);
    }

    public void triggerGotParams() {
        switchState(GOT_PARAMS);
    }
}
