/*
 * Mutable holder for one quality check: a CodeState plus size-proportion, blur and glare scores.
 * The no-argument constructor leaves the state null and all scores at 0, and the state-only
 * constructor also leaves the scores at 0. Setters let any field change after construction, with
 * no range checks.
 */
package com.melletra.mobile.android_sdk.core.auth;

import com.melletra.mobile.android_sdk.def.CodeState;

public class QualityCheckResult {
    private CodeState codeState;
    private float sizeProportion;
    private float blurScore;
    private float glareScore;

    public QualityCheckResult(CodeState codeState, float sizeProportion, float blurScore, float glareScore) {
        this.codeState = codeState;
        this.sizeProportion = sizeProportion;
        this.blurScore = blurScore;
        this.glareScore = glareScore;
    }

    public QualityCheckResult() {
    }

    public QualityCheckResult(CodeState codeState) {
        this.codeState = codeState;
    }

    public float getBlurScore() {
        return blurScore;
    }

    public CodeState getCodeState() {
        return codeState;
    }

    public float getGlareScore() {
        return glareScore;
    }

    public float getSizeProportion() {
        return sizeProportion;
    }

    public void setBlurScore(float blurScore) {
        this.blurScore = blurScore;
    }

    public void setCodeState(CodeState codeState) {
        this.codeState = codeState;
    }

    public void setGlareScore(float glareScore) {
        this.glareScore = glareScore;
    }

    public void setSizeProportion(float sizeProportion) {
        this.sizeProportion = sizeProportion;
    }
}
