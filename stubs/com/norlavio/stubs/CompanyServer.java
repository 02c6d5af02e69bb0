/*
 * Stand-in for the company's server, which can't be had here: a small JSON-RPC 2.0 server on this
 * machine that answers the app's requestSmsCode, getDriverInfo, triggerContactProcess and
 * insertDriverPositions(WithSpeed) from a data file of known drivers (stubs/drivers.json), with the
 * checks of codes, HMAC auth and integrity and the error codes of interfaces/ErrorCode. Instead of
 * sending an SMS it prints it.
 */
package com.norlavio.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlavio.interfaces.ErrorCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CompanyServer {
    private static final int KEY_LENGTH = 32;

    private final HttpServer mServer;
    private final Map<String, JsonObject> mDrivers = new HashMap<>();
    private final Set<String> mAcceptedVersions = new HashSet<>();
    private final SecureRandom mRandom = new SecureRandom();
    /** Codes sent and not yet used, by the id of the request that asked for them. */
    private final Map<String, String[]> mPendingCodes = new HashMap<>();
    /** The last code sent to each phone: the SMS a driver would read. */
    private final Map<String, String> mSentCodes = new HashMap<>();
    /** Open sessions by uuid + phone: auth and integrity key. */
    private final Map<String, String[]> mSessions = new HashMap<>();
    private final List<String> mCallBackRequests = new ArrayList<>();
    private final Map<String, JsonArray> mPositions = new HashMap<>();

    /**
     * Listens on this machine at the port and path of endpoint (service_url + url_pattern_register).
     */
    public CompanyServer(URI endpoint, Path driversFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(driversFile)).getAsJsonObject();
        for (JsonElement version : data.getAsJsonArray("accepted_app_versions")) {
            mAcceptedVersions.add(version.getAsString());
        }
        for (JsonElement driver : data.getAsJsonArray("drivers")) {
            mDrivers.put(driver.getAsJsonObject().get("phone_number").getAsString(), driver.getAsJsonObject());
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), endpoint.getPort()), 0);
        mServer.createContext(endpoint.getPath(), this::handle);
    }

    public CompanyServer start() {
        mServer.start();
        System.out.println("Company server stand-in listening on port " + mServer.getAddress().getPort());
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized String sentCode(String phoneNumber) {
        return mSentCodes.get(phoneNumber);
    }

    public synchronized List<String> callBackRequests() {
        return new ArrayList<>(mCallBackRequests);
    }

    public synchronized JsonArray positions(String phoneNumber) {
        return mPositions.getOrDefault(phoneNumber, new JsonArray());
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject result;
        synchronized (this) {
            result = answer(request.get("id").getAsString(), request.get("method").getAsString(),
                    request.has("params") ? request.getAsJsonObject("params") : new JsonObject());
        }
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        response.add("id", request.get("id"));
        response.add("result", result);
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private JsonObject answer(String id, String method, JsonObject params) {
        String phone = string(params, "phone_number");
        String version = string(params, "app_version");
        String uuid = string(params, "uuid");
        if (phone == null || version == null || uuid == null) {
            return error(ErrorCode.PARAMETER_MISSING, "phone_number, app_version and uuid are required");
        }
        if (!mAcceptedVersions.contains(version)) {
            return error(ErrorCode.UNSUPPORTABLE_VERSION, "app version " + version + " is not supported");
        }
        switch (method) {
            case "requestSmsCode":
                return requestSmsCode(id, phone, uuid);
            case "getDriverInfo":
                return getDriverInfo(id, phone, uuid, params);
            case "triggerContactProcess":
                mCallBackRequests.add(phone);
                System.out.println("Call-back request: please call " + phone);
                return ok();
            case "insertDriverPositions":
            case "insertDriverPositionsWithSpeed":
                return insertPositions(phone, uuid, params);
            default:
                return error(ErrorCode.PARAMETER_MISSING, "unknown method " + method);
        }
    }

    private JsonObject requestSmsCode(String id, String phone, String uuid) {
        if (!mDrivers.containsKey(phone)) {
            return error(ErrorCode.UNKNOWN_PHONE_NUMBER, "unknown phone number");
        }
        String code = String.format("%04d", mRandom.nextInt(10_000));
        mPendingCodes.put(id, new String[]{phone, uuid, code});
        mSentCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": your confirmation code is " + code);
        JsonObject result = ok();
        result.addProperty("sms_status", "sent");
        return result;
    }

    private JsonObject getDriverInfo(String id, String phone, String uuid, JsonObject params) {
        String auth = string(params, "auth");
        String integrity = string(params, "integrity");
        if (auth == null) {
            return error(ErrorCode.MISSING_AUTH, "auth is missing");
        }
        if (integrity == null) {
            return error(ErrorCode.MISSING_INTEGRITY, "integrity is missing");
        }
        String[] pending = mPendingCodes.get(id);
        if (pending == null || !pending[0].equals(phone) || !pending[1].equals(uuid)) {
            return error(ErrorCode.INVALID_AUTH, "no code was sent for this request");
        }
        String signed = hmacSha256(pending[2], uuid + phone);
        String integrityKey = signed.substring(KEY_LENGTH);
        // The JSON that the app signs: its VerificationIntegrityData as Gson writes it.
        JsonObject signedJson = new JsonObject();
        signedJson.addProperty("language", "en");
        if (!auth.equals(signed.substring(0, KEY_LENGTH)) || !integrity.equals(hmacSha256(integrityKey, signedText(signedJson, params)))) {
            return error(ErrorCode.INVALID_AUTH, "auth or integrity is wrong");
        }
        mPendingCodes.remove(id);
        mSessions.put(uuid + phone, new String[]{auth, integrityKey});
        JsonObject driver = mDrivers.get(phone);
        JsonObject result = ok();
        for (String key : new String[]{"driver_name", "company_name", "tractor_unit_no"}) {
            result.add(key, driver.get(key));
        }
        return result;
    }

    private JsonObject insertPositions(String phone, String uuid, JsonObject params) {
        String auth = string(params, "auth");
        String[] session = mSessions.get(uuid + phone);
        if (auth == null) {
            return error(ErrorCode.MISSING_AUTH, "auth is missing");
        }
        if (session == null || !session[0].equals(auth)) {
            return error(ErrorCode.INVALID_AUTH, "auth is wrong");
        }
        // The JSON that the app signs: its LocationIntegrityData as Gson writes it, the positions
        // as they arrived.
        JsonObject signedJson = new JsonObject();
        if (params.has("positions")) {
            signedJson.add("positions", params.get("positions"));
        }
        String integrity = string(params, "integrity");
        if (integrity == null || !integrity.equals(hmacSha256(session[1], signedText(signedJson, params)))) {
            return error(ErrorCode.MISSING_INTEGRITY, "integrity is missing or wrong");
        }
        JsonArray positions = params.has("positions") && params.get("positions").isJsonArray() ? params.getAsJsonArray("positions") : new JsonArray();
        if (positions.isEmpty()) {
            return error(ErrorCode.EMPTY_POSITIONS, "no positions");
        }
        for (JsonElement position : positions) {
            JsonObject p = position.getAsJsonObject();
            if (!p.has("lat") || !p.has("lng") || !p.has("generated")) {
                return error(ErrorCode.POSITION_IS_MALFORMED, "a position lacks lat, lng or generated");
            }
        }
        mPositions.computeIfAbsent(phone, key -> new JsonArray()).addAll(positions);
        System.out.println("Positions from " + phone + ": " + positions);
        return ok();
    }

    /**
     * The signed JSON: the subclass's fields already in signedJson, then IntegrityData's own from
     * the request, as Gson writes them.
     */
    private static String signedText(JsonObject signedJson, JsonObject params) {
        for (String key : new String[]{"app_version", "auth", "phone_number", "uuid"}) {
            signedJson.add(key, params.get(key));
        }
        return new Gson().toJson(signedJson);
    }

    private static String string(JsonObject params, String name) {
        JsonElement value = params.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject ok() {
        JsonObject result = new JsonObject();
        result.addProperty("error_code", ErrorCode.OK);
        return result;
    }

    private static JsonObject error(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("error_code", code);
        result.addProperty("error_message", message);
        return result;
    }

    private static String hmacSha256(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
