/*
 * Models a set of custom prefixes, each mapped to an API name, a code space and a regex for
 * parsing codes under that prefix, and carries them through Gson and Java serialization.
 * setPrefixes stores a lowercased copy of the map, and the field declares its own Gson adapter for
 * the same map. getPrefixToPatternMap flattens the map to prefix-to-pattern strings. Params and
 * Regex start with defaults, which stay in place for any key missing from the JSON.
 */
package com.melletra.mobile.android_api.model.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.melletra.mobile.android_api.model.CustomPrefixRegexAdapterFactory;
import com.melletra.mobile.android_api.model.LowercaseMapTypeAdapterFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CustomPrefixes implements Serializable {
    @Expose
    @SerializedName("format")
    private int format;

    @Expose
    @JsonAdapter(LowercaseMapTypeAdapterFactory.class)
    @SerializedName("prefixes")
    private Map<String, Params> prefixes;

    /**
     * Returns a new map with every key lowercased in the root locale, as the adapter and the route
     * lookup do; when two keys differ only by case, the one iterated last wins.
     */
    private synchronized Map<String, Params> lowercaseKeys(Map<String, Params> prefixes) {
        Map<String, Params> res = new HashMap<>();
        for (Map.Entry<String, Params> entry : prefixes.entrySet()) {
            res.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
        }
        return res;
    }

    public Map<String, String> getPrefixToPatternMap() {
        Map<String, String> res = new HashMap<>();
        // prefixes must already be set, because a null map throws NullPointerException here, as
        // does a Params whose regex was set to null. Keys are copied as stored, so they are
        // lowercase after setPrefixes.
        for (Map.Entry<String, Params> entry : prefixes.entrySet()) {
            String pattern = entry.getValue().getRegex().getPattern();
            res.put(entry.getKey(), pattern);
        }

        return res;
    }

    public int getFormat() {
        return format;
    }

    /**
     * Returns the stored map itself, so changes made through it skip the lowercasing done in
     * setPrefixes.
     */
    public Map<String, Params> getPrefixes() {
        return prefixes;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setPrefixes(Map<String, Params> prefixes) {
        // Stores a new lowercased copy rather than the caller's map, so later changes to the
        // argument are not seen here.
        this.prefixes = lowercaseKeys(prefixes);
    }

    public static class Params implements Serializable {
        @Expose
        @SerializedName("api")
        private String api;

        @Expose
        @SerializedName("code_space")
        private String codeSpace;

        @Expose
        @JsonAdapter(CustomPrefixRegexAdapterFactory.class)
        @SerializedName("regex")
        private Regex regex = new Regex();

        public String getApi() {
            return api;
        }

        public String getCodeSpace() {
            return codeSpace;
        }

        public Regex getRegex() {
            return regex;
        }

        public void setApi(String api) {
            this.api = api;
        }

        public void setCodeSpace(String codeSpace) {
            this.codeSpace = codeSpace;
        }

        public void setRegex(Regex regex) {
            this.regex = regex;
        }
    }

    public static class Regex implements Serializable {
        /**
         * With the default pattern, group 1 is the part before an optional slash and group 2 is
         * the optional word after it, which matches the defaults of idGroup and customKeyGroup.
         * For "abc-1/XY", group 1 is "abc-1" and group 2 is "XY"; for "abc", group 2 is null.
         */
        @Expose
        @SerializedName("pattern")
        private String pattern = "^([a-zA-Z0-9_-]+)(?:/([\\w]+)?[/]?)?$";

        @Expose
        @SerializedName("id_group")
        private int idGroup = 1;

        @Expose
        @SerializedName("custom_key_group")
        private int customKeyGroup = 2;

        public int getCustomKeyGroup() {
            return customKeyGroup;
        }

        public int getIdGroup() {
            return idGroup;
        }

        public String getPattern() {
            return pattern;
        }

        public void setCustomKeyGroup(int customKeyGroup) {
            this.customKeyGroup = customKeyGroup;
        }

        public void setIdGroup(int idGroup) {
            this.idGroup = idGroup;
        }

        public void setPattern(String pattern) {
            this.pattern = pattern;
        }
    }
}
