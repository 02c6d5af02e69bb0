/*
 * Integrity payload that adds a language field, serialised as "language" and preset to "en" unless
 * changed after construction.
 */
package com.norlavio.datamodel;

import com.google.gson.annotations.SerializedName;

public class VerificationIntegrityData extends IntegrityData{
    @SerializedName("language")
    public String language = "en";

    public VerificationIntegrityData(String appVersion, String auth, String phoneNumber, String uuid) {
        super(appVersion, auth, phoneNumber, uuid);
    }
}
