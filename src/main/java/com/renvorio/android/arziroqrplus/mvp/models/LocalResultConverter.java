/*
 * Turns a scan's result into JSON text and back with Gson, with null staying null both ways.
 * Values declared as EncodedParams or MatcherResultBase go through TypedAdapter, which wraps each
 * one in an object naming its runtime class. A subclass such as Sgv4EncodedParams therefore reads
 * back as that subclass rather than as the declared type.
 */
package com.renvorio.android.arziroqrplus.mvp.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;
import com.melletra.mobile.android_sdk.def.MatcherResultBase;

import java.lang.reflect.Type;

/**
 * Stores a scan's result as JSON. The decoded parameters and the matcher result are written with
 * their own class, so they read back as what was saved.
 */
public final class LocalResultConverter {
    /**
     * Has no adapters, so TypedAdapter can write and read the wrapped value with it without
     * calling itself again.
     */
    private static final Gson PLAIN = new Gson();
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(EncodedParams.class, new TypedAdapter())
            .registerTypeAdapter(MatcherResultBase.class, new TypedAdapter())
            .create();

    private LocalResultConverter() {
    }

    private static final class TypedAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {
        @Override
        public JsonElement serialize(Object src, Type type, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            // Example: a Sgv9EncodedParams becomes {"class": its full class name, "value": its own
            // fields}.
            json.addProperty("class", src.getClass().getName());
            json.add("value", PLAIN.toJsonTree(src));
            return json;
        }

        @Override
        public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            JsonObject object = json.getAsJsonObject();
            try {
                // A class name that no longer loads ends the read with a JsonParseException.
                return PLAIN.fromJson(object.get("value"), Class.forName(object.get("class").getAsString()));
            } catch (ClassNotFoundException e) {
                throw new JsonParseException(e);
            }
        }
    }

    public static String toString(LocalResultBean bean) {
        return bean == null ? null : GSON.toJson(bean);
    }

    public static LocalResultBean fromString(String value) {
        return value == null ? null : GSON.fromJson(value, LocalResultBean.class);
    }
}
