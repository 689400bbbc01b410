/*
 * Keeps the best recent device location from the network and GPS providers and hands out copies of
 * it. Construction seeds it from the providers' last known fixes that are under two minutes old.
 * resumeLocationUpdates registers both listeners and a provider-change receiver, and
 * pauseLocationUpdates removes them, so the two calls must come in pairs. An incoming fix replaces
 * the stored one only when isBetterLocation prefers it. While updates are requested, provider
 * toggles and status changes re-register the listeners through restart. The stored fix and the
 * registrations are guarded by OBJ_LOCK.
 */
package com.melletra.mobile.android_sdk.util.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melletra.mobile.android_sdk.util.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles gps and network locations
 */
public class StLocationManager {

    private static final String TAG = "LOCATION MANAGER";
    /**
     * Static, so every instance synchronizes on the same lock.
     */
    private static final Object OBJ_LOCK = new Object();
    // Age after which a location counts as outdated
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Best fix so far, read and written under OBJ_LOCK; it stays null until init seeds it or the
     * first fix arrives.
     */
    private Location mLastLocation;
    private LocationManager mLocationManager;

    /**
     * True between resumeLocationUpdates and pauseLocationUpdates. Listener callbacks call restart
     * only while it is set, and destroyManager pauses only when it is set.
     */
    private boolean mUpdatesRequested = false;

    private final Context context;

    public StLocationManager(Context context) {
        this.context = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // init calls getLastKnownLocation, which throws SecurityException without location
        // permission, so construction needs that permission.
        init();
    }

