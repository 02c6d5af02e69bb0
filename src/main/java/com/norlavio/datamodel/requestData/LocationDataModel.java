/*
 * Location-report request: the JSON-RPC envelope plus a LocationParamsData serialised under
 * "params". The constructors differ in whether the id is supplied and whether auth and integrity
 * are set.
 */
package com.norlavio.datamodel.requestData;

import com.google.gson.annotations.SerializedName;
import com.norlavio.datamodel.Positions;

public class LocationDataModel extends BaseDataModel {
    @SerializedName("params")
    public LocationParamsData params;

    public LocationDataModel() {
        super();
    }

    /**
     * The implicit super() still generates a random id, which is then replaced by the given one.
     */
    public LocationDataModel(String id, String phoneNumber, Positions positions, String appVersion, String method, String uuid, String auth, String integrity) {
        params = new LocationParamsData(phoneNumber, positions, appVersion, uuid, auth, integrity);

        this.id = id;
        this.method = method;
    }

    public LocationDataModel(String phoneNumber, Positions positions, String appVersion, String method, String uuid, String auth, String integrity) {
        super(method);

        params = new LocationParamsData(phoneNumber, positions, appVersion, uuid, auth, integrity);
    }

    /**
     * auth and integrity stay null here.
     */
    public LocationDataModel(String phoneNumber, Positions positions, String appVersion, String method, String uuid) {
        super(method);

        params = new LocationParamsData(phoneNumber, positions, appVersion, uuid);
    }
}
