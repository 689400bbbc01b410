/*
 * Collects named request bodies into a map for an OkHttp multipart upload. Scalar values become
 * text/plain bodies from their string form, while byte arrays keep a given content type. Arrays
 * are spread over indexed keys such as key[0] and key[1]. Each add returns what HashMap.put
 * returns, which is the body previously stored under that key, or null. build hands back the live
 * map itself rather than a copy.
 */
package com.melletra.mobile.android_sdk.network;

import com.melletra.mobile.android_sdk.core.FPoint;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PartMapBuilder {

    /**
     * A repeated key replaces the earlier body, and iteration order is not defined.
     */
    private Map<String, RequestBody> partMap;
    private final String IMAGE_CONTENT_TYPE = "image/jpeg";

    public PartMapBuilder() {
        this.partMap = new HashMap<>();
    }

    /**
     * A non-null return means an existing part under this key was overwritten.
     */
    public RequestBody add(String key, RequestBody value) {
        return partMap.put(key, value);
    }

    public RequestBody add(String key, String value) {
        return partMap.put(key, RequestBody.create(MediaType.parse("text/plain"), value));
    }

    /**
     * String.valueOf produces text such as 7 to "7", 1.5f to "1.5" and true to "true".
     */
    public RequestBody add(String key, int value) {
        return partMap.put(key, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(value)));
    }

    public RequestBody add(String key, float value) {
        return partMap.put(key, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(value)));
    }

    public RequestBody add(String key, long value) {
        return partMap.put(key, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(value)));
    }

    public RequestBody add(String key, boolean value) {

        return partMap.put(key, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(value)));
    }

    /**
     * The boxed overloads call toString, so a null value throws NullPointerException, unlike the
     * primitive overloads.
     */
    public RequestBody add(String key, Integer value) {
        return partMap.put(key, RequestBody.create(MediaType.parse("text/plain"), value.toString()));
    }

    public RequestBody add(String key, Float value) {
        return partMap.put(key, RequestBody.create(MediaType.parse("text/plain"), value.toString()));
    }

    public RequestBody add(String key, Double value) {
        return partMap.put(key, RequestBody.create(MediaType.parse("text/plain"), value.toString()));
    }

    public RequestBody add(String key, Long value) {
        return partMap.put(key, RequestBody.create(MediaType.parse("text/plain"), value.toString()));
    }

    public RequestBody add(String key, Boolean value) {
        return partMap.put(key, RequestBody.create(MediaType.parse("text/plain"), value.toString()));
    }

    /**
     * Key "ids" with three bodies writes ids[0], ids[1] and ids[2]. If ids[1] already held a body,
     * that body is returned after being replaced, and ids[2] is never added. An empty array adds
     * nothing and returns null.
     */
    public RequestBody add(String key, RequestBody[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i]);
            if (rb != null) {
                return rb;
            }
        }
        return null;
    }

    /**
     * Each element goes through add(String, String), with the same early return on the first
     * overwritten key.
     */
    public RequestBody add(String key, String[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i]);
            if (rb != null) {
                return rb;
            }
        }
        return null;
    }

    /**
     * Each typed array overload resolves to its scalar overload per element and stops at the first
     * key that already had a value.
     */
    public RequestBody add(String key, int[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i]);
            if (rb != null) {
                return rb;
            }
        }
        return null;
    }

    public RequestBody add(String key, float[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i]);
            if (rb != null) {
                return rb;
            }
        }
        return null;

    }

    public RequestBody add(String key, double[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i]);
            if (rb != null) {
                return rb;
            }
        }
        return null;
    }

    public RequestBody add(String key, long[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i]);
            if (rb != null) {
                return rb;
            }
        }
        return null;

    }

    public RequestBody add(String key, boolean[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i]);
            if (rb != null) {
                return rb;
            }
        }
        return null;

    }

    public RequestBody add(String key, Integer[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i]);
            if (rb != null) {
                return rb;
            }
        }
        return null;

    }

    public RequestBody add(String key, Float[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i]);
            if (rb != null) {
                return rb;
            }
        }
        return null;

    }

    public RequestBody add(String key, Double[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i]);
            if (rb != null) {
                return rb;
            }
        }
        return null;

    }

    public RequestBody add(String key, Long[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i]);
            if (rb != null) {
                return rb;
            }
        }
        return null;

    }

    public RequestBody add(String key, Boolean[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i]);
            if (rb != null) {
                return rb;
            }
        }
        return null;

    }

    /**
     * Each element is turned into text with toString, so a null element throws
     * NullPointerException.
     */
    public RequestBody add(String key, Object[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            rb = add(key + "[" + i + "]", values[i].toString());
            if (rb != null) {
                return rb;
            }
        }
        return null;

    }

    /**
     * Each point takes two keys, x at index 2i and y at index 2i+1; for example, the point at
     * index 1 fills key[2] and key[3]. Adding stops at the first key that already held a body.
     */
    public RequestBody add(String key, FPoint[] values) {
        RequestBody rb = null;
        for (int i = 0; i < values.length; i++) {
            FPoint point = values[i];
            rb = add(key + "[" + (i * 2) + "]", point.getX());
            if (rb != null) {
                return rb;
            }
            rb = add(key + "[" + (i * 2 + 1) + "]", point.getY());
            if (rb != null) {
                return rb;
            }
        }
        return null;

    }


    /**
     * Entries are added in the iteration order of the given map's key set, and adding stops at the
     * first key that was already present.
     */
    public RequestBody add(final Map<String, String> stringMap) {
        RequestBody rb = null;
        for (String key : stringMap.keySet()) {
            rb = add(key, stringMap.get(key));
            if (rb != null) {
                return rb;
            }
        }
        return null;

    }

    /**
     * The content type string is parsed by MediaType.parse, so the caller controls the part's type
     * instead of the text/plain default.
     */
    public RequestBody addByteArray(String key, byte[] bytes, String contentType) {
        return add(key, RequestBody.create(MediaType.parse(contentType), bytes));
    }

    public RequestBody addJpeg( byte[] bytes) {
        // The key carries embedded quote characters around a filename attribute. A header writer
        // that wraps the key in quotes therefore produces a part named image with filename
        // image.jpg.
        return add("image\"; filename=\"image.jpg", RequestBody.create(MediaType.parse(IMAGE_CONTENT_TYPE), bytes));
    }


    /**
     * The same map instance is returned each time, so adds made after build still change what the
     * caller holds.
     */
    public Map<String, RequestBody> build() {
        return this.partMap;
    }

}