    /**
     * Uses device API to check enabled providers
     */
    private List<String> checkProviders() {
        // Network is added before GPS, and only providers that are switched on are returned.
        List<String> enabledProviders = new ArrayList<String>();
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            enabledProviders.add(LocationManager.NETWORK_PROVIDER);
        }
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            enabledProviders.add(LocationManager.GPS_PROVIDER);
        }

        Logger.d(TAG, "Checking providers" + enabledProviders.toString());

        return enabledProviders;
    }

    public static String getFormatedCoordinate(double coordinate) {
        // US symbols force a dot as the decimal separator whatever the device locale. The pattern
        // gives up to seven fraction digits and drops trailing zeros, so 48.85661234 becomes
        // "48.8566123" and 2.5 becomes "2.5".
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(Locale.US);
        DecimalFormat df = new DecimalFormat("###.#######", otherSymbols);
        return df.format(coordinate);
    }

    public static GeolocationProvider getGeolocationProvider(String provider) {

        // TextUtils.equals accepts null, so a null provider gives UNKNOWN.
        if (TextUtils.equals(provider, LocationManager.NETWORK_PROVIDER)) {
            return GeolocationProvider.NETWORK;
        }

        if (TextUtils.equals(provider, LocationManager.GPS_PROVIDER)) {
            return GeolocationProvider.GPS;
        }

        return GeolocationProvider.UNKNOWN;
    }

    /**
     * Seeds mLastLocation from the cached fixes without waiting for updates. It skips
     * isBetterLocation because nothing is stored yet.
     */
    private void init() throws SecurityException {
        Location regLocationNetwork = mLocationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        Location regLocationGps = mLocationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (regLocationNetwork == null && regLocationGps == null) {
            return;
        }

        Location regLocation = initialComparison(regLocationNetwork, regLocationGps);

        if (regLocation != null) {
            updateLatestLocation(regLocation);
        }
    }

    /**
     * As init passes them, location1 is the network fix and location2 the GPS fix. Fixes older
     * than two minutes are dropped. If one remains it wins; if both remain, they are ranked by the
     * same accuracy, age and provider rules as isBetterLocation, with ties going to location2.
     */
    private Location initialComparison(Location location1, Location location2) {

        long currentTime = System.currentTimeMillis();

        if (location1 == null && location2 == null) {
            return null;
        }

        Location[] locationsArray = {location1, location2};
        List<Location> locationList = new ArrayList<>();

        for (Location location : locationsArray) {
            if (location != null) {
                long timeDiff = currentTime - location.getTime();
                boolean tooOld = timeDiff > TWO_MINUTES;
                if (!tooOld) {
                    locationList.add(location);
                }
            }
        }

        if (locationList.isEmpty()) {
            return null;
        }

        // The else branch runs only when both fixes remain, so neither is null there.
        if (locationList.size() == 1) {
            return locationList.get(0);
        } else {
            // Check which is more accurate by checking diff and the boolean.
            int accuracyDiff = (int) (location1.getAccuracy() - location2.getAccuracy());
            // getAccuracy is a radius in metres, so smaller is better. The int cast truncates, so
            // 10.0 against 10.6 gives 0 and neither counts as more accurate. For example, network
            // 50 m against GPS 20 m gives 30, which is less accurate; the providers differ, so
            // location2 (GPS) is returned.
            boolean isLessAccurate = accuracyDiff > 0;
            boolean isMoreAccurate = accuracyDiff < 0;
            boolean isSignificantlyLessAccurate = accuracyDiff > 200;
            boolean isFromSameProvider = isSameProvider(location1.getProvider(),
                    location2.getProvider());
            boolean isNewer = location1.getTime() > location2.getTime();

            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) {
                return location1;
            } else if (isNewer && !isLessAccurate) {
                return location1;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                return location1;
            }
            return location2;
        }
    }

    /**
     * A fix at least two minutes newer always wins, and one more than two minutes older always
     * loses. In between, it wins if it is more accurate, or newer and not less accurate, or newer,
     * at most 200 m worse and from the same provider. For example, equal times with 15 m against
     * 10 m gives a diff of 5, which is not newer, so the result is false.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {

        // With nothing stored yet, any fix is accepted.
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta >= TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // A much newer location is accepted regardless of accuracy
        if (isSignificantlyNewer) {
            return true;
        }
        // A much older location is rejected
        else if (isSignificantlyOlder) {
            return false;
        }

        int accuracyDiff = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDiff < 0;
        boolean isLessAccurate = accuracyDiff > 0;
        boolean isSignificantlyLessAccurate = accuracyDiff > 200;

        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Checks if both providers are the same or explicitly null
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


    /**
     * Uses device api to register on every possible provider enabled which are the ones inside
     * the parameter list
     *
     * @param enabledProviders list of enabled providers on this device, as returned by checkProviders
     */
    private void requestUpdates(List<String> enabledProviders) throws SecurityException {
        Logger.d(TAG, "Enabled providers" + enabledProviders.toString());
        // Updates arrive at most every 20000 ms with no minimum distance. The GNSS status callback
        // is registered only together with GPS updates.
        if (enabledProviders.contains(LocationManager.GPS_PROVIDER)) {
            // gps provider is available
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    20000L, 0, gpsListener);

            mLocationManager.registerGnssStatusCallback(statusCallback, null);


        }

        if (enabledProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            // network provider is available
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    20000L, 0, networkListener);

        }
    }

    /**
     * Removes every listener and the callback before registering again, so a provider switched off
     * is dropped and one switched on is picked up.
     */
    private void restart() throws SecurityException {
        Logger.d(TAG, "In RESTART");
        synchronized (OBJ_LOCK) {
            mLocationManager.unregisterGnssStatusCallback(statusCallback);
            mLocationManager.removeUpdates(gpsListener);
            mLocationManager.removeUpdates(networkListener);


            List<String> enabledProviders = checkProviders();

            requestUpdates(enabledProviders);
        }
    }

    /**
     * Restricts location updates to the network provider
     *
     * @throws SecurityException
     */
    private void startOnlyNetwork() throws SecurityException {
        Logger.d(TAG, "In START ONLY NETWORK");
        synchronized (OBJ_LOCK) {

            // Only the GPS listener is removed here; the network listener stays registered and is
            // requested again below.
            mLocationManager.removeUpdates(gpsListener);

            List<String> enabledProviders = checkProviders();

            // Drop GPS so only the network provider is requested
            if (enabledProviders.contains(LocationManager.GPS_PROVIDER)){
                enabledProviders.remove(LocationManager.GPS_PROVIDER);
            }

            requestUpdates(enabledProviders);
        }
    }

    /**
     * init uses this to store the seed without any comparison.
     */
    private void updateLatestLocation(Location location) {
        Logger.d(TAG, "Updating location from cache");
        synchronized (OBJ_LOCK) {
            mLastLocation = location;
        }
    }

    public void destroyManager() {
        synchronized (OBJ_LOCK) {
            // Active updates are stopped first, so no listener or receiver is left to call restart.
            if (mUpdatesRequested) {
                pauseLocationUpdates();
            }
            // resumeLocationUpdates gets a new LocationManager when this is null.
            mLocationManager = null;
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored fix. With no fix yet it returns a new
     * Location with provider "unknown" rather than null.
     */
    public Location getLatestLocation() {
        synchronized (OBJ_LOCK) {
            return mLastLocation != null ? new Location(mLastLocation) : new Location("unknown");
        }
    }


    /**
     * Used by a fragment for example in order to release resources
     */
    public void pauseLocationUpdates() throws SecurityException {
        Logger.d(TAG, "In PAUSE UPDATES");
        synchronized (OBJ_LOCK) {
            mLocationManager.unregisterGnssStatusCallback(statusCallback);
            mLocationManager.removeUpdates(gpsListener);
            mLocationManager.removeUpdates(networkListener);
            context.unregisterReceiver(locationSwitchStateReceiver);
            mUpdatesRequested = false;
        }
    }

    public void resumeLocationUpdates() throws SecurityException {
        Logger.d(TAG, "In RESUME UPDATES");
        synchronized (OBJ_LOCK) {
            // Restores the manager that destroyManager cleared.
            if (mLocationManager == null) {
                mLocationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
            }

            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);

            // onReceive acts only on PROVIDERS_CHANGED_ACTION, so an intent carrying this added
            // action reaches it but triggers nothing.
            filter.addAction("android.intent.action.PROVIDER_CHANGED");

            context.registerReceiver(locationSwitchStateReceiver, filter);

            List<String> enabledProviders = checkProviders();

            mUpdatesRequested = true;

            requestUpdates(enabledProviders);
        }
    }

    /**
     * Stores a GPS fix only when isBetterLocation prefers it over the current one. Provider on/off
     * events re-register through restart only while updates are requested.
     */
    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            if (location == null) {
                return;
            }

            Logger.d(TAG, "gps location received:" + location.getLongitude() + " " + location
                    .getLatitude());

            synchronized (OBJ_LOCK) {

                if (isBetterLocation(location, mLastLocation)) {
                    Logger.d(TAG, "gps location received and was better");
                    mLastLocation = location;
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.d(TAG, "gps provider disabled");
            if (mUpdatesRequested) {
                Logger.d(TAG, "gps provider disabled but was needed");
                restart();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.d(TAG, "gps provider enabled");
            if (mUpdatesRequested) {
                Logger.d(TAG, "gps provider enabled and was needed");
                restart();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.d(TAG, "gps status changed:" + status);
            // LocationProvider.AVAILABLE = 2 | LocationProvider.OUT_OF_SERVICE = 0 | LocationProvider.TEMPORARILY_UNAVAILABLE = 1
            if (status != 1 && mUpdatesRequested) {
                // Runs for statuses 0 and 2 but not 1, so only temporary unavailability is
                // ignored.
                restart();
            }

        }
    };

    /**
     * Handles network fixes and provider events the same way gpsListener handles GPS ones.
     */
    private final LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            if (location == null) {
                return;
            }

            Logger.d(TAG, "net location received:" + location.getLongitude() + " " + location
                    .getLatitude());

            synchronized (OBJ_LOCK) {

                if (isBetterLocation(location, mLastLocation)) {
                    Logger.d(TAG, "net location received and was better");
                    mLastLocation = location;
                }
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.d(TAG, "net provider disabled");
            if (mUpdatesRequested) {
                Logger.d(TAG, "net provider disabled but was needed");
                restart();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.d(TAG, "net provider enabled");
            if (mUpdatesRequested) {
                Logger.d(TAG, "net provider enabled and was needed");
                restart();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.d(TAG, "net status changed:" + status);
            // LocationProvider.AVAILABLE = 2 | LocationProvider.OUT_OF_SERVICE = 0 | LocationProvider.TEMPORARILY_UNAVAILABLE = 1
            if (status != 1 && mUpdatesRequested) {
                restart();
            }
        }
    };

    /**
     * Location providers and their MelleTra ids
     */
    public enum GeolocationProvider {
        UNKNOWN(0),
        NETWORK(3),
        GPS(4);

        /**
         * Fixed ids: UNKNOWN 0, NETWORK 3, GPS 4.
         */
        private final int melleTraGeoId;

        GeolocationProvider(int melleTraGeoId) {
            this.melleTraGeoId = melleTraGeoId;
        }

        public int getMelleTraGeoId() {
            return melleTraGeoId;
        }
    }


    /**
     * For example, "gps" maps to GPS and gives 4; null or any other provider name gives 0.
     */
    public static int getMelleTraPositioningId(String provider) {

        return getGeolocationProvider(provider).getMelleTraGeoId();
    }


    /**
     * Each override only calls the superclass. It is registered with GPS updates and unregistered
     * in restart and pauseLocationUpdates.
     */
    private final android.location.GnssStatus.Callback statusCallback = new android.location.GnssStatus.Callback() {
        @Override
        public void onFirstFix(int ttffMillis) {
            super.onFirstFix(ttffMillis);
        }

        @Override
        public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
            super.onSatelliteStatusChanged(status);
        }

        @Override
        public void onStarted() {
            super.onStarted();
        }

        @Override
        public void onStopped() {
            super.onStopped();
        }
    };

    /**
     * Registered only between resumeLocationUpdates and pauseLocationUpdates. When at least one
     * provider is on, it requests updates again for the enabled ones without removing existing
     * registrations first; with both off it does nothing.
     */
    private final BroadcastReceiver locationSwitchStateReceiver
            = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                // Checks providers through the manager from the broadcast's context, while
                // checkProviders and requestUpdates use mLocationManager.
                final LocationManager locationManager = (LocationManager)
                        context.getSystemService(Context.LOCATION_SERVICE);

                if (locationManager != null) {
                    boolean isGpsEnabled = locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean isNetworkEnabled = locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    if (isNetworkEnabled || isGpsEnabled) {
                        List<String> enabledProviders = checkProviders();
                        requestUpdates(enabledProviders);
                    }
                }
            }
        }
    };
}
