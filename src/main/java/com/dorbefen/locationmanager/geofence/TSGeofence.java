/*
 * Keeps geofence definitions in a static map keyed by identifier, saves them as a JSON array in
 * SharedPreferences, and registers them with the Play services GeofencingApi through a
 * PendingIntent aimed at GeofenceService, which posts the transitions to EventBus. init must run
 * first: it sets the shared client, service and preferences, reloads saved entries and starts
 * monitoring. add, the JSON batch add and remove update the map, rewrite the saved array, then
 * re-register the whole set through startMonitoring; destroyAll stops monitoring instead. Each
 * instance holds one circular region and its transition flags, and build turns it into a Play
 * services Geofence once.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    /**
     * Decoded once when the class loads; used both as the preferences file name and as the log
     * tag.
     */
    private static String tag = GeofenceService.decrypt("");
    /**
     * Maps each identifier to its instance; putting an identifier that already exists replaces the
     * earlier entry. The JSON batch add may swap this reference back to a snapshot.
     */
    private static Map geofences = new HashMap();
    private static GoogleApiClient client;
    private static BackgroundGeolocationService service;
    private static SharedPreferences prefs;

    /**
     * Set by startMonitoring and reused by stopMonitoring to unregister every geofence added with
     * it; null until the first registration.
     */
    public static PendingIntent pendingIntent;
    public String identifier;
    public float radius;
    public double latitude;
    public double longitude;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    public int loiteringDelay;
    public int expirationMs;
    /**
     * A bitmask of Geofence transition constants, built in the constructor from the three notify
     * flags.
     */
    public int transitionTypes;
    /**
     * Built once by build(); changes made to the fields afterwards are not reflected in it.
     */
    private Geofence geofence;

    private static String errorMissingRequestId     = GeofenceService.decrypt("");
    private static String errorMissingLatitude      = GeofenceService.decrypt("");
    private static String errorMissingLongitude     = GeofenceService.decrypt("");
    private static String errorMissingRadius        = GeofenceService.decrypt("");
    private static String errorNoTransitionType     = GeofenceService.decrypt("");

    /**
     * Holds the validation messages from the latest JSON batch add; cleared when that batch starts
     * and read by getErrors.
     */
    private static ArrayList errors = new ArrayList();

    public Geofence build() {
        if (geofence != null) {
            return geofence;
        }
        // Sets no expiry; the loitering delay is the time the device must stay inside before a
        // dwell transition.
        geofence = new Geofence.Builder()
                .setRequestId(this.identifier)
                .setCircularRegion(
                        this.latitude,
                        this.longitude,
                        this.radius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(this.transitionTypes)
                .setLoiteringDelay(this.loiteringDelay)
                .build();

        return geofence;
    }

    public static void init(BackgroundGeolocationService serviceInstance, GoogleApiClient googleApiClient) {
        client  = googleApiClient;
        service = serviceInstance;
        // prefs must be set before the saved entries are loaded; startMonitoring registers nothing
        // while the client is disconnected.
        prefs   = service.getSharedPreferences(tag, Context.MODE_PRIVATE);

        loadFromPreferences();
        startMonitoring();
    }

    public static TSGeofence create(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        // Only adds to the map; nothing is saved or registered until saveToPreferences and
        // startMonitoring run, as they do in add.
        TSGeofence instance = new TSGeofence(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
        geofences.put(identifier, instance);
        TSLog.logInfo(GeofenceService.decrypt("") + identifier);
        return instance;
    }
    public static TSGeofence add(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        TSGeofence instance = TSGeofence.create(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
        saveToPreferences();
        startMonitoring();

        return instance;
    }

    /**
     * Commits only if every element passes. The first element with a missing required key, no
     * transition flag, or a JSON or argument error restores the map snapshot and returns false
     * without saving. For example, with three elements where the second lacks a required key, the
     * first is created and then discarded when the snapshot is restored.
     */
    public static boolean add(JSONArray geofences) {
        errors.clear();
        // A shallow copy taken before any change, so that a failure can put the map back.
        Map previous = new HashMap(TSGeofence.geofences);

        for (int i=0;i<geofences.length();i++) {
            try {
                JSONObject config       = geofences.getJSONObject(i);
                // Missing flags default to false and a missing loitering delay to 0.
                boolean notifyOnEntry   = (config.has(GeofenceService.decrypt(""))) ? config.getBoolean(GeofenceService.decrypt("")) : false;
                boolean notifyOnExit    = (config.has(GeofenceService.decrypt(""))) ? config.getBoolean(GeofenceService.decrypt("")) : false;
                boolean notifyOnDwell   = (config.has(GeofenceService.decrypt(""))) ? config.getBoolean(GeofenceService.decrypt("")) : false;
                int loiteringDelay      = (config.has(GeofenceService.decrypt(""))) ? config.getInt(GeofenceService.decrypt("")) : 0;

                if (!config.has(GeofenceService.decrypt(""))) {
                    errors.add(errorMissingRequestId);
                }
                if (!config.has(GeofenceService.decrypt(""))) {
                    errors.add(errorMissingLatitude);
                }
                if (!config.has(GeofenceService.decrypt(""))) {
                    errors.add(errorMissingLongitude);
                }
                if (!config.has(GeofenceService.decrypt(""))) {
                    errors.add(errorMissingRadius);
                }
                // Unlike loadFromPreferences, this rejects a geofence with all three flags off
                // instead of giving it a default.
                if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                    errors.add(errorNoTransitionType);
                }

                // errors only ever holds this element's messages, because processing stops at the
                // first element that adds any.
                if (!errors.isEmpty()) {
                    TSGeofence.geofences = previous;
                    return false;
                }

                TSGeofence.create(
                        config.getString(GeofenceService.decrypt("")),
                        (float) config.getDouble(GeofenceService.decrypt("")),
                        config.getDouble(GeofenceService.decrypt("")),
                        config.getDouble(GeofenceService.decrypt("")),
                        notifyOnEntry,
                        notifyOnExit,
                        notifyOnDwell,
                        loiteringDelay
                );

            } catch (JSONException e) {
                TSLog.logError(GeofenceService.decrypt(""));
                e.printStackTrace();
                TSGeofence.geofences = previous;
                return false;
            } catch (IllegalArgumentException ex) {
                TSLog.logError(GeofenceService.decrypt(""));
                ex.printStackTrace();
                TSGeofence.geofences = previous;
                return false;
            }
        }

        // Reached only when every element passed; an empty array still saves and re-registers the
        // unchanged set.
        TSGeofence.saveToPreferences();
        TSGeofence.startMonitoring();

        return true;

    }


    public static boolean remove(String identifier) {
        if (TSGeofence.geofences.containsKey(identifier)) {
            TSLog.logInfo(GeofenceService.decrypt("") + identifier);
            TSGeofence.geofences.remove(identifier);

            TSGeofence.saveToPreferences();

            // The map and the saved array change even while disconnected; registration is rebuilt
            // by the next startMonitoring call made with a connected client.
            if (TSGeofence.client.isConnected()) {
                TSGeofence.startMonitoring();
            }

            return true;
        }

        // An unknown identifier leaves both the map and the preferences untouched.
        return false;
    }

    public static void destroyAll() {
        // Without init there are no preferences, so nothing is stopped or cleared.
        if (TSGeofence.prefs == null) { return; }

        // Unregisters before the map is cleared, because startMonitoring is not called afterwards.
        TSGeofence.stopMonitoring();
        TSGeofence.geofences = new HashMap();
        TSGeofence.saveToPreferences();
        TSLog.logInfo(GeofenceService.decrypt(""));
    }

    private static void saveToPreferences() {
        if (TSGeofence.prefs == null) {
            return;
        }
        JSONArray array = new JSONArray();
        // HashMap iteration order is unspecified, so the saved order can differ from the order in
        // which geofences were added.
        Iterator it = TSGeofence.geofences.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            array.put(((TSGeofence) pair.getValue()).asJson());
        }
        SharedPreferences.Editor editor = TSGeofence.prefs.edit();
        editor.putString(GeofenceService.decrypt(""), array.toString());
        // apply writes the preferences to disk asynchronously, while the in-memory copy changes at
        // once.
        editor.apply();
        TSLog.logInfo(GeofenceService.decrypt(""));
    }

    /**
     * Load previously saved geofences from SharedPreferences
     */
    private static void loadFromPreferences() {
        try {
            // A JSONException keeps the entries already parsed in the map and skips the rest of
            // the array.
            JSONArray config = new JSONArray(TSGeofence.prefs.getString(GeofenceService.decrypt(""), GeofenceService.decrypt("")));
            TSLog.logInfo(GeofenceService.decrypt("") + config.length() + GeofenceService.decrypt(""));

            for (int i = 0; i < config.length(); i++) {
                JSONObject json = config.getJSONObject(i);

                boolean notifyOnEntry   = false;
                boolean notifyOnExit    = false;
                boolean notifyOnDwell   = false;
                int loiteringDelay      = 0;

                if (json.has(GeofenceService.decrypt(""))) { notifyOnEntry      = json.getBoolean(GeofenceService.decrypt("")); }
                if (json.has(GeofenceService.decrypt(""))) { notifyOnExit       = json.getBoolean(GeofenceService.decrypt("")); }
                if (json.has(GeofenceService.decrypt(""))) { notifyOnDwell      = json.getBoolean(GeofenceService.decrypt("")); }
                if (json.has(GeofenceService.decrypt(""))) { loiteringDelay = json.getInt(GeofenceService.decrypt(""));}
                // A saved entry with no flag set is kept as an entry-only geofence instead of
                // being rejected.
                if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) { notifyOnEntry = true; }

                try {
                    TSGeofence geofence = TSGeofence.create(
                            json.getString(GeofenceService.decrypt("")),
                            (float) json.getDouble(GeofenceService.decrypt("")),
                            json.getDouble(GeofenceService.decrypt("")),
                            json.getDouble(GeofenceService.decrypt("")),
                            notifyOnEntry,
                            notifyOnExit,
                            notifyOnDwell,
                            loiteringDelay
                    );
                    TSGeofence.geofences.put(geofence.identifier, geofence);
                } catch (IllegalArgumentException ex) {
                    Log.w(tag, GeofenceService.decrypt(""));
                    ex.printStackTrace();
                }
            }
        } catch (JSONException e) {
            Log.w(tag, GeofenceService.decrypt(""));
            e.printStackTrace();
        }
    }

    public static String getErrors() {
        String result = "";
        Iterator<String> i = errors.iterator();

        while (i.hasNext()) {
            // Appends each message followed by the same decoded separator; an empty list gives "".
            result += i.next() + GeofenceService.decrypt("");
        }

        return result;
    }

    public static void stopMonitoring() {
        // Removes nothing unless a registration exists and the client is connected; the intent is
        // kept for reuse.
        if (TSGeofence.pendingIntent != null && TSGeofence.client.isConnected()) {
            TSLog.logInfo(GeofenceService.decrypt(""));
            LocationServices.GeofencingApi.removeGeofences(TSGeofence.client, TSGeofence.pendingIntent);
        }
    }

    public static void startMonitoring() {
        if (!TSGeofence.client.isConnected()) {
            return;
        }

        // Clears the previous registration so that the request below replaces the whole set; with
        // an empty map, nothing stays registered.
        TSGeofence.stopMonitoring();

        if (TSGeofence.geofences.isEmpty()) {
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Fires an enter transition at once for any geofence the device is already inside.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        Iterator iterator = TSGeofence.geofences.values().iterator();
        while (iterator.hasNext()) {
            builder.addGeofence(((TSGeofence) iterator.next()).build());
        }
        GeofencingRequest request = builder.build();

        Intent intent = new Intent(TSGeofence.service, GeofenceService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives back the same PendingIntent on every call,
        // so stopMonitoring can remove the latest set.
        TSGeofence.pendingIntent = PendingIntent.getService(TSGeofence.service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.GeofencingApi.addGeofences(TSGeofence.client, request, TSGeofence.pendingIntent);
        TSLog.logInfo(GeofenceService.decrypt("") + TSGeofence.geofences.size() + GeofenceService.decrypt(""));
    }

    public TSGeofence(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        this.identifier = identifier;
        this.radius = radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;

        // ORs in one Geofence constant per flag; for example, entry and dwell give ENTER | DWELL =
        // 1 | 4 = 5, and with no flag set the mask stays 0.
        this.transitionTypes = 0;
        if (this.notifyOnEntry) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (this.notifyOnExit) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (this.notifyOnDwell) {
            this.transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
    }

    public PendingIntent getGeofencePendingIntent (BackgroundGeolocationService service) {
        // Returns the shared static intent whatever service is passed.
        return TSGeofence.pendingIntent;
    }

    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(GeofenceService.decrypt(""),  this.identifier);
            json.put(GeofenceService.decrypt(""), this.radius);
            json.put(GeofenceService.decrypt(""), this.latitude);
            json.put(GeofenceService.decrypt(""), this.longitude);
            json.put(GeofenceService.decrypt(""), this.notifyOnEntry);
            json.put(GeofenceService.decrypt(""),  this.notifyOnExit);
            json.put(GeofenceService.decrypt(""),  this.notifyOnDwell);
            json.put(GeofenceService.decrypt(""),  this.loiteringDelay);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
