/*
 * Collects a phone number through a masked field, sends it for confirmation through LoginManager
 * and shows the outcome on the same screen. The screen has a typing panel and a sending panel, and
 * showTypingOrSending switches between them. The Continue button moves to the sending panel and
 * starts the request, with this activity as the callback. call shows success and, one second
 * later, opens ConfirmationActivity; callError shows a failure with Try again, or returns to
 * typing for an unknown number. Intent extras can open the screen already in the sent state, or
 * make it send again at once.
 */
package com.norlavio.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlavio.R;
import com.norlavio.datamodel.responseData.ResponseDataModel;
import com.norlavio.interfaces.Callback;
import com.norlavio.lib.DataCache;
import com.norlavio.managers.LoginManager;
import com.norlavio.ui.widget.MaskedEditText;

public class PhoneSendActivity extends BaseActivity implements Callback<ResponseDataModel> {
    protected MaskedEditText mEditTextPhone;
    protected LinearLayout mLlTypingPhoneContainer;
    protected Button mBtnContinue;
    protected LinearLayout mLlSendingPhoneContainer;
    protected LinearLayout mLlControlButtons;
    protected TextView mTvMessage;
    protected TextView mTvPhoneNumber;
    protected ProgressBar mPbProgressBar;
    protected ImageView mIvStatusImage;
    protected Button mBtnTryAgain;
    protected TextView mTvTermsOfUse;
    protected TextView mTvPrivacyPolicy;
    protected Button mBtnChangeNumber;
    protected Button mBtnConfirmNumber;

