/*
 * Verification request: the JSON-RPC envelope with VerificationParamsData under "params", as sent
 * by DataHelper's sendPhoneNumber, getDriverInfo and triggerContactProcess. The constructor
 * variants mirror LocationDataModel without positions.
 */
package com.norlavio.datamodel.requestData;

import com.google.gson.annotations.SerializedName;

public class VerificationDataModel extends BaseDataModel {
    @SerializedName("params")
    public VerificationParamsData params;

    public VerificationDataModel() {
        super();
    }

    /**
     * The implicit super() assigns a random id first; the supplied id then overwrites it.
     */
    public VerificationDataModel(String id, String phoneNumber, String appVersion, String method, String uuid, String auth, String integrity) {
        params = new VerificationParamsData(phoneNumber, appVersion, uuid, auth, integrity);

        this.id = id;
        this.method = method;
    }

    public VerificationDataModel(String phoneNumber, String appVersion, String method, String uuid, String auth, String integrity) {
        super(method);

        params = new VerificationParamsData(phoneNumber, appVersion, uuid, auth, integrity);
    }

    /**
     * auth and integrity are not passed here.
     */
    public VerificationDataModel(String phoneNumber, String appVersion, String method, String uuid) {
        super(method);

        params = new VerificationParamsData(phoneNumber, appVersion, uuid);
    }
}
