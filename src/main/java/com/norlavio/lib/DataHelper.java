/*
 * Sends JSON-RPC requests through RequestManager and relays the outcome to a Callback. Each of the
 * four methods builds the same URL from the service_url and url_pattern_register resources, then
 * posts the model. It forwards either the parsed ResponseDataModel to call or the Volley error
 * message to callError. The three verification methods have identical bodies, so only the data in
 * the model sets their requests apart. sendLocations also signs the location parameters with
 * HMAC-SHA256 before posting, which mutates the model it is given.
 */
package com.norlavio.lib;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlavio.R;
import com.norlavio.datamodel.LocationIntegrityData;
import com.norlavio.datamodel.requestData.LocationDataModel;
import com.norlavio.datamodel.requestData.VerificationDataModel;
import com.norlavio.datamodel.responseData.ResponseDataModel;
import com.norlavio.interfaces.Callback;
import com.norlavio.request.RequestManager;
import com.norlavio.request.ResponseArgs;
import com.norlavio.request.ResponseListener;

public class DataHelper {
    public static void sendPhoneNumber(final Context context, final VerificationDataModel inputData, final Callback<ResponseDataModel> callback, boolean showLoading) {
        // Every request uses this same endpoint; only the model's contents, including its method
        // field, tell the requests apart.
        String url = context.getResources().getString(R.string.service_url) + context.getResources().getString(R.string.url_pattern_register);

        // showLoading is passed through to RequestManager, and the listener is given
        // ResponseDataModel.class as the type to produce.
        RequestManager.getInstance().postJSON(context, url, inputData, new ResponseListener<ResponseDataModel>(ResponseDataModel.class) {
            @Override
            public void onResponse(ResponseDataModel response, ResponseArgs responseArgs) {
                callback.call(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage can be null when the Volley error carries no message, so callError
                // may receive null.
                callback.callError(error.getMessage());
            }
        }, false, showLoading);
    }

    /**
     * Same request and callback path as sendPhoneNumber; only the supplied model differs.
     */
    public static void getDriverInfo(final Context context, final VerificationDataModel inputData, final Callback<ResponseDataModel> callback, boolean showLoading) {
        String url = context.getResources().getString(R.string.service_url) + context.getResources().getString(R.string.url_pattern_register);

        RequestManager.getInstance().postJSON(context, url, inputData, new ResponseListener<ResponseDataModel>(ResponseDataModel.class) {
            @Override
            public void onResponse(ResponseDataModel response, ResponseArgs responseArgs) {
                callback.call(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.callError(error.getMessage());
            }
        }, false, showLoading);
    }

    /**
     * Same path again; only the supplied model differs.
     */
    public static void triggerContactProcess(final Context context, final VerificationDataModel inputData, final Callback<ResponseDataModel> callback, boolean showLoading) {
        String url = context.getResources().getString(R.string.service_url) + context.getResources().getString(R.string.url_pattern_register);

        RequestManager.getInstance().postJSON(context, url, inputData, new ResponseListener<ResponseDataModel>(ResponseDataModel.class) {
            @Override
            public void onResponse(ResponseDataModel response, ResponseArgs responseArgs) {
                callback.call(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.callError(error.getMessage());
            }
        }, false, showLoading);
    }

    /**
     * inputData.params must be non-null, and its integrity field must hold the HMAC key on entry.
     */
    public static void sendLocations(final Context context, final LocationDataModel inputData, final Callback<ResponseDataModel> callback, boolean showLoading) {
        String url = context.getResources().getString(R.string.service_url) + context.getResources().getString(R.string.url_pattern_register);
        // The signed content covers positions, app version, auth, phone number and uuid; integrity
        // itself is left out because it is the key.
        var integrityData = new LocationIntegrityData(inputData.params.positions, inputData.params.appVersion, inputData.params.auth, inputData.params.phoneNumber, inputData.params.uuid);
        // This JSON text is the HMAC message, so changing LocationIntegrityData's fields or
        // serialisation changes every signature.
        var integrityDataStr = integrityData.toJsonString();

        // The integrity field carries the HMAC key on input and is replaced by the signature
        inputData.params.integrity = EncryptionUtil.hmacSha256(inputData.params.integrity, integrityDataStr);

        // Since integrity now holds the signature, posting the same model again would sign with
        // that signature as the key, so build a new model for each call.
        RequestManager.getInstance().postJSON(context, url, inputData, new ResponseListener<ResponseDataModel>(ResponseDataModel.class) {
            @Override
            public void onResponse(ResponseDataModel response, ResponseArgs responseArgs) {
                callback.call(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.callError(error.getMessage());
            }
        }, false, showLoading);
    }
}
