/*
 * Base for the app's screens. Each screen records itself as the app's current activity in onCreate
 * and onResume, and clears that record in onDestroy only if it still points to itself. The
 * navigation helpers build their intents from that recorded activity, and two of them finish the
 * calling screen. Also holds keyboard helpers, a ten-digit phone formatter, and a location
 * permission check and request that share one permission list and request code.
 */
package com.norlavio.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.norlavio.core.AppContext;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; subclasses compare it in
     * onRequestPermissionsResult to recognise the location request.
     */
    protected int locationRequestCode = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.getLoadedInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("BASE", "App instance was set !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Registering again on resume makes this screen current again when the user returns from a
        // screen that took over the record.
        AppContext.getLoadedInstance().setCurrentActivity(this);
    }

    /**
     * Adds the caller's intent flags and does not finish this screen. The intent's context is the
     * recorded current activity, so it relies on the registration made in onCreate and onResume.
     */
    protected <T extends BaseActivity> void startActivity(final Class<T> activityClass,final int flag) {
        final Intent intent = new Intent(AppContext.getLoadedInstance().getCurrentActivity(), activityClass);
        intent.addFlags(flag);
        startActivity(intent);
    }

    /**
     * A null class does nothing; otherwise the new screen starts and this one finishes, so back
     * does not return here.
     */
    protected <T extends BaseActivity> void startActivity(final Class<T> activityClass) {
        if(activityClass!=null){
            final Intent intent = new Intent(AppContext.getLoadedInstance().getCurrentActivity(), activityClass);
            intent.addFlags(0);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The finally block finishes this screen even when building or starting the intent throws; the
     * exception still propagates to the caller.
     */
    protected <T extends BaseActivity> void startActivity(final Class<T> activityClass,final Bundle bundle) {
        try {
            final Intent intent = new Intent(AppContext.getLoadedInstance().getCurrentActivity(), activityClass);
            intent.addFlags(0);

            intent.putExtras(bundle);
            startActivity(intent);

        }finally {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When screen A starts B and finishes, B's onCreate and onResume run before A's onDestroy,
        // so this check keeps A from erasing B's record.
        if (this.equals(AppContext.getLoadedInstance().getCurrentActivity())) {
            AppContext.getLoadedInstance().setCurrentActivity(null);
        }
    }

    protected void openKeyboard() {
        // Asks the window to show the soft keyboard once it has focus, without needing a
        // particular view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    protected void openKeyboard(View view) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Only a string of exactly ten characters is formatted; any other length is returned
     * unchanged. Example: "5551234567" becomes "(555) 123-4567". A null input throws on the length
     * call.
     */
    protected String getMaskedString(String inputString) {
        if(inputString.length() != 10)
            return inputString;

        StringBuilder stringBuilder = new StringBuilder();
        int counter;

        stringBuilder.append("(");
        // One counter runs through all three loops: positions 0–2 go in brackets, 3–5 before the
        // dash and 6–9 after it.
        for (counter = 0; counter < 3; counter++) {
            stringBuilder.append(inputString.charAt(counter));
        }
        stringBuilder.append(")").append(" ");
        for (; counter < 6; counter++) {
            stringBuilder.append(inputString.charAt(counter));
        }
        stringBuilder.append("-");
        for (; counter < 10; counter++) {
            stringBuilder.append(inputString.charAt(counter));
        }

        return stringBuilder.toString();
    }

    /**
     * Requests the full list only when at least one permission is missing; the answer arrives in
     * onRequestPermissionsResult tagged with locationRequestCode.
     */
    protected void requestLocationPermissionsIfNeeded(Activity activity) {
        if (needPermissions()) {
            ArrayList<String> permissionsList = getRequiredPermissions();
            String[] permissionsStr = new String[permissionsList.size()];
            permissionsList.toArray(permissionsStr);
            ActivityCompat.requestPermissions(activity, permissionsStr, locationRequestCode);
        }
    }

    protected boolean needPermissions() {
        // Before Android M, permissions are granted at install, so nothing is ever requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        ArrayList<String> list = getRequiredPermissions();
        // Returns true on the first permission in the list that is not granted; false only when
        // all are granted.
        for (String aList : list) {
            int res = ActivityCompat.checkSelfPermission(this, aList);
            if (res != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }

        return false;
    }

    private ArrayList<String> getRequiredPermissions() {
        ArrayList<String> list = new ArrayList<>();
        // Coarse and fine location are always requested, in this order, so coarse is the first
        // entry of any grant result.
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Background location is a separate runtime permission from Android Q on. From Android R
        // the system ignores it when asked for with the foreground ones, so it is added on Q only;
        // the foreground location service tracks without it.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return list;
    }
}
