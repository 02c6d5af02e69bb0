/*
 * Parsed JSON-RPC response whose "result" object holds the outcome; toString flattens the envelope
 * and selected result fields into a single readable line.
 */
package com.norlavio.datamodel.responseData;

import com.google.gson.annotations.SerializedName;

/**
 * ResponseDataModel object, extends BaseResponseDataModel and contains result
 */
public class ResponseDataModel extends BaseResponseDataModel {

    @SerializedName("result")
    public ResponseResultDataModel result;

    @Override
    public String toString() {
        // result must be non-null here: its fields are read without a check, so a response lacking
        // "result" makes toString throw NullPointerException.
        StringBuilder builder = new StringBuilder();

        builder.append("id: ");
        builder.append(id);
        builder.append(", jsonic: ");
        builder.append(jsonrpc);
        builder.append(", errorCode: ");
        builder.append(result.errorCode);
        builder.append(", errorMessage: ");
        builder.append(result.errorMessage);
        builder.append(", smsStatus: ");
        builder.append(result.smsStatus);
        builder.append(", driverName: ");
        builder.append(result.driverName);
        builder.append(", companyName: ");
        builder.append(result.companyName);
        builder.append(", tractorUnitNo: ");
        builder.append(result.tractorUnitNo);

        return builder.toString();
    }
}
