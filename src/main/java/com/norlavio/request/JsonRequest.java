/*
 * Sends a JSON body and returns the response body as text, decoded with the charset the headers
 * name. Before decoding, a response that carries either custom error header with a non-empty value
 * becomes an error. In that case the error listener gets the raw response even when the status was
 * a success.
 */
package com.norlavio.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A JSON request whose answer is handed on as the body's text, for ResponseListener to parse.
 */
public class JsonRequest extends com.android.volley.toolbox.JsonRequest<String> {

    public JsonRequest(int method, String url, String requestBody, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // As in JsonObjectRequest: a custom error header fails the call whatever the status.
        String customErrorMessage = response.headers.get(RequestManager.CUSTOM_ERROR_MESSAGE);
        String customErrorCode = response.headers.get(RequestManager.CUSTOM_ERROR_CODE);
        // A header that is present but empty does not count. Both null and zero-length values go
        // on to decoding.
        if ((customErrorMessage != null && customErrorMessage.length() > 0)
                || (customErrorCode != null && customErrorCode.length() > 0)) {
            return Response.error(new VolleyError(response));
        }

        try {
            // An unknown charset name in the headers becomes a ParseError instead of a thrown
            // exception.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
