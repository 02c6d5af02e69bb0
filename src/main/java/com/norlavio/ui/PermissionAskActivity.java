/*
 * Asks for location permission. If it is already granted, the user goes straight to
 * LocationSendActivity; otherwise the permissions are requested. A settings button opens the app's
 * details page. Whichever way permission arrives, LocationSendActivity replaces this screen.
 */
package com.norlavio.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;

import com.norlavio.R;

public class PermissionAskActivity extends BaseActivity {

    /**
     * Same value as LocationSendActivity's code; each activity matches it only against its own
     * results.
     */
    private static final int APP_SETTINGS_REQUEST = 678;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_ask);

        Button btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(v -> {
            Intent settings = new Intent();
            settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settings.addCategory(Intent.CATEGORY_DEFAULT);
            settings.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(settings, APP_SETTINGS_REQUEST);
        });

        // With permission already held, the request is skipped and this screen is replaced at
        // once.
        if (!needPermissions()){
            startActivity(LocationSendActivity.class);
        }else {
            Log.d("PERM","Asking permission from Permission Activity");
            requestLocationPermissionsIfNeeded(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == APP_SETTINGS_REQUEST) {
            // If permission is still missing after returning from settings, the user stays here
            // with the settings button.
            if(!needPermissions()){
                startActivity(LocationSendActivity.class);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == locationRequestCode){
            if (grantResults.length > 0) {
                boolean granted = true;
                // Every result must be granted; any single denial keeps the user on this screen.
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED)
                        granted = false;
                }
                if(granted){
                    startActivity(LocationSendActivity.class);
                }else{
                    Log.e("PermRes","------------------------ Denied");
                }
            } else
               Log.e("PermRes","------------------------ Denied, no result returned");
        }
    }
}
