/*
 * Sends every kind of RequestManager call (asynchronous get, delete, head, multipart, XML, binary
 * and JSON, the synchronous get and JSON, and the resource instance) to an HttpServer on the
 * loopback address. The handler records each path and body in received and answers with "method
 * path Content-Type body", so each answer shows how the request went out. The path chooses the
 * handler's behaviour: /json echoes the body alone, /missing answers 404, /expired adds
 * RequestManager's custom error code header, /slow waits 1.5 s, and HEAD gets no body. Later steps
 * check the logout hand-over and retry for /expired, then check that cancelAll keeps a slow answer
 * from reaching any listener.
 */
package com.norlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.android.volley.Response;
import com.norlavio.lib.DataCache;
import com.norlavio.request.RequestManager;
import com.norlavio.request.ResponseArgs;
import com.norlavio.request.ResponseListener;
import com.norlavio.ui.LocationSendActivity;
import com.norlavio.ui.PhoneSendActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RequestManagerTest extends AppTestBase {
    @Test
    public void everyRequestKindReachesAServerOnThisMachine() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when base is built; a
        // backlog of 0 asks for the system default.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Synchronized because the handler runs on the server's pool threads while the test thread
        // reads the list.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        echo.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(path + " " + body);
            // The 1.5 s delay keeps the /slow answer in flight until after cancelAll, and the 2000
            // ms sleep below outlasts it.
            if (path.equals("/slow")) {
                sleep(1500);
            }
            // A request with no body and no Content-Type header gives "GET /get null ", because
            // getFirst returns null and concatenation writes it as "null"; the assertions rely on
            // that exact text.
            byte[] answer = (path.equals("/json") ? body : exchange.getRequestMethod() + " " + path + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/expired")) {
                // The status stays 200 here, so only this header sets /expired apart from a normal
                // answer.
                exchange.getResponseHeaders().set(RequestManager.CUSTOM_ERROR_CODE, "00010");
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A length of -1 tells HttpServer that no body follows, which HEAD needs; the HEAD
            // listener therefore gets the empty string checked below.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, head ? -1 : answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (!head) {
                    os.write(answer);
                }
            }
        });
        // A cached pool lets the sleeping /slow exchange run alongside the other exchanges instead
        // of holding them up.
        echo.setExecutor(Executors.newCachedThreadPool());
        echo.start();
        String base = "http://localhost:" + echo.getAddress().getPort();
        RequestManager requests = RequestManager.getInstance();
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        // The listener is built with String.class, so the body reaches onResponse as raw text; it
        // serves the HEAD and XML calls, which take a ResponseListener rather than a Volley
        // listener.
        ResponseListener<String> toAnswers = new ResponseListener<String>(String.class) {
            @Override
            public void onResponse(String result, ResponseArgs responseArgs) {
                answers.add(result);
            }
        };

        // The casts pick the getData and postJSON overloads that take a Volley Response.Listener.
        requests.getData(app, base + "/get", (Response.Listener<String>) answers::add, null, false);
        requests.deleteData(app, base + "/delete", (Response.Listener<String>) answers::add, null);
        requests.getHead(app, base + "/head", toAnswers, null, true, false);
        ArrayList<Pair<String, Object>> form = new ArrayList<>();
        form.add(new Pair<>("driver", "Łukasz"));
        form.add(new Pair<>("photo", new byte[]{'j', 'p', 'g'}));
        requests.postMultipart(app, base + "/multipart", form, answers::add, null, true);
        requests.postXML(app, base + "/xml", "<driver>John</driver>", toAnswers, null);
        requests.getBinaryData(app, base + "/binary", null, bytes -> answers.add(new String(bytes, StandardCharsets.UTF_8)), null, true, false);
        requests.postJSON(app, base + "/json", Map.of("driver", "John"), (Response.Listener<JSONObject>) json -> answers.add(json.toString()), null);
        // The error listener reads the HTTP status from networkResponse, so the 404 shows up as
        // "error 404".
        requests.getData(app, base + "/missing", (Response.Listener<String>) answers::add, error -> answers.add("error " + error.networkResponse.statusCode), false);
        RequestManager.getResourceInstance().getData(app, base + "/resource", (Response.Listener<String>) answers::add, null, false);
        // Nine requests are sent above, and each adds one entry from either its success listener
        // or its error listener, so nine entries means every request has answered.
        waitFor(() -> answers.size() == 9);

        assertTrue(answers.contains("GET /get null "));
        assertTrue(answers.contains("DELETE /delete null "));
        assertTrue(answers.contains(""));
        assertTrue(answers.contains("POST /xml application/xml; charset=utf-8 <driver>John</driver>"));
        assertTrue(answers.contains("GET /binary null "));
        assertTrue(answers.contains("{\"driver\":\"John\"}"));
        assertTrue(answers.contains("error 404"));
        assertTrue(answers.contains("GET /resource null "));
        // The boundary varies from call to call, so only the prefix of the Content-Type is
        // compared.
        String multipart = answers.stream().filter(answer -> answer.startsWith("POST /multipart")).findFirst().get();
        assertTrue(multipart.startsWith("POST /multipart multipart/form-data;boundary="));
        // The text part is checked against what the server decoded as UTF-8, so "Łukasz" must be
        // sent as UTF-8 with a text/plain part header; the byte part carries a filename equal to
        // its name and no Content-Type line.
        assertTrue(received.stream().anyMatch(request -> request.startsWith("/multipart ")
                && request.contains("name=\"driver\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nŁukasz\r\n")));
        assertTrue(multipart.contains("name=\"photo\"; filename=\"photo\"\r\n\r\njpg\r\n"));

        // The synchronous calls block their caller, so they run on a worker thread while the test
        // thread waits; a single thread runs them in the order they are submitted.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<String> text = worker.submit(() -> requests.getDataSync(app, base + "/sync"));
        Future<JSONObject> json = worker.submit(() -> requests.postJSONSync(app, base + "/json", Map.of("sync", true)));
        waitFor(() -> text.isDone() && json.isDone());
        assertEquals("GET /sync null ", text.get());
        // /json echoes the posted map, so the boolean comes back as sent.
        assertEquals(true, json.get().getBoolean("sync"));

        // An expired login that can't be refreshed hands over to the screen as a server logout.
        DataCache.setData("phoneNumber", "+1" + PHONE);
        grantLocationPermissions();
        // The screen is created first so that the logout has an activity to start
        // PhoneSendActivity from; at this point only "phoneNumber" is stored.
        LocationSendActivity screen = Robolectric.buildActivity(LocationSendActivity.class).setup().get();
        Future<JSONObject> expired = worker.submit(() -> requests.postJSONSync(app, base + "/expired", Map.of("sync", true)));
        waitFor(expired::isDone);
        // A synchronous call that ends in logout returns null instead of a JSON object.
        assertNull(expired.get());
        started(screen, PhoneSendActivity.class);
        // An asynchronous one is sent once more while the login holds, then reaches its error listener.
        DataCache.setData("registered", "+1" + PHONE);
        requests.postJSON(app, base + "/expired", Map.of("sync", false), (Response.Listener<JSONObject>) response -> answers.add("answered"), error -> answers.add("expired"));
        waitFor(() -> answers.contains("expired"));
        // The same body arrives twice, the first send and one resend, and each answer carries the
        // header; the second answer then reaches the error listener rather than the success
        // listener.
        assertEquals(2, Collections.frequency(received, "/expired {\"sync\":false}"));

        answers.clear();
        // cancelAll runs while /slow is still sleeping; after 2000 ms and an idle, neither the
        // success listener nor the error listener has added anything.
        requests.getData(app, base + "/slow", (Response.Listener<String>) answers::add, error -> answers.add("error"), false);
        requests.cancelAll();
        sleep(2000);
        idleFor(0);
        assertEquals(List.of(), answers);
        // A delay of 0 closes the server without waiting for open exchanges.
        echo.stop(0);
    }

    /**
     * The interrupt flag is restored instead of throwing, so the server's handler lambda, which
     * cannot throw InterruptedException, can call this too.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
