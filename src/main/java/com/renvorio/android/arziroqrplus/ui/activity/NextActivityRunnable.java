/*
 * Runs on the UI thread when posted by the survey page's script bridge, closing the survey screen
 * and reopening the main screen.
 */
package com.renvorio.android.arziroqrplus.ui.activity;

/**
 *next activity runnable
 */
public final class NextActivityRunnable implements Runnable{
    public final SurveyActivity.SurveyBridge surveyBridge;
    public NextActivityRunnable(SurveyActivity.SurveyBridge surveyBridge){
        super();
        this.surveyBridge = surveyBridge;
    }
    @Override
    public final void run(){
        surveyBridge.surveyActivity.returnToMain();
    }
}
