/*
 * Sends the app's two requests through Retrofit: the report of an unsupported scan to the API, and
 * the IP location lookup. Each call builds a fresh service for its base URL, with a Gson converter
 * and callbacks posted to the main thread. The report checks the network first. It then draws the
 * code id, host and code space from the saved record, adds headers from the app id and install id,
 * and enqueues a multipart post.
 */
package com.renvorio.android.arziroqrplus.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.melletra.mobile.android_api.model.auth.AuthResult;
import com.melletra.mobile.android_api.model.common.CodeRoute;
import com.melletra.mobile.android_api.model.common.CodeRouteFactory;
import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.melletra.mobile.android_sdk.def.MatcherResultBase;
import com.melletra.mobile.android_sdk.network.AuthRequestHelper;
import com.melletra.mobile.android_sdk.network.HeaderHelper;
import com.melletra.mobile.android_sdk.util.AppInfo;
import com.melletra.mobile.android_sdk.util.DeviceInfo;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.mvp.models.LocationData;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.util.ConfigReader;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * The app's calls to its servers. The API's base URL comes from the settings file; it stands for
 * the host that the code's route names.
 */
public final class HttpHelper {

    interface IpLocationService {
        @GET("api/json")
        Call<FreeIPApiBean> getCountry();
    }

    interface ApiService {
        @Multipart
        @POST("scan/unsupported")
        Call<AuthResult> sendUnsupportedScan(@HeaderMap Map<String, String> headers,
                                             @PartMap Map<String, RequestBody> parts);
    }

    private HttpHelper() {
    }

    private static <T> T service(String baseUrl, Class<T> type) {
        // Answers come back on the main thread, where the screens use them.
        Handler main = new Handler(Looper.getMainLooper());
        // A new Retrofit instance is built on every call.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(main::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(type);
    }

    /**
     * False when no network is active or the active one is not yet connected; a connected network
     * without internet access still counts as online.
     */
    private static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Turned into an unchecked exception, so the request is abandoned rather than sent
            // without a version.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the position and provider name go across; the country name is dropped, and a missing
     * location sends null.
     */
    private static Location location(LocationData data) {
        if (data == null) {
            return null;
        }
        Location location = new Location(data.positioningMethod);
        location.setLatitude(data.latitude);
        location.setLongitude(data.longitude);
        return location;
    }

    /**
     * Reports a scanned code that is not one of the app's own; without a network connection only
     * tells the listener.
     */
    public static void sendUnsupportedRequest(Context context, DBHistoryRecordBean record,
                                              NetworkLimitedCallbackListener limitedListener,
                                              MyCallback<AuthResult> callback) {
        // Offline, the callback is never called; only the listener hears of it.
        if (!isOnline(context)) {
            limitedListener.onLimited();
            return;
        }
        // The record must hold a result bean with code data; both are dereferenced without checks.
        CodeData2D code = record.getLocalResultBean().getQrCodeData();
        MatcherResultBase matcher = code.getMatcherResult();
        // The matcher's fields win when present; otherwise the raw message stands in for the code
        // id, and the message's URI host stands in for the host.
        String codeId = matcher != null && matcher.getCodeId() != null ? matcher.getCodeId() : code.getMessage();
        String host = matcher != null && matcher.getHost() != null ? matcher.getHost() : Uri.parse(code.getMessage()).getHost();
        // Example: a plain-text message parses as a URI with no host, so host is null and the
        // factory gets the empty string.
        CodeRoute route = new CodeRouteFactory(ConfigReader.getCustomPrefixes())
                .getPayload(code.getMessage(), host == null ? "" : host);
        Map<String, String> headers = HeaderHelper.getHeaderMap(ConfigReader.getString("appId"),
                SharedPreferencesHelper.getUuid(context));
        Map<String, RequestBody> parts = new AuthRequestHelper().makeMapForUnsupportedRequest(codeId,
                route.getCodeSpace(), DeviceInfo.getDeviceInfo(), new AppInfo(versionName(context)),
                location(record.getLocalResultBean().getLocalData()));
        // enqueue runs the call off the calling thread, and the callback's results come back on
        // the main thread through the executor set in service.
        service(ConfigReader.getString("apiBaseUrl"), ApiService.class)
                .sendUnsupportedScan(headers, parts).enqueue(callback);
    }

    /** Where the device is, by its IP address, from the IP location service of the settings file. */
    public static Call<FreeIPApiBean> getCountryRequest() {
        // Returns the call unsent; the caller enqueues or executes it.
        return service(ConfigReader.getString("ipApiBaseUrl"), IpLocationService.class).getCountry();
    }
}
