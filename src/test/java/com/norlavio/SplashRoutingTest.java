/*
 * Checks where the launcher activity goes once its delay ends: nothing has started at 1.9 s, and
 * the next screen has started at 2 s. With nothing saved it opens PhoneSendActivity; an "smsSent"
 * entry leads to ConfirmationActivity, a "registered" phone to PermissionInfoActivity, and after
 * location permission is granted to LocationSendActivity. Each step keeps the data saved by
 * earlier steps.
 */
package com.norlavio;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.norlavio.lib.DataCache;
import com.norlavio.ui.ConfirmationActivity;
import com.norlavio.ui.LocationSendActivity;
import com.norlavio.ui.PermissionInfoActivity;
import com.norlavio.ui.PhoneSendActivity;

import org.junit.Test;

public class SplashRoutingTest extends AppTestBase {
    @Test
    public void launcherActivityRoutesByWhatIsSavedAfterTwoSeconds() throws Exception {
        Activity splash = launch();
        idleFor(1900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleFor(100);
        started(splash, PhoneSendActivity.class);

        DataCache.setData("smsSent", "smsSent");
        splash = launch();
        idleFor(2000);
        started(splash, ConfirmationActivity.class);

        DataCache.setData("registered", "+1" + PHONE);
        splash = launch();
        idleFor(2000);
        started(splash, PermissionInfoActivity.class);

        grantLocationPermissions();
        splash = launch();
        idleFor(2000);
        started(splash, LocationSendActivity.class);
    }
}
