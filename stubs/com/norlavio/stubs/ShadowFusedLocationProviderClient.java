/*
 * Stand-in for Google Play services' fused location provider, which lives in the Google Play
 * services app and is not on this host: a Robolectric shadow of FusedLocationProviderClient that
 * serves the last location and location updates from the platform LocationManager's GPS provider
 * (driven by ShadowLocationManager), and tells the callbacks when that provider is turned off or on.
 */
package com.norlavio.stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(platform().getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
                callback.onLocationAvailability(availability(true));
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                callback.onLocationAvailability(availability(false));
            }
        };
        removeLocationUpdates(callback);
        mListeners.put(callback, listener);
        // The LocationRequest is ignored here: updates come only from the GPS provider, with no
        // minimum time or distance, unlike Play services, which honours the request's interval and
        // priority and draws on several sources.
        platform().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, looper);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            platform().removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private static LocationManager platform() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A LocationAvailability made through its Parcelable CREATOR from an object with no fields,
     * whose isLocationAvailable() ShadowLocationAvailability answers.
     */
    private static LocationAvailability availability(boolean available) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(SAFE_PARCELABLE_HEADER);
        parcel.setDataPosition(0);
        LocationAvailability availability = LocationAvailability.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        ((ShadowLocationAvailability) Shadow.extract(availability)).available = available;
        return availability;
    }

    /** The header of Play services' parcels: their magic number and a size of 0. */
    private static final int SAFE_PARCELABLE_HEADER = 0x4F45;

    @Implements(LocationAvailability.class)
    public static class ShadowLocationAvailability {
        boolean available;

        @Implementation
        protected boolean isLocationAvailable() {
            return available;
        }
    }
}
