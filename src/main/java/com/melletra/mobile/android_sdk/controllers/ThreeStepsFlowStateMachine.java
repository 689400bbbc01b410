/*
 * Table-driven state machine for the three-step flow. Three event codes index the columns, the
 * current state's getStateId() picks the row, and a null entry makes switchState throw without
 * changing state. Reads and transitions share one static lock across all instances.
 */
package com.melletra.mobile.android_sdk.controllers;

import com.melletra.mobile.android_sdk.def.ThreeStepsState;

public class ThreeStepsFlowStateMachine {
    private static final Object OBJ_LOCK = new Object();
    private final static int CODE_NOT_CENTERED = 0;
    private final static int ZOOM_FINISHED = 1;
    private final static int LIGHT_IS_ON = 2;

    // INITIAL STATE
    private ThreeStepsState currentState = ThreeStepsState.CONTENT;


    /**
     * Rows 0 and 1 accept every event. Row 2 accepts only LIGHT_IS_ON, which leads to AUTH, and
     * row 3 accepts nothing. For example, a state with id 2 receiving ZOOM_FINISHED (1) hits null
     * and throws IllegalArgumentException.
     */
    private final ThreeStepsState stateArguments[][] = {
            {ThreeStepsState.CENTER_QR, ThreeStepsState.FIT_QR, ThreeStepsState.CONTENT},
            {ThreeStepsState.CENTER_QR, ThreeStepsState.FIT_QR, ThreeStepsState.CENTER_QR},
            {null, null, ThreeStepsState.AUTH},
            {null, null, null}
    };

    public ThreeStepsFlowStateMachine() {
    }

    /**
     * The starting state must have getStateId() between 0 and 3 to index the table.
     */
    public ThreeStepsFlowStateMachine(ThreeStepsState startingState) {
        currentState = startingState;
    }

    private void switchState(int event) {
        synchronized (OBJ_LOCK) {
            ThreeStepsState newState = stateArguments[currentState.getStateId()][event];
            if (newState == null)
                throw new IllegalArgumentException("Illegal transition: this state cannot receive this event! " +
                        "Current state: " + currentState.name() + " event id: " + event);
            currentState = newState;
        }
    }

    /**
     * The read takes the same lock as switchState, so a caller sees a transition made on another
     * thread.
     */
    public ThreeStepsState getCurrentState() {
        synchronized (OBJ_LOCK) {
            return currentState;
        }
    }

    public void triggerCodeNotCentered() {
        switchState(CODE_NOT_CENTERED);
    }

    public void triggerZoomFinished() {
        switchState(ZOOM_FINISHED);
    }

    public void triggerLightIsOn(){
        switchState(LIGHT_IS_ON);
    }

}
