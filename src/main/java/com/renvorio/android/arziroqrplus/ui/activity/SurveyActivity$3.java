package com.renvorio.android.arziroqrplus.ui.activity;

import android.view.View;

/**
 * This is the toolbar's back-arrow listener. It leaves the survey the same way the back button
 * does.
 */
class SurveyActivity$3 implements View.OnClickListener {
    public final SurveyActivity surveyActivity;

    public SurveyActivity$3(SurveyActivity surveyActivity){
        this.surveyActivity = surveyActivity;
    }

    public final void onClick(View view) {
        surveyActivity.returnToMain();
    }
}
