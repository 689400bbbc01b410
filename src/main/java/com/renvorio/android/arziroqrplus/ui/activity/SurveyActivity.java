/*
 * Shows a survey form inside a WebView and passes it the user's identifiers, location, language
 * and device details through a JavaScript bridge named Android. onCreate takes a user id and an
 * optional location from the launching intent. If no location came, an IP geolocation request
 * runs, and its callback fills the shared location object and reloads the page so the page reads
 * the updated link. The bridge builds the form link on demand from that shared state, records when
 * the form is submitted, and can return the user to the main screen, as can the back key and the
 * toolbar arrow. A WebView client keeps asset pages and HTTPS pages on the form's host inside the
 * view and hands every other link to outside apps.
 */
package com.renvorio.android.arziroqrplus.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.renvorio.android.arziroqrplus.mvp.models.LocationData;
import com.renvorio.android.arziroqrplus.network.FreeIPApiBean;
import com.renvorio.android.arziroqrplus.network.HttpHelper;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.util.AppLocale;
import com.renvorio.android.arziroqrplus.util.Logger;
import com.melletra.android.st.R;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveyActivity extends Activity {
    public WebView webView;
    /**
     * Starts at zero coordinates, and getFormUrl sends these defaults if the page reads the link
     * before the IP lookup ends; the callback changes this object in place.
     */
    public LocationData location = new LocationData(0.000000, 0.000000, "IP");
    /**
     * Never null after onCreate, because a missing or empty extra becomes an empty string, which
     * the bridge then appends as an empty uid parameter.
     */
    public String uid = "";

    @Override
    public final void attachBaseContext(Context base) {
        // The base context passes through AppLocale.wrapContext before the activity uses it, so
        // resources resolve against whatever context that call returns.
        super.attachBaseContext(AppLocale.wrapContext(base));
    }

                                    /**
                                     * Called from onCreate and again from both IP callback paths,
                                     * and each call attaches a fresh client and bridge; a null
                                     * WebView makes the call do nothing.
                                     */
                                    public final void setupWebView() {
                                        if (webView != null) {
                                            WebSettings webSettings = webView.getSettings();
                                            if (webSettings != null) {
                                                webSettings.setUseWideViewPort(true);
                                                webSettings.setLoadWithOverviewMode(true);
                                                webSettings.setDomStorageEnabled(true);
                                                webSettings.setDefaultTextEncodingName("UTF-8");
                                                webSettings.setAllowContentAccess(true);
                                                // Pages may load file URLs, but a page loaded from a
                                                // file URL may not read other file URLs or other
                                                // origins.
                                                webSettings.setAllowFileAccess(true);
                                                webSettings.setAllowFileAccessFromFileURLs(false);
                                                webSettings.setAllowUniversalAccessFromFileURLs(false);
                                                // JavaScript is needed so the page can call the
                                                // Android bridge.
                                                webSettings.setJavaScriptEnabled(true);
                                                webSettings.setSupportZoom(true);
                                                webSettings.setDomStorageEnabled(true);
                                            }
                                            webView.setWebViewClient(new MyWebViewClient());
                                            // Makes the bridge's JavascriptInterface methods
                                            // callable from page script through the global object
                                            // Android.
                                            webView.addJavascriptInterface(new SurveyBridge(this), "Android");
                                            Logger.log("current chosen domain::" + SharedPreferencesHelper.getChosenDomain(this).name());
                                        }

                                    }

                                    public static class MyWebViewClient extends WebViewClient {

                                        @Override
                                        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
                                            Logger.trace("shouldOverrideUrlLoading::URL::" + url);
                                            if (isSurveyUrl(url)) {
                                                webView.loadUrl(url);
                                            } else {
                                                try {
                                                    webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                                } catch (ActivityNotFoundException e) {
                                                    Logger.log("no activity to open url::" + url);
                                                }
                                            }
                                            return true;
                                        }

                                        /**
                                         * Allows only asset pages and HTTPS links whose host
                                         * matches FORM_URL's host, compared without regard to
                                         * case; for example, an http link to that host returns
                                         * false, and so does an https link to another host.
                                         */
                                        private static boolean isSurveyUrl(String url) {
                                            if (url == null) {
                                                return false;
                                            }
                                            if (url.startsWith("file:///android_asset/")) {
                                                return true;
                                            }
                                            Uri uri = Uri.parse(url);
                                            // The allowed host comes from FORM_URL, so changing
                                            // that constant changes which links stay inside the
                                            // view.
                                            String formHost = Uri.parse(SurveyBridge.FORM_URL).getHost();
                                            return "https".equalsIgnoreCase(uri.getScheme())
                                                    && formHost != null
                                                    && formHost.equalsIgnoreCase(uri.getHost());
                                        }
                                    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_webview_layout);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.common_webview_layout_appbarlayout), (view, insets) -> {
            // keeps the app bar below the system bars
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(view.getPaddingLeft(), systemBars.top, view.getPaddingRight(), view.getPaddingBottom());
            return insets;
        });
        Intent intent = getIntent();
        uid = intent.getStringExtra("UID_KEY");
        if (TextUtils.isEmpty(uid)) {
            uid = "";
        }
        Logger.trace("test", "current uid::" + uid);
        // getParcelableExtra returns null when the caller passed no location, and that case starts
        // the IP lookup.
        LocationData surveyLocation = intent.getParcelableExtra("SURVEY_LOCATION");
        if (surveyLocation == null) {
            // With no location from the caller, the form waits for the IP lookup. The callback
            // sets up the WebView again and reloads the page with the result.
            HttpHelper.getCountryRequest().enqueue(new IpLocationCallback(this));
        } else {
            location = surveyLocation;
        }
        // a throwaway WebView is created and destroyed before the real one is used
        new WebView(getApplicationContext()).destroy();
        //toolbar
        Toolbar toolbar = findViewById(R.id.common_webview_layout_toolbar);
        // The back icon is tinted black; if the drawable cannot be found no icon is set, but the
        // click listener is still installed.
        Drawable backArrowDrawable = ContextCompat.getDrawable(this, R.drawable.back);
        if(backArrowDrawable != null) {
            backArrowDrawable.setTint(ContextCompat.getColor(this, android.R.color.black));
            toolbar.setNavigationIcon(backArrowDrawable);
        }
        toolbar.setTitle("Survey");
        //set the listener for left top navigation (return to main screen)
        toolbar.setNavigationOnClickListener(new BackArrowListener(this));
        //end of toolbar
        webView = findViewById(R.id.common_webview_layout_webview);
        // setupWebView must run before loadUrl so the client and bridge are in place when the page
        // starts loading.
        setupWebView();
        // The page loads at once, so getFormUrl can be called while the location is still at its
        // defaults; the IP callback then loads it again.
        webView.loadUrl("file:///android_asset/survey_typeform.html");
    }

    @Override
    public final void onBackPressed() {
        // super.onBackPressed finishes this activity, and returnToMain then opens MainActivity in
        // a fresh task.
        super.onBackPressed();
        returnToMain();

    }

    public final void returnToMain(){
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task before MainActivity starts,
        // so back from the main screen does not return here.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Callback for the ip geolocation request
     */
    static class IpLocationCallback implements Callback<FreeIPApiBean> {
        /**
         * Holds the activity strongly until the request ends.
         */
        public final SurveyActivity surveyActivity;

        public IpLocationCallback(SurveyActivity surveyActivity){
            this.surveyActivity = surveyActivity;
        }

        public final void onResponse(Call<FreeIPApiBean> call, Response<FreeIPApiBean> response) {
            okhttp3.Response rawResponse = response.raw();
            FreeIPApiBean freeIPApiBean = response.body();
            // Location fields are overwritten only on an HTTP success that has a body; on any
            // other response the defaults stay, but the page is still reloaded.
            if (rawResponse.isSuccessful()) {
                if (freeIPApiBean != null) {
                    try {
                        surveyActivity.location.countryName = freeIPApiBean.getCountryName();
                        surveyActivity.location.latitude = freeIPApiBean.getLatitude();
                        surveyActivity.location.longitude = freeIPApiBean.getLongitude();
                        surveyActivity.location.positioningMethod = "IP";
                        Logger.log("start to send request to get location and show UI ok::");
                        Logger.logObject(surveyActivity.location);
                    } catch(Exception e){
                        // A failure partway through can leave some fields updated and others at
                        // their defaults.
                        e.printStackTrace();
                    }
                }
            }
            // Each response path sets up the WebView again before the reload.
            surveyActivity.setupWebView();
            // The page read the form link before the lookup ended, so it is loaded again to read it
            // with the result.
            surveyActivity.webView.reload();
        }

        public final void onFailure(Call<FreeIPApiBean> call, Throwable t) {
            // On failure the page is not reloaded, so the form keeps the link it built from the
            // default location.
            Logger.logFailure("Failed to get ip info and won't show open chrome dialog");
            surveyActivity.setupWebView();
        }
    }

    /**
     * Page script calls JavascriptInterface methods off the UI thread, which is why
     * goToNextActivity posts its work back to the UI thread.
     */
    static class SurveyBridge {
        /**
         * The base form link, whose host also decides which links isSurveyUrl keeps inside the
         * view.
         */
        static final String FORM_URL = "https://survey.example/auth-app-users";

        public final SurveyActivity surveyActivity;

        public SurveyBridge(SurveyActivity surveyActivity){
            this.surveyActivity = surveyActivity;
        }

        /**
         * Builds the link anew on each call from current state, so a call after the IP callback
         * sees the looked-up location.
         */
        @JavascriptInterface public String getFormUrl() {
            String originUrl = FORM_URL;
            Logger.log("--Debug--current original url::" + originUrl);
            Uri.Builder builder = Uri.parse(originUrl).buildUpon();
            // appendQueryParameter encodes each value, so a space or ampersand in a country name
            // cannot break the query.
            builder.appendQueryParameter("typeform-welcome", "0");
            builder.appendQueryParameter("user_id", SharedPreferencesHelper.getUuid(surveyActivity));
            builder.appendQueryParameter("uid", surveyActivity.uid);
            // Coordinates become text through Java's default double formatting, for example 0.0
            // for the defaults.
            builder.appendQueryParameter("longitude", surveyActivity.location.longitude + "");
            builder.appendQueryParameter("latitude", surveyActivity.location.latitude + "");
            builder.appendQueryParameter("source", surveyActivity.location.positioningMethod);
            builder.appendQueryParameter("country", surveyActivity.location.countryName);
            String language = Locale.getDefault().getLanguage();
            // Java's Locale can report older ISO codes for Indonesian, Hebrew and Yiddish, and
            // these are mapped to the current codes; for example, in becomes id.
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
            builder.appendQueryParameter("os_version", Build.VERSION.RELEASE);
            builder.appendQueryParameter("device", Build.MODEL);
            builder.appendQueryParameter("device_brand", Build.MANUFACTURER);
            // The version text is fixed here and reads 2.0.2(1072).
            builder.appendQueryParameter("app_version", "2.0.2" + "(" + 1072 + ")");
            originUrl = builder.build().toString();
            Logger.log("--Debug--current full url::" + originUrl);
            return originUrl;
        }

        @JavascriptInterface public void goToNextActivity() {
            // Runs on the UI thread because returnToMain starts an activity and finishes this one.
            surveyActivity.runOnUiThread(new NextActivityRunnable(this));
        }

        @JavascriptInterface public void onFormSubmitted() {
            // Only records that the form was submitted; the user stays on this screen.
            SharedPreferencesHelper.putBoolean(surveyActivity, "IS_SURVEY_OPENED_BEFORE", true);
        }
    }

    /**
     * The toolbar arrow returns to the main screen without the super.onBackPressed call that the
     * back key makes.
     */
    static class BackArrowListener implements View.OnClickListener {
        public final SurveyActivity surveyActivity;

        public BackArrowListener(SurveyActivity surveyActivity){
            this.surveyActivity = surveyActivity;
        }

        public final void onClick(View view) {
            surveyActivity.returnToMain();
        }
    }
}
