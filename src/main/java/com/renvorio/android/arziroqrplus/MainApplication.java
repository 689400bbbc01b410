package com.renvorio.android.arziroqrplus;

import android.app.Application;
import android.content.Context;

import androidx.room.Room;

import com.amplitude.api.Amplitude;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.storage.AppDatabase;
import com.renvorio.android.arziroqrplus.util.ConfigReader;

import java.util.UUID;

/**
 * The application: holds what the screens share and sets up the install on the splash's flow.
 */
public class MainApplication extends Application {

    /** The key that the terms dialog's accept button stores. */
    public static final String TERMS_WARNING_DIALOG_SHOWN_BEFORE = "TERMS_WARNING_DIALOG_SHOWN_BEFORE";

    /** The scan history, opened once for the whole process. */
    public AppDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before any screen starts, since initialize and the network calls read its keys.
        ConfigReader.load(this);
        // The screens read and trim the history on the main thread.
        database = Room.databaseBuilder(this, AppDatabase.class, AppDatabase.NAME)
                .allowMainThreadQueries()
                .build();
    }

    /** The terms dialog shows until its accept button has been tapped once. */
    public static boolean shouldShowTermsDialog(Context context) {
        // A missing key counts as not yet accepted.
        return !SharedPreferencesHelper.getBoolean(context, TERMS_WARNING_DIALOG_SHOWN_BEFORE, false);
    }

    /**
     * Runs on every pass of the splash flow: the install id is set once, when it is missing, and
     * the analytics report to the server of the settings file.
     */
    public void initialize() {
        // Kept once set, so the install id that request headers carry stays the same across
        // launches.
        if (SharedPreferencesHelper.getUuid(this) == null) {
            SharedPreferencesHelper.setUuid(this, UUID.randomUUID().toString());
        }
        Amplitude.getInstance()
                .initialize(this, ConfigReader.getString("amplitudeApiKey"))
                .setServerUrl(ConfigReader.getString("amplitudeServerUrl"));
    }
}
