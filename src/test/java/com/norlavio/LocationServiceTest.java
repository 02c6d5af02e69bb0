/*
 * Runs LocationService after a full sign-in with the test server and feeds it positions through
 * Robolectric's system location manager. The first test follows cached positions from the
 * temporary file to the server after the two-minute sending period. It then swaps in a server that
 * answers 500 and shows the service keeps running. The second test checks that the last known
 * location is sent at start. It also checks that a rejected auth value stops the service, clears
 * the sign-in and opens the phone screen. simulate, startService and cachedLines are shared by
 * both tests.
 */
package com.norlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.norlavio.lib.DataCache;
import com.norlavio.lib.FileTools;
import com.norlavio.service.LocationService;
import com.norlavio.ui.LocationSendActivity;
import com.norlavio.ui.PhoneSendActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationServiceTest extends AppTestBase {
    /**
     * Two minutes in milliseconds. The first test really sleeps past this period, so it takes that
     * long to run.
     */
    private static final long SENDING_PERIOD = 120_000;

    @Test
    public void positionsAreCachedThenAnalysedAndSentEveryTwoMinutes() throws Exception {
        signIn();
        grantLocationPermissions();
        long start = System.currentTimeMillis();
        LocationService service = startService(R.string.str_location_enabled);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_title_enabled), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Positions start ten minutes back and are one minute apart, so all their times fall
        // before the service started.
        long first = start - 600_000;
        for (int i = 0; i < 3; i++) {
            simulate(first + i * 60_000, 12);
        }
        // Each position is one line of cacheTemp, and nothing reaches the server before the period
        // is over.
        assertEquals(3, cachedLines("cacheTemp"));
        assertEquals(0, server.positions("+1" + PHONE).size());

        // Sleeps until one second past the first sending period, measured from just before the
        // service started. Math.max keeps the sleep from going negative if that time has already
        // passed.
        Thread.sleep(Math.max(0, start + SENDING_PERIOD + 1000 - System.currentTimeMillis()));
        // A standing position among moving ones is analysed away.
        simulate(first + 3 * 60_000, 0);
        waitFor(() -> server.positions("+1" + PHONE).size() == 3);
        JsonArray stored = server.positions("+1" + PHONE);
        // The server stores the time in seconds: the first position's milliseconds divided by
        // 1000.
        assertEquals(first / 1000, stored.get(0).getAsJsonObject().get("generated").getAsLong());
        assertEquals("visible", stored.get(2).getAsJsonObject().get("visibility").getAsString());
        // After a send, both cache files end up empty.
        waitFor(() -> cachedLines("cache") == 0);
        assertEquals(0, cachedLines("cacheTemp"));

        // A server error reaches the service with no message, and it carries on.
        server.stop();
        // Listens on the loopback port from the service URL, so the service's requests reach this
        // server in place of the stopped one.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                URI.create(app.getString(R.string.service_url)).getPort()), 0);
        AtomicBoolean answered = new AtomicBoolean();
        failing.createContext("/", exchange -> {
            byte[] body = "down".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
            answered.set(true);
        });
        failing.start();
        startService(R.string.str_location_enabled);
        waitFor(answered::get);
        // Gives the failed answer time to come back on Volley's threads before the main looper
        // runs what they posted.
        Thread.sleep(500);
        idleFor(0);
        assertTrue(LocationService.isRunning);
        failing.stop(0);
    }

    @Test
    public void theLastKnownLocationIsSentAtStartAndAnAuthRejectionLogsOutToThePhoneScreen() throws Exception {
        signIn();
        grantLocationPermissions();
        // A position made before the start serves as the last known location that is sent at
        // start.
        simulate(System.currentTimeMillis(), 0);
        startService(R.string.str_location_hidden);
        waitFor(() -> server.positions("+1" + PHONE).size() == 1);
        // The position is expected as visible even though the service was started with the hidden
        // state.
        assertEquals("visible", server.positions("+1" + PHONE).get(0).getAsJsonObject().get("visibility").getAsString());

        // This screen is expected to be the one that the logout leaves for PhoneSendActivity.
        LocationSendActivity screen = Robolectric.buildActivity(LocationSendActivity.class).setup().get();
        // An auth value the server rejects; the next start sends with it.
        DataCache.setData("auth", "0123456789abcdef0123456789abcdef");
        LocationService rejected = startService(R.string.str_location_enabled);
        waitFor(() -> shadowOf(rejected).isStoppedBySelf());
        assertFalse(LocationService.isRunning);
        assertTrue(DataCache.getString("registered") == null && DataCache.getString("auth") == null);
        started(screen, PhoneSendActivity.class);
    }

    private LocationService startService(int state) {
        Intent intent = new Intent(app, LocationService.class).putExtra("locationState", state);
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Every position gets the same place, 5 m accuracy and the current elapsed time, so only the
     * wall-clock time and the speed differ. Idling lets the location listeners run.
     */
    private void simulate(long time, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.8781136);
        location.setLongitude(-87.6297982);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(5);
        location.setSpeed(speed);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idleFor(0);
    }

    private static int cachedLines(String fileName) {
        String text = FileTools.getFileText(FileTools.getExternalFilesDir() + "/locations/" + fileName);
        // An empty file counts as zero lines, because splitting an empty string gives one element.
        return text.isEmpty() ? 0 : text.split("\n").length;
    }
}
