package com.ixvera.emergency.util;

import android.net.Uri;

public class UrlParserUtil {
    public static final String KEY_USER_ID = "userId";

    private static final String TAG = "UrlParserUtil";

    /**
     * Splits on /, &, ?, # and +, so each query pair becomes its own segment.
     */
    private static final String URL_SPLITS = "\\/|\\&|\\?|\\#|\\+";
    private static final String URL_EQUAL = "=";

    public static String getEncodedAuthority(String url) {
        Uri uri = Uri.parse(url);
        return uri.getEncodedAuthority();
    }

    public static String getUserId(String preUrl) {
        String result = null;
        try {
            String[] splits = preUrl.split(URL_SPLITS);
            for (String segment : splits) {
                // The last "userId=" pair wins. A null url or an empty value throws, and the catch
                // returns the value found so far, possibly null.
                if (segment.startsWith(KEY_USER_ID + URL_EQUAL)) {
                    result = segment.split(URL_EQUAL)[1];
                }
            }
        } catch (Exception e) {
            // malformed url: keep whatever was found so far
        }
        return result;
    }

    public static String getQuery(String preUrl, String userId) {
        return preUrl + userId;
    }
}
