/*
 * Wraps a fused location provider client built once from a context and offers two reads: a
 * one-shot last known location handed to a success listener, and periodic updates delivered to a
 * single registered callback. Both ask for nothing unless fine location permission is granted when
 * called; coarse permission alone does not count. The callback field is the only shared state:
 * registering a new callback first removes the old one, and removeUpdateCallback clears it, so a
 * second removal does nothing.
 */
package com.norlavio.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Reads the phone's position through Google Play services' fused location provider; asks it for
 * nothing while the location permission is not granted.
 */
public class LocationManager {

    /**
     * Updates are asked for every 10 000 ms, but may arrive as often as every 5 000 ms when fixes
     * are already available sooner.
     */
    private static final long UPDATE_INTERVAL = 10_000;
    private static final long FASTEST_UPDATE_INTERVAL = 5_000;

    private final FusedLocationProviderClient mClient;
    private LocationCallback mLocationCallback;

    public LocationManager(Context context) {
        mClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * Without permission the listener is never called. With it, the listener may receive null when
     * the provider has no last fix.
     */
    public void getLastLocation(Context context, OnSuccessListener<Location> listener) {
        if (isPermissionGranted(context)) {
            mClient.getLastLocation().addOnSuccessListener(listener);
        }
    }

    /**
     * Replaces the callback registered before, if any.
     */
    public void setLocationUpdateCallback(Context context, LocationCallback callback) {
        if (!isPermissionGranted(context)) {
            return;
        }
        // Removing first keeps at most one callback registered, so updates are not delivered to
        // two callbacks at once.
        removeUpdateCallback();
        LocationRequest request = LocationRequest.create()
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationCallback = callback;
        // Updates are delivered on the main thread's looper.
        mClient.requestLocationUpdates(request, callback, Looper.getMainLooper());
    }

    public void removeUpdateCallback() {
        if (mLocationCallback != null) {
            mClient.removeLocationUpdates(mLocationCallback);
            // Clearing the field makes a later call do nothing.
            mLocationCallback = null;
        }
    }

    private boolean isPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
