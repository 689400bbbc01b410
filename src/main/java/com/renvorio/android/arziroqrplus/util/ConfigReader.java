package com.renvorio.android.arziroqrplus.util;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's settings file, bundled in assets, once per process.
 */
public final class ConfigReader {

    public static final String FILE_NAME = "app_config.json";

    private static JsonObject config;

    private ConfigReader() {
    }

    public static synchronized void load(Context context) {
        if (config != null) {
            return;
        }
        try (Reader reader = new InputStreamReader(context.getAssets().open(FILE_NAME), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("The settings file " + FILE_NAME + " cannot be read", e);
        }
    }
}
