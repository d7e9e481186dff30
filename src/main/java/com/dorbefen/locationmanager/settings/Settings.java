/*
 * Holds the location tracker's configuration as static state: a table of typed setting entries, an
 * in-memory Bundle of current values, and SharedPreferences for persistence. The static
 * initializer builds the entry table and the date formatter, and init must supply the preferences
 * before load or any preference-backed getter runs. load parses a JSON string kept in preferences
 * and copies each entry into the Bundle according to its type code, using the entry's default when
 * the key is absent and recording keys whose earlier value was replaced. Most typed getters read
 * the Bundle, while enabled, scheduler, tracking mode and odometer are read straight from
 * preferences, and their setters write to both places. A digest check over two stored values sets
 * the checked, verified and warning flags that isValid and hasWarning report.
 */
package com.dorbefen.locationmanager.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.dorbefen.locationmanager.TSLog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted Settings
 */
public class Settings {

    public static final String TRACKING_MODE_GEOFENCES = a$a.E("");
    public static final String TRACKING_MODE_LOCATION  = a$a.E("");

    private static final String keyL     = a$a.E("");
    private static final String keyO     = a$a.E("");
    private static final String keyH     = a$a.E("");
    private static final String keyJ    = a$a.E("");
    private static final String keyK    = a$a.E("");

    private static final String hashKeyName  = a$a.E("");
    public static final String TAG = a$a.E("");

    public static final Float MAXIMUM_LOCATION_ACCURACY = 100f;

    /**
     * Current in-memory values keyed by setting name. It is created in registerDefaults during
     * class loading and filled by load, and the getters below read it.
     */
    public static Bundle values;
    /**
     * Ordered table of SettingEntry objects. load, print and getState all walk it in this order,
     * so a key is only loaded, logged or exported if it is registered here.
     */
    public static ArrayList settings = new ArrayList();
    /**
     * Keys whose value was already in the Bundle when load read a new value for them. The list is
     * cleared at the start of each load.
     */
    public static ArrayList changed = new ArrayList();

    /**
     * Runtime-only override for auto sync. It is never written to preferences, so it lasts only as
     * long as the class stays loaded.
     */
    private static boolean disableAutoSync = false;
    /**
     * Set by verifyLicense: checked once a digest algorithm was obtained, verified on any match,
     * and warning once the salted comparisons were reached.
     */
    private static boolean checked = false;
    private static boolean verified = false;
    private static boolean warning = false;
    private static boolean loaded = false;

    // Defaults
    private static final Float defaultDistanceFilter                      = 10f;
    private static final int defaultZero                                  = 0;

    private static final long defaultLocationUpdateInterval               = 1000L;
    private static final long defaultFastestUpdateInterval                = 10000L;
    private static final Integer defaultHeartbeatInterval                 = 60;
    private static final boolean defaultFlagR                             = false;
    private static final int defaultIntZeroS                              = 0;
    private static final long defaultStopTimeout                          = 10000L;

    private static final int defaultDesiredAccuracy                       = 80;
    private static final String defaultUrl                                = a$a.E("");
    private static final boolean defaultFlagW                             = false;
    private static final int defaultMinConfidence                         = 25;
    private static final long defaultDeferTime                            = 0L;
    private static final boolean defaultFlagZ                             = false;
    private static final int defaultIntZeroA                              = 0;
    private static final boolean defaultEnabledFlag                       = true;
    private static final boolean defaultFlagC                             = false;
    private static final boolean defaultFlagD                             = false;
    private static final int defaultOne                                   = 1;
    private static final int defaultMinusOne                              = -1;

    private static final String defaultNullStringG                        = null;
    private static final String defaultNullStringN                        = null;
    private static final String defaultNullStringP                        = null;
    private static final String defaultNullStringQ                        = null;
    private static final String defaultNullStringR                        = null;

