/*
 * Checks how requests to the code service are assembled: the multipart fields of the
 * unsupported-scan and auth maps, the numbering of array parts in PartMapBuilder, and the identity
 * and JWT headers. It also covers coordinate formatting and positioning ids, the lifecycle of
 * StLocationManager's updates, and how CodeRouteFactory picks the API host and code space. Part
 * values are compared as text by writing each RequestBody into an okio buffer. Device and app
 * details go in as DeviceInfo and AppInfo objects, and optional fields that are empty or null are
 * checked to be left out rather than sent blank.
 */
package com.melletra.mobile.android_sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.melletra.mobile.android_api.model.common.CodeRoute;
import com.melletra.mobile.android_api.model.common.CodeRouteFactory;
import com.melletra.mobile.android_api.model.common.CustomPrefixes;
import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.SimpleImage;
import com.melletra.mobile.android_sdk.util.AppInfo;
import com.melletra.mobile.android_sdk.util.DeviceInfo;
import com.melletra.mobile.android_sdk.util.STMatcher;
import com.melletra.mobile.android_sdk.util.managers.StLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

    /**
     * Writes the body into an in-memory okio buffer and reads it back as UTF-8, so part values
     * compare as plain strings.
     */
    private static String text(RequestBody body) throws IOException {
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return buffer.readUtf8();
    }

    /**
     * Builds a device with an empty kernel version and a null IMEI, the two optional values the
     * first test expects to be left out; only the model varies between calls, and an empty model
     * is rejected.
     */
    private static DeviceInfo device(String model) {
        DeviceInfo device = new DeviceInfo();
        device.setModel(model);
        device.setKernelVersion("");
        device.setImei(null);
        device.setOs("Android");
        device.setOsVersion("15");
        return device;
    }

    @Test
    public void unsupportedScanMapHoldsTheRequiredPartsAndLeavesEmptyOptionalsOut() throws Exception {
        Location place = new Location("network");
        place.setLatitude(46.2043907123);
        place.setLongitude(-6.5);
        Map<String, RequestBody> parts = new AuthRequestHelper().makeMapForUnsupportedRequest(
                "CODE1", "space", device("Pixel"), new AppInfo("2.0.2"), place);
        assertEquals("CODE1", text(parts.get("extended_id")));
        assertEquals("space", text(parts.get("code_space")));
        assertEquals("Pixel", text(parts.get("device.model")));
        assertEquals("Android", text(parts.get("device.os")));
        assertFalse(parts.containsKey("device.kernel"));
        assertFalse(parts.containsKey("device.imei"));
        assertEquals("2.0.2", text(parts.get("mobile_app_version")));
        // The latitude is cut to seven decimals while -6.5 keeps its single decimal, so the
        // formatter drops trailing zeros rather than padding; a network fix reports positioning id
        // 3.
        assertEquals("46.2043907", text(parts.get("location.latitude")));
        assertEquals("-6.5", text(parts.get("location.longitude")));
        assertEquals("3", text(parts.get("location.positioning")));

        Map<String, RequestBody> nowhere = new AuthRequestHelper().makeMapForUnsupportedRequest(
                "CODE1", "space", device("Pixel"), new AppInfo("2.0.2"), null);
        // With no location, the coordinates fall back to "0.0" and the positioning id to 0.
        assertEquals("0.0", text(nowhere.get("location.latitude")));
        assertEquals("0", text(nowhere.get("location.positioning")));

        // An empty device model is refused with IllegalArgumentException instead of returning a
        // map.
        assertThrows(IllegalArgumentException.class, () -> new AuthRequestHelper().makeMapForUnsupportedRequest(
                "CODE1", "space", device(""), new AppInfo("2.0.2"), null));
    }

    @Test
    public void authMapNeedsAnImageAndSendsTheCornersAndTheCustomKey() throws Exception {
        CodeData2D data = new CodeData2D();
        // The parsed link carries the custom key "gold" after the code id, and the auth map must
        // forward it as custom_key.
        data.setMatcherResult(new STMatcher().parseAndMakeResult("https://st4.ch/AAAAAAAAAA0850BBBBBBBBBB/gold"));
        // Two corners become four numbered floats, x then y for each point: centers[0..3] are 1.0,
        // 2.0, 3.0 and 4.0.
        data.setCorners(new FPoint[]{new FPoint(1, 2), new FPoint(3, 4)});
        data.setCropOffsets(new int[]{5, 6});
        AuthRequestHelper helper = new AuthRequestHelper();
        // Without a crop image the auth map cannot be built, so this call throws.
        assertThrows(RuntimeException.class, () -> helper.makeMapForAuth(data, "space", device("Pixel"),
                new AppInfo("2.0.2"), true, null, false));

        // A 2 by 2 grey image of four bytes is enough to produce the JPEG part.
        data.setCropImage(new SimpleImage(2, 2, new byte[]{0, 127, (byte) 200, (byte) 255}));
        Map<String, RequestBody> parts = helper.makeMapForAuth(data, "space", device("Pixel"),
                new AppInfo("2.0.2"), true, null, true);
        // The key closes the quoted part name and adds a filename attribute, so the image is sent
        // as a file named image.jpg with a JPEG content type.
        assertEquals("image/jpeg", parts.get("image\"; filename=\"image.jpg").contentType().toString());
        assertEquals("3.0", text(parts.get("qr_patterns_centers[2]")));
        assertEquals("4.0", text(parts.get("qr_patterns_centers[3]")));
        assertEquals("6", text(parts.get("crop_offset[1]")));
        assertEquals("gold", text(parts.get("custom_key")));
        // With both boolean flags set to true, unreadable and with_optic are both sent as "true".
        assertEquals("true", text(parts.get("unreadable")));
        assertEquals("true", text(parts.get("with_optic")));
    }

    @Test
    public void partArraysNumberTheirElementsAndStopAtAClash() throws Exception {
        PartMapBuilder builder = new PartMapBuilder();
        // add returns the body it replaced, as Map.put does, so null means n[0] and n[1] were new;
        // each element goes under name[index].
        assertNull(builder.add("n", new int[]{7, 8}));
        assertEquals("8", text(builder.build().get("n[1]")));
        RequestBody previous = builder.add("n", new String[]{"a", "b"});
        assertEquals("7", text(previous));
        // the clash at n[0] stops the loop before n[1]
        assertEquals("8", text(builder.build().get("n[1]")));
        // An empty array adds no element and returns null.
        assertNull(builder.add("none", new int[0]));
        assertFalse(builder.build().containsKey("none[0]"));
        // Elements of any type are written in their string form, so the long 2 becomes "2".
        builder.add("any", new Object[]{'x', 2L});
        assertEquals("2", text(builder.build().get("any[1]")));
    }

    @Test
    public void headersCarryTheIdsAndAnOptionalJwt() {
        // The three-argument form adds the token as "JWT " plus the token under Authorization; the
        // two-argument form sends only the app and install ids, and a null id in either position
        // fails.
        Map<String, String> headers = HeaderHelper.getHeaderMap("app", "install", "tok");
        assertEquals("app", headers.get("x-melletra-app"));
        assertEquals("install", headers.get("x-melletra-install-id"));
        assertEquals("JWT tok", headers.get("Authorization"));
        assertFalse(HeaderHelper.getHeaderMap("app", "install").containsKey("Authorization"));
        assertThrows(RuntimeException.class, () -> HeaderHelper.getHeaderMap(null, "install"));
        assertThrows(RuntimeException.class, () -> HeaderHelper.getHeaderMap("app", null));
    }

    @Test
    public void coordinatesAndPositioningIds() {
        assertEquals("46.2043907", StLocationManager.getFormatedCoordinate(46.2043907123));
        assertEquals("1.5", StLocationManager.getFormatedCoordinate(1.5));
        // Providers map to fixed ids: gps to 4, network to 3, and any other name, such as fused,
        // to 0.
        assertEquals(4, StLocationManager.getMelleTraPositioningId("gps"));
        assertEquals(3, StLocationManager.getMelleTraPositioningId("network"));
        assertEquals(0, StLocationManager.getMelleTraPositioningId("fused"));
    }

    @Test
    public void destroyingTheLocationManagerStopsItsUpdates() {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted and the GPS provider is enabled on the shadow service
        // so that resumeLocationUpdates can register a GPS request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager system = app.getSystemService(LocationManager.class);
        shadowOf(system).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StLocationManager manager = new StLocationManager(app);
        manager.resumeLocationUpdates();
        assertFalse(shadowOf(system).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // destroyManager must remove every GPS request it made; the list going from non-empty to
        // empty shows the removal.
        manager.destroyManager();
        assertTrue(shadowOf(system).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // the provider going off later reaches none of the destroyed manager's listeners
        shadowOf(system).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void routesFollowPrefixesThenTheHostsDomain() {
        CustomPrefixes.Params params = new CustomPrefixes.Params();
        params.setApi("api.brand.example");
        params.setCodeSpace("brand");
        CustomPrefixes prefixes = new CustomPrefixes();
        // The prefix is stored with an upper-case scheme and a mixed-case host, yet it matches a
        // link written differently, so prefix lookup ignores case.
        prefixes.setPrefixes(new HashMap<>(Collections.singletonMap("HTTPS://Brand.example/c/", params)));
        CodeRouteFactory routes = new CodeRouteFactory(prefixes);

        // A matching prefix takes priority and supplies its own API host and code space.
        assertEquals(new CodeRoute("api.brand.example", "brand"),
                routes.getPayload("https://BRAND.example/c/ABC", "brand.example"));
        // Without a prefix, a host in the qr1.ch domain goes to the staging API and keeps the
        // host, in its given case, as the code space.
        assertEquals(new CodeRoute("api.staging.codes.example", "a.QR1.ch"),
                routes.getPayload("https://a.qr1.ch/ABC", "a.QR1.ch"));
        // Any other host goes to the main API, again with the host as the code space.
        assertEquals(new CodeRoute("api.codes.example", "other.example"),
                routes.getPayload("https://other.example/ABC", "other.example"));
        // Prefixes with no map set give an empty route map rather than null.
        assertTrue(new CodeRouteFactory(new CustomPrefixes()).getMap().isEmpty());
    }
}
