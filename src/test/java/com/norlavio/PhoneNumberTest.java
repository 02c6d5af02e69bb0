/*
 * Checks the phone number screen against the test server. It covers the masked field and the
 * Continue button, a known number that gets a four-digit code, and an unknown number that brings
 * up the error dialog with its call-back option. It also covers a failed connection and a screen
 * opened with a number already given. Each test acts through views found by id and waits on the
 * main looper for answers that arrive on Volley's threads.
 */
package com.norlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norlavio.ui.ConfirmationActivity;
import com.norlavio.ui.PhoneSendActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class PhoneNumberTest extends AppTestBase {
    /**
     * A number the server answers as unknown in these tests.
     */
    private static final String UNKNOWN_PHONE = "5550000000";

    @Test
    public void continueWaitsForAFullMaskAndAKnownNumberGetsACode() throws Exception {
        PhoneSendActivity activity = Robolectric.buildActivity(PhoneSendActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.edit_text_phone);
        View continueButton = activity.findViewById(R.id.button_continue);
        // Continue starts disabled while the field is empty.
        assertFalse(continueButton.isEnabled());
        // Nine digits fill all but the last digit slot of the mask, so the separators are put in
        // but Continue stays off.
        phone.setText("555123456");
        assertEquals("(555) 123 - 456", phone.getText().toString());
        assertFalse(continueButton.isEnabled());
        // Ten digits fill every slot of the mask, which turns Continue on.
        phone.setText("5551234567");
        assertEquals("(555) 123 - 4567", phone.getText().toString());
        assertTrue(continueButton.isEnabled());

        // sendKnownNumber opens its own screen; the screen above only checked the mask.
        sendKnownNumber();
        // The code sent to the number is four characters long.
        assertEquals(4, server.sentCode("+1" + PHONE).length());
    }

    @Test
    public void anUnknownNumberShowsThePhoneErrorDialog() throws Exception {
        PhoneSendActivity activity = typeAndSend(UNKNOWN_PHONE);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.str_unknown_phone_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvStatusView)).getText().toString());
        // The typing layout is still visible while the dialog is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llTypingPhoneNumber).getVisibility());
    }

    @Test
    public void contactUsAsksTheServerToCallBackAndBringsTheChoicesBackOnAFailure() throws Exception {
        typeAndSend(UNKNOWN_PHONE);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_contact).performClick();
        // The progress bar shows right on click, before the server answers.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pbProgress).getVisibility());
        waitFor(() -> dialog.findViewById(R.id.tvSuccessSend).getVisibility() == View.VISIBLE);
        // Exactly one call-back request, for the number with its +1 prefix.
        assertEquals(List.of("+1" + UNKNOWN_PHONE), server.callBackRequests());
        assertEquals(app.getString(R.string.str_will_call_you), ((TextView) dialog.findViewById(R.id.tvSuccessSend)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_ok).getVisibility());

        // A second screen with the same number brings a new dialog. Waiting on dialog identity
        // keeps the first dialog from satisfying the wait.
        typeAndSend(UNKNOWN_PHONE);
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog second = ShadowDialog.getLatestDialog();
        // With the server stopped, the contact request fails. The dialog must hide its progress
        // bar and show both choices again, without the no-internet message.
        server.stop();
        second.findViewById(R.id.button_contact).performClick();
        waitFor(() -> second.findViewById(R.id.pbProgress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, second.findViewById(R.id.button_contact).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.button_change).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.tvMessageNoInternet).getVisibility());
    }

    @Test
    public void aFailedConnectionOffersTryAgain() throws Exception {
        // Stopping the server before sending makes the code request fail.
        server.stop();
        PhoneSendActivity activity = typeAndSend(PHONE);
        waitFor(() -> activity.findViewById(R.id.btnSendingPhoneTryAgain).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.str_failed_to_send_confirmation_code),
                ((TextView) activity.findViewById(R.id.tvSendingMessage)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.pbSendingProgress).getVisibility());
    }

    @Test
    public void aSentNumberCanBeChangedOrConfirmedAndTheLinksOpenTheBrowser() {
        // A screen opened with a phoneNumber extra shows the sent-number view and its buttons.
        Intent intent = new Intent(app, PhoneSendActivity.class).putExtras(bundleWithPhone());
        PhoneSendActivity activity = Robolectric.buildActivity(PhoneSendActivity.class, intent).setup().get();
        // Formatted as (555) 123-4567 here, unlike the typing field's mask, which puts spaces
        // around the dash.
        assertEquals("(555) 123-4567", ((TextView) activity.findViewById(R.id.tvPhoneNumber)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llControlButton).getVisibility());

        // Changing the number swaps the sent-number view for the typing layout.
        activity.findViewById(R.id.btnPhoneSendingChangeNumber).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llTypingPhoneNumber).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llSendingPhoneNumber).getVisibility());

        // Confirming the shown number starts the code screen.
        activity.findViewById(R.id.btnPhoneSendingConfirmPhone).performClick();
        started(activity, ConfirmationActivity.class);

        // Each link starts a VIEW intent whose data is its URL string resource.
        activity.findViewById(R.id.tvTermsOfUse).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.term_of_use_url), browser.getDataString());
        activity.findViewById(R.id.tvPrivacyPolicy).performClick();
        assertEquals(app.getString(R.string.privacy_policy_url), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * A bundle holding the raw ten digits under the phoneNumber key.
     */
    private static Bundle bundleWithPhone() {
        Bundle bundle = new Bundle();
        bundle.putString("phoneNumber", PHONE);
        return bundle;
    }
}
