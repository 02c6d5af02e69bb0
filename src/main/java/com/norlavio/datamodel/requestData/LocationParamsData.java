/*
 * Location request parameters: the phone, version, uuid, auth and integrity fields of
 * RequestDataModel, plus the positions object serialised as "positions".
 */
package com.norlavio.datamodel.requestData;

import com.google.gson.annotations.SerializedName;
import com.norlavio.datamodel.Positions;

public class LocationParamsData extends RequestDataModel {
    @SerializedName("positions")
    public Positions positions;

    public LocationParamsData(String phoneNumber, Positions positions, String appVersion, String uuid, String auth, String integrity) {
        super(phoneNumber, appVersion, uuid, auth, integrity);
        this.positions = positions;
    }

    /**
     * Without auth and integrity, both inherited fields remain null.
     */
    public LocationParamsData(String phoneNumber, Positions positions, String appVersion, String uuid) {
        super(phoneNumber, appVersion, uuid);
        this.positions = positions;
    }
}
