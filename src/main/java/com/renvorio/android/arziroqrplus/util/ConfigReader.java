package com.renvorio.android.arziroqrplus.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melletra.mobile.android_api.model.common.CustomPrefixes;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's settings file, bundled in assets, once per process. A system property
 * "app.config.KEY" stands in for the file's KEY, so that a run or a test can point the app's
 * servers at this machine.
 */
public final class ConfigReader {

    public static final String FILE_NAME = "app_config.json";

    private static JsonObject config;

    private ConfigReader() {
    }

    public static synchronized void load(Context context) {
        // Reads once per process. Later calls return at once, whatever context they pass.
        if (config != null) {
            return;
        }
        // Read as UTF-8. An unreadable file, or one whose top level is not an object, throws, so
        // the app never runs with half a config.
        try (Reader reader = new InputStreamReader(context.getAssets().open(FILE_NAME), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("The settings file " + FILE_NAME + " cannot be read", e);
        }
    }

    /** A setting of the file, or of the system property that stands in for it. */
    public static String getString(String key) {
        String value = System.getProperty("app.config." + key);
        // The property wins even when empty. Without it, load must have run and the file must hold
        // the key.
        return value != null ? value : config.get(key).getAsString();
    }

    /** The custom code prefixes and the API routes they lead to. */
    public static CustomPrefixes getCustomPrefixes() {
        // A new object is parsed on each call. With no "customPrefixes" key, Gson gives null.
        return new Gson().fromJson(config.get("customPrefixes"), CustomPrefixes.class);
    }
}
