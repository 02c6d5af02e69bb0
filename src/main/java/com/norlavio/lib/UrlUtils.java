/*
 * Checks whether a string looks like a web address and resolves relative paths against a base URL.
 */
package com.norlavio.lib;

import android.util.Patterns;

public class UrlUtils {

    private static final String HTTP_PROTOCOL = "http";

    public static boolean isWebUrl(String str) {
        if (str != null && str.length() != 0) {
            return PatternUtils.isMatch(str, Patterns.WEB_URL.pattern());
        }

        return false;
    }

    public static String appendToBaseURL(String baseURL, String input) {

        if (input == null) {
            return "";
        }

        // Any input starting with "http", which includes "https", is treated as absolute and
        // returned as is. Otherwise "x/" and "a.png" give "x/a.png", and empty or null input gives
        // an empty string.
        if (input.startsWith(HTTP_PROTOCOL)) {
            return input;
        }

        if (input.length() != 0) {
            return String.format("%s%s", baseURL, input);
        }

        return "";
    }

}
