/*
 * Collects location fixes for one request from the fused location provider and picks the most
 * accurate one. Each factory method builds a session and calls start, which reads the options,
 * registers updates that are delivered through a PendingIntent to LocationService, and posts a
 * timeout task on the main looper. Callers pass each fix to addLocation, which can end the session
 * early when a fix is accurate enough. isComplete reports whether enough fixes have arrived,
 * getBestLocation returns the chosen fix, and stop cancels the timeout and the updates. A static
 * counter gives every instance its own requestId.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdateSession {
    public static final int MODE_SINGLE = 1;
    public static final int MODE_REQUEST = 2;

    /**
     * Used as the fix count when the options give no count.
     */
    private static final Integer DEFAULT_NUM_UPDATES = 3;
    public static final Float DEFAULT_DISTANCE = 10f;

    // Counter for assigning a requestId to each instance.
    private static int sInstanceCounter = 0;

    // Posted to run once the session timeout elapses.
    private Runnable timeoutTask;
    private Service service;
    private Handler handler;
    private GoogleApiClient apiClient;
    private PendingIntent pendingIntent;

    public int requestId = 0;
    public int numUpdates = DEFAULT_NUM_UPDATES;

    public JSONObject options; // <-- Optional request options.

    public int mode = 0;
    // When true, stop() posts this session to the EventBus.
    public Boolean notifyOnFinish = false;

    // Array of locations received from location update session.
    private ArrayList locations = new ArrayList();
    // 2 values are set with options:
    // - timeout (sec): maximum life of session before completion.
    // - radius (m): session completes once a location within this accuracy is received.
    private int timeout;
    private Integer radius;

    /**
     * Returns a session that has already registered for updates, so the caller only has to feed
     * fixes and stop it.
     */
    public static LocationUpdateSession newRequestWithOptions(Service service, GoogleApiClient apiClient, JSONObject options) {
        LocationUpdateSession request = new LocationUpdateSession(service, apiClient);
        request.start(MODE_REQUEST, options);
        return request;
    }
    public static LocationUpdateSession newRequest(Service service, GoogleApiClient apiClient) {
        LocationUpdateSession request = new LocationUpdateSession(service, apiClient);
        request.start(MODE_SINGLE, null);
        return request;
    }

    /**
     * The counter is incremented before it is read, so the first instance gets id 1 and no
     * instance keeps the field default of 0.
     */
    private void assignId() {
        ++sInstanceCounter;
        this.requestId = sInstanceCounter;
    }

    public LocationUpdateSession(Service service, GoogleApiClient apiClient) {
        assignId();
        this.handler = new Handler(Looper.getMainLooper());
        this.apiClient = apiClient;
        this.service = service;
        this.numUpdates = DEFAULT_NUM_UPDATES;
    }

    /**
     * Wraps one existing fix without registering for updates. numUpdates is 0, so isComplete is
     * always true here. The requestId is stored in the fix's extras only if the fix already has
     * extras.
     */
    public LocationUpdateSession(Location location) {
        assignId();
        this.numUpdates = 0;
        this.mode = MODE_REQUEST;

        Bundle extras = location.getExtras();
        if (extras != null) {
            extras.putInt(StringDecryptor.decryptString(""), requestId);
        }
    }

    private Runnable createTimeoutTask() {
        return new TimeoutTask(this);
    }

    /**
     * Keeps the fix with the smallest accuracy value, meaning the tightest error radius. On a tie
     * the earlier fix wins. For example, fixes at 25 m, 8 m and 8 m return the first 8 m fix.
     * Returns null when no fix was added.
     */
    public Location getBestLocation() {
        Location bestLocation = null;
        Iterator iterator = locations.iterator();

        while (iterator.hasNext()) {
            Location location = (Location)iterator.next();
            if (bestLocation == null) {
                bestLocation = location;
            }
            if (location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }
        if (bestLocation != null) {
            Bundle extras = bestLocation.getExtras();
            if (extras == null) {
                extras = new Bundle();
                bestLocation.setExtras(extras);
            }
            // Clears one extras key before the fix is returned, then copies a boolean option into
            // the extras only when the options contain it.
            extras.remove(StringDecryptor.decryptString(""));

            if (options != null) {
                try {
                    if (this.options.has(StringDecryptor.decryptString(""))) {
                        extras.putBoolean(StringDecryptor.decryptString(""), this.options.getBoolean(StringDecryptor.decryptString("")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return bestLocation;
    }

    /**
     * A JSONException skips every option read after the one that failed, and the values read
     * before it are kept.
     */
    public void start(int mode, @Nullable JSONObject options) {
        this.options = options;
        this.mode = mode;
        this.timeout = Settings.getLocationTimeout();
        if (options != null) {
            try {
                if (options.has(StringDecryptor.decryptString(""))) {
                    numUpdates = options.getInt(StringDecryptor.decryptString(""));
                }
                if (options.has(StringDecryptor.decryptString(""))) {
                    timeout = options.getInt(StringDecryptor.decryptString(""));
                }
                if (options.has(StringDecryptor.decryptString(""))) {
                    radius = options.getInt(StringDecryptor.decryptString(""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The timeout is in seconds, so 30 gives a 30000 ms expiry. With zero interval and zero
        // displacement, every fix is delivered as soon as it is available.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(numUpdates)
                .setExpirationDuration(timeout * 1000) // <-- convert seconds -> millis
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        Intent intentService = new Intent(service, LocationService.class);
        // The requestId is added to both the action and the request code. This keeps concurrent
        // sessions from matching one another's PendingIntent, while FLAG_CANCEL_CURRENT replaces
        // any matching intent left from before.
        intentService.setAction(StringDecryptor.decryptString("") + Integer.toString(requestId));

        pendingIntent = PendingIntent.getService(service, requestId, intentService, PendingIntent.FLAG_CANCEL_CURRENT);

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, pendingIntent);

        this.timeoutTask = createTimeoutTask();
        // This uses the same delay as the request expiry, so the timeout task fires about when the
        // provider stops sending fixes.
        this.handler.postDelayed(timeoutTask, timeout * 1000);
    }

    /**
     * A fix within the radius sets numUpdates to 0, which makes isComplete true. For example, with
     * a radius of 20, a 15 m fix ends the session. Without a radius, the stationary radius from
     * Settings is used as the limit.
     */
    public void addLocation(Location location) {
        this.locations.add(location);

        if (radius != null) {
            if (location.getAccuracy() <= radius) {
                numUpdates = 0;
            }
        } else if (location.getAccuracy() <= Settings.getStationaryRadius().intValue()) {
            numUpdates = 0;
        }
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
            location.setExtras(extras);
        }
        if (options != null) {
            extras.putString(StringDecryptor.decryptString(""), this.options.toString());
        }
        // Only fixes that arrive while the session is still incomplete get this flag.
        if (!isComplete()) {
            extras.putBoolean(StringDecryptor.decryptString(""), true);
        }
    }

    /**
     * Removing the callbacks keeps the timeout task from running after the session has stopped.
     * The null checks let stop run on sessions that never called start.
     */
    public void stop() {
        if (notifyOnFinish) {
            EventBus.getDefault().post(this);
        }
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        if (pendingIntent != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingIntent);
        }
    }

    /**
     * For example, with numUpdates 3, two fixes return false and a third returns true.
     */
    public boolean isComplete() {
        return locations.size() >= numUpdates;
    }
}