    private static final boolean defaultFlagI                             = true;
    private static final boolean defaultFlagJ                             = false;
    private static final Integer minimumStationaryRadius                  = 25;
    private static final int defaultMinusOneK                             = -1;
    private static final int defaultMinusOneL                             = -1;
    private static final boolean defaultFlagM                             = false;

    /**
     * Cached result of parseTriggerActivities. load resets it to null when the stored config
     * carries its source key, so the next getTriggerActivities call re-parses it.
     */
    private static ArrayList triggerActivities;

    /**
     * Backing store for the JSON config and for the values read directly by the enabled,
     * scheduler, tracking-mode and odometer accessors. It stays null until init is called.
     */
    private static SharedPreferences prefs;
    private static SimpleDateFormat dateFormat;

    /**
     * Runs once from the static block. It recreates the Bundle and appends one entry per setting,
     * each with a type code and sometimes a default. Adding a setting here is what makes load,
     * print and getState handle it.
     */
    private static void registerDefaults() {
        values = new Bundle();
        // Each entry: key, value type (0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array), optional default
        settings.add(new SettingEntry(a$a.E(""), 3, false));
        settings.add(new SettingEntry(a$a.E(""), 2, defaultDistanceFilter));
        settings.add(new SettingEntry(a$a.E(""), 1, defaultZero));
        settings.add(new SettingEntry(a$a.E(""), 4, defaultLocationUpdateInterval));
        settings.add(new SettingEntry(a$a.E(""), 4, defaultFastestUpdateInterval));
        settings.add(new SettingEntry(a$a.E(""), 1, defaultHeartbeatInterval.intValue()));
        settings.add(new SettingEntry(a$a.E(""), 4, defaultStopTimeout));
        settings.add(new SettingEntry(a$a.E(""), 1, defaultDesiredAccuracy));
        settings.add(new SettingEntry(a$a.E(""), 0, a$a.E("")));
        settings.add(new SettingEntry(a$a.E(""), 3, defaultFlagW));
        settings.add(new SettingEntry(a$a.E(""), 1, defaultMinConfidence));
        settings.add(new SettingEntry(a$a.E(""), 4, defaultDeferTime));
        settings.add(new SettingEntry(a$a.E(""), 3, defaultFlagZ));
        settings.add(new SettingEntry(a$a.E(""), 1, defaultIntZeroA));
        settings.add(new SettingEntry(a$a.E(""), 3, defaultEnabledFlag));
        settings.add(new SettingEntry(a$a.E(""), 3, defaultFlagC));
        settings.add(new SettingEntry(a$a.E(""), 3, defaultFlagD));
        settings.add(new SettingEntry(a$a.E(""), 3, defaultFlagD));
        settings.add(new SettingEntry(a$a.E(""), 3, defaultFlagD));
        settings.add(new SettingEntry(a$a.E(""), 3, defaultFlagD));
        settings.add(new SettingEntry(a$a.E(""), 3, defaultFlagD));
        settings.add(new SettingEntry(a$a.E(""), 1, defaultOne));
        settings.add(new SettingEntry(a$a.E(""), 1, defaultMinusOne));
        settings.add(new SettingEntry(a$a.E(""), 0, defaultNullStringG));
        settings.add(new SettingEntry(a$a.E(""), 0, a$a.E("")));
        settings.add(new SettingEntry(a$a.E(""), 3, defaultFlagI));
        settings.add(new SettingEntry(a$a.E(""), 3, defaultFlagJ));
        // Entries of type 5 and 6 have no default. load writes nothing for them when the key is
        // missing, which is why their getters check containsKey or pass a fallback.
        settings.add(new SettingEntry(a$a.E(""), 5));
        settings.add(new SettingEntry(a$a.E(""), 5));
        settings.add(new SettingEntry(a$a.E(""), 0));
        settings.add(new SettingEntry(a$a.E(""), 0));
        settings.add(new SettingEntry(a$a.E(""), 0));
        settings.add(new SettingEntry(a$a.E(""), 1));
        settings.add(new SettingEntry(a$a.E(""), 1, defaultMinusOneK));
        settings.add(new SettingEntry(a$a.E(""), 5));
        settings.add(new SettingEntry(a$a.E(""), 1, defaultMinusOneL));
        settings.add(new SettingEntry(a$a.E(""), 3, defaultFlagM));
        settings.add(new SettingEntry(a$a.E(""), 0, defaultNullStringN));
        settings.add(new SettingEntry(a$a.E(""), 0, a$a.E("")));
        settings.add(new SettingEntry(a$a.E(""), 0, defaultNullStringP));
        settings.add(new SettingEntry(a$a.E(""), 0, defaultNullStringQ));
        settings.add(new SettingEntry(a$a.E(""), 6));
        settings.add(new SettingEntry(a$a.E(""), 4, 0));
        settings.add(new SettingEntry(a$a.E(""), 3, false));
    }