    /**
     * Opens ConfirmationActivity; it is kept as a field so the same instance can be posted in call
     * and removed in onStop.
     */
    private Runnable mRunnable;
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);

        mHandler = new Handler();
        mRunnable = () -> {
            startActivity(ConfirmationActivity.class);
        };

        mLlTypingPhoneContainer = findViewById(R.id.llTypingPhoneNumber);
        mLlSendingPhoneContainer = findViewById(R.id.llSendingPhoneNumber);
        mLlControlButtons = findViewById(R.id.llControlButton);
        mTvMessage = findViewById(R.id.tvSendingMessage);
        mTvPhoneNumber = findViewById(R.id.tvPhoneNumber);
        mPbProgressBar = findViewById(R.id.pbSendingProgress);
        mIvStatusImage = findViewById(R.id.ivSendingPhoneStatus);
        mBtnTryAgain = findViewById(R.id.btnSendingPhoneTryAgain);
        mTvTermsOfUse = findViewById(R.id.tvTermsOfUse);
        mTvTermsOfUse.setOnClickListener(view -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.term_of_use_url)));
            startActivity(browserIntent);
        });
        mTvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);
        mTvPrivacyPolicy.setOnClickListener(view -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacy_policy_url)));
            startActivity(browserIntent);
        });
        mEditTextPhone = findViewById(R.id.edit_text_phone);
        mEditTextPhone.setMask("(999) 999 - 9999");
        // Continue starts enabled only when a cached number exists and is not empty; after that,
        // the mask field's callback drives the button.
        boolean isContinueButtonEnabled = DataCache.getString("phoneNumber") != null && !DataCache.getString("phoneNumber").isEmpty();

        if (isContinueButtonEnabled) {
            // Every "+1" in the cached number is removed before it fills the field, so
            // +11234567890 becomes 1234567890.
            mEditTextPhone.setText(DataCache.getString("phoneNumber").replace("+1", ""));
        }

        mEditTextPhone.setCallback(enabled -> mBtnContinue.setEnabled(enabled));
        mBtnContinue = findViewById(R.id.button_continue);
        mBtnContinue.setEnabled(isContinueButtonEnabled);
        mBtnContinue.setOnClickListener(view -> {
            // Resets the sending panel to its in-progress look and copies the typed number there,
            // then switches panels and sends.
            mPbProgressBar.setVisibility(View.VISIBLE);
            mIvStatusImage.setVisibility(View.GONE);
            mBtnTryAgain.setVisibility(View.GONE);
            closeKeyboard(mEditTextPhone);
            mTvMessage.setText(getResources().getText(R.string.str_sending_confirmation_code));
            mTvPhoneNumber.setText(mEditTextPhone.getText().toString());
            showTypingOrSending(false);
            // Parentheses, spaces and hyphens are stripped, so "(123) 456 - 7890" is sent as
            // "1234567890"; the reply arrives in call or callError.
            LoginManager.getInstance().confirmPhone(getApplicationContext(), mEditTextPhone.getText().toString().replaceAll("[()\\s-]+", ""), this);
        });
        mBtnChangeNumber = findViewById(R.id.btnPhoneSendingChangeNumber);
        mBtnChangeNumber.setOnClickListener(view -> {
            showTypingOrSending(true);
        });

        mBtnConfirmNumber = findViewById(R.id.btnPhoneSendingConfirmPhone);
        mBtnConfirmNumber.setOnClickListener(view -> {
            startActivity(ConfirmationActivity.class);
        });

        // Try again shows the typing panel and then reruns the Continue handler, which resets the
        // sending panel and sends the same number again.
        mBtnTryAgain.setOnClickListener(view -> {
            showTypingOrSending(true);
            mBtnContinue.performClick();
        });

        // A phone number extra means a code was already sent. The sending panel opens straight in
        // its success state, with the masked number and the change and confirm buttons, and
        // nothing is sent.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("phoneNumber") != null) {
            showTypingOrSending(false);

            mPbProgressBar.setVisibility(View.GONE);
            mIvStatusImage.setVisibility(View.VISIBLE);
            mIvStatusImage.setImageDrawable(getDrawable(R.drawable.ic_success));
            mBtnTryAgain.setVisibility(View.GONE);

            String phoneNumber = getIntent().getExtras().getString("phoneNumber");
            mTvPhoneNumber.setText(getMaskedString(phoneNumber));

            getIntent().getExtras().putString("phoneNumber", null);
            mLlControlButtons.setVisibility(View.VISIBLE);
            mTvMessage.setText(getResources().getText(R.string.str_verification_code_sent));

        } else {
            showTypingOrSending(true);
            mEditTextPhone.requestFocus();
            openKeyboard();
        }
        // A resend extra sends the number at once by running the Continue handler, after whichever
        // panel the branch above chose.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("resend") != null) {
            mBtnContinue.performClick();
        }
    }

    @Override
    public void call(ResponseDataModel response) {
        mPbProgressBar.setVisibility(View.GONE);
        mIvStatusImage.setVisibility(View.VISIBLE);
        mIvStatusImage.setImageDrawable(getDrawable(R.drawable.ic_success));
        mBtnTryAgain.setVisibility(View.GONE);

        mTvMessage.setText(getResources().getText(R.string.str_verification_code_sent));
        // Waits 1000 ms so the success state is visible before ConfirmationActivity opens.
        mHandler.postDelayed(mRunnable, 1000);
    }

    @Override
    public void callError(String errorMessage) {
        // An unknown number has its own dialog and goes back to typing; any other failure to send,
        // a refused or timed-out connection as much as an unresolved host, offers Try again.
        if (!getString(R.string.str_unknown_phone_title).equals(errorMessage)) {
            mPbProgressBar.setVisibility(View.GONE);
            mIvStatusImage.setVisibility(View.VISIBLE);
            mIvStatusImage.setImageDrawable(getDrawable(R.drawable.ic_error));
            mTvMessage.setText(getResources().getText(R.string.str_failed_to_send_confirmation_code));
            mBtnTryAgain.setVisibility(View.VISIBLE);
        } else {
            showTypingOrSending(true);
        }
    }

    /**
     * Switches between the typing and sending panels. Returning to typing also resets the sending
     * panel to its progress state, with the status, Try again and control buttons hidden, and puts
     * focus and the keyboard on the phone field.
     */
    private void showTypingOrSending(boolean showTyping) {
        mLlTypingPhoneContainer.setVisibility(showTyping ? View.VISIBLE : View.GONE);
        mLlSendingPhoneContainer.setVisibility(showTyping ? View.GONE : View.VISIBLE);

        if (showTyping) {
            mPbProgressBar.setVisibility(View.VISIBLE);
            mIvStatusImage.setVisibility(View.GONE);
            mBtnTryAgain.setVisibility(View.GONE);
            mLlControlButtons.setVisibility(View.GONE);
            mEditTextPhone.requestFocus();
            openKeyboard(mEditTextPhone);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending runnable stops a delayed move to ConfirmationActivity once the
        // screen is no longer visible.
        mHandler.removeCallbacks(mRunnable);
    }
}
