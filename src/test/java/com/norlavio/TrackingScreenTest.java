/*
 * Runs LocationSendActivity under Robolectric for a registered driver, checks the driver data it
 * shows, then checks how its location state changes. A tap on the sight view toggles between
 * enabled and hidden, losing every network gives offline and a returning network gives enabled
 * again, and a disabled GPS provider shows turned off. The label and the BreechSightView must
 * agree at each step, and a state change starts LocationService with the state in its
 * "locationState" extra. Without location permission, the second test shows that the screen stays
 * disabled and no service starts.
 */
package com.norlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.widget.TextView;

import com.norlavio.lib.DataCache;
import com.norlavio.service.LocationService;
import com.norlavio.ui.LocationSendActivity;
import com.norlavio.ui.widget.BreechSightView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TrackingScreenTest extends AppTestBase {
    @Test
    public void showsTheDriverAndSwitchesStateByTapNetworkAndLocation() {
        DataCache.setData("phoneNumber", "+1" + PHONE);
        DataCache.setData("registered", "+1" + PHONE);
        DataCache.setData("driverName", "John Carter");
        DataCache.setData("companyName", "Blue Line Freight");
        DataCache.setData("tractorUnitNo", "TR-104");
        grantLocationPermissions();
        LocationSendActivity activity = Robolectric.buildActivity(LocationSendActivity.class).setup().get();

        assertEquals("John Carter", activity.getSupportActionBar().getTitle().toString());
        // The number is stored with a +1 prefix yet is shown masked without it, in the same
        // ten-digit format checked in RulesTest.
        assertEquals("(555) 123-4567", text(activity, R.id.text_view_phone_number));
        assertEquals("Blue Line Freight", ((TextView) activity.findViewById(R.id.view_info_company).findViewById(R.id.text_view_info)).getText().toString());
        assertEquals("TR-104", ((TextView) activity.findViewById(R.id.view_info_tractor).findViewById(R.id.text_view_info)).getText().toString());
        assertState(activity, R.string.str_location_enabled);
        assertServiceStartedWith(R.string.str_location_enabled);

        activity.findViewById(R.id.breech_sight_view).performClick();
        assertState(activity, R.string.str_location_hidden);
        assertServiceStartedWith(R.string.str_location_hidden);
        // The chosen state is kept in DataCache as the string resource id, the same value the view
        // reports.
        assertEquals(Integer.valueOf(R.string.str_location_hidden), DataCache.getInt("locationState"));
        activity.findViewById(R.id.breech_sight_view).performClick();
        assertState(activity, R.string.str_location_enabled);

        // Wi-Fi lost while mobile data stays connected keeps the state; losing both goes offline.
        Network[] networks = connectivity().getAllNetworks();
        // Mobile data is still connected, so the state stays enabled; only the loss of the second
        // network switches the screen to offline.
        lose(networks[0]);
        assertState(activity, R.string.str_location_enabled);
        lose(networks[1]);
        assertState(activity, R.string.str_location_offline);
        assertServiceStartedWith(R.string.str_location_offline);
        // Offering the remaining network again through each callback's onAvailable brings the
        // state back to enabled after an idle.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            callback.onAvailable(networks[1]);
        }
        idleFor(0);
        assertState(activity, R.string.str_location_enabled);

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idleFor(0);
        assertState(activity, R.string.str_location_is_turned_off);
    }

    @Test
    public void withoutPermissionALostNetworkLeavesTheScreenDisabled() {
        DataCache.setData("phoneNumber", "+1" + PHONE);
        LocationSendActivity activity = Robolectric.buildActivity(LocationSendActivity.class).setup().get();
        assertState(activity, R.string.str_location_disabled);
        for (Network network : connectivity().getAllNetworks()) {
            lose(network);
        }
        assertState(activity, R.string.str_location_disabled);
        // Even offline, a screen without permission starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Mirrors a lost network: first it is removed from what getAllNetworks returns, then onLost
     * goes to every registered callback and pending work is idled.
     */
    private void lose(Network network) {
        shadowOf(connectivity()).removeNetwork(network);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        idleFor(0);
    }

    private void assertState(LocationSendActivity activity, int state) {
        assertEquals(app.getString(state), text(activity, R.id.text_view_location_state));
        assertEquals(state, ((BreechSightView) activity.findViewById(R.id.breech_sight_view)).getLocationState());
    }

    /**
     * Checks the first queued service start, then empties the queue so later checks see only
     * starts made after this point.
     */
    private void assertServiceStartedWith(int state) {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        assertEquals(state, service.getIntExtra("locationState", 0));
        while (shadowOf(app).getNextStartedService() != null) {
            // only the latest start counts
        }
    }

    private static String text(LocationSendActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
