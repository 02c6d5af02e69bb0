/*
 * Foreground service that collects device locations, batches them and posts them to the server,
 * while keeping a notification that reflects the sharing state. onCreate sends the last known
 * location at once and registers for updates. Each update is cached under cacheTemp; once two
 * minutes have passed since the last batch, the cache is analyzed, read back from cache, capped at
 * 100 positions and sent. mTimeInMilliseconds and mCurrentState are shared by the location
 * callback, the send callbacks and the notification builder. Send results can switch the
 * notification to or from the offline state, or log out and stop the service on auth errors.
 */
package com.norlavio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.Gson;
import com.norlavio.R;
import com.norlavio.common.Constants;
import com.norlavio.core.AppContext;
import com.norlavio.datamodel.Position;
import com.norlavio.datamodel.Positions;
import com.norlavio.datamodel.requestData.LocationDataModel;
import com.norlavio.datamodel.responseData.ResponseDataModel;
import com.norlavio.interfaces.Callback;
import com.norlavio.interfaces.ErrorCode;
import com.norlavio.interfaces.OnLogout;
import com.norlavio.lib.DataCache;
import com.norlavio.lib.DataHelper;
import com.norlavio.managers.LocationCacheManager;
import com.norlavio.managers.LocationManager;
import com.norlavio.managers.LoginManager;
import com.norlavio.ui.LocationSendActivity;

import java.util.Calendar;

public class LocationService extends Service {

    private String CHANNEL_ID = "lx_channel";

    /**
     * Set true when the service starts with an intent and false through stopService. It is static,
     * so it can be read without a service instance.
     */
    public static boolean isRunning;
    private Gson gson;
    private LocationManager mLocationManager;
    private LocationCacheManager mLocationCacheManager;
    /**
     * Time of the last batch send. It starts at creation, so the first batch goes out no earlier
     * than two minutes after onCreate.
     */
    private long mTimeInMilliseconds;
    /**
     * R.string id of the state last shown in the notification; it stays 0 until a bundle with
     * locationState arrives.
     */
    private int mCurrentState;
    /**
     * Started in onCreate and quit in onDestroy.
     */
    private HandlerThread mThread;

    private static final int SENDING_PERIOD = 120_000; //2 minutes
    private static final int MAX_SENDING_LOCATIONS = 100;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        gson = new Gson();
        mTimeInMilliseconds = Calendar.getInstance().getTimeInMillis();
        mCurrentState = 0;
        mLocationCacheManager = new LocationCacheManager();

        mLocationManager = new LocationManager(AppContext.getLoadedInstance());
        // Sent with isNeedRemoveFromCache false, because this position never went into the cache.
        mLocationManager.getLastLocation(this, location -> {
            // Got last known location. In some rare situations this can be null.
            if (location != null) {
                // Logic to handle location object
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                Positions positions = new Positions();
                // DataCache.getInt can return null, in which case the enabled state is assumed.
                int locationState = DataCache.getInt("locationState") != null ? DataCache.getInt("locationState") : R.string.str_location_enabled;

                // Only the hidden state maps to invisible; enabled and every other id, such as
                // offline, is sent as visible.
                String state = "visible";
                if(locationState == R.string.str_location_enabled){
                    state = "visible";
                }else if(locationState == R.string.str_location_hidden){
                    state = "invisible";
                }

                // Time goes from milliseconds to whole seconds, and speed is truncated to an int;
                // for example, 5500 ms gives 5 and 4.9 m/s gives 4.
                Position position = new Position(
                        state,
                        lat,
                        lng,
                        location.getTime()/1000,
                        (int)location.getSpeed()
                );

                Log.d("F^^^^", position.toString());

                positions.add(position);
                sendLocation(positions, false);
            }
        });

