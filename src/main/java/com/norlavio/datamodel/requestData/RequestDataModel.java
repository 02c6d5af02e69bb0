/*
 * Common request parameters with snake_case JSON names, shared through inheritance by the location
 * and verification params; the constructors set either three fields or all five.
 */
package com.norlavio.datamodel.requestData;

import com.google.gson.annotations.SerializedName;

public class RequestDataModel {
    @SerializedName("phone_number")
    public String phoneNumber;

    @SerializedName("app_version")
    public String appVersion;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("auth")
    public String auth;

    @SerializedName("integrity")
    public String integrity;

    /**
     * Leaves every field null.
     */
    public RequestDataModel() {
    }

    public RequestDataModel(String phoneNumber, String appVersion, String uuid) {
        this.phoneNumber = phoneNumber;
        this.appVersion = appVersion;
        this.uuid = uuid;
    }

    /**
     * For location requests, integrity holds the HMAC key until DataHelper.sendLocations replaces
     * it with the signature.
     */
    public RequestDataModel(String phoneNumber, String appVersion, String uuid, String auth, String integrity) {
        this.phoneNumber = phoneNumber;
        this.appVersion = appVersion;
        this.uuid = uuid;
        this.auth = auth;
        this.integrity = integrity;
    }
}