    /**
     * Must run before load, reset or any getter that touches prefs.
     */
    public static void init(SharedPreferences prefs) {
        Settings.prefs = prefs;
    }

    /**
     * Empties the in-memory values and overwrites the stored config string. The Bundle stays empty
     * until something refills it.
     */
    public static void reset() {
        values.clear();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(a$a.E(""), a$a.E(""));
        editor.apply();
    }

    /**
     * Rebuilds the Bundle from the JSON config in preferences. If parsing fails, config stays an
     * empty object, so every entry falls through to its default branch. For example, a stored
     * string that is not valid JSON yields defaults for all entries that have one.
     */
    public static void load() {
        if (loaded) {
            return;
        }

        changed.clear();

        JSONObject config = new JSONObject();
        String json = prefs.getString(a$a.E(""), a$a.E(""));
        try {
            config = new JSONObject(json);
            if (config.has(a$a.E(""))) {
                // Drops the cached trigger activities so they are re-parsed from the newly loaded
                // value.
                triggerActivities = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(a$a.E(""), a$a.E(""));
        }

        for (int i=0; i<settings.size(); i++) {
            SettingEntry entry = (SettingEntry) settings.get(i);

            if (config.has(entry.key)) {
                // A key counts as changed only if an earlier value existed. On the first load
                // after class initialization the Bundle is empty, so nothing is recorded.
                if (values.containsKey(entry.key)) { changed.add(entry.key); }

                try {
                    switch(entry.type) {
                        case 0:
                            values.putString(entry.key, config.getString(entry.key));
                            break;
                        case 1:
                            values.putInt(entry.key, config.getInt(entry.key));
                            break;
                        case 2:
                            values.putFloat(entry.key, (float) config.getDouble(entry.key));
                            break;
                        case 3:
                            values.putBoolean(entry.key, config.getBoolean(entry.key));
                            break;
                        case 4:
                            values.putLong(entry.key, config.getLong(entry.key));
                            break;
                        case 5:
                            values.putString(entry.key, config.getJSONObject(entry.key).toString());
                            break;
                        case 6:
                            values.putString(entry.key, config.getJSONArray(entry.key).toString());
                            break;
                    }
                } catch (JSONException e) {
                    // A value of the wrong JSON type is logged and skipped. The Bundle keeps any
                    // previous value for that key, or has none.
                    e.printStackTrace();
                    Log.w(a$a.E(""), a$a.E("") + entry.key + a$a.E(""));
                }
            } else {
                // With no stored value, the entry's default is written for types 0 to 4. Types 5
                // and 6 are left absent.
                switch(entry.type) {
                    case 0:
                        values.putString(entry.key, entry.defaultString());
                        break;
                    case 1:
                        values.putInt(entry.key, entry.defaultInt());
                        break;
                    case 2:
                        values.putFloat(entry.key, entry.defaultFloat());
                        break;
                    case 3:
                        values.putBoolean(entry.key, entry.defaultBoolean());
                        break;
                    case 4:
                        values.putLong(entry.key, entry.defaultLong());
                        break;
                    default:
                        break;
                }
            }
        }
        // Safeguard minimum
        if (getStationaryRadius() < minimumStationaryRadius) {
            // Enforces a floor of 25 on the stationary radius. For example, a stored 10 becomes
            // 25. If the key is missing, the Bundle's getInt yields 0, which is also raised to 25.
            setStationaryRadius(minimumStationaryRadius);
        }
    }

    /**
     * Only meaningful for the most recent load, since that call clears the list.
     */
    public static Boolean changed(String key) {
        return changed.contains(key);
    }

    /**
     * Logs one line per registered entry using its type-specific getter. Two keys are skipped and
     * never printed.
     */
    public static void print() {
        TSLog.logInfoPrefixed(a$a.E("") + getEnabled());
        String msg = "";
        for (int i=0; i<settings.size(); i++) {
            SettingEntry entry = (SettingEntry) settings.get(i);
            // These two keys are excluded from the log output.
            if (entry.key.equalsIgnoreCase(a$a.E(""))) { continue; }
            if (entry.key.equalsIgnoreCase(a$a.E(""))) { continue; }

            switch(entry.type) {
                case 0:
                    msg = entry.key + a$a.E("") + values.getString(entry.key);
                    break;
                case 1:
                    msg = entry.key + a$a.E("") + values.getInt(entry.key);
                    break;
                case 2:
                    msg = entry.key + a$a.E("") + values.getFloat(entry.key);
                    break;
                case 3:
                    msg = entry.key + a$a.E("") + values.getBoolean(entry.key);
                    break;
                case 4:
                    msg = entry.key + a$a.E("") + values.getLong(entry.key);
                    break;
                case 5:
                    msg = entry.key + a$a.E("") + values.getString(entry.key);
                    break;
                case 6:
                    msg = entry.key + a$a.E("") + values.getString(entry.key);
                    break;
            }
            TSLog.logInfoPrefixed(msg);
        }
    }

    /**
     * Exports every registered key present in the Bundle as JSON. Types 5 and 6 are re-parsed from
     * their stored strings into a JSONObject or JSONArray so callers get structured values.
     */
    public static JSONObject getState() {
        JSONObject state = new JSONObject();

        for (int i=0; i<settings.size(); i++) {
            SettingEntry entry = (SettingEntry) settings.get(i);

            if (values.containsKey(entry.key)) {
                try {
                    // This key's real value is not exported; a fixed replacement value is written
                    // in its place.
                    if (entry.key.equalsIgnoreCase(a$a.E(""))) {
                        state.put(a$a.E(""), a$a.E(""));
                    } else {
                        switch(entry.type) {
                            case 0:
                                state.put(entry.key, values.getString(entry.key));
                                break;
                            case 1:
                                state.put(entry.key, values.getInt(entry.key));
                                break;
                            case 2:
                                state.put(entry.key, values.getFloat(entry.key));
                                break;
                            case 3:
                                state.put(entry.key, values.getBoolean(entry.key));
                                break;
                            case 4:
                                state.put(entry.key, values.getLong(entry.key));
                                break;
                            case 5:
                                state.put(entry.key, new JSONObject(values.getString(entry.key)));
                                break;
                            case 6:
                                state.put(entry.key, new JSONArray(values.getString(entry.key)));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.w(a$a.E(""), a$a.E("") + entry.key + a$a.E(""));
                }

            }
        }

        // These four values come from the preference-backed getters and are put last, so they
        // replace any same-named entries copied from the Bundle above.
        try {
            state.put(a$a.E(""),    getTrackingMode());
            state.put(a$a.E(""),       getEnabled());
            state.put(a$a.E(""),    getSchedulerEnabled());
            state.put(a$a.E(""),        getIsMoving());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return state;
    }

    public static ArrayList all() {
        return settings;
    }

    public static boolean has(String key) {
        return values.containsKey(key);
    }

    /**
     * Uses the formatter set up in the static block, with an English locale and a fixed time zone.
     */
    public static String formatDate(long timestamp) { return dateFormat.format(timestamp); }

    /**
     * The odometer value is written to preferences directly.
     */
    public static void setOdometer(Float meters) {
        // Unlike most settings, the odometer never goes through the Bundle, so load and reset do
        // not touch it.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(a$a.E(""), meters);
        editor.apply();
    }

    /**
     * Returns 0 when no odometer has been stored.
     */
    public static Float getOdometer() {
        return prefs.getFloat(a$a.E(""), 0);
    }

    /**
     * Scales the base distance filter with speed unless speed is not positive or elasticity is
     * disabled. For example, with speed 12.7 and filter 10: floor gives 12, 5*12/5 is 12, plus 0.5
     * is 12.5, divided by 5 is 2.5, times 10 is 25.
     */
    public static float calculateDistanceFilter(float speed) {
        float filter = getDistanceFilter();

        if ((speed <= 0) || getDisableElasticity()) {
            return filter;
        }
        // Because of the floor, only the whole-number part of the speed affects the result.
        double elasticity = (5d * Math.floor(speed) / 5d) + 0.5d;

        elasticity = elasticity/5d;
        // Low speeds never shrink the filter. For example, speed 3 gives 3.5/5 = 0.7, which is
        // raised to 1, so a base filter of 10 stays 10.
        if (elasticity < 1) {
            elasticity = 1;
        }
        float distanceFilter = (float)elasticity * filter;

        // Caps the result at 1000. For example, speed 600 with filter 10 gives 600.5/5*10 = 1201,
        // which is returned as 1000.
        return distanceFilter < 1000f ? distanceFilter : 1000f;
    }

    /**
     * Maps the stored accuracy number to a Play Services LocationRequest priority. For example, 0
     * or -1 gives high accuracy, 100 gives low power, and 1000 or 3000 gives no power. A missing
     * key reads as 0.
     */
    public static Integer getDesiredAccuracy() {
        switch(values.getInt(a$a.E(""), 0)) {
            case -1:
            case 0:
                return LocationRequest.PRIORITY_HIGH_ACCURACY;
            case 10:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            case 100:
                return LocationRequest.PRIORITY_LOW_POWER;
            case 1000:
            case 3000:
                return LocationRequest.PRIORITY_NO_POWER;
            // Any value not listed, such as 50, falls back to balanced power.
            default:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    /**
     * Read from preferences, not the Bundle, so the value survives reset and does not depend on
     * load.
     */
    public static boolean getEnabled() {
        return prefs.getBoolean(a$a.E(""), false);
    }
    public static void setEnabled(boolean value) {
        // Written to both stores so that getState and the Bundle agree with preferences.
        values.putBoolean(a$a.E(""), value);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(a$a.E(""), value);
        editor.apply();
    }

    public static boolean getSchedulerEnabled() {
        return prefs.getBoolean(a$a.E(""), false);
    }
    public static void setSchedulerEnabled(boolean enabled) {
        values.putBoolean(a$a.E(""), enabled);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(a$a.E(""), enabled);
        editor.apply();
    }

    public static void setTrackingMode(String value) {
        values.putString(a$a.E(""), value);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(a$a.E(""), value);
        editor.apply();
    }

    /**
     * Like getEnabled, this reads from preferences and has its own fallback when nothing was
     * stored.
     */
    public static String getTrackingMode() {
        return prefs.getString(a$a.E(""), a$a.E(""));
    }

    /**
     * Case-insensitive comparison against one tracking-mode name.
     */
    public static boolean isLocationTrackingMode() {
        return getTrackingMode().equalsIgnoreCase(a$a.E(""));
    }

    public static boolean getDisableElasticity() {
        return values.getBoolean(a$a.E(""), false);
    }

    public static float getDistanceFilter() {
        return values.getFloat(a$a.E(""), 0f);
    }
    public static void setDistanceFilter(float value) {
        values.putFloat(a$a.E(""), value);
    }


    public static String getUrl() {
        return values.getString(a$a.E(""));
    }
    public static void setUrl(String value) {
        values.putString(a$a.E(""), value);
    }

    /**
     * Parses the stored JSON string on each call. If the key is absent or the string does not
     * parse, an empty object is returned, so callers always get a non-null object.
     */
    public static JSONObject getParams() {
        try {
            return values.containsKey(a$a.E("")) ? new JSONObject(values.getString(a$a.E(""))) : new JSONObject();
        } catch (JSONException e) {
            TSLog.logError(a$a.E(""));
            return new JSONObject();
        }
    }

    public static JSONObject getHeaders() {
        try {
            return values.containsKey(a$a.E("")) ? new JSONObject(values.getString(a$a.E(""))) : new JSONObject();
        } catch (JSONException e) {
            TSLog.logError(a$a.E(""));
            return new JSONObject();
        }
    }

    /**
     * Unlike getParams, this returns null when the key is absent, and an empty object when the
     * stored string fails to parse.
     */
    public static JSONObject getExtras() {
        try {
            return values.containsKey(a$a.E("")) ? new JSONObject(values.getString(a$a.E(""))) : null;
        } catch (JSONException e) {
            TSLog.logError(a$a.E(""));
            return new JSONObject();
        }
    }

    /**
     * Converts the stored method name into an int code: 1, 2 or 5 for the three recognized names.
     * Any other name logs a warning and returns 1, as does a missing or null value.
     */
    public static int getHttpMethod() {
        if (values.containsKey(a$a.E(""))) {
            String method = values.getString(a$a.E(""));
            if (method != null) {
                if (method.equalsIgnoreCase(a$a.E(""))) {
                    return 1;
                } else if (method.equalsIgnoreCase(a$a.E(""))) {
                    return 2;
                } else if (method.equalsIgnoreCase(a$a.E(""))) {
                    return 5;
                } else {
                    TSLog.logWarning(a$a.E("") + method);
                    return 1;
                }
            }
        }
        return 1;
    }

    /**
     * Only changes the in-memory flag that getAutoSync checks.
     */
    public static void setDisableAutoSync(boolean disabled) {
        disableAutoSync = disabled;
    }

    public static boolean getDisableAutoSync() {
        return disableAutoSync;
    }

    /**
     * True only if the key was loaded, its value is true and the runtime override is off.
     */
    public static boolean getAutoSync() {
        return values.containsKey(a$a.E("")) && values.getBoolean(a$a.E(""), true) && !disableAutoSync;
    }

    public static boolean getBatchSync() {
        return values.containsKey(a$a.E("")) && values.getBoolean(a$a.E(""), false);
    }

    public static int getMaxBatchSize() {
        return values.getInt(a$a.E(""), -1);
    }

    public static int getMaxDaysToPersist() {
        return values.getInt(a$a.E(""), 1);
    }

    /**
     * The moving flag is persisted as well, but getIsMoving reads only the Bundle copy.
     */
    public static void setIsMoving(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();

        values.putBoolean(a$a.E(""), value);
        editor.putBoolean(a$a.E(""), value);
        editor.apply();
    }

    public static boolean getIsMoving()
    {
        // Returns false until setIsMoving or load has put the key into the Bundle.
        return values.containsKey(a$a.E("")) && values.getBoolean(a$a.E(""), false);
    }

    public static boolean getForegroundService() {
        return values.containsKey(a$a.E("")) && values.getBoolean(a$a.E(""), false);
    }

    public static boolean getStopOnTerminate() {
        return values.getBoolean(a$a.E(""), false);
    }

    public static long getStopTimeout() {
        return values.getLong(a$a.E(""), 0);
    }

    public static long getDeferTime() {
        return values.getLong(a$a.E(""), 0);
    }

    public static long getLocationUpdateInterval() {
        return values.getLong(a$a.E(""), 1000L);
    }

    public static long getFastestLocationUpdateInterval() {
        return values.getLong(a$a.E(""), 1000L);
    }

    public static Integer getLocationTimeout() {
        return values.getInt(a$a.E(""));
    }

    /**
     * Bundle.getInt without a default returns 0 for a missing key. load relies on this when it
     * applies the minimum radius.
     */
    public static Integer getStationaryRadius() {
        return values.getInt(a$a.E(""));
    }
    public static void setStationaryRadius(Integer value) {
        values.putInt(a$a.E(""), value);
    }

    public static boolean getStartOnBoot() {
        return values.getBoolean(a$a.E(""), false);
    }

    public static boolean getForceReloadOnLocationChange() {
        return values.getBoolean(a$a.E(""), false);
    }

    public static boolean getForceReloadOnMotionChange() {
        return values.getBoolean(a$a.E(""), false);
    }

    public static boolean getForceReloadOnGeofence() {
        return values.getBoolean(a$a.E(""), false);
    }

    public static boolean getForceReloadOnBoot() {
        return values.getBoolean(a$a.E(""), false);
    }

    public static boolean getForceReloadOnHeartbeat() {
        return values.getBoolean(a$a.E(""), false);
    }

    public static Integer getHeartbeatInterval() {
        return values.getInt(a$a.E(""));
    }

    private static String getDigest() {
        return values.containsKey(a$a.E("")) ? values.getString(a$a.E("")) : null;
    }

    private static String getSalt() {
        return values.containsKey(a$a.E("")) ? values.getString(a$a.E("")) : null;
    }

    /**
     * If the key is missing, the given fallback string is parsed. A parse failure is logged and an
     * empty array is returned.
     */
    public static JSONArray getGeofences() {
        JSONArray geofences = new JSONArray();
        try {
            geofences = new JSONArray(values.getString(a$a.E(""), a$a.E("")));
        } catch (JSONException e) {
            TSLog.logError(a$a.E(""));
            e.printStackTrace();
        }
        return geofences;
    }

    public static Integer getMinimumActivityRecognitionConfidence() {
        return values.getInt(a$a.E(""));
    }

    /**
     * Parsed lazily on first use and then cached until load clears the cache.
     */
    public static ArrayList getTriggerActivities() {
        if (triggerActivities == null) {
            triggerActivities = parseTriggerActivities(values.getString(a$a.E("")));
        }
        return triggerActivities;
    }

    /**
     * Returns an empty array when there is no stored schedule or it does not parse.
     */
    public static JSONArray getSchedule() {
        JSONArray schedule = new JSONArray();
        if (values.containsKey(a$a.E(""))) {
            try {
                schedule = new JSONArray(values.getString(a$a.E("")));
            } catch (JSONException e) {
                TSLog.logError(a$a.E(""));
                e.printStackTrace();
            }
        }
        return schedule;
    }

    public static long getActivityRecognitionInterval() {
        return values.getLong(a$a.E(""));
    }

    public static boolean getDisableStopDetection() {
        return values.getBoolean(a$a.E(""));
    }

    public static String getNotificationTitle() {
        return values.getString(a$a.E(""));
    }

    public static String getNotificationText() {
        return values.getString(a$a.E(""));
    }

    public static String getNotificationColor() {
        return values.getString(a$a.E(""));
    }

    public static String getNotificationIcon() {
        return values.getString(a$a.E(""));
    }

    public static boolean getDebug() {
        return values.getBoolean(a$a.E(""));
    }

    public static Integer getMaxRecordsToPersist() {
        return values.getInt(a$a.E(""));
    }

    /**
     * Reports true only when verifyLicense finds a digest match for the given name.
     */
    public static boolean activityIsLoaded(String activityName) {
        if (verifyLicense(activityName)) {
            return true;
        }
        return false;
    }

    /**
     * Both flags must be set, so this is false until a verifyLicense call has obtained the digest
     * algorithm and then found a match.
     */
    public static boolean isValid() {
        return checked && verified;
    }

    public static boolean hasWarning() {
        return warning;
    }

    private static void markChecked() {
        checked = true;
    }

    /**
     * Hashes text built from the name and compares it, ignoring case, with the stored digest. If
     * that fails and a salt is stored, it tries two salted texts. Any match sets verified and
     * returns true. A missing or empty stored digest returns false without touching the flags.
     */
    private static boolean verifyLicense(String name) {
        String digest = getDigest();
        String salt = getSalt();
        if (digest != null && !digest.isEmpty()) {
            MessageDigest md;

            try {
                md = MessageDigest.getInstance(a$a.E(""));
            } catch (NoSuchAlgorithmException e) {
                TSLog.logError(a$a.E("") + e);
                return false;
            }

            // checked is set only after the digest algorithm has been obtained, so an algorithm
            // failure leaves isValid false.
            markChecked();

            try {
                String text = name + a$a.E("")+ a$a.E("");
                byte[] digestBytes = md.digest(text.getBytes(a$a.E("")));
                // Formats the hash as a number with a width of twice the byte count, so the string
                // has two characters per byte. BigInteger with signum 1 keeps the value
                // non-negative even when the first byte has its high bit set.
                String testDigest = String.format(a$a.E("") + (digestBytes.length * 2) + a$a.E(""), new BigInteger(1, digestBytes));

                if (testDigest.equalsIgnoreCase(digest)) {
                    verified = true;
                    return true;
                }

                // warning is set as soon as the salted path is tried, even if a later comparison
                // then matches.
                if ((salt != null) && (!salt.isEmpty())) {
                    warning = true;
                    text = name + a$a.E("")+ salt + a$a.E("");
                    digestBytes = md.digest(text.getBytes(a$a.E("")));
                    testDigest = String.format(a$a.E("") + (digestBytes.length * 2) + a$a.E(""), new BigInteger(1, digestBytes));

                    if (testDigest.equalsIgnoreCase(digest)) {
                        verified = true;
                        return true;
                    }

                    // This last attempt omits the name, so its result does not depend on which
                    // name is checked.
                    text = a$a.E("") + salt + a$a.E("");
                    digestBytes = md.digest(text.getBytes(a$a.E("")));
                    testDigest = String.format(a$a.E("") + (digestBytes.length * 2) + a$a.E(""), new BigInteger(1, digestBytes));

                    if (testDigest.equalsIgnoreCase(digest)) {
                        verified = true;
                        return true;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                TSLog.logError(a$a.E("") + e);
                return false;
            }
        }

        return false;
    }

    /**
     * Strips characters matched by a pattern, splits on a separator, and maps each recognized name
     * to a DetectedActivity constant. Duplicates are kept, and order follows the input.
     */
    private static ArrayList parseTriggerActivities(String csv) {
        ArrayList activities = new ArrayList();
        csv = csv.replaceAll(a$a.E(""), "");
        List<String> items = Arrays.asList(csv.split(a$a.E("")));

        for (String item: items) {
            if (item.equalsIgnoreCase(a$a.E(""))) {
                activities.add(DetectedActivity.IN_VEHICLE);
            } else if (item.equalsIgnoreCase(a$a.E(""))) {
                activities.add(DetectedActivity.ON_BICYCLE);
            } else if (item.equalsIgnoreCase(a$a.E(""))) {
                activities.add(DetectedActivity.ON_FOOT);
            } else if (item.equalsIgnoreCase(a$a.E(""))) {
                activities.add(DetectedActivity.RUNNING);
            } else if (item.equalsIgnoreCase(a$a.E(""))) {
                activities.add(DetectedActivity.WALKING);
            } else {
                // An unrecognized name is logged and left out of the result.
                Log.w(a$a.E(""), a$a.E("") + item);
            }
        }

        return activities;
    }

    static {
        // Runs at class load, before any other static method, so the date formatter, the Bundle
        // and the entry table all exist before init or load are called.
        dateFormat = new SimpleDateFormat(a$a.E(""), Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone(a$a.E("")));
        registerDefaults();
    }
}
