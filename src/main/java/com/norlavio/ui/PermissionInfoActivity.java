/*
 * Explains why location permission is needed. "Turn on" replaces this screen with
 * PermissionAskActivity, since startActivity(Class) finishes it. "No thanks" shows the Dialogs
 * no-thanks dialog, owned by this screen.
 */
package com.norlavio.ui;

import android.os.Bundle;
import android.widget.Button;

import com.norlavio.R;
import com.norlavio.common.Dialogs;

public class PermissionInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_info);

        Button btnTurnOn = findViewById(R.id.btnTurnOn);
        btnTurnOn.setOnClickListener(v -> startActivity(PermissionAskActivity.class));

        Button btnNoThanks = findViewById(R.id.btnNoThanks);
        btnNoThanks.setOnClickListener(v -> Dialogs.createInstance(PermissionInfoActivity.this).showNoThanksDialog());
    }
}
