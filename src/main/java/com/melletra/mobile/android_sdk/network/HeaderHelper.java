/*
 * Builds the HTTP header map sent with requests: an app id header, an install id header, and an
 * Authorization header when a token is present. Callers supply the values either through
 * HeaderInterface or as plain strings, and both paths share the same header names and null checks.
 * A null app id or install id throws a RuntimeException before any map is built.
 */
package com.melletra.mobile.android_sdk.network;

import java.util.HashMap;
import java.util.Map;

public class HeaderHelper {

    private static final String APP = "x-melletra-app";
    private static final String INSTALL_ID = "x-melletra-install-id";
    private static final String JWT = "Authorization";

    public interface HeaderInterface {
        String getAppId();

        String getInstallId();

        String getToken();
    }

    private static void checkParams(String appId, String installId) {
        if (appId == null) {
            throw new RuntimeException("Argument 'appId' can't be 'null'");
        }
        if (installId == null) {
            throw new RuntimeException("Argument 'installId' can't be 'null'");
        }
    }


    public static Map<String, String> getHeaderMap(HeaderInterface onlineServer) {

        // The getters are called again below, so an implementation should return the same values
        // on each call.
        checkParams(onlineServer.getAppId(), onlineServer.getInstallId());

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put(APP, onlineServer.getAppId());
        headerMap.put(INSTALL_ID, onlineServer.getInstallId());
        // With no token, the Authorization header is left out entirely rather than sent empty; a
        // token becomes "JWT " followed by the token.
        if (onlineServer.getToken() != null) {
            headerMap.put(JWT, "JWT " + onlineServer.getToken());
        }

        return headerMap;
    }

    public static Map<String, String> getHeaderMap(String appId, String installId) {
        // Delegates with a null token, so the result holds only the two id headers.
        return getHeaderMap(appId, installId, null);

    }

    public static Map<String, String> getHeaderMap(String appId, String installId, String jwt) {

        checkParams(appId, installId);

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put(APP, appId);
        headerMap.put(INSTALL_ID, installId);
        if (jwt != null) {
            headerMap.put(JWT, "JWT " + jwt);
        }

        return headerMap;
    }

}
