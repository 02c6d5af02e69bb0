/*
 * Walks the permission screens with Robolectric. The info screen leads to the ask screen, which
 * requests location permissions and moves on to LocationSendActivity only once they are held,
 * whether they were granted in the dialog or in app settings. Results are fed to the activity by
 * hand, so each check clears earlier started activities first and then looks at the next one.
 */
package com.norlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.norlavio.ui.LocationSendActivity;
import com.norlavio.ui.PermissionAskActivity;
import com.norlavio.ui.PermissionInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class LocationPermissionTest extends AppTestBase {
    @Test
    public void turnOnAsksForThePermissionsAndOnceGrantedOpensTheTrackingScreen() {
        PermissionInfoActivity info = Robolectric.buildActivity(PermissionInfoActivity.class).setup().get();
        info.findViewById(R.id.btnTurnOn).performClick();
        PermissionAskActivity ask = next(info, PermissionAskActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // From Android R background location asked for with the foreground ones is ignored.
        assertFalse(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        // Clearing the started activities makes the null check below look only at what the denial
        // starts.
        shadowOf(ask).clearNextStartedActivities();
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Every permission is denied here, so the screen must start nothing.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertNull(shadowOf(ask).getNextStartedActivity());

        // A new int array holds zeros, and zero is PERMISSION_GRANTED, so the next result reports
        // every permission granted. The shadow is granted the same permissions first.
        grantLocationPermissions();
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        started(ask, LocationSendActivity.class);
    }

    @Test
    public void theSettingsButtonLeadsOnOnceThePermissionsAreGrantedThere() {
        PermissionAskActivity ask = Robolectric.buildActivity(PermissionAskActivity.class).setup().get();
        ask.findViewById(R.id.btnSettings).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(ask).getNextStartedActivityForResult();
        // The settings button opens this app's details page for a result.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(ask).clearNextStartedActivities();

        // Coming back from settings without the permissions starts nothing. The result code plays
        // no part: the second return, also with RESULT_CANCELED, still leads on once the
        // permissions are granted.
        shadowOf(ask).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(ask).getNextStartedActivity());
        grantLocationPermissions();
        shadowOf(ask).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        started(ask, LocationSendActivity.class);
    }

    @Test
    public void noThanksShowsItsDialogUntilOk() {
        PermissionInfoActivity info = Robolectric.buildActivity(PermissionInfoActivity.class).setup().get();
        info.findViewById(R.id.btnNoThanks).performClick();
        // The dialog is already showing right after the click, with no looper idling.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_ok).performClick();
        assertFalse(dialog.isShowing());
    }
}
