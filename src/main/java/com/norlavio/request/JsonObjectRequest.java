/*
 * Volley JSON request that adds login and device headers to every call, turns server-flagged
 * errors into Volley errors and disables retries. Volley calls getHeaders while sending, then
 * parseNetworkResponse on its worker thread. A non-empty CustomErrorMessage or CustomErrorCode
 * response header sends the response to the error listener; otherwise the body is parsed as a
 * JSONObject, and an empty body is read as {}.
 */
package com.norlavio.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.norlavio.common.Constants;
import com.norlavio.managers.LoginManager;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // RequestManager's general timeout, so a server that never answers ends in the error
        // listener. A negative retry count means no retries: a failed request reaches the error
        // listener once, with no resend.
        setRetryPolicy(new DefaultRetryPolicy(RequestManager.MY_SOCKET_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public JsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
        // Uses the same no-retry policy as the other constructor. This Volley form picks POST when
        // jsonRequest is non-null and GET otherwise.
        setRetryPolicy(new DefaultRetryPolicy(RequestManager.MY_SOCKET_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Passing some request headers
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        Map<String, String> headers = super.getHeaders();

        String userToken = LoginManager.getInstance().getUserToken();
        if (userToken != null && userToken.length() != 0) {
            // Volley's base header map is an immutable empty map, so a put on it would throw. Any
            // empty map is therefore swapped for a HashMap, while a non-empty map from super is
            // written to as it is.
            if (headers == null || headers.equals(Collections.emptyMap())) {
                headers = new HashMap<String, String>();
            }
            headers.put("UserToken", userToken);
        }

        String deviceId = Constants.getDeviceId();
        if (deviceId != null && deviceId.length() != 0) {
            // This is only true when no token was added. After the token branch the map already
            // holds one entry and is reused, so both headers end up in one map.
            if (headers == null || headers.equals(Collections.emptyMap())) {
                headers = new HashMap<String, String>();
            }
            headers.put("DeviceCode", deviceId);
        }

        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        try {
            String customErrorMessage = response.headers.get("CustomErrorMessage");
            String customErrorCode = response.headers.get("CustomErrorCode");

            // Either header, if non-empty, makes even a success status fail. The raw
            // NetworkResponse travels inside the VolleyError, so the error listener can still read
            // those headers.
            if ((customErrorMessage != null && customErrorMessage.length() > 0)
                ||
                (customErrorCode != null && customErrorCode.length() > 0)) {

                return Response.error(new VolleyError(response));
            }

            // The charset comes from the Content-Type header; Volley falls back to ISO-8859-1 when
            // none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // when body is empty
            if (jsonString.length() == 0) {
                // An empty JSONObject reaches the listener instead of a JSONException.
                jsonString = "{}";
            }
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
