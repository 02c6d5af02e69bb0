/*
 * Main tracking screen. It shows driver details from DataCache and a sight view whose click
 * switches between enabled and hidden. Every state change goes through setState, which starts or
 * stops LocationService with a "locationState" extra, saves the enabled or hidden choice, and
 * updates the view and status text. Network callbacks, posted to the main thread, and a location
 * availability callback move the state to offline, the saved choice or turned-off.
 * initializingStatus recomputes the state from permission, location and network. Returning from
 * app settings or the permission dialog re-registers the callbacks and recomputes; a denial shows
 * disabled and opens the permission info screen.
 */
package com.norlavio.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.norlavio.R;
import com.norlavio.interfaces.OnConnectionChange;
import com.norlavio.interfaces.OnLocationAvailable;
import com.norlavio.interfaces.OnLogout;
import com.norlavio.lib.DataCache;
import com.norlavio.managers.LocationManager;
import com.norlavio.managers.LoginManager;
import com.norlavio.service.LocationService;
import com.norlavio.ui.widget.BreechSightView;

public class LocationSendActivity extends BaseActivity implements OnConnectionChange, OnLogout, OnLocationAvailable {
    protected BreechSightView mBreechSightView;
    protected TextView mTextViewState;
    protected TextView mTextViewPhone;
    protected TextView mTvCompanyInfo;
    protected LinearLayout mLayoutCompanyInfo;
    protected TextView mTvTractorInfo;
    protected LinearLayout mLayoutTractorInfo;
    protected Button mSettingsButton;
    protected Button mSharingButton;

    protected TextView mTvCompanyTitle;
    protected TextView mTvTractorTitle;

