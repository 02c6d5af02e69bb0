/*
 * Tests whether the entire source matches the regex; invalid patterns and null arguments give
 * false instead of throwing.
 */
package com.norlavio.lib;

import java.util.regex.Pattern;

public class PatternUtils {

    public static boolean isMatch(String source, String pattern)
    {
        try {
            return Pattern.compile(pattern).matcher(source).matches();
        }
        catch (RuntimeException e) {}

        return false;
    }
}
