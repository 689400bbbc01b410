/*
 * Exercises the fake-link result screen in Robolectric against a MockWebServer that the app
 * reaches through the base-URL system properties. Each test stores a history record, builds
 * MainActivity with that record as its saved result, switches to the result fragment, and then
 * clicks report or answers the dialogs it shows. The dispatcher sorts incoming requests by path
 * into a scan queue and an analytics queue. Tests can therefore wait on one kind of request, and
 * `getRequestCount() - analytics.size()` counts only scan requests. The dispatcher reads
 * `scanAnswer` on each scan request, so a test must replace it before it reports.
 */
package com.renvorio.android.arziroqrplus.mvp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.amplitude.api.Amplitude;
import com.melletra.android.st.R;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.MainApplication;
import com.renvorio.android.arziroqrplus.Records;
import com.renvorio.android.arziroqrplus.ui.fragments.ShadowPreviewSurfaceView;
import com.renvorio.android.arziroqrplus.mvp.models.LocationData;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The preview-surface shadow is needed because MainActivity puts the scan screen up, and the tests
 * return to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPreviewSurfaceView.class)
public class ScanResultFakeURLFragmentTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Scan requests the dispatcher has seen, in arrival order; tests `poll` with a timeout because
     * the app sends them off the main thread.
     */
    private final java.util.concurrent.BlockingQueue<RecordedRequest> scans = new java.util.concurrent.LinkedBlockingQueue<>();
    /**
     * Analytics uploads, kept apart so that they neither fill the scan queue nor count as scans.
     */
    private final java.util.concurrent.BlockingQueue<RecordedRequest> analytics = new java.util.concurrent.LinkedBlockingQueue<>();
    /**
     * The default answer's uuid, scan-42, is the scan id the survey link must end with. Because
     * the field is not final, a test can swap in an error answer first.
     */
    private MockResponse scanAnswer = new MockResponse().setBody("{\"uuid\":\"scan-42\"}");
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // This must come before any MainActivity is built: permissions are granted and camera 0
        // reports zoom before the scan screen opens the camera.
        Records.allowCamera();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only paths under /analytics are treated as analytics; every other path counts as
                // a scan request.
                if (request.getPath().startsWith("/analytics")) {
                    analytics.add(request);
                    return new MockResponse().setBody("success");
                }
                scans.add(request);
                // The same response object is returned for every scan request made during a test.
                return scanAnswer;
            }
        });
        server.start();
        // The app's API and analytics base URLs are set to the server. They are cleared in
        // `stopServer` so no later test inherits them.
        System.setProperty("app.config.apiBaseUrl", server.url("/").toString());
        System.setProperty("app.config.amplitudeServerUrl", server.url("/analytics").toString());
        // This install id shows up later as the install-id header of the report and as `userid` in
        // the survey link.
        SharedPreferencesHelper.setUuid(RuntimeEnvironment.getApplication(), "install-1");
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("app.config.apiBaseUrl");
        System.clearProperty("app.config.amplitudeServerUrl");
        server.shutdown();
    }

    /**
     * Opens the result screen for a stored record and returns the fragment, or null if it was not
     * added. The record is inserted first, so it is in history. The location 46.25/6.125 is what
     * the report and the survey link must echo. Idling the main looper lets the fragment
     * transaction and its database reads finish.
     */
    private ScanResultFakeURLFragment openResult(String link) {
        DBHistoryRecordBean record = Records.record(link, new LocationData(46.25, 6.125, "gps"));
        Records.insert(record);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setSavedScanResult(record);
        activity.switchFragment(MainActivity.CAMERA_TAG, ScanResultFakeURLFragment.TAG, "");
        shadowOf(Looper.getMainLooper()).idle();
        return (ScanResultFakeURLFragment) activity.getSupportFragmentManager().findFragmentByTag(ScanResultFakeURLFragment.TAG);
    }

    private void report() {
        activity.findViewById(R.id.scan_result_fake_url_report_button).performClick();
    }

    /**
     * The one-slot array lets the lambda keep the intent it finds. The `started[0] != null` check
     * stops later polls from consuming and losing it, because `getNextStartedActivity` removes
     * what it returns. The wait idles and sleeps for up to 500 rounds of 10 ms before it fails.
     */
    private Intent awaitSurvey() throws Exception {
        Intent[] started = new Intent[1];
        Records.waitFor(() -> started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Returns one multipart field's value: it finds the `name="..."` header (the closing quote
     * keeps `location` from matching `location.latitude`), skips past the blank line that ends the
     * part headers, and reads up to the next CRLF. For example,
     * `name="code_space"\r\n...\r\n\r\ncodes.example\r\n--` gives `codes.example`. It returns null
     * when the field is absent.
     */
    private static String part(String body, String name) {
        int at = body.indexOf("name=\"" + name + "\"");
        if (at < 0) {
            return null;
        }
        int start = body.indexOf("\r\n\r\n", at) + 4;
        return body.substring(start, body.indexOf("\r\n", start));
    }

    @Test
    public void reportSendsTheScanAndOpensTheSurveyWithItsId() throws Exception {
        openResult("https://shop.example/item/7");
        report();
        // This waits up to ten seconds for the report, which is sent off the main thread.
        RecordedRequest request = scans.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("/scan/unsupported", request.getPath());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertEquals("arziro-qr-plus-android", request.getHeader("x-melletra-app"));
        assertEquals("install-1", request.getHeader("x-melletra-install-id"));
        // The report is sent without an Authorization header.
        assertNull(request.getHeader("Authorization"));
        String body = request.getBody().readUtf8();
        // the report carries the fixed fake link, routed by the custom prefix of the settings
        assertEquals("https://codes.example/q/C947v4tEzEi2", part(body, "extended_id"));
        assertEquals("codes.example", part(body, "code_space"));
        assertEquals("46.25", part(body, "location.latitude"));
        assertEquals("6.125", part(body, "location.longitude"));
        // The record's "gps" location is sent as positioning 4.
        assertEquals("4", part(body, "location.positioning"));
        assertEquals("2.0.2", part(body, "mobile_app_version"));
        assertNotNull(part(body, "device.model"));
        assertNotNull(part(body, "mobile_scan_timestamp"));

        // The survey opens only after the scan answer arrives, so its link can carry the id from
        // that answer.
        Intent survey = awaitSurvey();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        String link = survey.getDataString();
        assertTrue(link, link.endsWith("&scanid=scan-42"));
        assertTrue(link, link.contains("&url=https://shop.example/item/7&"));
        assertTrue(link, link.contains("&userid=install-1&"));
        assertTrue(link, link.contains("&latitude=46.25&longitude=6.125&"));
        // Exactly one scan request was made; the report is neither repeated nor retried.
        assertEquals(1, server.getRequestCount() - analytics.size());
    }

    @Test
    public void anErrorAnswerOpensTheSurveyWithoutAScanId() throws Exception {
        // Even with a 500 answer, the survey still opens, with the no_scanId marker in place of an
        // id.
        scanAnswer = new MockResponse().setResponseCode(500).setBody("{\"code\":\"1\"}");
        openResult("https://shop.example/item/8");
        report();
        assertNotNull(scans.poll(10, TimeUnit.SECONDS));
        assertTrue(awaitSurvey().getDataString().endsWith("&scanid=no_scanId"));
    }

    @Test
    public void offlineShowsTheDialogWhoseOkGoesBackToScan() {
        openResult("https://shop.example/item/9");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the app sees itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        report();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No scan request leaves while offline; only the dialog appears.
        assertEquals(0, server.getRequestCount() - analytics.size());
        // The dialog's OK button swaps the result screen back to the scan screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CAMERA_TAG));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ScanResultFakeURLFragment.TAG));
    }

    @Test
    public void withoutASavedResultTheEmptyScreenGoesBackToScan() {
        // No saved result is set, so the result screen has nothing to show and hands control back
        // to the scan screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.switchFragment(MainActivity.CAMERA_TAG, ScanResultFakeURLFragment.TAG, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CAMERA_TAG));
    }

    @Test
    public void atFiftyRecordsTheOldestGoesAndTheAlertCanBeTurnedOff() {
        // Records 0 to 48 make 49 rows. `openResult` adds the 50th, and opening the screen trims
        // back to 49 by removing the lowest id.
        long oldest = Records.insert(Records.record("https://shop.example/0", null));
        for (int i = 1; i < 49; i++) {
            Records.insert(Records.record("https://shop.example/" + i, null));
        }
        openResult("https://shop.example/49");
        assertEquals(49, DBHelper.count(activity));
        // Every remaining id is above the first insert's id, so the oldest row is the one that
        // went.
        assertTrue(oldest < DBHelper.oldest(activity).getId());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A plain OK does not turn the alert off.
        assertTrue(SharedPreferencesHelper.showMaxHistoryAlert(activity));

        // the next visit trims again and shows the alert; ticking "do not show again" ends it
        Records.insert(Records.record("https://shop.example/50", null));
        // Switching to the same tag revisits the screen. With 50 rows again, it trims once more
        // and shows the alert.
        activity.switchFragment(ScanResultFakeURLFragment.TAG, ScanResultFakeURLFragment.TAG, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(49, DBHelper.count(activity));
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The "do not show again" box is the second child of the dialog's custom layout.
        CheckBox doNotShow = (CheckBox) ((LinearLayout) shadowOf(alert).getView()).getChildAt(1);
        assertEquals("Do not show again", doNotShow.getText().toString());
        doNotShow.setChecked(true);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SharedPreferencesHelper.showMaxHistoryAlert(activity));

        Records.insert(Records.record("https://shop.example/51", null));
        // The shadow's dialog record is cleared, so a null result below proves that this visit
        // showed no alert.
        ShadowDialog.reset();
        activity.switchFragment(ScanResultFakeURLFragment.TAG, ScanResultFakeURLFragment.TAG, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(49, DBHelper.count(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theNonStCodeEventCarriesTheRecordsValues() throws Exception {
        ((MainApplication) RuntimeEnvironment.getApplication()).initialize();
        openResult("https://shop.example/item/10");
        // The upload is forced now instead of waiting for the analytics batch to send on its own.
        Amplitude.getInstance().uploadEvents();
        RecordedRequest upload = analytics.poll(20, TimeUnit.SECONDS);
        assertNotNull(upload);
        String form = URLDecoder.decode(upload.getBody().readUtf8(), StandardCharsets.UTF_8.name());
        // The URL-decoded form carries the events as a JSON array after `e=`. The substring runs
        // from there up to the `]` just before the next `&`: in `e=[{...}]&x=1` it keeps
        // `[{...}]`.
        JSONArray events = new JSONArray(form.substring(form.indexOf("e=") + 2, form.indexOf("]&") + 1));
        // The last event is taken because events logged earlier in the session can precede it.
        JSONObject event = events.getJSONObject(events.length() - 1);
        assertEquals("Non ST Code", event.getString("event_type"));
        JSONObject properties = event.getJSONObject("event_properties");
        assertEquals("https://shop.example/item/10", properties.getString("URL"));
        assertEquals("46.25", properties.getString("Latitude"));
        assertEquals("6.125", properties.getString("Longitude"));
        assertEquals("gps", properties.getString("Source"));
    }
}
