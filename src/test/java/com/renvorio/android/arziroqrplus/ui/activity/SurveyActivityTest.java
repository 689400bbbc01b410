/*
 * Opens SurveyActivity with an intent that carries the scan id `scan-9` and, optionally, a
 * location. When no location is given, the activity asks the IP lookup server, found through the
 * `app.config.ipApiBaseUrl` property, and fills the location from its answer on another thread.
 * The survey page loads from the app's assets and reads its form link from the JavaScript
 * interface named "Android". These tests rebuild that link through the same bridge. The default
 * locale is saved and restored, because tests change it to check the `lang` parameter.
 */
package com.renvorio.android.arziroqrplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.melletra.android.st.R;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.Records;
import com.renvorio.android.arziroqrplus.mvp.models.LocationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
    /**
     * The country name holds a non-ASCII letter, an apostrophe, a space and an ampersand, so the
     * form link's encoding of each can be checked.
     */
    private static final String IP_ANSWER = "{\"ipVersion\":4,\"ipAddress\":\"127.0.0.1\",\"latitude\":46.2044,"
            + "\"longitude\":6.1432,\"countryName\":\"Côte d'Ivoire & co\",\"countryCode\":\"CI\","
            + "\"currency\":{\"code\":\"XOF\",\"name\":\"CFA franc\"},\"timeZones\":[],\"tlds\":[]}";
    private final MockWebServer server = new MockWebServer();
    private Locale locale;

    @Before
    public void startServer() throws Exception {
        server.start();
        System.setProperty("app.config.ipApiBaseUrl", server.url("/").toString());
        SharedPreferencesHelper.setUuid(RuntimeEnvironment.getApplication(), "install-7");
        // Saved so that `stopServer` can restore whatever locale a test sets.
        locale = Locale.getDefault();
    }

    @After
    public void stopServer() throws Exception {
        Locale.setDefault(locale);
        System.clearProperty("app.config.ipApiBaseUrl");
        server.shutdown();
    }

    /**
     * The location extra is added only when given. A null location therefore leaves the activity
     * to look its location up by IP.
     */
    private SurveyActivity open(LocationData location) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class);
        intent.putExtra("UID_KEY", "scan-9");
        if (location != null) {
            intent.putExtra("SURVEY_LOCATION", location);
        }
        return Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(SurveyActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.common_webview_layout_webview));
    }

    /**
     * Reads the form link the page would get, by calling the bridge the activity registered as
     * "Android".
     */
    private static Uri formUrl(SurveyActivity activity) {
        SurveyActivity.SurveyBridge bridge = (SurveyActivity.SurveyBridge) web(activity).getJavascriptInterface("Android");
        return Uri.parse(bridge.getFormUrl());
    }

    @Test
    public void withoutALocationTheIpLookupFillsTheFormLink() throws Exception {
        // A locale built with the code "in" must come out as `lang=id` in the link.
        Locale.setDefault(new Locale("in", "ID"));
        server.enqueue(new MockResponse().setBody(IP_ANSWER));
        SurveyActivity activity = open(null);
        // The page loads from assets at once, before the lookup has answered.
        assertEquals("file:///android_asset/survey_typeform.html", web(activity).getLastLoadedUrl());
        assertEquals("/api/json", server.takeRequest().getPath());
        // The lookup fills the location on another thread, so the test waits for the IP source and
        // the country to appear.
        Records.waitFor(() -> "IP".equals(activity.location.positioningMethod) && activity.location.countryName != null);
        // the page, loaded before the answer came, is loaded again to read the link with it
        assertEquals(1, web(activity).getReloadInvocations());
        Uri form = formUrl(activity);
        assertEquals("survey.example", form.getHost());
        assertEquals("Côte d'Ivoire & co", form.getQueryParameter("country"));
        // The encoded query shows spaces as %20, the ampersand as %26 and ô as its UTF-8 bytes
        // %C3%B4, with the apostrophe left as it is.
        assertTrue(form.getEncodedQuery().contains("country=C%C3%B4te%20d'Ivoire%20%26%20co"));
        assertEquals("46.2044", form.getQueryParameter("latitude"));
        assertEquals("6.1432", form.getQueryParameter("longitude"));
        assertEquals("IP", form.getQueryParameter("source"));
        assertEquals("id", form.getQueryParameter("lang"));
        assertEquals("install-7", form.getQueryParameter("user_id"));
        assertEquals("scan-9", form.getQueryParameter("uid"));
    }

    @Test
    public void anAnswerWithoutTheCountryLeavesItEmpty() throws Exception {
        // This answer has coordinates but no country. The country parameter must then be empty,
        // not the text "null".
        server.enqueue(new MockResponse().setBody("{\"latitude\":46.2044,\"longitude\":6.1432}"));
        SurveyActivity activity = open(null);
        // A nonzero latitude is taken as the sign that the answer has been applied.
        Records.waitFor(() -> activity.location.latitude != 0);
        assertEquals("", formUrl(activity).getQueryParameter("country"));
    }

    @Test
    public void aGivenLocationIsUsedWithoutALookup() {
        // A locale built with the code "iw" must come out as `lang=he`.
        Locale.setDefault(new Locale("iw"));
        LocationData place = new LocationData(1.5, 2.5, "gps");
        place.countryName = "Israel";
        SurveyActivity activity = open(place);
        shadowOf(Looper.getMainLooper()).idle();
        // A location given in the intent means no lookup request is made.
        assertEquals(0, server.getRequestCount());
        Uri form = formUrl(activity);
        assertEquals("gps", form.getQueryParameter("source"));
        assertEquals("2.5", form.getQueryParameter("longitude"));
        assertEquals("he", form.getQueryParameter("lang"));
    }

    @Test
    public void aFailedLookupStillSetsThePageUp() throws Exception {
        // the answer comes after the screen is up, so the second setup can be told from the first
        server.enqueue(new MockResponse().setResponseCode(500).setHeadersDelay(500, java.util.concurrent.TimeUnit.MILLISECONDS));
        SurveyActivity activity = open(null);
        // The first client is kept so that the wait below can detect when the page is set up again
        // after the lookup fails.
        WebViewClient first = web(activity).getWebViewClient();
        server.takeRequest();
        Records.waitFor(() -> web(activity).getWebViewClient() != first);
        // After a failed lookup the source is still IP, and the coordinates stay at 0.
        assertEquals("IP", activity.location.positioningMethod);
        assertEquals(0.0, activity.location.latitude, 0);
        // The bridge is registered even after the lookup failed.
        assertNotNull(web(activity).getJavascriptInterface("Android"));
    }

    @Test
    public void theBridgeStoresTheSubmissionAndLeavesForTheMainScreen() {
        SurveyActivity activity = open(new LocationData(0, 0, "gps"));
        SurveyActivity.SurveyBridge bridge = (SurveyActivity.SurveyBridge) web(activity).getJavascriptInterface("Android");
        // Submitting the form records that the survey has been opened, under
        // IS_SURVEY_OPENED_BEFORE.
        bridge.onFormSubmitted();
        assertTrue(SharedPreferencesHelper.getBoolean(activity, "IS_SURVEY_OPENED_BEFORE", false));
        bridge.goToNextActivity();
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The check masks the flags, so other flags the app may add do not matter; only NEW_TASK
        // and CLEAR_TASK must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(activity.isFinishing());

        SurveyActivity again = open(new LocationData(0, 0, "gps"));
        Toolbar toolbar = again.findViewById(R.id.common_webview_layout_toolbar);
        // The toolbar's first child is clicked as the back control. It also opens the main screen
        // and finishes the survey.
        toolbar.getChildAt(0).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void formLinksStayInsideAndOtherLinksGoOut() {
        SurveyActivity activity = open(new LocationData(0, 0, "gps"));
        WebView webView = activity.findViewById(R.id.common_webview_layout_webview);
        WebViewClient client = web(activity).getWebViewClient();
        // The host is compared without regard to case: an https link to the form host in capitals
        // stays in the WebView, and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://SURVEY.example/auth-app-users?x=1"));
        assertEquals("https://SURVEY.example/auth-app-users?x=1", web(activity).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The same host over http is sent out through an ACTION_VIEW intent, which Robolectric
        // records on the application rather than the activity.
        client.shouldOverrideUrlLoading(webView, "http://survey.example/auth-app-users");
        Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://survey.example/auth-app-users", out.getDataString());
        // A link to any other host is also opened outside the app.
        client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/");
        assertEquals("https://elsewhere.example/",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
