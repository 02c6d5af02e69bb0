/*
 * Screen where the user enters the confirmation code. The code view reports through onUpdate
 * whether Continue may be enabled. Continue sends the code to LoginManager with this activity as
 * the callback. Success shows the confirmed mark and posts a delayed move to LocationSendActivity.
 * onStop cancels that move and onRestart posts it again while the mark is visible, so the move
 * happens only on a started screen. Error and back both go through onBackPressed, which either
 * pops the task or restarts phone entry.
 */
package com.norlavio.ui;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.norlavio.R;
import com.norlavio.datamodel.responseData.ResponseDataModel;
import com.norlavio.interfaces.Callback;
import com.norlavio.lib.DataCache;
import com.norlavio.managers.LoginManager;
import com.norlavio.ui.widget.CodeView;

import java.util.List;

public class ConfirmationActivity extends BaseActivity implements CodeView.UpdateListener , Callback<ResponseDataModel>{

    protected CodeView mCvCode;
    protected Button mBtnContinue;
    protected ProgressBar mPbProgress;
    protected ImageView mIvConfirmed;
    protected TextView mTvText;
    protected Button mBtnResendCode;

    private Handler mHandler;
    private Runnable mRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirmation);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mHandler = new Handler();
        // A single runnable instance lets removeCallbacks in onStop cancel exactly the posted
        // navigation; startActivity(Class) also finishes this screen.
        mRunnable = () -> startActivity(LocationSendActivity.class);

        mCvCode = findViewById(R.id.cvCode);
        mTvText = findViewById(R.id.tvConfirmText);
        mIvConfirmed = findViewById(R.id.ivConfirmationDone);
        mPbProgress = findViewById(R.id.pbConfirmation);
        mBtnContinue = findViewById(R.id.btnConfirmationContinue);
        mBtnResendCode = findViewById(R.id.btnConfirmationResend);

        // Stays disabled until the code view reports a usable code through onUpdate.
        mBtnContinue.setEnabled(false);
        mCvCode.setUpdateListener(this);
        mCvCode.requestFocus();
        openKeyboard();

        mBtnContinue.setOnClickListener(v -> {
            // Swapping the button for the progress bar keeps the code from being sent twice while
            // LoginManager works.
            mBtnContinue.setVisibility(View.GONE);
            mPbProgress.setVisibility(View.VISIBLE);
            closeKeyboard(mCvCode);
            LoginManager.getInstance().confirmCode(ConfirmationActivity.this, mCvCode.getCode(), ConfirmationActivity.this);
        });
        mBtnResendCode.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            closeKeyboard(mCvCode);
            // The phone screen gets a "resend" extra; the bundle overload finishes this screen
            // whether or not the start succeeds.
            bundle.putString("resend","resend");
            startActivity(PhoneSendActivity.class,bundle);
        });
    }

    @Override
    public void onUpdate(boolean isEnabled) {
        mBtnContinue.setEnabled(isEnabled);
    }

    /**
     * Success: hide the progress, show the confirmed mark, then navigate after 500 ms; on a
     * stopped screen, once it is back.
     */
    @Override
    public void call(ResponseDataModel object) {
        mBtnContinue.setVisibility(View.GONE);
        mPbProgress.setVisibility(View.GONE);
        mIvConfirmed.setVisibility(View.VISIBLE);
        // When the screen is not started, nothing is posted here; onRestart posts it later because
        // the mark is already visible.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            mHandler.postDelayed(mRunnable, 500);
        }
    }

    @Override
    public void callError(String error) {
        // Restores Continue and hides the progress bar before leaving through the back logic.
        mBtnContinue.setVisibility(View.VISIBLE);
        mPbProgress.setVisibility(View.GONE);
        onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up follows the same route as back, then the default up handling runs as well.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        try {
            List<ActivityManager.AppTask> tasks;
            tasks = am.getAppTasks();
            // With more than one app task the default back applies. Otherwise phone entry
            // restarts, prefilled only when both the SMS flag and the phone number are cached.
            // Example: "+15551234567" is passed as "5551234567".
            if (tasks != null && tasks.size() > 1)
                super.onBackPressed();
            else {
                String smsSent = DataCache.getString("smsSent");
                String phoneNumber = DataCache.getString("phoneNumber");
                if(smsSent != null && phoneNumber != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("phoneNumber",phoneNumber.replace("+1",""));
                    startActivity(PhoneSendActivity.class,bundle);
                } else
                    startActivity(PhoneSendActivity.class);
            }
        } catch (NullPointerException ex) {
            // A NullPointerException from these lookups falls back to the default back behaviour.
            System.out.println(ex.getMessage());
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A confirmed screen whose navigation onStop cancelled, or never posted, goes on now.
        if (mIvConfirmed.getVisibility() == View.VISIBLE) {
            mHandler.postDelayed(mRunnable, 500);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a pending navigation so no screen is started while this one is stopped.
        mHandler.removeCallbacks(mRunnable);
    }
}
