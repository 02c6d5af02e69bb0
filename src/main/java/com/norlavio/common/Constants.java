/*
 * Shared string keys and names for tokens, user and driver fields, location files, visibility and
 * location states, plus a helper that reads the device's Android ID. Every member is a plain
 * constant except getDeviceId, which is the only one that calls the platform.
 */
package com.norlavio.common;

import android.provider.Settings;

import com.norlavio.core.AppContext;

public class Constants {
    public static final String KEY_AUTHENTICATION = "Authentication";

    public static final String LOCATION_FILE_NAME = "rawData";
    public static final String ANALYZED_LOCATION_FILE_NAME = "cache";
    public static final String TEMPORARY_LOCATION_FILE_NAME = "cacheTemp";
    public static final String LOCATION_DIRECTORY_NAME = "locations";

    public static final String USER_TOKEN = "UserToken";
    public static final String USER_REFRESH_TOKEN = "UserResreshToken";

    public static final String VERSION = "Version";
    /**
     * Held as a String, so its leading zeros are kept exactly as written.
     */
    public static final String CUSTOM_ERROR_CODE_TOKEN_EXPIRE = "00010";

    public static final String PHONE_MASK = "(999) 999 - 9999";
    public static final String USER_PROFILE_TITLE = "USER PROFILE";

    public static final String USER_ID = "UserID";
    public static final String USER_NAME = "UserName";
    public static final String USER_EMAIL = "UserEmail";

    public static final String REGISTERED = "registered";
    public static final String DRIVER_NAME = "driverName";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String COMPANY_NAME = "companyName";
    public static final String INTEGRITY_KEY = "integrityKey";
    public static final String SMS_SENT = "smsSent";
    public static final String RESEND = "resend";
    /**
     * INVISIBLE and VISIBLE are lower-case text values, not the integer visibility constants of
     * View.
     */
    public static final String INVISIBLE = "invisible";
    public static final String VISIBLE = "visible";
    public static final String LOCATION_STATE = "locationState";
    public static final String CURRENT_STATE = "currentState";
    public static final String PREVIOUS_STATE = "previousState";
    public static final String LAST_LOCATION_STATE = "lastLocationState";
    public static final String ID = "id";
    public static final String LOCATION_DISABLED = "LocationDisabled";
    public static final String TRACTOR_UNIT_NO = "tractorUnitNo";

    public static final String AUTH = "auth";
    public static final String DEVICE_CODE = "DeviceCode";

    public static final String UNKNOWN_MANUFACTURER = "unknown";

    /**
     * Reads the ANDROID_ID secure setting through the content resolver of
     * AppContext.getLoadedInstance(), so the result depends on that instance being available at
     * call time. Each call queries the setting again, because nothing is cached here.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(AppContext.getLoadedInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
