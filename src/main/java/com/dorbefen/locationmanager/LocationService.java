/*
 * Receives intents on the IntentService worker thread and forwards them over the default EventBus.
 * Intents whose action carries a location marker have each bundled Location tagged before the
 * whole LocationResult is posted: an optional request id parsed from the action, the device's
 * battery ratio and charging state, and a fresh UUID. Two other exact actions are reposted as the
 * raw Intent.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.UUID;

public class LocationService extends IntentService {
    private static final String LOG_TAG = ActivityRecognitionService.TSLog.decrypt("");
    private static final float DEFAULT_DISTANCE = 1000;

    public static final String ACTION_LOCATION_UPDATE = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_PROVIDER_CHANGED = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_BASE = ActivityRecognitionService.TSLog.decrypt("");

    public LocationService() {
        // The name passed to IntentService names its worker thread.
        super(ActivityRecognitionService.TSLog.decrypt(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        TSLog.logInfoPrefixed(ActivityRecognitionService.TSLog.decrypt("") + action);
        // The substring test runs first and ignores case, so any action containing the marker goes
        // to location handling before the exact matches are tried; actions matching none of the
        // three branches are dropped.
        if (action.toLowerCase().contains(ActivityRecognitionService.TSLog.decrypt(""))) {
            handleLocationResult(intent);
        } else if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt(""))) {
            // Both exact actions post the Intent itself, so subscribers tell them apart by reading
            // its action.
            postIntent(intent);
        } else if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt(""))) {
            postIntent(intent);
        }
    }

    private void postIntent(Intent intent) {
        EventBus.getDefault().post(intent);
    }

    private void handleLocationResult(Intent intent) {
        if (LocationResult.hasResult(intent)) {
            Integer requestId = null;

            String action = intent.getAction();
            if (action != null) {
                // split treats the separator as a regular expression and only the second segment
                // is used; a non-numeric segment makes Integer.valueOf throw
                // NumberFormatException.
                String[] actionSegments = action.split(ActivityRecognitionService.TSLog.decrypt(""));
                if (actionSegments.length > 1) {
                    requestId = Integer.valueOf(actionSegments[1]);
                }
            }

            // Registering a null receiver returns the last sticky broadcast for the filter without
            // subscribing, or null when there is none.
            Intent batteryIntent = registerReceiver(null, new IntentFilter(ActivityRecognitionService.TSLog.decrypt("")));
            boolean isCharging = false;
            float batteryLevel = -1;
            if (batteryIntent != null && batteryIntent.hasExtra(ActivityRecognitionService.TSLog.decrypt(""))) {
                // Float division of two int extras gives a ratio, e.g. 45 and 100 give 0.45; both
                // left at their -1 defaults give 1.0, while -1 stays when the checked extra is
                // absent.
                batteryLevel = (float) batteryIntent.getIntExtra(ActivityRecognitionService.TSLog.decrypt(""), -1) / batteryIntent.getIntExtra(ActivityRecognitionService.TSLog.decrypt(""), -1);
                int status = batteryIntent.getIntExtra(ActivityRecognitionService.TSLog.decrypt(""), -1);
                isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            }

            TSLog.logInfoWrapped(ActivityRecognitionService.TSLog.decrypt(""));

            LocationResult locationResult = LocationResult.extractResult(intent);
            List<Location> locations = locationResult.getLocations();
            // Battery values are read once and shared by every location in the batch, whereas each
            // location gets its own UUID.
            for (Location location : locations) {
                Bundle extras = location.getExtras();

                if (extras == null) {
                    extras = new Bundle();
                }

                if (requestId != null) {
                    extras.putInt(ActivityRecognitionService.TSLog.decrypt(""), requestId);
                }
                extras.putFloat(ActivityRecognitionService.TSLog.decrypt(""), batteryLevel);
                extras.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), isCharging);
                extras.putString(ActivityRecognitionService.TSLog.decrypt(""), UUID.randomUUID().toString());
                // Extras are changed on the Location objects inside locationResult, so the result
                // posted below carries them.
                location.setExtras(extras);

                TSLog.logInfoMessage(location.toString());
            }
            // Post to EventBus
            EventBus.getDefault().post(locationResult);
        }
    }
}
