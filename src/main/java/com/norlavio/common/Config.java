/*
 * App-wide settings: a fixed America/Los_Angeles time zone, writable debug and reporting flags, a
 * key, and an application ID.
 */
package com.norlavio.common;

import java.util.TimeZone;

public class Config {
    public static final TimeZone CONFERENCE_TIMEZONE = TimeZone.getTimeZone("America/Los_Angeles");

    public static boolean DEBUG = false;
    public static boolean USE_HOCKEYAPP = false;
    public static String HOCKEY_APP_KEY;
    public static final String ApplicationID = "VDPL";
}
