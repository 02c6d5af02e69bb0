/*
 * Carries the app version, auth value, phone number and uuid, which subclasses extend, and
 * serialises itself to JSON with Gson under the snake_case names set by the annotations.
 */
package com.norlavio.datamodel;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class IntegrityData {
    @SerializedName("app_version")
    public String appVersion;
    @SerializedName("auth")
    public String auth;
    @SerializedName("phone_number")
    public String phoneNumber;
    @SerializedName("uuid")
    public String uuid;

    public IntegrityData() {
    }

    public IntegrityData(String appVersion, String auth, String phoneNumber, String uuid) {
        this.appVersion = appVersion;
        this.auth = auth;
        this.phoneNumber = phoneNumber;
        this.uuid = uuid;
    }

    /**
     * Gson reflects on the runtime class, so subclass fields such as positions or language also
     * appear in the output.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
