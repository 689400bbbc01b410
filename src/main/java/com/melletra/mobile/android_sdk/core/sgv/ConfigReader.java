/*
 * Decodes an extended id into integer parameters locally, then wraps them in a version-specific
 * parameters object. decodeExtendedId strips ten characters from each end, and decodeParamString
 * reads the map type from the first two characters. getConfig then gives the field map used to
 * decode the whole string. getEncodedParams dispatches on the first decoded value, which every map
 * decodes with the same leading entry of 10 used for the type.
 */
package com.melletra.mobile.android_sdk.core.sgv;

import com.melletra.mobile.android_sdk.core.decoding.ContentEncoder;
import com.melletra.mobile.android_sdk.core.decoding.EncodingFormat;
import com.melletra.mobile.android_sdk.core.decoding.ParameterException;

public class ConfigReader {
    /*
        Read map configuration and encoded params from extended id without network communication.
     */


    public static int[] decodeExtendedId(String id) {
        if (id != null) {
            String parameters;
            try {
                // An id shorter than 20 characters makes the end index fall below the start, so
                // this throws and null is returned. An id of exactly 20 characters gives an empty
                // string, which fails later in decodeParamString and also yields null.
                parameters=id.substring(10,id.length()-10);
            }catch (IndexOutOfBoundsException e) {
                return null;
            }
            return decodeParamString(parameters);
        } else {
            return null;
        }
    }

    public static int[] decodeParamString(String paramString) {
        int[] params = null;

        if (paramString != null) {

            ContentEncoder enc = new ContentEncoder(EncodingFormat.QR_LIMITED_ALPHANUMERIC);

            try {
                // Only the first two characters are decoded, with a single-entry map, to pick the
                // field map for the full string.
                int type = enc.decode(paramString.substring(0, 2), new int[]{10})[0];

                int paramMap[] = getConfig(type);

                // An unknown type makes getConfig return null, so params stays null and null is
                // returned without any stack trace.
                if(paramMap!=null) {
                    params = enc.decode(paramString, paramMap);
                }
            } catch (ParameterException pe) {
                // Both catch blocks print the trace and return null, so callers see the same null
                // for a bad type, a short string or a decoding failure.
                pe.printStackTrace();
                return null;
            }
            catch(Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return params;
    }


    /**
     * Types 4 and 7 use identical maps, and any type not listed returns null.
     */
    public static int[] getConfig(int mapConfig) {
        switch(mapConfig) {
            case 1:
                return new int[] {10, 3, 3, 3, 3, 7, 10, 6};
            case 4:
                return new int[] {10, 8, 6, 8, 5, 8, 8};
            case 6:
                return new int[] {10, 8};
            case 7:
                return new int[] {10, 8, 6, 8, 5, 8, 8};
            case 8:
                return new int[] {10, 8, 6, 8, 5, 8, 8, 3};
            case 9:
                return new int[] {10, 8, 6, 8, 6, 8, 8, 1, 4};
        }
        return null;
    }

    public static EncodedParams getEncodedParams(int[] decoded) {
        // decoded must be non-null and non-empty, or this throws; an unlisted first value returns
        // null.
        switch(decoded[0]) {
            case 1:
                return new Sgv1EncodedParams(decoded);
            case 4:
                return new Sgv4EncodedParams(decoded);
            case 6:
                return new Sgv6EncodedParams(decoded);
            case 7:
                return new Sgv7EncodedParams(decoded);
            case 8:
                return new Sgv8EncodedParams(decoded);
            case 9:
                return new Sgv9EncodedParams(decoded);
            default:
                return null;
        }


    }
}
