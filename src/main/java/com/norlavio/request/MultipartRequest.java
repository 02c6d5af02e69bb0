/*
 * Volley POST request that encodes an ordered list of name/value pairs as multipart/form-data and
 * hands the raw reply body to a String listener. Pairs are added through the constructor or
 * addParameter. When Volley asks for getBody, byte arrays become file parts, null values are
 * skipped and all other values become text parts via toString, followed by a closing delimiter.
 * The boundary is fixed per instance, so the body and the Content-Type header always agree.
 * Headers get the same UserToken and DeviceCode additions as the JSON request.
 */
package com.norlavio.request;

import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.norlavio.common.Constants;
import com.norlavio.managers.LoginManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MultipartRequest extends Request<NetworkResponse> {

    private final String twoHyphens = "--";
    private final String lineEnd = "\r\n";
    /**
     * Fixed at construction time; for example, an instance created at millisecond 1234 gets the
     * boundary apiclient-1234.
     */
    private final String boundary =  "apiclient-" + System.currentTimeMillis();
    private final String mimeType = "multipart/form-data;boundary=" + boundary;


    Response.Listener<String> successListener;
    /**
     * The four-argument constructor keeps the caller's list itself, so addParameter appends to
     * that same list.
     */
    ArrayList<Pair<String, Object>> parameters;

    public MultipartRequest(String url, ArrayList<Pair<String, Object>> parameters, Response.Listener<String> successListener, Response.ErrorListener listener){
        super(Method.POST, url, listener);
        this.successListener = successListener;
        this.parameters = parameters;
    }

    public MultipartRequest(String url, Response.Listener<String> successListener, Response.ErrorListener listener){
        this(url, new ArrayList<Pair<String, Object>>(), successListener, listener);
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // The bytes are decoded with the platform default charset; the response's Content-Type
        // charset is not consulted.
        successListener.onResponse(new String(response.data));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // No parsing happens here: the whole response passes through, with Volley cache
            // headers attached for its cache.
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Passing some request headers
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        String userToken = LoginManager.getInstance().getUserToken();
        if (userToken != null && userToken.length() != 0) {
            if (headers == null || headers.equals(Collections.emptyMap())) {
                headers = new HashMap<String, String>();
            }
            headers.put("UserToken", userToken);
        }

        String deviceId = Constants.getDeviceId();
        if (deviceId != null && deviceId.length() != 0) {
            if (headers == null || headers.equals(Collections.emptyMap())) {
                headers = new HashMap<String, String>();
            }
            headers.put("DeviceCode", deviceId);
        }

        return headers;
    }

    @Override
    public String getBodyContentType() {
        return mimeType;
    }

    /**
     * Returns this for chaining. It must run before Volley reads getBody, since the body is built
     * from the list at that time.
     */
    public MultipartRequest addParameter(String name, Object value){
        this.parameters.add(new Pair<String, Object>(name, value));
        return this;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            // Parts follow list order, and repeated names give repeated fields. For example, a=1
            // and b=2 give --B, a's headers and 1, then --B, b's headers and 2, then --B--, where
            // B is the boundary.
            for (Pair<String, Object> pair : parameters){
                // skip if null
                if (pair.second == null){
                    continue;
                }

                if (pair.second instanceof byte[]) { // is byte[]
                    // The pair's name serves as both the form field name and the file name.
                    buildPart(dos, (byte[]) pair.second, pair.first, pair.first);
                } else {
                    buildTextPart(dos, pair.first, pair.second.toString());
                }
            }

            // send multipart form data necessary after file data...
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        } catch (Exception e) {
        }

        return bos.toByteArray();
    }

    /**
     * Writes the file part
     */
    private void buildPart(DataOutputStream dataOutputStream, byte[] fileData, String fileName, String fileKey) throws IOException {

        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        // writeBytes keeps only the low byte of each char, so these names are written as
        // single-byte text.
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + fileName + "\"" + lineEnd);
        dataOutputStream.writeBytes(lineEnd);

        int maxBufferSize = 1024 * 1024;
        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(fileData);
        int bytesAvailable = fileInputStream.available();

        // Data is copied in chunks of at most 1 MiB. For example, 2.5 MiB of data goes out as
        // chunks of 1, 1 and 0.5 MiB, and an empty array writes no data bytes.
        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        // Once the stream is drained, read returns -1 or 0, which ends the loop. A
        // ByteArrayInputStream fills the buffer fully, so writing bufferSize bytes matches what
        // was read.
        while (bytesRead > 0) {
            dataOutputStream.write(buffer, 0, bufferSize);

            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        // This CRLF closes the part's data before the next boundary line.
        dataOutputStream.writeBytes(lineEnd);
    }

    /**
     * Writes the text parts
     */
    private void buildTextPart(DataOutputStream dataOutputStream, String key, String value) throws IOException {
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
        dataOutputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
        dataOutputStream.writeBytes(lineEnd);
        // Sent as UTF-8, as the header above says.
        dataOutputStream.write((value + lineEnd).getBytes(StandardCharsets.UTF_8));
    }
}
