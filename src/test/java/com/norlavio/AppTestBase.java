package com.norlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norlavio.lib.DataCache;
import com.norlavio.managers.LoginManager;
import com.norlavio.request.RequestManager;
import com.norlavio.ui.ConfirmationActivity;
import com.norlavio.ui.PhoneSendActivity;
import com.norlavio.stubs.CompanyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the tests: an ANDROID_ID, the stand-in server where service_url points,
 * and helpers that run what the app starts as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Typed without the country code. The server knows the number as "+1" + PHONE.
     */
    protected static final String PHONE = "5551234567";
    protected static final String UUID = "a1b2c3d4e5f60789";

    protected Application app;
    protected CompanyServer server;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before anything reads the cache, so the last test's login data cannot reach this
        // one.
        forgetDataCacheMemory();
        // Every request in a test then carries the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID);
        // Starts before any activity, since the screens send requests as soon as they are used.
        server = new CompanyServer(URI.create(app.getString(R.string.service_url) + app.getString(R.string.url_pattern_register)),
                Path.of("stubs/drivers.json")).start();
    }

    @After
    public void stopServer() {
        // Stops the server first, so no request from this test is still being answered.
        server.stop();
        // A phone has one Application a process, Robolectric one a test: the next test's
        // AppContext makes its own RequestManager.
        ReflectionHelpers.setStaticField(RequestManager.class, "mInstance", null);
    }

    /** DataCache's memory outlives Robolectric's fresh preferences of each test. */
    protected static void forgetDataCacheMemory() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DataCache.class, "_cache")).clear();
    }

    protected void grantLocationPermissions() {
        // Granted on the application, so every activity and service in the test sees them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Starts the launcher activity that the manifest declares. */
    protected Activity launch() throws ClassNotFoundException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, as when the system shows
        // it.
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    /** Builds the activity that from started last, after checking its class. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        // The activity is built with the very intent that was started, so its extras reach it.
        return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
    }

    /** Checks that from started an activity of that class and returns its intent. */
    protected Intent started(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Compares class names, so a start that never happened fails the assertion instead of
        // throwing.
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Types the number into PhoneSendActivity and presses Continue. */
    protected PhoneSendActivity typeAndSend(String number) {
        PhoneSendActivity activity = Robolectric.buildActivity(PhoneSendActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_text_phone)).setText(number);
        activity.findViewById(R.id.button_continue).performClick();
        return activity;
    }

    /** A known number's way to ConfirmationActivity, the code sent. */
    protected ConfirmationActivity sendKnownNumber() throws InterruptedException {
        PhoneSendActivity activity = typeAndSend(PHONE);
        // The status icon shows once the server has answered.
        waitFor(() -> activity.findViewById(R.id.ivSendingPhoneStatus).getVisibility() == View.VISIBLE);
        // Lets posted main-looper work of up to one second run, including the start of the next
        // screen.
        idleFor(1000);
        return next(activity, ConfirmationActivity.class);
    }

    /** Types the code into CodeView's cells and presses Continue. */
    protected void enterCode(ConfirmationActivity activity, String code) {
        ViewGroup cells = activity.findViewById(R.id.cvCode);
        // Fills one character per cell, from the first cell on.
        for (int i = 0; i < code.length(); i++) {
            ((EditText) cells.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        activity.findViewById(R.id.btnConfirmationContinue).performClick();
    }

    /** Signs the phone in with the stand-in server through LoginManager, as the screens do. */
    protected void signIn() throws InterruptedException {
        LoginManager.getInstance().confirmPhone(app, PHONE, null);
        // The app writes these cache entries when each answer arrives. The code can be read only
        // after the SMS step.
        waitFor(() -> DataCache.getString("smsSent") != null);
        LoginManager.getInstance().confirmCode(app, server.sentCode("+1" + PHONE), null);
        waitFor(() -> DataCache.getString("registered") != null);
    }

    protected void idleFor(long millis) {
        // Moves the paused main looper's clock on and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds: the server answers on Volley's threads. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall clock, since the answers come from real threads, not the looper
        // clock.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep gives Volley's threads time to post their results, which idle() then runs.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
