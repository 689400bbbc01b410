package com.renvorio.android.arziroqrplus.ui.activity;

import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.util.Logger;

import java.util.Locale;

/**
 * This is the JavaScript bridge exposed to the survey page as "Android". Its methods are called
 * from WebView threads, not from the UI thread.
 */
class SurveyActivity$2 {
    /**
     * isSurveyUrl also uses this host to decide which links may load inside the WebView.
     */
    static final String FORM_URL = "https://survey.example/auth-app-users";

    public final SurveyActivity surveyActivity;

    public SurveyActivity$2(SurveyActivity surveyActivity){
        super();
        this.surveyActivity = surveyActivity;
    }

    /**
     * Builds the form URL with the survey context as query parameters, each encoded by
     * Uri.Builder.
     */
    @JavascriptInterface public String getFormUrl() {
        String originUrl = FORM_URL;
        Logger.log("--Debug--current original url::" + originUrl);
        Uri.Builder builder = Uri.parse(originUrl).buildUpon();
        builder.appendQueryParameter("typeform-welcome", "0");
        builder.appendQueryParameter("user_id", SharedPreferencesHelper.getUuid(surveyActivity));
        builder.appendQueryParameter("uid", surveyActivity.uid);
        builder.appendQueryParameter("longitude", surveyActivity.location.longitude + "");
        builder.appendQueryParameter("latitude", surveyActivity.location.latitude + "");
        builder.appendQueryParameter("source", surveyActivity.location.positioningMethod);
        builder.appendQueryParameter("country", surveyActivity.location.countryName);
        String language = Locale.getDefault().getLanguage();
        // Java keeps older ISO 639 codes for these three languages. Mapping them gives the form
        // the current codes; for example, Indonesian turns into "id" rather than "in".
        if ("in".equals(language)) {
            language = "id";
        } else if ("iw".equals(language)) {
            language = "he";
        } else if ("ji".equals(language)) {
            language = "yi";
        }
        Logger.log(new Object[]{"--Debug--current language:: " + language});
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("os", "android");
        builder.appendQueryParameter("os_version", android.os.Build.VERSION.RELEASE);
        builder.appendQueryParameter("device", Build.MODEL);
        builder.appendQueryParameter("device_brand", Build.MANUFACTURER);
        // The version is written into this line, so it needs updating on each release.
        builder.appendQueryParameter("app_version", "2.0.2" + "(" + 1072 + ")");
        originUrl = builder.build().toString();
        Logger.log("--Debug--current full url::" + originUrl);
        return originUrl;
    }

    /**
     * This hops to the UI thread, because starting activities from the bridge thread is not
     * allowed.
     */
    @JavascriptInterface public void goToNextActivity() {
        surveyActivity.runOnUiThread(new NextActivityRunnable(this));
    }

    @JavascriptInterface public void onFormSubmitted() {
        SharedPreferencesHelper.putBoolean(surveyActivity, "IS_SURVEY_OPENED_BEFORE", true);
    }
}
