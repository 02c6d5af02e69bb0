/*
 * Drives the code confirmation screen against the test server. Each test first reaches
 * ConfirmationActivity through sendKnownNumber, then enters the right code, enters a wrong one, or
 * asks for a resend. The checks read the outcome from cached values, the login state, the dialog
 * shown and the next activity started.
 */
package com.norlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.norlavio.lib.DataCache;
import com.norlavio.managers.LoginManager;
import com.norlavio.ui.ConfirmationActivity;
import com.norlavio.ui.LocationSendActivity;
import com.norlavio.ui.PhoneSendActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CodeConfirmationTest extends AppTestBase {
    @Test
    public void theSentCodeRegistersThePhoneAndOpensTheTrackingScreen() throws Exception {
        ConfirmationActivity activity = sendKnownNumber();
        // Continue stays disabled until a code has been entered.
        assertFalse(activity.findViewById(R.id.btnConfirmationContinue).isEnabled());
        // The code is read back from what the server sent to the number with its +1 prefix.
        enterCode(activity, server.sentCode("+1" + PHONE));
        waitFor(() -> activity.findViewById(R.id.ivConfirmationDone).getVisibility() == View.VISIBLE);
        // Half a second of looper time passes before the tracking screen is checked as started.
        idleFor(500);
        started(activity, LocationSendActivity.class);
        assertEquals("John Carter", DataCache.getString("driverName"));
        assertEquals("Blue Line Freight", DataCache.getString("companyName"));
        assertEquals("TR-104", DataCache.getString("tractorUnitNo"));
        assertEquals("+1" + PHONE, DataCache.getString("registered"));
        assertTrue(LoginManager.getInstance().getIsLoggedIn());
    }

    @Test
    public void aWrongCodeShowsTheCodeErrorDialogAndGoesBack() throws Exception {
        ConfirmationActivity activity = sendKnownNumber();
        String code = server.sentCode("+1" + PHONE);
        // Adding one and wrapping at 10 000 always gives a different four-digit code. For example,
        // 9999 becomes 0000 and 0042 becomes 0043.
        enterCode(activity, String.format("%04d", (Integer.parseInt(code) + 1) % 10_000));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.str_error_auth_integrity_title), ((TextView) dialog.findViewById(R.id.tvStatusView)).getText().toString());
        // A rejected code must leave no auth value cached and the phone logged out.
        assertNull(DataCache.getString("auth"));
        assertFalse(LoginManager.getInstance().getIsLoggedIn());
        dialog.findViewById(R.id.button_ok).performClick();
        started(activity, PhoneSendActivity.class);
    }

    @Test
    public void resendCodeAsksForANewOne() throws Exception {
        ConfirmationActivity activity = sendKnownNumber();
        // The request id cached by the first send; a resend must replace it.
        String firstRequest = DataCache.getString("id");
        activity.findViewById(R.id.btnConfirmationResend).performClick();
        PhoneSendActivity phoneScreen = Robolectric.buildActivity(PhoneSendActivity.class, started(activity, PhoneSendActivity.class)).setup().get();
        waitFor(() -> phoneScreen.findViewById(R.id.ivSendingPhoneStatus).getVisibility() == View.VISIBLE);
        assertNotEquals(firstRequest, DataCache.getString("id"));
    }
}
