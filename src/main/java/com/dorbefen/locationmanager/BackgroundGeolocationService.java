/*
 * Runs background location tracking as a started Android service. onStartCommand loads Settings,
 * opens the SQLite location store and the sync manager, and connects a Google Play services
 * client; onConnected then calls startTracking. Commands arrive as Bundles on the default EventBus
 * and are dispatched by the Bundle handler, and each reply is posted back as a Bundle.
 * Activity-recognition results move the device between moving and stationary through
 * handleMotionChange and a stop-timer alarm. Location results are either routed to a pending
 * LocationUpdateSession or passed to broadcastLocation, which persists and posts them, while
 * isMoving, currentLocation, bestLocation, pendingLocations and enabled are state shared across
 * all these handlers.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationStore;
import com.dorbefen.locationmanager.event.SyncEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.http.LocationSyncManager;
import com.dorbefen.locationmanager.location.LocationUpdateSession;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google API client callbacks itself, so the client built in onStartCommand reports
 * connection success or failure back to this same service instance.
 */
public class BackgroundGeolocationService extends Service implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
    /**
     * Bound to the main looper: playDebugTone posts tone runnables here so sounds start on the
     * main thread even though the EventBus handlers below run on background threads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reload reasons that sendToActivity puts as an int extra on the launch intent, telling the
     * relaunched activity which kind of event caused it.
     */
    public static final int FORCE_RELOAD_LOCATION_CHANGE            = 1;
    public static final int FORCE_RELOAD_MOTION_CHANGE              = 2;
    public static final int FORCE_RELOAD_GEOLOCATION                = 3;
    public static final int FORCE_RELOAD_HEARTBEAT                  = 4;


    /**
     * Public action and event names, each resolved once at class load through the decrypt call;
     * their values are not visible in this class.
     */
    public static final String ACTION_START                         = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_STOP                          = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_START_GEOFENCES               = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_SET_CONFIG                    = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_GET_LOCATIONS                 = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_CHANGE_PACE                   = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_ON_MOTION_CHANGE              = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_ON_GEOFENCE                   = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_SYNC                          = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_GET_ODOMETER                  = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_RESET_ODOMETER                = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_ADD_GEOFENCE                  = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_ADD_GEOFENCES                 = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_GET_GEOFENCES                 = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_REMOVE_GEOFENCE               = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_REMOVE_GEOFENCES              = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_PLAY_SOUND                    = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_GET_CURRENT_POSITION          = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_GOOGLE_PLAY_SERVICES_CONNECT_ERROR  = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_LOCATION_ERROR                = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_HTTP_RESPONSE                 = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_CLEAR_DATABASE                = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_INSERT_LOCATION               = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_GET_COUNT                     = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_START_ON_BOOT                 = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_HEARTBEAT                     = ActivityRecognitionService.TSLog.decrypt("");
    public static final String ACTION_SCHEDULE                      = ActivityRecognitionService.TSLog.decrypt("");

    public static final String EVENT_MOTIONCHANGE                   = ActivityRecognitionService.TSLog.decrypt("");
    public static final String EVENT_GEOFENCE                       = ActivityRecognitionService.TSLog.decrypt("");

    public static final String ACTION_BEGIN_BACKGROUND_TASK         = ActivityRecognitionService.TSLog.decrypt("");

    public static final String GEOFENCE_ACTION_ENTER                = ActivityRecognitionService.TSLog.decrypt("");
    public static final String GEOFENCE_ACTION_EXIT                 = ActivityRecognitionService.TSLog.decrypt("");
    public static final String GEOFENCE_ACTION_DWELL                = ActivityRecognitionService.TSLog.decrypt("");

    public static final String LOCATION_OPTIONS_ODOMETER            = ActivityRecognitionService.TSLog.decrypt("");
    public static final String LOCATION_OPTIONS_IS_MOVING           = ActivityRecognitionService.TSLog.decrypt("");

    private static final String extraKeyB                            = ActivityRecognitionService.TSLog.decrypt("");
    private static final String extraKeyC                            = ActivityRecognitionService.TSLog.decrypt("");
    private static final String prefsNameKey                         = ActivityRecognitionService.TSLog.decrypt("");

    /**
     * Location error codes sent as an int in error reply Bundles: DENIED comes from
     * checkLocationEnabled and changePace, TRACKING_MODE_DISABLED from changePace, and TIMEOUT
     * from the LocationUpdateSession timeout handler.
     */
    public static final Integer LOCATION_ERROR_UNKNOWN              = 0;
    public static final Integer LOCATION_ERROR_DENIED               = 1;
    public static final Integer LOCATION_ERROR_NETWORK              = 2;
    public static final Integer LOCATION_ERROR_MINIMUM_ACCURACY     = 100;
    public static final Integer LOCATION_ERROR_TRACKING_MODE_DISABLED  = 101;
    public static final Integer LOCATION_ERROR_TIMEOUT              = 408;

    // Is the service currently running?  Exposed as a #static method #isInstanceCreated
    private static BackgroundGeolocationService instance            = null;

    /**
     * Null while at least one location provider is on; checkLocationEnabled sets it to
     * LOCATION_ERROR_DENIED as a side effect, and every LocationResult clears it, so the activity
     * handler can compare its old and new values to detect a change of provider state.
     */
    private Integer locationError = null;

    public static final int DEFAULT_LOCATION_TIMEOUT = 60;

    /**
     * Created lazily by getToneGenerator and released in releaseResources.
     */
    private ToneGenerator toneGenerator;

    /**
     * Non-null only while continuous updates are configured: startLocationUpdates builds it,
     * stopLocationUpdates nulls it, the elastic distance-filter step edits it in place, and the
     * session timeout handler reads a null value as meaning continuous updates are not running.
     */
    LocationRequest locationRequest;
    GoogleApiClient googleApiClient;      // <-- Google Play services Client
    PendingIntent locationPendingIntent;  // <-- pending intent from #locationRequest
    // Map for handling multiple in-flight single-location requests.
    private Map pendingLocations                                = new HashMap();
    /**
     * Reset to false by the start command in the Bundle handler, which makes startTracking run its
     * one-time initialization branch again.
     */
    private Boolean startedEventSent                            = false;      // <-- set when the ready event fired

    /**
     * Loaded from Settings in loadSettings and forced true by startTracking; many one-shot
     * handlers call stopSelf after replying when it is false, so a service started only for a
     * single request does not keep running.
     */
    Boolean enabled                                             = false;    // cached "enabled" value
    /**
     * Three states: null means unknown, which isMoving() reads as false; handleMotionChange
     * compares the old value with the new one, so setting it to null first makes the next call
     * count as a state change.
     */
    private Boolean isMoving                                    = null;

    /**
     * Set by sendToActivity and cleared by startTracking; while set, broadcastLocation returns
     * before posting to the bus and the geofence handler skips its forced relaunch.
     */
    private Boolean launchingActivity                           = false;
    private Boolean foregroundActive                            = false;
    /**
     * Holds the startId of the latest start command and is used as the foreground notification id.
     */
    private int foregroundNotificationId;

    /**
     * Created on the thread that runs onStartCommand; startLocationUpdates uses it to post
     * LocationUpdateRunnable 500 ms later.
     */
    private Handler handler                                     = null;

    private LocationStore locationStore;

    private PendingIntent stopTimerIntent                       = null;     // PendingIntent for stop-timer
    private long stopTimerStart                                 = 0;        // Time the stop-timer was started
    private Location stationaryLocation                         = null;     // #location where most recent stop-timer started

    /**
     * Set by loadSettings from a minute count; the activity handler stops the service once a
     * recognition result's time is past this instant.
     */
    private Date pauseUntil;
    /**
     * Time of the last age-based pruning; the location handler prunes again once a full day has
     * passed since this value.
     */
    private Calendar lastPersistCheck;

    // Object for management of fetching/syncing plugin persisted locations to the server.
    private LocationSyncManager httpService;

    private Location lastMotionLocation;                                    // <-- Last location recorded when becoming stationary.
    private Location currentLocation;                                       // <-- Most recent location.
    private Location bestLocation;                                          // <-- Most recent location within the maximum accuracy.
    /**
     * Sliding window of the last 11 accuracy readings, from which updateMedianAccuracy recomputes
     * medianAccuracy.
     */
    private ArrayList accuracyHistory                           = new ArrayList();
    private Float    medianAccuracy;

    private PendingIntent activityPendingIntent;                            // <-- PendingIntent for ActivityRecognition
    private DetectedActivity currentActivity;                               // <-- current activity

    /**
     * The reply Bundle for a sync in flight; while non-null a new sync request gets an immediate
     * reply instead of a second sync, and the SyncEvent and VolleyError handlers complete and
     * clear it.
     */
    private Bundle pendingRequest;
    private Intent intent;                                                  // <-- cached reference to current "Intent"
    private Boolean debugEnabled                                = false;

    /**
     * Distance total in the units Location.distanceTo returns (meters), loaded from Settings and
     * written back by updateOdometer and resetOdometer.
     */
    private float odometer                                      = 0f;

    private Handler delayedHandler                              = null;
    private SharedPreferences prefs;
    /**
     * Set in onDestroy so an onConnected callback that arrives after destruction disconnects the
     * client instead of starting tracking.
     */
    private Boolean destroyed                                   = false;


    /**
     * @return Whether the service is currently running.
     */

    public static boolean isInstanceCreated() {
        // instance is set on every start command and cleared in releaseResources, so this reports
        // whether a created instance is still alive.
        return instance != null;
    }

    /**
     * Called for each start; it refreshes cached state, re-reads settings, and reconnects Google
     * Play services, with the real tracking work continuing in onConnected once the connection
     * succeeds. It returns START_STICKY unless Settings asks to stop on terminate, so a sticky
     * restart can arrive later with a null intent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The system redelivers a sticky service with a null intent; a fresh intent carrying a
        // boolean extra is substituted so later getRequestedAction and extra lookups work on a
        // real object.
        if (intent == null) {
            // Started without an intent: build one and flag it.
            intent = new Intent();
            intent.putExtra(ActivityRecognitionService.TSLog.decrypt(""), true);
        }

        // <-- Cached references.
        instance                = this;
        this.intent             = intent;
        // Each start replaces the id, so startForeground uses the id of the most recent start
        // command.
        this.foregroundNotificationId = startId;
        this.handler            = new Handler();

        /**
         * Only register for events once
         */
        EventBus eventBus = EventBus.getDefault();
        // Locking on the bus makes the isRegistered check and the register call one step, because
        // registering an already registered subscriber fails and a service instance can receive
        // many start commands.
        synchronized (eventBus) {
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }

        // Load our shared-preferences.
        prefs       = getSharedPreferences(ActivityRecognitionService.TSLog.decrypt(""), Context.MODE_PRIVATE);

        // Init our Settings with prefs.
        Settings.init(prefs);

        TSLog.logInfoWrapped(ActivityRecognitionService.TSLog.decrypt(""));
        loadSettings();
        TSLog.logEmpty();

        /**
         * Validate we've got an activity
         */
        if (!Settings.activityIsLoaded(getPackageName())) {
            notifyAndStop();
            return START_NOT_STICKY;
        }

        // The warning toast and log are shown only when debug is on; a warning never stops the
        // start.
        if (Settings.hasWarning()) {
            if (Settings.getDebug()) {
                String message = ActivityRecognitionService.TSLog.decrypt("");
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                TSLog.logWarning(message);
            }
        }

        // The store is created once per service instance and reused on later starts, while the
        // unprocessed-marking and the age-based delete run on every start.
        if (locationStore == null) { locationStore = new SqliteLocationStore(getApplicationContext()); }
        locationStore.markAllUnprocessed();
        locationStore.deleteBefore(Settings.getMaxDaysToPersist());
        // Starts the once-a-day pruning clock used by the location handler.
        lastPersistCheck = Calendar.getInstance();

        // Create our HTTP service.
        httpService = new LocationSyncManager(this, locationStore);

        // When the requested action is a sync, run it and stop here unless tracking is enabled.
        if (getRequestedAction().equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt(""))) {
            // For this action the sync runs right away; a disabled service returns here so it
            // stops once the sync reply has been handled, instead of connecting to location
            // services.
            syncLocations();
            if (!enabled) {
                return START_NOT_STICKY;
            }
        }

        // Foreground mode is entered only when tracking is enabled and the setting asks for it;
        // loadSettings handles later changes.
        if (enabled && Settings.getForegroundService()) {
            startForegroundService();
        }

        // Connect to Google API
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Google Play services must be available before any location or activity-recognition API
        // is used; otherwise an error code is posted and tracking never starts in this service
        // run.
        if (ConnectionResult.SUCCESS == api.isGooglePlayServicesAvailable(this)) {
            TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt(""));
            // A client still connected from an earlier start is disconnected before a new one is
            // built, so repeated starts do not leave two connected clients delivering callbacks.
            if (googleApiClient != null && googleApiClient.isConnected()) { googleApiClient.disconnect(); }
            googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
            googleApiClient.connect();
        } else {
            // The availability check runs again on the application context to get the code for the
            // error event.
            int errorCode = api.isGooglePlayServicesAvailable(getApplicationContext());
            TSLog.logError(ActivityRecognitionService.TSLog.decrypt("") + errorCode);
            postErrorCode(errorCode);
        }
        return (Settings.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Reads the requested action from a string extra of the cached intent and returns an empty
     * string when the intent or extra is missing, so callers can use equalsIgnoreCase without a
     * null check.
     */
    private String getRequestedAction() {
        return (intent != null && intent.hasExtra(ActivityRecognitionService.TSLog.decrypt(""))) ? intent.getStringExtra(ActivityRecognitionService.TSLog.decrypt("")) : "";
    }

    /**
     * Sends an event informing that the plugin is ready.
     */
    private void postReady() {
        // Only send the event once!
        if (startedEventSent) { return; }
        // The flag is set before posting, so a ready event is posted at most once until the start
        // command resets the flag.
        startedEventSent = true;

        Bundle bundle = new Bundle();
        bundle.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        bundle.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        bundle.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        EventBus.getDefault().post(bundle);
    }

    /**
     * Builds an ongoing notification from the Settings title, text, icon and color and makes the
     * service foreground with it; tapping it opens the app's launch activity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundService() {
        TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt(""));
        foregroundActive = true;

        Context context = getApplicationContext();
        PackageManager pm = this.getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();

        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title    = Settings.getNotificationTitle();

        if (title == null) {
            // With no configured title, the app's label resource is used.
            title = context.getString(ai.labelRes);
        }

        String color    = Settings.getNotificationColor();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(getNotificationIconRes());
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and the
        // color is applied only on Lollipop and newer.
        if (color != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor(color));
        }
        builder.setContentIntent(contentIntent);

        Notification notification = buildNotification(builder);
        // The ongoing and no-clear flags keep the user from swiping the notification away while
        // the service is in the foreground.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE
            | Notification.FLAG_NO_CLEAR
            | Notification.FLAG_ONGOING_EVENT;

        // Uses the startId of the latest start as the notification id.
        startForeground(foregroundNotificationId, notification);
    }

    /**
     * Leaves foreground mode and removes the notification; clearing the flag lets loadSettings
     * start it again later.
     */
    private void stopForegroundService() {
        TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt(""));
        foregroundActive = false;
        stopForeground(true);
    }

    /**
     * Uses build() on Jelly Bean and newer and the older getNotification() below that level.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    /**
     * Resolves the configured icon name with getIdentifier, using the app package as the default
     * package; getIdentifier returns 0 for an unknown name, so a missing or bad name falls back to
     * the application icon.
     */
    private int getNotificationIconRes()
    {
        Context context = getApplicationContext();

        String icon = Settings.getNotificationIcon();
        int resId = 0;
        if (icon != null) {
            resId = context.getResources().getIdentifier(icon, null, context.getPackageName());
        }
        if (resId > 0) {
            return resId;
        }
        return context.getApplicationInfo().icon;
    }

    /**
     * Starts or restarts the stop-timer: it cancels any running timer, pins stationaryLocation to
     * bestLocation, and sets a wake-up alarm that delivers an intent to LocationService after the
     * stop timeout, which the Intent handler turns into resetMotionState. With a stop timeout of
     * 5, the alarm fires 5 minutes after stopTimerStart.
     */
    private void startStopTimer() {

        // Must run before stationaryLocation is assigned, because cancelStopTimer always resets
        // stationaryLocation to null.
        cancelStopTimer();

        if (bestLocation != null) {
            stationaryLocation  = bestLocation;
            TSLog.logDebug(ActivityRecognitionService.TSLog.decrypt("") + stationaryLocation);
        }



        playDebugTone(ActivityRecognitionService.TSLog.decrypt(""));

        stopTimerStart = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stopTimerStart);
        // The timeout is cast to int, so it is counted in whole minutes.
        calendar.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        Intent intent        = new Intent(this, LocationService.class);
        intent.setAction(ActivityRecognitionService.TSLog.decrypt(""));
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier stop-timer PendingIntent,
        // so only the newest alarm fires; it stays separate from the heartbeat PendingIntent,
        // which also uses code 0, because the two intents carry different actions.
        stopTimerIntent     = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ActivityRecognitionService.TSLog.decrypt(""));
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimerIntent);
    }

    /**
     * Clears the stop-timer
     */
    private void cancelStopTimer() {
        // Only a running timer (non-zero start and a held PendingIntent) is cancelled and logged;
        // the field reset below runs in every case.
        if (stopTimerStart > 0 && stopTimerIntent != null) {
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(ActivityRecognitionService.TSLog.decrypt(""));
            alarmManager.cancel(stopTimerIntent);
            TSLog.logInfoPrefixedAlt(ActivityRecognitionService.TSLog.decrypt(""));

            if (isMoving()) { playDebugTone(ActivityRecognitionService.TSLog.decrypt("") ); }
        }

        stationaryLocation  = null;
        stopTimerStart      = 0;
    }

    /**
     * Rebuilds a PendingIntent equal to the one from startHeartbeat (same component, action and
     * request code), which is what AlarmManager.cancel matches on, so this removes the repeating
     * heartbeat alarm.
     */
    private void cancelHeartbeat() {
        TSLog.logInfoPrefixedAlt(ActivityRecognitionService.TSLog.decrypt(""));
        AlarmManager alarmMgr    = (AlarmManager) getSystemService(ActivityRecognitionService.TSLog.decrypt(""));
        Intent heartbeatIntent   = new Intent(this, LocationService.class);
        heartbeatIntent.setAction(ActivityRecognitionService.TSLog.decrypt(""));
        PendingIntent pi         = PendingIntent.getService(this, 0, heartbeatIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.cancel(pi);
    }

    /**
     * Schedules a repeating wake-up alarm whose first run is seconds from now and which repeats
     * every seconds*1000 ms; for 60 it first fires after 60 s and then every 60000 ms. Any earlier
     * heartbeat alarm is cancelled first, so only one schedule exists.
     */
    private void startHeartbeat(Integer seconds) {
        cancelHeartbeat();
        TSLog.logInfoPrefixedAlt(ActivityRecognitionService.TSLog.decrypt(""));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, seconds);

        Intent heartbeatIntent = new Intent(this, LocationService.class);
        heartbeatIntent.setAction(ActivityRecognitionService.TSLog.decrypt(""));
        PendingIntent pi        = PendingIntent.getService(this, 0, heartbeatIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(ActivityRecognitionService.TSLog.decrypt(""));
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), seconds*1000, pi);
    }

    /**
     * Runs when the stop-timer alarm fires; it clears the timer state directly, without the tone
     * and log in cancelStopTimer, and then switches the motion state to stationary.
     */
    private void resetMotionState() {
        TSLog.logInfoPrefixedAlt(ActivityRecognitionService.TSLog.decrypt(""));

        // stop stop-timer alarm
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ActivityRecognitionService.TSLog.decrypt(""));
        alarmManager.cancel(stopTimerIntent);
        stopTimerIntent = null;
        stopTimerStart = 0;
        stationaryLocation = null;
        handleMotionChange(false);
    }

    /**
     * Builds a heartbeat event from currentLocation and either relaunches the app activity or
     * posts it on the bus; with no location yet it logs a warning and posts nothing.
     */
    private void sendHeartbeat() {
        TSLog.logInfoPrefixedAlt(ActivityRecognitionService.TSLog.decrypt(""));

        Bundle event = new Bundle();
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));

        playDebugTone(ActivityRecognitionService.TSLog.decrypt(""));

        if (currentLocation == null) {
            TSLog.logWarning(ActivityRecognitionService.TSLog.decrypt(""));
            return;
        }
        Location location           = currentLocation;
        Bundle locationExtras       = location.getExtras();
        // The flag is written into the cached Location object's extras, so it stays on that object
        // for any later serialization of it.
        locationExtras.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);          // <-- flag location as a heartbeat

        event.putString(ActivityRecognitionService.TSLog.decrypt(""), locationToJson(location, currentActivity).toString());

        // Relaunches the activity only when the force-reload setting is on and the app is not in
        // front; the extra removed from the cached intent afterward is one that isInForeground
        // checks.
        if (Settings.getForceReloadOnHeartbeat() && !isInForeground()) {
            sendToActivity(FORCE_RELOAD_HEARTBEAT, event);
            if (intent != null && intent.hasExtra(ActivityRecognitionService.TSLog.decrypt(""))) {
                intent.removeExtra(ActivityRecognitionService.TSLog.decrypt(""));
            }
        } else {
            // Fire the callback
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Posts a failed ready event and stops the service; onStartCommand calls it when no activity
     * is loaded for the package.
     */
    private void notifyAndStop() {
        TSLog.logInfoWrapped(ActivityRecognitionService.TSLog.decrypt(""));
        TSLog.logInfoPrefixed(getPackageName());
        TSLog.logInfoPrefixed(ActivityRecognitionService.TSLog.decrypt(""));

        Bundle ready = new Bundle();
        ready.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        ready.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        ready.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), false);
        ready.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        EventBus.getDefault().post(ready);
        stopSelf();

    }

    /**
     * Returns false only when both checked providers are off, and records or clears locationError
     * as a side effect; the activity handler depends on that side effect to notice a change.
     */
    private Boolean checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(ActivityRecognitionService.TSLog.decrypt(""));
        if (!locationManager.isProviderEnabled(ActivityRecognitionService.TSLog.decrypt("")) && !locationManager.isProviderEnabled(ActivityRecognitionService.TSLog.decrypt(""))) {
            locationError = LOCATION_ERROR_DENIED;
            TSLog.logWarning(ActivityRecognitionService.TSLog.decrypt(""));
            return false;
        }
        locationError = null;
        return true;
    }


    /**
     * Posts an error event carrying the integer code, as used for the Google Play services
     * availability result.
     */
    void postErrorCode(int errorCode) {
        Bundle bundle = new Bundle();
        bundle.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        bundle.putInt(ActivityRecognitionService.TSLog.decrypt(""), errorCode);
        EventBus.getDefault().post(bundle);
    }

    /**
     * Re-reads Settings into the cached fields and applies it to whatever is already running: an
     * existing locationRequest, the heartbeat alarm and foreground mode.
     */
    private void loadSettings()
    {
        Settings.load();
        Bundle bundle       = Settings.values;
        odometer            = Settings.getOdometer();
        enabled             = Settings.getEnabled();

        if(bundle.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
            debugEnabled = bundle.getBoolean(ActivityRecognitionService.TSLog.decrypt(""), debugEnabled);
        }
        if (bundle.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
            // A positive minute count sets pauseUntil; for 30 minutes that is now plus 1,800,000
            // ms. The product is computed in int arithmetic, so counts above 35791 minutes
            // overflow before being added to the long time.
            int minutes = bundle.getInt(ActivityRecognitionService.TSLog.decrypt(""), 0);
            if (minutes > 0) {
                pauseUntil = new Date(System.currentTimeMillis() + minutes * 60*1000);
            }
        }
        // Only an existing request is changed in place and restarted; if none exists, the new
        // values are picked up when startLocationUpdates next builds one.
        if (locationRequest != null) {
            locationRequest.setPriority(Settings.getDesiredAccuracy());
            locationRequest.setSmallestDisplacement(Settings.getDistanceFilter());
            locationRequest.setMaxWaitTime(Settings.getDeferTime());
            locationRequest.setInterval(Settings.getLocationUpdateInterval());
            locationRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());
            restartLocationUpdates();
        }
        // The heartbeat is always cancelled and then restarted only when the ready event was
        // already sent, the device is stationary, the mode is location tracking and the interval
        // is positive, so on a first start handleMotionChange is what starts it.
        cancelHeartbeat();
        if (enabled && startedEventSent && !isMoving() && Settings.isLocationTrackingMode() && Settings.getHeartbeatInterval() > 0) {
            startHeartbeat(Settings.getHeartbeatInterval());
        }

        // Foreground mode is only switched while tracking is enabled; a disabled service keeps its
        // current foreground state here.
        if (enabled) {
            if (Settings.getForegroundService()) {
                if (!foregroundActive) { startForegroundService(); }
            } else {
                // Stop foreground-mode if needed.
                if (!Settings.getForegroundService() && foregroundActive) { stopForegroundService(); }
            }
        }
        Settings.print();
    }

    /**
     * @return whether device is considered in "moving" state.
     */
    private boolean isMoving()
    {
        return (isMoving != null) ? isMoving : false;
    }

    /**
     * Get remote-url to use with auto-sync
     * @return String url
     */
    @Nullable
    private String getSettingsUrl()
    {
        // Returns the configured URL only when it is present and non-empty, otherwise null.
        if (Settings.values.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
            String url = Settings.values.getString(ActivityRecognitionService.TSLog.decrypt(""));
            if (url != null && url.length() > 0) { return url; }
        }
        return null;
    }
    ///////////////////////////////////////////////////////////////////////////////
    // Google API client callbacks
    //
    public void onConnectionFailed(ConnectionResult connectionResult) {
        TSLog.logError(ActivityRecognitionService.TSLog.decrypt(""));
    }
    /**
     * Runs once the Google client connects: it drops the connection if Settings is invalid or the
     * service was destroyed, creates the activity-recognition PendingIntent, handles the one-shot
     * position action, and otherwise starts tracking.
     */
    public void onConnected(Bundle bundle) {
        if (!Settings.isValid() || destroyed) {
            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
            return;
        }

        TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt("") + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + ActivityRecognitionService.TSLog.decrypt(""));

        Intent intent                 = new Intent(this, ActivityRecognitionService.class);
        // This PendingIntent must exist before startActivityRecognition, which startTracking
        // calls; FLAG_CANCEL_CURRENT replaces any earlier one.
        activityPendingIntent       = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (this.intent != null) {
            TSLog.logDebug(ActivityRecognitionService.TSLog.decrypt("") + getRequestedAction());
        }

        String action = getRequestedAction();
        // For the action that requests a position, a string extra from the intent is copied into
        // the config Bundle that handleGetCurrentPosition reads.
        if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt(""))) {
            Bundle extras = new Bundle();
            if (this.intent != null && this.intent.hasExtra(ActivityRecognitionService.TSLog.decrypt(""))) {
                String data = this.intent.getStringExtra(ActivityRecognitionService.TSLog.decrypt(""));
                extras.putString(ActivityRecognitionService.TSLog.decrypt(""), data);
            }
            if (checkLocationEnabled()) {
                handleGetCurrentPosition(extras);
            } else {
                sendLocationError(LOCATION_ERROR_DENIED);

                // The service stops only when tracking is disabled; an enabled service goes on to
                // startTracking below.
                if (!enabled) { stopSelf(); }
            }

            // We're done.
            if (!enabled) { return; }
        } else if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt(""))) {
            // Clearing the state makes startTracking's handleMotionChange count as a change, so
            // heartbeat, timers and location updates are set up again.
            isMoving = null;
        }

        startTracking();
    }

    /**
     * Starts activity-recognition or geofence-only tracking, depending on the tracking mode.
     */
    private void startTracking() {
        enabled = true;
        // Clearing this lets broadcastLocation post locations again after a relaunch triggered by
        // sendToActivity.
        launchingActivity   = false;

        if (googleApiClient == null || !googleApiClient.isConnected()) {
            TSLog.logError(ActivityRecognitionService.TSLog.decrypt(""));
            return;
        }

        String action = getRequestedAction();
        // Some requested actions override the tracking mode before the mode check below reads it.
        if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt(""))) {
            Settings.setTrackingMode(ActivityRecognitionService.TSLog.decrypt(""));
        } else if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt(""))) {
            Settings.setTrackingMode(ActivityRecognitionService.TSLog.decrypt(""));
        }

        TSLog.logInfoPrefixedAlt(ActivityRecognitionService.TSLog.decrypt("") + Settings.getTrackingMode());

        if (!startedEventSent) {
            TSGeofence.init(this, googleApiClient);
            if (Settings.isLocationTrackingMode()) {
                startActivityRecognition();
                // Clearing the state first means handleMotionChange always takes its change path
                // here, whatever the persisted value is.
                isMoving = null;
                handleMotionChange(Settings.getIsMoving());

            } else {
                // We're in geofence-only mode.  Only request a single location.
                JSONObject options = new JSONObject();
                // Geofence-only mode sets the state directly, so no heartbeat, stop-timer or
                // continuous updates are started.
                isMoving = false;
                requestSingleLocationWithJson(options);
            }
            postReady();
        } else {
            TSLog.logDebug(ActivityRecognitionService.TSLog.decrypt("") + Settings.getIsMoving());
            handleMotionChange(Settings.getIsMoving());
        }
    }

    /**
     * Sends a reply immediately when a sync is already pending; with a URL and a network it starts
     * a sync whose result the SyncEvent handler delivers; without a network it posts an error
     * reply; and while a sync is running it only logs, posting no reply.
     */
    private void syncLocations() {
        if (pendingRequest != null) {
            Bundle toLaunch = new Bundle();
            toLaunch.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
            toLaunch.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
            toLaunch.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), false);
            toLaunch.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
            EventBus.getDefault().post(toLaunch);
            return;
        }

        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), false);
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), "");
        if (Settings.getUrl() != null) {
            if (httpService.isNetworkAvailable()) {
                if (!httpService.isSyncing()) {
                    // Stored before sync() is called so the SyncEvent or VolleyError handler can
                    // complete this exact Bundle.
                    pendingRequest = event;
                    JSONArray locations = new JSONArray();
                    event.putString(ActivityRecognitionService.TSLog.decrypt(""), locations.toString());
                    httpService.sync();
                } else {
                    TSLog.logDebug(ActivityRecognitionService.TSLog.decrypt(""));
                }
            } else {
                event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
                EventBus.getDefault().post(event);
            }
        } else {
            // No url to sync to: hand back the stored locations and delete them.
            List<LocationRecord> locations = locationStore.getAll();
            locationStore.deleteRecords(locations);
            JSONArray jsonLocations = new JSONArray();
            if (!locations.isEmpty()) {
                for (LocationRecord record : locations) {
                    jsonLocations.put(record.json);
                }
            }
            event.putString(ActivityRecognitionService.TSLog.decrypt(""), jsonLocations.toString());
            event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);

            EventBus.getDefault().post(event);
            if (!enabled) { stopSelf(); }
        }
    }

    /**
     * Reloads settings, posts a reply holding a string copied from config, and restarts activity
     * recognition with the possibly new interval. Because loadSettings already reconfigured and
     * restarted any existing request, startLocationUpdates only acts when none exists, since it
     * returns early while a pending intent is held.
     */
    @SuppressWarnings({"MissingPermission"})
    private void handleReset(Bundle config) {
        TSLog.logInfoWrapped(ActivityRecognitionService.TSLog.decrypt(""));
        loadSettings();
        TSLog.logEmpty();

        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), config.getString(ActivityRecognitionService.TSLog.decrypt("")));
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        EventBus.getDefault().post(event);

        startActivityRecognition();

        // If current mode is moving, restart locationUpdates with new params.
        if (Settings.getIsMoving()) { startLocationUpdates(); }
    }

    /**
     * Adds one geofence from a config Bundle. Each notify flag stays false unless its key is
     * present, and the loitering delay is read only when the dwell key is present; Bundle getters
     * on missing keys return 0, so absent radius or coordinates reach TSGeofence.add as 0.
     */
    private void addGeofence(Bundle config) {
        String identifier           = config.getString(ActivityRecognitionService.TSLog.decrypt(""));
        boolean notifyOnEntry       = false;
        boolean notifyOnExit        = false;
        boolean notifyOnDwell       = false;
        int loiteringDelay          = 0;

        if (config.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
            notifyOnEntry = config.getBoolean(ActivityRecognitionService.TSLog.decrypt(""));
        }
        if (config.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
            notifyOnExit = config.getBoolean(ActivityRecognitionService.TSLog.decrypt(""));
        }
        if (config.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
            notifyOnDwell = config.getBoolean(ActivityRecognitionService.TSLog.decrypt(""));
            if (config.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
                loiteringDelay = config.getInt(ActivityRecognitionService.TSLog.decrypt(""));
            }
        }
        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), identifier);
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), false);
        try {
            TSGeofence.add(
                identifier,
                config.getFloat(ActivityRecognitionService.TSLog.decrypt("")),
                config.getDouble(ActivityRecognitionService.TSLog.decrypt("")),
                config.getDouble(ActivityRecognitionService.TSLog.decrypt("")),
                notifyOnEntry,
                notifyOnExit,
                notifyOnDwell,
                loiteringDelay
            );
            // Success is marked only when TSGeofence.add returns without an
            // IllegalArgumentException; in that case the exception message is sent instead.
            event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        } catch (IllegalArgumentException e) {
            TSLog.logError(ActivityRecognitionService.TSLog.decrypt(""));
            e.printStackTrace();
            event.putString(ActivityRecognitionService.TSLog.decrypt(""), e.getMessage());
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Parses a JSON array from a config string and passes it to TSGeofence.add; on failure the
     * errors from TSGeofence are included. A JSONException is only printed, and the reply is still
     * posted with its initial values.
     */
    private void addGeofences(Bundle config) {
        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), false);

        try {
            JSONArray data = new JSONArray(config.getString(ActivityRecognitionService.TSLog.decrypt("")));
            boolean result = TSGeofence.add(data);
            event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), result);
            if (!result) {
                event.putString(ActivityRecognitionService.TSLog.decrypt(""), TSGeofence.getErrors());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Reads locations from a JSON string in shared preferences, not from the SQLite store; a
     * missing key or a parse error leaves an empty array in the reply.
     */
    private void getStoredLocations(Bundle config) {
        Bundle event = new Bundle();
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), config.getString(ActivityRecognitionService.TSLog.decrypt("")));

        JSONArray locations = new JSONArray();
        if (prefs.contains(ActivityRecognitionService.TSLog.decrypt(""))) {
            try {
                locations = new JSONArray(prefs.getString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt("")));
            } catch (JSONException e) {
                TSLog.logError(ActivityRecognitionService.TSLog.decrypt(""));
                e.printStackTrace();
            }
        }
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), locations.toString());
        EventBus.getDefault().post(event);
    }

    /**
     * Switches the motion state on request, but only in location-tracking mode and with a provider
     * on; otherwise the reply carries DENIED or TRACKING_MODE_DISABLED, and only the DENIED case
     * also sends a separate location-error event.
     */
    private void changePace(Bundle config) {
        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);

        if (Settings.isLocationTrackingMode()) {
            if (checkLocationEnabled()) {
                // Bundle.getBoolean returns false when the key is missing, so a request without
                // the flag switches to stationary.
                Boolean isMoving = config.getBoolean(ActivityRecognitionService.TSLog.decrypt(""));
                handleMotionChange(isMoving);

                event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
                event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), isMoving);
            } else {
                event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), false);
                event.putInt(ActivityRecognitionService.TSLog.decrypt(""), LOCATION_ERROR_DENIED);
                sendLocationError(LOCATION_ERROR_DENIED);
            }
        } else {
            // Location-tracking disabled.
            event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), false);
            event.putInt(ActivityRecognitionService.TSLog.decrypt(""), LOCATION_ERROR_TRACKING_MODE_DISABLED);
        }

        EventBus.getDefault().post(event);
    }

    /**
     * Runs the location store's delete-all and posts its result.
     * @param bundle
     */
    private void clearDatabase(Bundle bundle) {
        // The reply carries a string copied from the request and the store's boolean result.
        boolean success = locationStore.deleteAll();
        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), bundle.getString(ActivityRecognitionService.TSLog.decrypt("")));
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), success);
        EventBus.getDefault().post(event);
    }

    /**
     * Parses a location JSON from the request, stores it within the record limit, and runs
     * auto-sync only after a successful insert with a URL, auto-sync enabled and a network; a
     * JSONException puts its message in the reply.
     */
    private void insertLocation(Bundle config) {
        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), false);

        try {
            JSONObject json = new JSONObject(config.getString(ActivityRecognitionService.TSLog.decrypt("")));
            event.putString(ActivityRecognitionService.TSLog.decrypt(""), json.getString(ActivityRecognitionService.TSLog.decrypt("")));

            boolean result = locationStore.insert(json, Settings.getMaxRecordsToPersist());
            event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), result);

            // This kind of event should also run auto-sync, if enabled.
            String url = getSettingsUrl();
            if (result && Settings.getAutoSync() && url != null && httpService.isNetworkAvailable()) {
                httpService.sync();
            }

            event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), result);
        } catch (JSONException e) {
            TSLog.logError(ActivityRecognitionService.TSLog.decrypt(""));
            e.printStackTrace();
            event.putString(ActivityRecognitionService.TSLog.decrypt(""), e.getMessage());
        }

        EventBus.getDefault().post(event);
    }

    /**
     * Persists a stationary state so the next start begins stationary, stops geofence monitoring,
     * and stops the service, after which onDestroy releases the remaining resources.
     */
    private void stopTracking(Bundle bundle) {
        TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt(""));
        Settings.setIsMoving(false);
        TSGeofence.stopMonitoring();
        stopSelf();
    }

    /**
     * Posts the reply before acting on it; disabling calls stopTracking, while enabling only logs
     * here.
     */
    private void handleEnabledChange(Bundle config) {
        Boolean enabled = config.getBoolean(ActivityRecognitionService.TSLog.decrypt(""));

        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), enabled);
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);  // success

        EventBus.getDefault().post(event);

        // Disable tracking mode
        if (!enabled) {
            TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt("") + config);
            stopTracking(config);
        } else {
            TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt("") + config);
        }
    }

    private void getLocationCount(Bundle config) {
        Bundle bundle = new Bundle();
        bundle.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        bundle.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        bundle.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), false);

        // A negative count is treated as a failure: the success flag stays false and no count is
        // added.
        int count = locationStore.count();
        if (count >= 0) {
            bundle.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
            bundle.putInt(ActivityRecognitionService.TSLog.decrypt(""), count);
        }
        EventBus.getDefault().post(bundle);
    }

    /**
     * Returns every stored record without deleting it, unlike the no-URL path of syncLocations.
     */
    private void getLocations() {
        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);

        List<LocationRecord> records       = locationStore.getAll();
        JSONArray locations                 = new JSONArray();
        for (LocationRecord record : records) {
            locations.put(record.json);
        }

        event.putString(ActivityRecognitionService.TSLog.decrypt(""), locations.toString());
        EventBus.getDefault().post(event);
    }

    /**
     * Replies with the in-memory odometer, which loadSettings loaded and updateOdometer keeps
     * current.
     */
    private void getOdometer() {
        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putFloat(ActivityRecognitionService.TSLog.decrypt(""), odometer);
        EventBus.getDefault().post(event);
    }

    /**
     * Posts an error event with the given code and, in debug mode, plays the error tone.
     */
    private void sendLocationError(Integer errorCode) {
        TSLog.logInfoMessage(ActivityRecognitionService.TSLog.decrypt("") + errorCode);
        if (debugEnabled) { playDebugTone(ActivityRecognitionService.TSLog.decrypt("")); }

        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), false);
        event.putInt(ActivityRecognitionService.TSLog.decrypt(""), errorCode);

        EventBus.getDefault().post(event);
    }

    /**
     * Answers a one-shot position request, reusing currentLocation when it is fresh and accurate
     * enough and starting a new single-location session otherwise. Reuse wraps the cached location
     * in a LocationUpdateSession, registers it, and feeds it directly to the LocationResult
     * handler.
     */
    private void handleGetCurrentPosition(Bundle config) {
        if (!checkLocationEnabled()) {
            sendLocationError(LOCATION_ERROR_DENIED);
            return;
        }

        JSONObject options = new JSONObject();

        try {
            if (config.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
                options = new JSONObject(config.getString(ActivityRecognitionService.TSLog.decrypt("")));
            }
            // Reuse the most recent location when it is recent and accurate enough.
            if (options.has(ActivityRecognitionService.TSLog.decrypt("")) && currentLocation != null) {
                long timeout_ms = options.getLong(ActivityRecognitionService.TSLog.decrypt(""));
                // The test means the age of the location is at most the timeout: a location 20,000
                // ms old with a 30,000 ms timeout gives 10,000, which is not negative, so it is
                // reused; at 40,000 ms old it gives -10,000 and a new request is made.
                if (currentLocation.getTime() - System.currentTimeMillis() + timeout_ms >= 0) {
                    // Validate found entry can satisfy desiredAccuracy.
                    Integer desiredAccuracy = null;
                    if (options.has(ActivityRecognitionService.TSLog.decrypt(""))) {
                        desiredAccuracy = options.getInt(ActivityRecognitionService.TSLog.decrypt(""));
                    }
                    // With no accuracy limit any fresh location qualifies; otherwise its reported
                    // accuracy radius must not be larger than the limit.
                    if (desiredAccuracy == null || currentLocation.getAccuracy() <= desiredAccuracy) {
                        List<Location> list = new ArrayList<Location>(); list.add(currentLocation);
                        LocationResult premature = LocationResult.create(list);
                        LocationUpdateSession session = new LocationUpdateSession(currentLocation);
                        pendingLocations.put(session.requestId, session);

                        // Directly call onEvent
                        onEventBackgroundThread(premature);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            // After a parse error, the options parsed so far are used, which is an empty object
            // when the config string itself failed to parse.
            e.printStackTrace();
        }
        requestSingleLocationWithJson(options);
    }

    private void handleResetOdometer() {
        resetOdometer();
        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        EventBus.getDefault().post(event);
    }

    private void playSound(int id)
    {
        // The id is used as the ToneGenerator tone type, played for 1000 ms.
        getToneGenerator().startTone(id, 1000);
    }

    /**
     * Updates derived state for a location that is about to be broadcast: the median accuracy, the
     * odometer while moving or for a manual request, bestLocation, and currentLocation.
     */
    private void processLocation(Location location) {
        Float accuracy = location.getAccuracy();

        updateMedianAccuracy(accuracy);

        Bundle e = location.getExtras();
        boolean isManualGetLocation = false;
        if (e.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
            String option = e.getString(ActivityRecognitionService.TSLog.decrypt(""));
            if (option != null) {
                isManualGetLocation = option.equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt(""));
            }
        }

        // The odometer runs before bestLocation is replaced, so each distance is measured from the
        // previous best location.
        if (isMoving() || isManualGetLocation) { updateOdometer(location); }
        // bestLocation only moves to readings within the maximum accuracy, except the very first
        // one, which is taken whatever its accuracy.
        if ((bestLocation == null) || (accuracy <= Settings.MAXIMUM_LOCATION_ACCURACY)) {
            bestLocation = location;
        }
        currentLocation = location;
    }

    /**
     * Keeps the last 11 readings and sets medianAccuracy to the middle of the copy sorted by
     * AccuracyComparator. With 5 entries, middle is 2 and that element is used; with 4 entries,
     * middle is 2 and the entries at 1 and 2 are averaged.
     */
    private void updateMedianAccuracy(float accuracy) {
        accuracyHistory.add(accuracy);
        if (accuracyHistory.size() > 11) {
            accuracyHistory.remove(0);
        }
        ArrayList sorted = new ArrayList(accuracyHistory);
        Collections.sort(sorted, new AccuracyComparator(this));

        int middle = sorted.size() / 2;
        if( sorted.size() == 1 ) {
            medianAccuracy = (Float) sorted.get(0);
        } else {
            if(sorted.size() % 2 > 0) {
                medianAccuracy = (Float) sorted.get(middle);
            } else {
                medianAccuracy = ((Float) sorted.get(middle) + (Float) sorted.get(middle-1) ) / 2;
            }
        }
        TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt("") + medianAccuracy);
    }

    /**
     * A failed HTTP request fails the pending sync reply and clears it, so the next sync request
     * can start again; a disabled service then stops.
     */
    @Subscribe
    public void onEventBackgroundThread(VolleyError error) {
        TSLog.logDebug(ActivityRecognitionService.TSLog.decrypt("") + error);
        if (pendingRequest != null) {
            pendingRequest.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), false);
            EventBus.getDefault().post(pendingRequest);
            pendingRequest = null;
        }
        if (!enabled) {
            stopSelf();
        }
    }

    /**
     * Handles the heartbeat and stop-timer alarm intents.
     * @param event
     */
    @Subscribe
    public void onEventBackgroundThread(Intent event) {
        // Intents with no action are ignored; only the heartbeat alarm and stop-timer alarm
        // actions are handled.
        String action = event.getAction();

        if (action != null) {
            if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt(""))) {
                sendHeartbeat();
            } else if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt(""))) {
                resetMotionState();
            }
        }
    }

    /**
     * Handle results of a sync request.
     * @param event
     */
    @Subscribe
    public void onEventBackgroundThread(SyncEvent event) {
        // Only one action is handled; the reply keeps the success flag and, on success, also a
        // string taken from the event's Bundle.
        if (event.action.equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt(""))) {
            Bundle bundle = event.getBundle();
            Boolean success = bundle.getBoolean(ActivityRecognitionService.TSLog.decrypt(""));
            if (pendingRequest != null) {
                pendingRequest.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), success);
                if (success) {
                    pendingRequest.putString(ActivityRecognitionService.TSLog.decrypt(""), bundle.getString(ActivityRecognitionService.TSLog.decrypt("")));
                }
                EventBus.getDefault().post(pendingRequest);
                pendingRequest = null;
            }
            // Stops a disabled service even when no reply was pending.
            if (!enabled) { stopSelf(); }
        }
    }

    /**
     * Dispatches commands posted as Bundles.
     * @param event command bundle
     */
    @Subscribe
    public void onEventBackgroundThread(Bundle event) {
        // The service posts its own replies as Bundles on the same bus, so this handler also
        // receives them; the key check and the Settings validity check are the only filters before
        // dispatch.
        if (event.containsKey(ActivityRecognitionService.TSLog.decrypt("")) || !Settings.isValid()) { return; }

        // An extra is removed from the cached intent on every command; isInForeground reads that
        // same extra.
        if (intent.hasExtra(ActivityRecognitionService.TSLog.decrypt(""))) {
            intent.removeExtra(ActivityRecognitionService.TSLog.decrypt(""));
        }

        TSLog.logInfo(event.toString());

        String action = event.getString(ActivityRecognitionService.TSLog.decrypt(""));
        // The reset and start branches form a chain of their own, separate from the chain below.
        if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            handleReset(event);
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            if (intent != null) {
                // The string extra set here is what getRequestedAction returns, so startTracking
                // sees this action when it chooses the tracking mode.
                intent.putExtra(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
            } else {
                TSLog.logWarning(ActivityRecognitionService.TSLog.decrypt("") + event);
            }
            // Clearing the flag makes startTracking run its full initialization again and post a
            // new ready event.
            startedEventSent = false;
            startTracking();
        }

        if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            getLocations();
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            changePace(event);
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            syncLocations();
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            getOdometer();
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            handleResetOdometer();
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            addGeofence(event);
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            addGeofences(event);
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            removeGeofence(event.getString(ActivityRecognitionService.TSLog.decrypt("")));
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            destroyAllGeofences();
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            getStoredLocations(event);
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            playSound(event.getInt(ActivityRecognitionService.TSLog.decrypt("")));
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            handleGetCurrentPosition(event);
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            clearDatabase(event);
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            insertLocation(event);
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            getLocationCount(event);
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            stopTracking(event);
        } else if (ActivityRecognitionService.TSLog.decrypt("").equalsIgnoreCase(action)) {
            handleEnabledChange(event);
        }
    }
    /**
     * The main Activity recognition event-handler.
     * Determines whether the motion-state changed and whether to handle the change or not.
     * Handling the change will either switch to the moving state or
     * start a stop-timer which eventually switches to the stationary state.
     * @param result
     */
    @Subscribe
    public void onEventBackgroundThread(ActivityRecognitionResult result) {
        // The most probable activity is kept in currentActivity, and locationToJson includes it in
        // later location records.
        if (!Settings.isValid()) { return; }

        currentActivity = result.getMostProbableActivity();
        String name = getActivityName(currentActivity.getType());
        int confidence = currentActivity.getConfidence();
        TSLog.logInfoPrefixedAlt(ActivityRecognitionService.TSLog.decrypt("") + name + ActivityRecognitionService.TSLog.decrypt("") + confidence + ActivityRecognitionService.TSLog.decrypt(""));

        // Check for location error / re-enable
        Boolean hadError = (locationError != null);
        // checkLocationEnabled refreshes locationError, so hadError holds the state from before
        // this call.
        Boolean locationEnabled = checkLocationEnabled();

        // When providers come back after an error, handleMotionChange is called with the unchanged
        // state, which only requests a single location.
        if (hadError && locationEnabled) {
            TSLog.logWarning(ActivityRecognitionService.TSLog.decrypt("") + locationError);
            handleMotionChange(isMoving());
        } else if (!hadError && !locationEnabled) {
            TSLog.logWarning(ActivityRecognitionService.TSLog.decrypt(""));
            sendLocationError(locationError);
        }

        // Once a result arrives after pauseUntil, the pause is cleared and the service stops.
        if ((pauseUntil != null) && new Date(result.getTime()).after(pauseUntil)) {
            TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt(""));

            // Pause-mode timed out: stop the service.
            pauseUntil = null;
            stopSelf();
            return;
        }
        if (!isInForeground() && Settings.getStopOnTerminate()) {
            stopSelf();
            return;
        }

        // A result counts as motion when its activity type is in the trigger set; for example,
        // moving with a non-trigger activity gives beganStationary, and stationary with a trigger
        // activity gives beganMoving.
        boolean moving          = isMoving();
        boolean activeIsMotion  = Settings.getTriggerActivities().contains(currentActivity.getType());
        boolean beganMoving     = !moving && activeIsMotion;
        boolean beganStationary = moving && !activeIsMotion;
        boolean activeIsStill   = false;

        // With stop detection disabled, a moving device never leaves the moving state through
        // activity recognition.
        if (Settings.getDisableStopDetection() && moving && !activeIsMotion) { return; }

        long stopTimeout = Settings.getStopTimeout();

        // The first stationary result while moving starts the stop-timer instead of switching
        // state; later stationary results while it runs only log the elapsed minutes, and the
        // switch happens when the alarm fires.
        if (beganStationary && stopTimeout > 0 && stopTimerStart == 0) {
            TSLog.logInfoPrefixedAlt(ActivityRecognitionService.TSLog.decrypt("") + stopTimeout + ActivityRecognitionService.TSLog.decrypt(""));
            startStopTimer();
            return;
        } else if (!activeIsMotion && stopTimerStart > 0) {
            long elapsed = System.currentTimeMillis() - stopTimerStart;
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes( elapsed);
            TSLog.logDebug(ActivityRecognitionService.TSLog.decrypt("")+ stopTimeout + ActivityRecognitionService.TSLog.decrypt("") + elapsedMinutes);
            return;
        }

        // If we get this far, cancel the stop timer.
        cancelStopTimer();

        if (beganMoving || beganStationary || activeIsStill) {
            // A change below the minimum confidence leaves the state as it is.
            if (confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
                handleMotionChange(activeIsMotion);
            }
        }
    }

    /**
     * Handles a finished LocationUpdateSession: delivers its best location, or reports a timeout.
     * @param session finished LocationUpdateSession
     */
    @Subscribe
    public void onEventBackgroundThread(LocationUpdateSession session) {
        Location location = session.getBestLocation();
        if (location != null) {
            session.numUpdates = 0;
            session.notifyOnFinish = false;
            List<Location> list = new ArrayList<Location>();
            list.add(location);
            LocationResult locations = LocationResult.create(list);

            // Directly call our #onEvent
            onEventBackgroundThread(locations);
            return;
        }
        TSLog.logWarning(ActivityRecognitionService.TSLog.decrypt("") + session.requestId + ActivityRecognitionService.TSLog.decrypt(""));
        pendingLocations.remove(Integer.valueOf(session.requestId));

        // A first session timing out still posts the ready event, so callers are not left waiting
        // for it.
        if (enabled && !this.startedEventSent) {
            postReady();
        }

        // Send timeout error event
        Bundle event = new Bundle();
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), false);
        event.putInt(ActivityRecognitionService.TSLog.decrypt(""), LOCATION_ERROR_TIMEOUT);
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));

        // In MODE_SINGLE, the last known location is fed in after a timeout, so a motion change
        // still produces a location.
        if (session.mode == LocationUpdateSession.MODE_SINGLE) {
            // Motion-change session timed out: fall back to the last known location.
            event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
            requestLastLocation();
        } else if (session.mode == LocationUpdateSession.MODE_REQUEST) {
            event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        }

        // Still moving without location-updates running: restart the moving state.
        if (enabled && isMoving() && locationRequest == null) {
            isMoving = null;
            handleMotionChange(true);
        }

        EventBus.getDefault().post(event);

        if (!enabled) { stopSelf();}
    }

    /**
     * On-location-changed handler, called by Location API's
     * @param result
     */
    @Subscribe
    public void onEventBackgroundThread(final LocationResult result) {
        // Handles both real location results and results built in this class; the first one also
        // posts the ready event.
        if (!Settings.isValid()) { return; }
        if (!startedEventSent) {
            postReady();
        }
        locationError      = null;
        Location location   = result.getLastLocation();

        // The extras are made non-null here because the session lookup and broadcastLocation read
        // and write them.
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
            location.setExtras(extras);
        }
        /**
         * Location belongs to a pending LocationUpdateSession?
         */
        if (extras.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
            Integer requestId = extras.getInt(ActivityRecognitionService.TSLog.decrypt(""));
            LocationUpdateSession session = (LocationUpdateSession) pendingLocations.get(requestId);
            if (session != null) {
                session.addLocation(location);

                if (!session.isComplete()) {
                    /**
                     * LocationUpdateSession is not yet satisfied.
                     * Broadcast the received location in the interim.
                     */
                    playDebugTone(ActivityRecognitionService.TSLog.decrypt(""));
                    broadcastLocation(location);
                    return;
                } else {
                    /**
                     * LocationUpdateSession has selected a "best location."
                     */
                    session.stop();
                    pendingLocations.remove(requestId);
                    // The completed session's best location replaces the one just received, so the
                    // motion-change tag, the broadcast and the stop-timer check below all use it.
                    location = session.getBestLocation();
                    extras = location.getExtras();
                    if (session.mode == LocationUpdateSession.MODE_SINGLE) {
                        // Motion-change session
                        extras.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));

                        sendMotionChangeEvent(location);

                        // In MODE_SINGLE, continuous updates start only when this motion-change
                        // round finishes with the device moving; on becoming stationary, the
                        // location is kept as lastMotionLocation.
                        if (isMoving()) {
                            startLocationUpdates();
                            playDebugTone(ActivityRecognitionService.TSLog.decrypt(""));
                        } else {
                            TSLog.logInfoPrefixedAlt(ActivityRecognitionService.TSLog.decrypt("") );
                            // Track final stationary location
                            lastMotionLocation = location;
                            playDebugTone(ActivityRecognitionService.TSLog.decrypt(""));
                        }
                    } else if (session.mode == LocationUpdateSession.MODE_REQUEST) {
                        TSLog.logInfoPrefixedAlt(ActivityRecognitionService.TSLog.decrypt("") + enabled);
                        TSLog.logInfo(ActivityRecognitionService.TSLog.decrypt("") + location);
                        playDebugTone(ActivityRecognitionService.TSLog.decrypt(""));
                    }
                    broadcastLocation(location);
                    // A disabled service stops after delivering a one-shot result, skipping the
                    // stop-timer and pruning steps.
                    if (!enabled) {
                        stopSelf();
                        return;
                    }
                }
            } else {
                // A location whose session is gone is not broadcast, but it still reaches the
                // stop-timer and pruning steps below.
                TSLog.logError(ActivityRecognitionService.TSLog.decrypt("") + requestId);
            }
        } else if (currentLocation != null && (location.getLatitude() == currentLocation.getLatitude() && location.getLongitude() == currentLocation.getLongitude())) {
            // This is a duplicate location.  Ignore it.
            TSLog.logWarning(ActivityRecognitionService.TSLog.decrypt(""));
            return;
        } else {
            // Elastic mode: with continuous updates running, an accurate reading, elasticity
            // enabled and a positive distance filter, the filter is recomputed from speed, and
            // updates are restarted only when the value actually changed.
            if ((locationRequest != null ) && (location.getAccuracy() <= Settings.MAXIMUM_LOCATION_ACCURACY) && (!Settings.getDisableElasticity() && Settings.getDistanceFilter() > 0)) {
                /**
                 * We're in "elastic" mode.  Adjust the distance-filter according to device speed.
                 */
                float newDistanceFilter = Settings.calculateDistanceFilter(location.getSpeed());
                if (newDistanceFilter != locationRequest.getSmallestDisplacement()) {
                    TSLog.logDebug(ActivityRecognitionService.TSLog.decrypt("") + locationRequest.getSmallestDisplacement() + ActivityRecognitionService.TSLog.decrypt("") + newDistanceFilter + ActivityRecognitionService.TSLog.decrypt(""));
                    locationRequest.setSmallestDisplacement(newDistanceFilter);
                    restartLocationUpdates();
                }
            }

            List<Location> list = result.getLocations();
            if (list.size() > 0 && Settings.getAutoSync() && Settings.getBatchSync()) {
                // Hold auto-sync while the batch is processed; a single sync follows below.
                Settings.setDisableAutoSync(true);
            }

            for (Location l : list) {
                // Every batched location gets non-null extras because broadcastLocation writes
                // into them.
                if (l.getExtras() == null) { l.setExtras(new Bundle()); }
                broadcastLocation(l);
            }

            if (Settings.getDisableAutoSync()) {
                // Remove the holdup flag
                Settings.setDisableAutoSync(false);
                // Resume HTTP activity
                httpService.sync();
            }

            playDebugTone(ActivityRecognitionService.TSLog.decrypt(""));
        }

        /**
         * STOP-TIMER calculation
         * If a stop-timer is running and device has moved more than #stationaryRadius from stop-timer location, restart the timer.
         */
        if (stopTimerStart > 0 && stationaryLocation != null) {
            float distance = location.distanceTo(stationaryLocation);
            TSLog.logDebug(ActivityRecognitionService.TSLog.decrypt("") + distance);
            if (distance > Settings.getStationaryRadius()) {
                startStopTimer();
            }
        }

        Calendar now        = Calendar.getInstance();
        long msSinceCheck   = now.getTimeInMillis() - lastPersistCheck.getTimeInMillis();
        // Integer division by 86,400,000 ms counts whole days, so 36 hours since the last check
        // gives 1 and triggers pruning, while 23 hours gives 0.
        long daysSinceCheck = msSinceCheck / (1000*86400);

        if (daysSinceCheck >= 1) {
            locationStore.deleteBefore(Settings.getMaxDaysToPersist());
            lastPersistCheck = now;
        }
    }

    /**
     * Persists the location if allowed, then either force-reloads the main activity or posts the location.
     */
    private void broadcastLocation(Location location) {
        boolean allowed = Settings.getMaxRecordsToPersist() != 0;
        Bundle extras   = location.getExtras();
        extras.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), isMoving());

        if (extras.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
            allowed = false;
        } else {
            processLocation(location);
            if (extras.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
                allowed = extras.getBoolean(ActivityRecognitionService.TSLog.decrypt(""));
            }
        }

        extras.putFloat(ActivityRecognitionService.TSLog.decrypt(""), odometer);
        // Only an enabled service persists, which is why one-shot requests on a disabled service
        // are not stored.
        if (enabled && allowed) {
            persistLocation(location);
        }

        // After a relaunch has been started, locations are persisted but not posted or relaunched
        // again until startTracking clears the flag.
        if (launchingActivity) { return; }

        if (Settings.getForceReloadOnLocationChange() && !isInForeground()) {
            Bundle event = new Bundle();
            event.putString(ActivityRecognitionService.TSLog.decrypt(""), locationToJson(location, currentActivity).toString());
            sendToActivity(FORCE_RELOAD_LOCATION_CHANGE, event);
            if (intent != null) {
                intent.removeExtra(ActivityRecognitionService.TSLog.decrypt(""));
            }
        } else {
            EventBus.getDefault().post(location);
        }
    }

    /**
     * Handle geofence transition
     * @param event
     */
    @Subscribe
    public void onEventBackgroundThread(GeofencingEvent event) {
        if (!Settings.isValid()) { return; }

        Location location = event.getTriggeringLocation();
        Bundle extras = location.getExtras();
        if (extras == null) { extras = new Bundle(); }

        String transition = null;
        // A transition other than enter, exit or dwell leaves the transition null.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transition = ActivityRecognitionService.TSLog.decrypt("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transition = ActivityRecognitionService.TSLog.decrypt("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                transition = ActivityRecognitionService.TSLog.decrypt("");
                break;
        }

        Geofence triggered = event.getTriggeringGeofences().get(0);
        extras.putString(ActivityRecognitionService.TSLog.decrypt(""), triggered.getRequestId());
        extras.putString(ActivityRecognitionService.TSLog.decrypt(""), transition);
        location.setExtras(extras);

        // Unlike broadcastLocation, this path does not check enabled before persisting.
        if (Settings.getMaxRecordsToPersist() != 0) {
            persistLocation(location);
        }
        Log.i(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt("") + event);
        if (Settings.getForceReloadOnGeofence() && !isInForeground() && !launchingActivity) {
            Bundle bundle = new Bundle();
            bundle.putString(ActivityRecognitionService.TSLog.decrypt(""), geofencingEventToJson(event, currentActivity).toString());
            bundle.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
            sendToActivity(FORCE_RELOAD_GEOLOCATION, bundle);
        }
        playDebugTone(ActivityRecognitionService.TSLog.decrypt(""));
    }

    /**
     * Applies a motion state: it records the state in memory and in Settings, and on a real change
     * starts the heartbeat for stationary or cancels it for moving, stops continuous updates and
     * any stop-timer, and begins a new single-location round. Continuous updates resume only when
     * the location handler sees that round finish in MODE_SINGLE with the device moving.
     */
    private void handleMotionChange(Boolean moving) {
        if (!enabled || !Settings.isValid()) {
            return;
        }

        Boolean lastMoving = isMoving;
        isMoving = moving;
        Settings.setIsMoving(moving);

        TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt("") + isMoving + ActivityRecognitionService.TSLog.decrypt("") + lastMoving);

        // With an unchanged state, only one location is requested; heartbeat, timers and updates
        // stay as they are.
        if (lastMoving == isMoving) {
            // State unchanged: just request a single location.
            JSONObject options = new JSONObject();
            requestSingleLocationWithJson(options);
            return;
        }

        if (Settings.getHeartbeatInterval() > 0 && Settings.isLocationTrackingMode()) {
            if (isMoving) {
                cancelHeartbeat();
            } else {
                startHeartbeat(Settings.getHeartbeatInterval());
            }
        }

        stopLocationUpdates();
        cancelStopTimer();

        requestSingleLocation();
    }

    /**
     * Resets the total both in memory and in Settings, so it stays reset after a restart.
     */
    private void resetOdometer() {
        odometer = 0;
        Settings.setOdometer(odometer);
    }
    /**
     * Adds the distance from bestLocation to the total; the first reading (with no bestLocation
     * yet) and readings beyond the maximum accuracy add nothing. A reading 30 m from the previous
     * best raises the odometer by 30.
     */
    private void updateOdometer(Location location) {
        if ((bestLocation == null) || (location.getAccuracy() > Settings.MAXIMUM_LOCATION_ACCURACY)) { return; }

        float meters    = location.distanceTo(bestLocation);
        odometer        += meters;

        Settings.setOdometer(odometer);
        TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt("") + odometer);
    }

    /**
     * Only relaunches the activity; in the foreground or with force-reload off, nothing is sent,
     * because the motion change also reaches listeners through broadcastLocation.
     */
    private void sendMotionChangeEvent(Location location) {
        if (isInForeground() || !Settings.getForceReloadOnMotionChange()) { return; }

        Bundle event = new Bundle();
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), Settings.getIsMoving());
        event.putString(ActivityRecognitionService.TSLog.decrypt(""), locationToJson(location, currentActivity).toString());
        sendToActivity(FORCE_RELOAD_MOTION_CHANGE, event);
    }

    /**
     * Maps DetectedActivity type codes to names for logs and location JSON, with a default name
     * for any other code.
     */
    public static String getActivityName(int code) {
        switch(code) {
            case DetectedActivity.IN_VEHICLE:
                return ActivityRecognitionService.TSLog.decrypt("");
            case DetectedActivity.ON_BICYCLE:
                return ActivityRecognitionService.TSLog.decrypt("");
            case DetectedActivity.ON_FOOT:
                return ActivityRecognitionService.TSLog.decrypt("");
            case DetectedActivity.STILL:
                return ActivityRecognitionService.TSLog.decrypt("");
            case DetectedActivity.UNKNOWN:
                return ActivityRecognitionService.TSLog.decrypt("");
            case DetectedActivity.TILTING:
                return ActivityRecognitionService.TSLog.decrypt("");
            case DetectedActivity.WALKING:
                return ActivityRecognitionService.TSLog.decrypt("");
            case DetectedActivity.RUNNING:
                return ActivityRecognitionService.TSLog.decrypt("");
            default:
                return ActivityRecognitionService.TSLog.decrypt("");
        }
    }

    private void removeGeofence(String identifier) {
        TSGeofence.remove(identifier);
    }

    private void destroyAllGeofences() {
        TSGeofence.destroyAll();
    }

    /**
     * A day limit of 0 turns off persistence; a successful insert can start auto-sync when a URL
     * is set, auto-sync is on and a network is available.
     */
    private boolean persistLocation(Location l) {
        if (Settings.getMaxDaysToPersist() == 0) { return false; }

        boolean success = locationStore.insert(locationToJson(l, currentActivity), Settings.getMaxRecordsToPersist());
        if (success) {

            if (this.getSettingsUrl() != null && Settings.getAutoSync() && httpService.isNetworkAvailable()) {
                httpService.sync();
            }

        } else {
            Log.w(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt("") + l);
            return false;
        }
        return true;
    }

    /**
     * Decides whether the app counts as in the foreground by scanning running tasks for one whose
     * base activity is in this package; when the cached intent carries a certain extra, the scan
     * is skipped and false is returned. A SecurityException from the task query is logged and
     * rethrown.
     */
    private Boolean isInForeground() {
        Boolean isMain = false;
        if (!intent.hasExtra(ActivityRecognitionService.TSLog.decrypt(""))) {
            ActivityManager am = ((ActivityManager) getSystemService(ActivityRecognitionService.TSLog.decrypt("")));
            try {
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
                for (ActivityManager.RunningTaskInfo runningTaskInfo : tasks) {
                    if (getPackageName().equalsIgnoreCase(runningTaskInfo.baseActivity.getPackageName())) {
                        isMain = true;
                        break;
                    }
                }
            } catch (SecurityException e) {
                TSLog.logError(ActivityRecognitionService.TSLog.decrypt(""));
                e.printStackTrace();
                throw e;
            }
        }
        if (isMain) {
            TSLog.logDebug(ActivityRecognitionService.TSLog.decrypt(""));
        } else {
            TSLog.logDebug(ActivityRecognitionService.TSLog.decrypt(""));
        }
        return isMain;
    }

    /**
     * Relaunches the app's launch activity with the event as extras and a reload-type int; for one
     * requested action it does nothing unless the force-reload-on-boot setting is on. Setting
     * launchingActivity stops broadcastLocation from posting until startTracking runs again.
     */
    private void sendToActivity(int reloadType, Bundle event) {
        String action = getRequestedAction();
        if (action.equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt("")) && !Settings.getForceReloadOnBoot()) {
            return;
        }

        launchingActivity = true;
        TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt(""));

        PackageManager manager = getPackageManager();
        Context appContext = getApplicationContext();
        Intent launcher = manager.getLaunchIntentForPackage(appContext.getPackageName());

        event.putBoolean(ActivityRecognitionService.TSLog.decrypt(""), true);
        event.putInt(ActivityRecognitionService.TSLog.decrypt(""), reloadType);

        launcher.putExtras(event);
        launcher.addFlags(Intent.FLAG_FROM_BACKGROUND);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launcher);
    }

    /**
     * Requests activity updates at the configured interval, delivered to the PendingIntent created
     * in onConnected; without a connected client it only logs.
     */
    private void startActivityRecognition() {
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            TSLog.logError(ActivityRecognitionService.TSLog.decrypt(""));
            return;
        }
        long interval = Settings.getActivityRecognitionInterval();
        TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt("") + interval);
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, interval, activityPendingIntent);
    }

    /**
     * Sets up continuous updates, doing nothing when disabled, already running, with invalid
     * settings or without a connected client. The request is built here, but the call to the fused
     * API is made by LocationUpdateRunnable 500 ms later on handler.
     */
    @SuppressWarnings({"MissingPermission"})
    private void startLocationUpdates() {
        if (!enabled || locationPendingIntent != null) { return; }

        if (!Settings.isValid()) { return; }

        if (googleApiClient == null || !googleApiClient.isConnected()) { return; }

        // With providers off, the error is reported only when the app is in the foreground, and
        // the setup goes on anyway.
        if (!checkLocationEnabled()) {
            if (isInForeground()) {
                sendLocationError(LOCATION_ERROR_DENIED);
            }
        }

        TSLog.logInfoPrefixedAlt(ActivityRecognitionService.TSLog.decrypt(""));

        if (locationPendingIntent != null) {
            stopLocationUpdates();
        }

        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(ActivityRecognitionService.TSLog.decrypt(""));
        // Request code 1 keeps this PendingIntent separate from the code-0 alarm intents aimed at
        // the same LocationService.
        locationPendingIntent     = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(Settings.getDesiredAccuracy());
        locationRequest.setInterval(Settings.getLocationUpdateInterval());
        locationRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());
        locationRequest.setSmallestDisplacement(Settings.getDistanceFilter());
        locationRequest.setMaxWaitTime(Settings.getDeferTime());

        handler.postDelayed(new LocationUpdateRunnable(this) , 500);
    }

    /**
     * Removing and then requesting again with the same PendingIntent makes edits to
     * locationRequest, such as a new distance filter, take effect.
     */
    private void restartLocationUpdates() {
        if (locationRequest == null || locationPendingIntent == null) {
            TSLog.logWarning(ActivityRecognitionService.TSLog.decrypt(""));
            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationPendingIntent);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationPendingIntent);
    }

    private void stopActivityRecognition() {
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            return;
        }
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityPendingIntent);
    }

    /**
     * Feeds the cached currentLocation, or else the fused provider's last location, to the
     * LocationResult handler with a string tag in its extras; when neither exists, it only logs.
     */
    @SuppressWarnings({"MissingPermission"})
    private void requestLastLocation()
    {
        Location location;
        if (currentLocation != null) {
            location = currentLocation;
        } else {
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
        if (location != null) {
            TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt(""));
            Bundle extras = location.getExtras();
            if (extras == null) { extras = new Bundle(); }
            extras.putString(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
            location.setExtras(extras);
            List<Location> list = new ArrayList<Location>(); list.add(location);
            LocationResult locations = LocationResult.create(list);
            onEventBackgroundThread(locations);
        } else {
            TSLog.logWarning(ActivityRecognitionService.TSLog.decrypt(""));
        }
    }

    /**
     * Starts a single-location session and registers it by requestId, so the location handler can
     * route its readings; with providers off or no connected client, nothing is requested.
     */
    @SuppressWarnings({"MissingPermission"})
    private void requestSingleLocation() {
        if (!checkLocationEnabled() || googleApiClient == null || !googleApiClient.isConnected()) {
            return;
        }
        LocationUpdateSession session = LocationUpdateSession.newRequest(this, googleApiClient);
        pendingLocations.put(session.requestId, session);
    }

    /**
     * Same as requestSingleLocation, but the session is built from the given JSON options.
     */
    @SuppressWarnings({"MissingPermission"})
    private void requestSingleLocationWithJson(JSONObject options) {
        if (!checkLocationEnabled() || googleApiClient == null  || !googleApiClient.isConnected()) {
            return;
        }
        LocationUpdateSession session = LocationUpdateSession.newRequestWithOptions(this, googleApiClient, options);
        pendingLocations.put(session.requestId, session);
    }

    /**
     * Clearing both fields lets startLocationUpdates run again and tells the session timeout
     * handler that continuous updates are off.
     */
    private void stopLocationUpdates() {
        TSLog.logInfoPrefixedAlt(ActivityRecognitionService.TSLog.decrypt(""));
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            Log.i(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
            return;
        }
        if (locationPendingIntent == null) {
            return;
        }

        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationPendingIntent);
        locationPendingIntent   = null;
        locationRequest         = null;
    }

    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Lazy loader for the ToneGenerator used with debug-mode to play debug sounds.
     * @return
     */
    final ToneGenerator getToneGenerator() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        return toneGenerator;
    }

    /**
     * In debug-mode, posts the debug sound for the given event to the main thread.
     *
     * @param action
     */
    private void playDebugTone(String action) {
        if (!debugEnabled) { return; }
        mainHandler.post(new ToneRunnable(this, action));
    }

    /**
     * A suspended connection is ignored; nothing is stopped or retried here.
     */
    public void onConnectionSuspended(int i) { }

    @Override
    public void onDestroy() {
        TSLog.logInfoWrapped(ActivityRecognitionService.TSLog.decrypt(""));

        // Set before the release so an onConnected callback that arrives late disconnects instead
        // of starting tracking.
        destroyed = true;
        if(delayedHandler != null) {
            delayedHandler.removeCallbacksAndMessages(null);
        }
        releaseResources();
        super.onDestroy();
    }

    /**
     * Release resources: event-bus registration, location store, tone generator, pending sessions, alarms and googleApiClient.
     */
    private void releaseResources() {
        instance = null;

        EventBus eventBus = EventBus.getDefault();
        synchronized (eventBus) {
            eventBus.unregister(this);
        }

        if (locationStore != null) {
            locationStore.close();
        }

        if (toneGenerator != null) {
            try {
                toneGenerator.release();
            } catch (RuntimeException e) {
                TSLog.logInfoTagged(ActivityRecognitionService.TSLog.decrypt(""));
            }
        }

        // The raw map is cast to its element types to iterate; stopped sessions stay in the map.
        for(Map.Entry<Integer, LocationUpdateSession> entry : ((Map<Integer,LocationUpdateSession>) pendingLocations).entrySet()) {
            LocationUpdateSession session = entry.getValue();
            session.stop();
        }

        cancelStopTimer();
        cancelHeartbeat();

        if (googleApiClient != null && googleApiClient.isConnected()) {
            stopActivityRecognition();
            stopLocationUpdates();
            TSGeofence.stopMonitoring();
            googleApiClient.disconnect();
        }
    }


    /**
     * Utility function to turn a given Android Location object into encapsulating JSONObject
     * @param l Android location object
     * @param activity currently detected activity.  Optional
     * @return encapsulated JSONObject
     */
    public static JSONObject locationToJson(Location l, DetectedActivity activity)
    {
        Bundle extras = l.getExtras();
        if (extras == null) { extras = new Bundle(); }

        JSONObject json = new JSONObject();
        JSONObject coords = new JSONObject();
        JSONObject activityJson = new JSONObject();

        try {
            // The type stays null unless a later branch sets it, and the branches run in order, so
            // the last matching one decides; org.json drops a key whose value is put as null.
            String locationType = null;
            if (extras.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
                json.put(ActivityRecognitionService.TSLog.decrypt(""), true);
            }

            coords.put(ActivityRecognitionService.TSLog.decrypt(""), l.getLatitude());
            coords.put(ActivityRecognitionService.TSLog.decrypt(""), l.getLongitude());
            coords.put(ActivityRecognitionService.TSLog.decrypt(""), l.getAccuracy());
            coords.put(ActivityRecognitionService.TSLog.decrypt(""), l.getSpeed());
            coords.put(ActivityRecognitionService.TSLog.decrypt(""), l.getBearing());
            coords.put(ActivityRecognitionService.TSLog.decrypt(""), l.getAltitude());

            if (activity != null) {
                String activityName = getActivityName(activity.getType());
                activityJson.put(ActivityRecognitionService.TSLog.decrypt(""), activityName);
                activityJson.put(ActivityRecognitionService.TSLog.decrypt(""), activity.getConfidence());
                json.put(ActivityRecognitionService.TSLog.decrypt(""), activityJson);
            }

            if (extras.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
                String httpResponse = extras.getString(ActivityRecognitionService.TSLog.decrypt(""));
                if (httpResponse != null && httpResponse.equalsIgnoreCase(ActivityRecognitionService.TSLog.decrypt(""))) {
                    locationType = ActivityRecognitionService.TSLog.decrypt("");
                }
            }
            if (extras.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
                json.put(ActivityRecognitionService.TSLog.decrypt(""), extras.getFloat(ActivityRecognitionService.TSLog.decrypt("")));
            }
            if (extras.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
                JSONObject geofenceJson = new JSONObject();
                geofenceJson.put(ActivityRecognitionService.TSLog.decrypt(""), extras.getBoolean(ActivityRecognitionService.TSLog.decrypt("")));
                geofenceJson.put(ActivityRecognitionService.TSLog.decrypt(""), extras.getFloat(ActivityRecognitionService.TSLog.decrypt("")));
                json.put(ActivityRecognitionService.TSLog.decrypt(""), geofenceJson);
            }
            if (extras.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
                JSONObject geofenceJson = new JSONObject();
                geofenceJson.put(ActivityRecognitionService.TSLog.decrypt(""), extras.getString(ActivityRecognitionService.TSLog.decrypt("")));
                geofenceJson.put(ActivityRecognitionService.TSLog.decrypt(""), extras.getString(ActivityRecognitionService.TSLog.decrypt("")));
                json.put(ActivityRecognitionService.TSLog.decrypt(""), geofenceJson);
                locationType = ActivityRecognitionService.TSLog.decrypt("");
            }

            JSONObject trackingExtras = null;
            if (extras.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
                JSONObject extrasJson = new JSONObject(extras.getString(ActivityRecognitionService.TSLog.decrypt("")));
                if (extrasJson.has(ActivityRecognitionService.TSLog.decrypt(""))) {
                    trackingExtras = extrasJson.getJSONObject(ActivityRecognitionService.TSLog.decrypt(""));
                }
            }

            // Merge configured extras with the location's own extras (the latter win on equal keys).
            JSONObject mergedExtras = new JSONObject();
            List<JSONObject> mergeExtras = new ArrayList<>();
            if (Settings.has(ActivityRecognitionService.TSLog.decrypt(""))) {
                mergeExtras.add(Settings.getExtras());
            }
            if (trackingExtras != null) {
                mergeExtras.add(trackingExtras);
            }
            if (!mergeExtras.isEmpty()) {
                for (JSONObject e : mergeExtras) {
                    Iterator<?> keys = e.keys();
                    while (keys.hasNext()) {
                        String k = (String) keys.next();
                        Object o = e.get(k);
                        mergedExtras.put(k, o);
                    }
                }
                json.put(ActivityRecognitionService.TSLog.decrypt(""), mergedExtras);
            }
            if (extras.containsKey(ActivityRecognitionService.TSLog.decrypt(""))) {
                json.put(ActivityRecognitionService.TSLog.decrypt(""), true);
                locationType = ActivityRecognitionService.TSLog.decrypt("");
            }
            json.put(ActivityRecognitionService.TSLog.decrypt(""), locationType);

            json.put(ActivityRecognitionService.TSLog.decrypt(""), extras.getBoolean(ActivityRecognitionService.TSLog.decrypt("")));
            // Without an id string in the extras, a random UUID is generated on each call, so two
            // serializations of the same Location get different ids.
            json.put(ActivityRecognitionService.TSLog.decrypt(""), extras.getString(ActivityRecognitionService.TSLog.decrypt(""), String.valueOf(UUID.randomUUID())));

            json.put(ActivityRecognitionService.TSLog.decrypt(""), coords);
            json.put(ActivityRecognitionService.TSLog.decrypt(""), Settings.formatDate(l.getTime()));
        } catch (JSONException e) {
            Log.e(ActivityRecognitionService.TSLog.decrypt(""), ActivityRecognitionService.TSLog.decrypt(""));
            e.printStackTrace();
        }

        return json;
    }


    /**
     * Convert a GeofencingEvent to a JSONObject.
     * @param event
     * @param activity
     * @return
     */
    public static JSONObject geofencingEventToJson(GeofencingEvent event, DetectedActivity activity) {
        JSONObject json = new JSONObject();
        Location location = event.getTriggeringLocation();
        Geofence geofence = event.getTriggeringGeofences().get(0);

        int transition = event.getGeofenceTransition();
        String action;
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            action      = ActivityRecognitionService.TSLog.decrypt("");
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            action      = ActivityRecognitionService.TSLog.decrypt("");
        } else {
            action      = ActivityRecognitionService.TSLog.decrypt("");
        }

        try {
            json.put(ActivityRecognitionService.TSLog.decrypt(""), locationToJson(location, activity));
            json.put(ActivityRecognitionService.TSLog.decrypt(""), geofence.getRequestId());
            json.put(ActivityRecognitionService.TSLog.decrypt(""), action);
        } catch (JSONException e) {
            TSLog.logError(ActivityRecognitionService.TSLog.decrypt(""));
            e.printStackTrace();
        }

        return json;
    }
}