        mLocationManager.setLocationUpdateCallback(this, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                if (locationResult == null) {
                    return;
                }

                for (Location location : locationResult.getLocations()) {
                    if(location != null) {
                        //cache locations
                        mLocationCacheManager.cacheLocation(location, "cacheTemp");

                        //after each (SENDING_PERIOD) send locations
                        long differenceMillis = Calendar.getInstance().getTimeInMillis() - mTimeInMilliseconds;
                        // Checked for each location. With the last send at 0 s, an update at 119 s
                        // is only cached and one at 121 s triggers a batch. The timer reset then
                        // makes later locations in the same result wait another full period.
                        if (differenceMillis >= SENDING_PERIOD) {

                            mLocationCacheManager.analyzeLocations();
                            String cachedData = mLocationCacheManager.readFromCache("cache");

                            Log.d("SData^^^", "------------Sending data-----------------");
                            Log.d("SData^^^", cachedData);
                            Log.d("SData^^^", "-----------------------------------------");

                            // The cache text is read as one JSON object per line, each line ending
                            // in a newline. For example, {a}\n{b}\n becomes {a},{b}, then loses
                            // its last char and becomes [{a},{b}]. An empty cache gives [], and
                            // that empty batch is still sent.
                            String str = cachedData.replace("\n", ",");
                            str = str.replaceAll(".$", "");
                            str = "[" + str + "]";
                            Positions positions = gson.fromJson(str, Positions.class);
                            // Only the first 100 positions go out. The OK branch removes as many
                            // entries as were sent, so 130 cached gives 100 sent and 30 left for
                            // the next period.
                            if (positions.size() > MAX_SENDING_LOCATIONS) {
                                positions.truncateToFirstNSize(MAX_SENDING_LOCATIONS);
                            }

                            // Reset before the send result is known, so a failed batch also waits
                            // a full period before the next try.
                            mTimeInMilliseconds = Calendar.getInstance().getTimeInMillis();
                            sendLocation(positions, true);
                        }
                    }
                }
            }
        });

        // Start up the thread running the service.
        mThread = new HandlerThread("ServiceStartArguments");
        mThread.start();
    }

    /**
     * Builds the request from cached login data and the device id, then reacts to the server's
     * error code or to a transport error. Only batch sends remove entries from the cache.
     */
    private void sendLocation(Positions positions, boolean isNeedRemoveFromCache){
        LocationDataModel locationDataModel = new LocationDataModel(
            DataCache.getString("phoneNumber"),
            positions,
            LoginManager.getInstance().getDeviceInfo(),
            "insertDriverPositionsWithSpeed",
            Constants.getDeviceId(),
            DataCache.getString("auth"),
            DataCache.getString("integrityKey")
        );

        DataHelper.sendLocations(getApplicationContext(), locationDataModel, new Callback<ResponseDataModel>() {
            @Override
            public void call(ResponseDataModel responseDataModel) {
                // Error codes not listed here are ignored.
                switch (responseDataModel.result.errorCode)
                {
                    case ErrorCode.OK:
                        if(isNeedRemoveFromCache) {
                            mLocationCacheManager.removeFromCache(locationDataModel.params.positions.size(), "cache");
                        }
                        System.out.println("------------------ successfully sent ----------------------");
                        // After being offline, a success with no LocationSendActivity on screen
                        // restores the notification for the stored locationState, defaulting to
                        // enabled.
                        if(!(AppContext.getLoadedInstance().getCurrentActivity() instanceof LocationSendActivity)
                                && mCurrentState == R.string.str_location_offline){
                            System.out.println("--------- Activity not exists, changing foreground by self ----------");
                            Bundle bundle = new Bundle();
                            bundle.putInt("locationState",
                                (DataCache.getInt("locationState") != null)
                                ? DataCache.getInt("locationState")
                                : R.string.str_location_enabled);
                            startForegroundWithNotification(bundle);
                        }
                        break;
                    case ErrorCode.PARAMETER_MISSING:
                    case ErrorCode.UNKNOWN_PHONE_NUMBER:
                    case ErrorCode.EMPTY_POSITIONS:
                    case ErrorCode.POSITION_IS_MALFORMED:
                        // Request-level errors are only logged, and nothing is removed from the
                        // cache.
                        System.out.println("------------------error----------------------");
                        System.out.println("*** " + responseDataModel.result.errorCode);
                        System.out.println("*** " + responseDataModel.result.errorMessage);
                        break;

                    case ErrorCode.MISSING_INTEGRITY:
                    case ErrorCode.INVALID_AUTH:
                    case ErrorCode.MISSING_AUTH:
                        System.out.println("------------------invalid auth, missing auth or missing integrity----------------------");
                        System.out.println("*** " + responseDataModel.result.errorCode);
                        System.out.println("*** " + responseDataModel.result.errorMessage);
                        // Auth failures end the session: logout, then tell the current activity if
                        // it implements OnLogout, then stop the service.
                        LoginManager.getInstance().logout();
                        if ( AppContext.getLoadedInstance().getCurrentActivity() instanceof OnLogout ) {
                            ( (OnLogout) AppContext.getLoadedInstance().getCurrentActivity() ).OnServerLogout();
                        }
                        stopService();
                        break;
                }
            }

            @Override
            public void callError(String error) {
                if(AppContext.getLoadedInstance().getCurrentActivity() instanceof LocationSendActivity){
                    //if activity still exists than the activity will handle changing foreground
                    System.out.println("---- Activity handle error -----");
                }else {
                    // Only a DNS failure switches to the offline notification, and only once,
                    // since the current state is checked first. Errors such as a timeout or a
                    // server error come with no message.
                    if(error != null && error.contains("Unable to resolve host") && mCurrentState != R.string.str_location_offline) {
                        //else change by self
                        System.out.println("--------- Activity not exists, changing foreground by self. Error handling ----------");
                        Bundle bundle = new Bundle();
                        bundle.putInt("locationState", R.string.str_location_offline);
                        startForegroundWithNotification(bundle);
                    }else{
                        System.out.println("----- The errors is handled ------");
                    }
                }
            }
        }, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the service after it was killed. With no
        // extras to show, the service stops instead.
        if(intent == null) {
            LocationService.this.stopService();
        }else{
            isRunning = true;
            startForegroundWithNotification(intent.getExtras());
        }

        // Service's default return is START_STICKY, which is what allows restarts with a null
        // intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the location callbacks so none run against a destroyed service.
        mLocationManager.removeUpdateCallback();
        mThread.quit();
    }

    private void stopService(){
        isRunning = false;
        LocationService.this.stopSelf();
    }

    /**
     * Called before every notification build on API 26+; creating a channel whose id already
     * exists does not add a second channel.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Rebuilds the notification from the bundle's locationState and reposts it with the same
     * foreground id, so each call replaces the previous notification.
     */
    private void startForegroundWithNotification(Bundle bundle) {
        //        set foreground
        Intent notificationIntent = new Intent(this, LocationSendActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntentWithParentStack(notificationIntent);

        CharSequence title = getText(R.string.notification_title_enabled);
        CharSequence text = getText(R.string.notification_content_enabled);
        int icon = R.drawable.ic_location_invisible;
        // With a null bundle, mCurrentState is left as it is, and the enabled text shows with the
        // invisible icon.
        if(bundle != null){
            // Stored even for an id that no case below matches, in which case the defaults above
            // are shown.
            mCurrentState = bundle.getInt("locationState");
            switch (bundle.getInt("locationState")){
                case R.string.str_location_enabled:
                    title = getText(R.string.notification_title_enabled);
                    text = getText(R.string.notification_content_enabled);
                    icon = R.drawable.ic_location_enabled;
                    break;
                case R.string.str_location_hidden:
                    title = getText(R.string.notification_title_invisible);
                    text = getText(R.string.notification_content_invisible);
                    icon = R.drawable.ic_location_invisible;
                    break;
                case R.string.str_location_is_turned_off:
                    title = getText(R.string.notification_location_disabled);
                    text = getText(R.string.notification_location_disabled_content);
                    icon = R.drawable.ic_location_disabled;
                    break;
                case R.string.str_location_offline:
                    title = getText(R.string.notification_title_offline);
                    text = getText(R.string.notification_content_offline);
                    icon = R.drawable.ic_location_offline;
                    break;
            }
        }

        // FLAG_CANCEL_CURRENT drops the previous pending intent so the new one replaces it.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

        final Notification notification;

        // Create the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            // The large icon follows the state, while the small icon is always the enabled one.
            Icon largeIcon = Icon.createWithResource(getApplicationContext(), icon);
            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setOnlyAlertOnce(true)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_location_enabled)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent)
                    .setTicker(getText(R.string.app_name))
                    .build();

        }else {
            Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), icon);

            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_location_enabled)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(pendingIntent)
                    .setTicker(getText(R.string.app_name))
                    .build();
        }

        // Start foreground service.
        startForeground(1555, notification);
    }
}
