package com.melletra.mobile.android_sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melletra.mobile.android_sdk.def.ApiDomain;

/**
 * Reads and writes flags in the app's default SharedPreferences. Each getter supplies its own
 * default for the case where the key has never been stored.
 */
public class SharedPreferencesHelper {

    // Key of the user UUID.
    public static final String UUID = "uuid";
    public static final String FIRST_LAUNCH = "firstLaunch";
    public static final String PHONE_SUPPORTED = "phoneSupported";
    public static final String ZOOM_CONSISTENT = "zoomConsistent";
    public static final String SHOW_UNSUPPORTED_PHONE_INFO = "showPhoneNotSupported";
    public static final String SHOW_MAX_HISTORY_ALERT = "showMaxHistory";
    public static final String CHOSEN_DOMAIN = "chosenDomain";

    /**
     * Add boolean value to SharedPreferences
     * @param context Context.
     * @param key String name.
     * @param b Boolean value.
     */
    public static void putBoolean(Context context, String key, Boolean b) {
        // First call the getDefaultSharedPreferences() to get the shared preferences used to
        // access the preference data file. Then call the edit() method to get an Editor object
        // that used to add and edit data in the preference files.
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mPreferencesEditor = mPreferences.edit();

        // Save the values of the file.
        mPreferencesEditor.putBoolean(key, b);
        // commit() writes to disk synchronously on the calling thread, and its success result is
        // ignored.
        mPreferencesEditor.commit();
    }

    /**
     * Add float value to SharedPreferences
     * @param context Context.
     * @param key String name.
     * @param f Float value.
     */
    public static void putFloat(Context context, String key, float f) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mPreferencesEditor = mPreferences.edit();

        mPreferencesEditor.putFloat(key, f);
        mPreferencesEditor.commit();
    }

    /**
     * Add int value to SharedPreferences
     * @param context Context.
     * @param key String name.
     * @param i Int value.
     */
    public static void putInt(Context context, String key, int i) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mPreferencesEditor = mPreferences.edit();

        mPreferencesEditor.putInt(key, i);
        mPreferencesEditor.commit();
    }

    /**
     * Add String value to SharedPreferences
     * @param context Context.
     * @param key String name.
     * @param v String object.
     */
    public static void putString(Context context, String key, String v) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mPreferencesEditor = mPreferences.edit();

        mPreferencesEditor.putString(key, v);
        mPreferencesEditor.commit();
    }


    /**
     * Method to get a boolean value from SharedPreferences.
     * @param context Context.
     * @param key String name.
     * @param def Default boolean value.
     * @return boolean object.
     */
    public static boolean getBoolean(Context context, String key, boolean def) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mPreferences.getBoolean(key, def);
    }

    /**
     * Getter for user's UUID.
     * @param context Context.
     * @return  String object with UUID.
     */
    public static String getUuid(Context context){
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This returns null until setUuid has been called.
        return mPreferences.getString(UUID, null);
    }

    /**
     * Checks in preferences if this is a first launch.
     * @param context Context.
     * @return boolean object.
     */
    public static boolean isFirstLaunch(Context context){
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is true, so a fresh install counts as a first launch until
        // setIsFirstLaunch(false) is stored.
        return mPreferences.getBoolean(FIRST_LAUNCH,true);
    }

    /**
     * Checks in preferences if user's phone is supported to use SDK.
     * @param context Context.
     * @return  boolean object.
     */
    public static boolean isPhoneSupported(Context context){
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is false, so a phone counts as unsupported until a positive status has been
        // saved.
        return mPreferences.getBoolean(PHONE_SUPPORTED,false);
    }

    /**
     * Checks the zoom consistency during scanning.
     * @param context Context.
     * @return  boolean object.
     */
    public static boolean isZoomConsistent(Context context){
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is true, so zoom is treated as consistent until the opposite has been
        // recorded.
        return mPreferences.getBoolean(ZOOM_CONSISTENT,true);
    }

    /**
     * Setter for First Launch setting.
     * @param context Context.
     * @param isFirstLaunch boolean of the device being used for the first time.
     */
    public static void setIsFirstLaunch(Context context, boolean isFirstLaunch){
        putBoolean(context, FIRST_LAUNCH, isFirstLaunch);
    }

    /**
     * Setter for phone supported status.
     * @param context Context.
     * @param phoneSupported boolean for phone being supported.
     */
    public static void setPhoneSupportedStatus(Context context, boolean phoneSupported){
        putBoolean(context, PHONE_SUPPORTED, phoneSupported);
    }

    /**
     * Setter for max scan history alert flag.
     * @param context Context.
     * @param value boolean.
     */
    public static void setShowMaxHistoryAlert(Context context, boolean value){
        putBoolean(context, SHOW_MAX_HISTORY_ALERT, value);
    }

    /**
     * Setter for unsupported phone information flag.
     * @param context Context.
     * @param value boolean.
     */
    public static void setUnsupportedPhoneInfoStatus(Context context, boolean value){
        putBoolean(context, SHOW_UNSUPPORTED_PHONE_INFO, value);
    }

    /**
     * Method to set a new UUID.
     * @param context Context.
     * @param uuid String with the new UUID.
     */
    public static void setUuid(Context context, String uuid){
        putString(context, UUID, uuid);
    }

    /**
     * Sets the zoom consistency value.
     * @param context Context.
     * @param isConsistent boolean.
     */
    public static void setZoomConsistency(Context context, boolean isConsistent){
        putBoolean(context, ZOOM_CONSISTENT, isConsistent);
    }

    /**
     * Retrieves the setting for showing an alert about max scan history
     * saved on the device.
     * @param context Context.
     * @return true or false.
     */
    public static boolean showMaxHistoryAlert(Context context){
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is true, so the alert is shown until it is turned off.
        return mPreferences.getBoolean(SHOW_MAX_HISTORY_ALERT, true);
    }

    /**
     * Retrieves the setting for showing the unsupported phone information.
     * @param context Context.
     * @return true or false.
     */
    public static boolean showUnsupportedPhoneInfo(Context context){
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is true, so the unsupported-phone information is shown until it is turned
        // off.
        return mPreferences.getBoolean(SHOW_UNSUPPORTED_PHONE_INFO, true);
    }

    /**
     * The API domain chosen and stored; production when none is stored.
     * @param context Context.
     * @return the domain.
     */
    public static ApiDomain getChosenDomain(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return ApiDomain.valueOf(mPreferences.getString(CHOSEN_DOMAIN, ApiDomain.PRODUCTION.name()));
    }
}
