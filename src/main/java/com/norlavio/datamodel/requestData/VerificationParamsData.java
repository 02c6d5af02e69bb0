package com.norlavio.datamodel.requestData;

/**
 * The params of a verification request: the identity fields alone.
 */
public class VerificationParamsData extends RequestDataModel {
    /**
     * Passes all five identity fields on to the base class.
     */
    public VerificationParamsData(String phoneNumber, String appVersion, String uuid, String auth, String integrity) {
        super(phoneNumber, appVersion, uuid, auth, integrity);
    }

    /**
     * Leaves auth and integrity to the base class's three-argument form.
     */
    public VerificationParamsData(String phoneNumber, String appVersion, String uuid) {
        super(phoneNumber, appVersion, uuid);
    }
}
