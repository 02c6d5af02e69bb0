/*
 * Adds a positions list to the integrity fields, so toJsonString writes it under "positions"
 * alongside the inherited fields.
 */
package com.norlavio.datamodel;

import com.google.gson.annotations.SerializedName;

public class LocationIntegrityData extends IntegrityData{
    @SerializedName("positions")
    public Positions positions;

    public LocationIntegrityData(Positions positions, String appVersion, String auth, String phoneNumber, String uuid) {
        super(appVersion, auth, phoneNumber, uuid);
        this.positions = positions;
    }
}