    /**
     * Request code for the app details settings screen, matched in onActivityResult.
     */
    private static final int APP_SETTINGS_REQUEST = 678;
    private ConnectivityManager.NetworkCallback mConnNetworkCallback;
    private LocationCallback mLocationCallback;
    private LocationManager mLocationManager;
    /**
     * Set false when location availability reports unavailable; while false, setState leaves the
     * status text to the message from onLocationStatus.
     */
    private boolean mIsLocationEnabled;
    /**
     * One intent is reused for every service start; putExtras merges, so each call overwrites the
     * "locationState" key.
     */
    private Intent serviceIntent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_send);

        getSupportActionBar().setTitle(DataCache.getString("driverName"));

        mTextViewPhone = findViewById(R.id.text_view_phone_number);

        mLayoutCompanyInfo = findViewById(R.id.view_info_company);
        mTvCompanyTitle = mLayoutCompanyInfo.findViewById(R.id.text_view_title);
        mTvCompanyInfo = mLayoutCompanyInfo.findViewById(R.id.text_view_info);

        mLayoutTractorInfo = findViewById(R.id.view_info_tractor);
        mTvTractorTitle = mLayoutTractorInfo.findViewById(R.id.text_view_title);
        mTvTractorInfo = mLayoutTractorInfo.findViewById(R.id.text_view_info);

        mBreechSightView = findViewById(R.id.breech_sight_view);
        mBreechSightView.setOnClickListener(v -> {
            // Only enabled and hidden switch into each other; a click in any other state does
            // nothing.
            switch (mBreechSightView.getLocationState()) {
                case R.string.str_location_enabled:
                    setState(R.string.str_location_hidden);
                    break;
                case R.string.str_location_hidden:
                    setState(R.string.str_location_enabled);
                    break;
            }
        });

        mTextViewState = findViewById(R.id.text_view_location_state);

        mSettingsButton = findViewById(R.id.button_settings);
        mSettingsButton.setOnClickListener(v -> {
            Intent settings = new Intent();
            settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settings.addCategory(Intent.CATEGORY_DEFAULT);
            // Opens this app's own details page in system settings; the return is handled in
            // onActivityResult.
            settings.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(settings, APP_SETTINGS_REQUEST);
        });

        // Expects a cached phone number. "+1" is removed, then ten digits are formatted, e.g.
        // "+15551234567" shows as "(555) 123-4567".
        mTextViewPhone.setText(getMaskedString(DataCache
                .getString("phoneNumber")
                .replace("+1", "")));

        String companyName = DataCache.getString("companyName");
        // The company and tractor rows are hidden when their cached value is null or empty.
        if (companyName == null || companyName.isEmpty()) {
            mLayoutCompanyInfo.setVisibility(View.GONE);
        } else {
            mLayoutCompanyInfo.setVisibility(View.VISIBLE);
            mTvCompanyTitle.setText(getResources().getString(R.string.str_company));
            mTvCompanyInfo.setText(companyName);
        }

        String tractorUnitNo = DataCache.getString("tractorUnitNo");
        if (tractorUnitNo == null || tractorUnitNo.isEmpty()) {
            mLayoutTractorInfo.setVisibility(View.GONE);
        } else {
            mLayoutTractorInfo.setVisibility(View.VISIBLE);
            mTvTractorTitle.setText(getResources().getString(R.string.str_tractor_no));
            mTvTractorInfo.setText(tractorUnitNo);
        }

        // Starts true so setState writes status text until the location callback says otherwise.
        mIsLocationEnabled = true;
        serviceIntent = new Intent(getApplicationContext(), LocationService.class);
        mConnNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Network callbacks arrive off the main thread, so the work is posted to the main
                // looper before any view is touched.
                new Handler(Looper.getMainLooper()).post(LocationSendActivity.this::onAvailable);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // Losing one network while another stays, such as Wi-Fi while mobile data is
                // connected, is not offline.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!haveNetwork()) {
                        LocationSendActivity.this.onLost();
                    }
                });
            }
        };

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                // Passes on availability with the turned-off text, which is shown only when
                // location is unavailable.
                onLocationStatus(locationAvailability.isLocationAvailable(), getResources().getString(R.string.str_location_is_turned_off));
            }
        };

        // The first state is computed before the callbacks are registered; those callbacks may
        // recompute it later.
        initializingStatus();

        System.out.println("---- Callbacks are REGISTERED ----");

        mLocationManager = new LocationManager(this);
        registerLocationCallback();
        registerNetworkChange();
    }

    /**
     * Picks the starting state: no permission gives disabled and a permission prompt; location off
     * gives turned-off; no network gives offline; otherwise the saved choice, defaulting to
     * enabled.
     */
    private void initializingStatus() {
        if (!needPermissions()) {
            if (!isLocationTurnedOn()) {
                mTextViewState.setText(getResources().getString(R.string.str_location_is_turned_off));
                setState(R.string.str_location_is_turned_off);
            } else if (!haveNetwork()) {
                onLost();
            } else {
                // A saved value can only be the enabled or hidden id, since setState stores only
                // those and denial stores null; with nothing saved the default is enabled.
                int state = DataCache.getInt("locationState") != null ? DataCache.getInt("locationState") : R.string.str_location_enabled;
                setState(state);
            }
            // The settings button is hidden whenever permission is held; otherwise it keeps its
            // layout visibility.
            mSettingsButton.setVisibility(View.GONE);
        } else {
            setState(R.string.str_location_disabled);
            // startActivity(Class) finishes this screen, so the permission info screen replaces
            // it.
            startActivity(PermissionInfoActivity.class);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == APP_SETTINGS_REQUEST) {
            if (!needPermissions()) {
                // Unregistering before registering again keeps each callback from being registered
                // twice.
                unregisterLocationCallback();
                registerLocationCallback();
                unregisterNetworkChange();
                registerNetworkChange();
                initializingStatus();
                mSettingsButton.setVisibility(View.GONE);
            } else {
                setState(R.string.str_location_disabled);
                // Clearing the saved choice makes a later grant start from the enabled default.
                DataCache.setData("locationState", null);
                startActivity(PermissionInfoActivity.class);
            }
        }
    }

    /**
     * Applies a state. Enabled and hidden start the service and save the choice. Offline starts
     * the service without saving, so the saved choice comes back on reconnect. Disabled and
     * outdated drop the network callback and stop the service, and outdated also logs out.
     * Turned-off only stops the service. statusString is fallback text, used only when resId is
     * not a string resource.
     */
    private void setState(int resId) {
        String statusString;

        switch (resId) {
            case R.string.str_location_enabled:
                serviceIntent.putExtras(getBundle(R.string.str_location_enabled));
                startService(serviceIntent);
                DataCache.setData("locationState", R.string.str_location_enabled);
                statusString = "ENABLED";
                break;

            case R.string.str_location_hidden:
                serviceIntent.putExtras(getBundle(R.string.str_location_hidden));
                startService(serviceIntent);
                DataCache.setData("locationState", R.string.str_location_hidden);
                statusString = "INVISIBLE";
                break;

            case R.string.str_location_disabled:
                unregisterNetworkChange();
                stopLocationService();
                statusString = "DISABLED";
                break;

            case R.string.str_location_offline:
                serviceIntent.putExtras(getBundle(R.string.str_location_offline));
                startService(serviceIntent);
                statusString = "OFFLINE";
                break;

            case R.string.str_error_app_too_old_body:
                unregisterNetworkChange();
                stopLocationService();
                LoginManager.getInstance().logout();
                statusString = "OUTDATED";
                break;

            case R.string.str_location_is_turned_off:
                statusString = "NOLOCATION";
                stopLocationService();
                break;

            default:
                statusString = Integer.toString(resId);
        }

        // The view always takes the new state, even while status text updates are suspended.
        mBreechSightView.setState(resId);
        if (mIsLocationEnabled) {
            try {
                // setText(int) throws NotFoundException for an id that is not a string resource;
                // the fallback label is shown then.
                mTextViewState.setText(resId);
            } catch (Resources.NotFoundException ex) {
                mTextViewState.setText(statusString);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == locationRequestCode) {
            // Only the first result is checked, which is coarse location's because
            // getRequiredPermissions lists it first.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                unregisterLocationCallback();
                registerLocationCallback();
                unregisterNetworkChange();
                registerNetworkChange();
                initializingStatus();
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                setState(R.string.str_location_disabled);

                DataCache.setData("locationState", null);
                startActivity(PermissionInfoActivity.class);
            }
        }
    }

    private Bundle getBundle(int resId) {
        Bundle bundle = new Bundle();
        // The service reads the state from the "locationState" key of this bundle.
        bundle.putInt("locationState", resId);
        return bundle;
    }

    private void registerNetworkChange() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // An unmodified builder gives a request with default capabilities, so availability and
        // loss of ordinary networks reach the callback.
        connectivityManager.registerNetworkCallback(builder.build(), mConnNetworkCallback);
    }

    private void unregisterNetworkChange() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            // Unregistering a callback that is not registered throws, which can happen after the
            // disabled state when onDestroy runs; the catch allows repeated calls.
            connectivityManager.unregisterNetworkCallback(mConnNetworkCallback);
        } catch (Exception ex) {
        }
    }

    private void registerLocationCallback() {
        // Hands this activity and the availability callback to LocationManager;
        // removeUpdateCallback undoes it.
        mLocationManager.setLocationUpdateCallback(LocationSendActivity.this, mLocationCallback);
    }

    private void unregisterLocationCallback() {
        mLocationManager.removeUpdateCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterNetworkChange();
        unregisterLocationCallback();
    }

    @Override
    public void onAvailable() {
        // With location off, the turned-off state stays in place.
        if (!isLocationTurnedOn()) return;

        if (!needPermissions()) {
            int state = DataCache.getInt("locationState") != null ? DataCache.getInt("locationState") : R.string.str_location_enabled;
            // Sends the saved choice, or enabled, to the service; setState then applies the same
            // state to the service, cache and view.
            serviceIntent.putExtras(getBundle(state));
            startService(serviceIntent);
            setState(state);
            mSettingsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLost() {
        // Goes offline only when location is on and permitted; otherwise the turned-off or disabled
        // state takes priority.
        if (isLocationTurnedOn() && !needPermissions()) {
            serviceIntent.putExtras(getBundle(R.string.str_location_offline));
            setState(R.string.str_location_offline);
            startService(serviceIntent);
            mSettingsButton.setVisibility(View.GONE);
        }
    }

    private boolean haveNetwork() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = conMgr.getAllNetworks();

        // Any network at all counts as online, whatever its capabilities.
        return networks.length > 0;
    }

    private boolean isLocationTurnedOn() {
        android.location.LocationManager locationManager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // Location counts as on when either the GPS or the network provider is enabled; a provider
        // whose check throws counts as off.
        return gps_enabled || network_enabled;
    }

    private boolean isLocationServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name against the services the system reports as running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    private void stopLocationService() {
        // stopService is called only when the service is found running.
        if (isLocationServiceRunning(LocationService.class)) {
            System.out.println("--- Stopping running service");
            this.stopService(serviceIntent);
        } else {
            System.out.println("--- The Service is already stopped");
        }
    }

    @Override
    public void OnServerLogout() {
        // A server logout returns to phone entry and finishes this screen.
        startActivity(PhoneSendActivity.class);
    }

    @Override
    public void onLocationStatus(boolean isEnabled, String message) {
        // The flag is set before setState, so when location is unavailable the message written
        // below is not replaced by the state's own text.
        mIsLocationEnabled = isEnabled;
        if (isEnabled) {
            initializingStatus();
        } else {
            mTextViewState.setText(message);
            setState(R.string.str_location_is_turned_off);
        }
    }
}
