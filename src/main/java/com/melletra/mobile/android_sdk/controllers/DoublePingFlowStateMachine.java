/*
 * Tracks the double-ping scanning flow as a table-driven state machine. Each public trigger method
 * passes a fixed event code to switchState, which looks up the next DoublePingState by the current
 * state's id and that code. A null entry marks an event the current state may not receive, so the
 * call throws and the state stays as it was. Reads and transitions synchronize on one static lock.
 */
package com.melletra.mobile.android_sdk.controllers;

import com.melletra.mobile.android_sdk.def.DoublePingState;

public class DoublePingFlowStateMachine {
    /**
     * Static, so every instance of this class locks on the same monitor, not only calls on one
     * machine.
     */
    private static final Object OBJ_LOCK = new Object();
    // EVENTS
    private static final int CODE_NOT_CENTERED = 0;
    private static final int ZOOM_FINISHED_USABLE_CODE = 1;
    private static final int ZOOM_FINISHED_UNUSABLE_CODE = 2;
    private static final int LIGHT_ON = 3;
    private static final int DIFFERENT_UNUSABLE_CODE = 4;
    private static final int DIFFERENT_USABLE_CODE = 5;
    private static final int GOT_PARAMS = 6;
    // INITIAL STATE
    private DoublePingState currentState = DoublePingState.CONTENT;
    /**
     * The row comes from currentState.getStateId() and the column from the event code. For
     * example, a state with id 0 receiving LIGHT_ON (3) moves to CONTENT. A state with id 2
     * receiving CODE_NOT_CENTERED (0) hits null and is rejected. An id outside 0 to 5 fails with
     * ArrayIndexOutOfBoundsException.
     */
    private final DoublePingState stateArguments[][] = {
            {
                    DoublePingState.CENTER_QR,DoublePingState.FIT_QR,DoublePingState.WAITING_FOR_PARAMS,DoublePingState.CONTENT,DoublePingState.CONTENT,DoublePingState.CONTENT,DoublePingState.CONTENT
            },
            {
                    DoublePingState.CENTER_QR,DoublePingState.FIT_QR,DoublePingState.WAITING_FOR_PARAMS,DoublePingState.CENTER_QR,DoublePingState.CENTER_QR,DoublePingState.CENTER_QR,DoublePingState.CENTER_QR
            },
            {
                    null,null,null,DoublePingState.WAITING_FOR_PARAMS,DoublePingState.WAITING_FOR_PARAMS,DoublePingState.FIT_QR,DoublePingState.FIT_QR
            },
            {
                    null,null,null,DoublePingState.AUTH,DoublePingState.WAITING_FOR_PARAMS,DoublePingState.FIT_QR,DoublePingState.FIT_QR
            },
            {
                    null,null,null,null,DoublePingState.NEEDS_PARAMS,DoublePingState.AUTH,DoublePingState.AUTH
            },
            {
                    null,null,null,null,DoublePingState.NEEDS_PARAMS,DoublePingState.AUTH,DoublePingState.AUTH
            }
    };

    public DoublePingFlowStateMachine() {
    }

    /**
     * The given state is used as it is, so its getStateId() must fall within the table's six rows.
     */
    public DoublePingFlowStateMachine(DoublePingState startingState) {
        currentState = startingState;
    }

    private void switchState(int event) {
        synchronized (OBJ_LOCK) {
            DoublePingState newState = stateArguments[currentState.getStateId()][event];
            // The check runs before the assignment, so an illegal event leaves currentState
            // unchanged.
            if (newState == null) {
                throw new IllegalArgumentException("Illegal transition: this state cannot receive this event! " +
                        "Current state: " + currentState.name() + " event id: " + event);
            }
            currentState = newState;
        }
    }

    /**
     * The read takes the same lock as switchState, so a caller sees a transition made on another
     * thread.
     */
    public DoublePingState getCurrentState() {
        synchronized (OBJ_LOCK) {
            return currentState;
        }
    }

    public void triggerCodeNotCentered() {
        switchState(CODE_NOT_CENTERED);
    }

    public void triggerZoomFinishedAndUsableCode() {
        switchState(ZOOM_FINISHED_USABLE_CODE);
    }

    public void triggerZoomFinishedButUnusableCode() {
        switchState(ZOOM_FINISHED_UNUSABLE_CODE);
    }

    public void triggerLightOn() {
        switchState(LIGHT_ON);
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
