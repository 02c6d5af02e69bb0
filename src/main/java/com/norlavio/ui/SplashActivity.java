/*
 * Shows the splash layout and, two seconds after each resume, routes by cached flags. With no
 * registration, it goes to phone entry, or to confirmation once an SMS flag is set. A registered
 * user goes to the permission info screen when permissions are needed, and otherwise to location
 * sending.
 */
package com.norlavio.ui;

import android.os.Bundle;
import android.os.Handler;

import com.norlavio.R;
import com.norlavio.lib.DataCache;

public class SplashActivity extends BaseActivity {
    private Runnable mRunnable;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mHandler = new Handler();
        mRunnable = () -> {
            String registered = DataCache.getString("registered");

            if (registered == null || registered.equals("")) {
                registered = DataCache.getString("smsSent");

                if (registered == null || registered.equals("")) {
                    startActivity(PhoneSendActivity.class);
                } else {
                    startActivity(ConfirmationActivity.class);
                }
            } else {
                if(needPermissions()){
                    startActivity(PermissionInfoActivity.class);
                } else {
                    startActivity(LocationSendActivity.class);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted again on every resume; onStop removes it, so the route is chosen only when the
        // splash stays visible for the full two seconds.
        mHandler.postDelayed(mRunnable, 2000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mRunnable);
    }
}
