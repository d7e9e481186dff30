package com.dorbefen.locationmanager;

import android.util.Log;

/**
 * Convenience logger.
 */
public class TSLog {
    public final static String KEY_PRIMARY      = ActivityRecognitionService$TSLog.decode("");
    public final static String KEY_SECONDARY    = ActivityRecognitionService$TSLog.decode("");
    public final static String KEY_TERTIARY     = ActivityRecognitionService$TSLog.decode("");
    public final static String KEY_QUATERNARY   = ActivityRecognitionService$TSLog.decode("");
    public final static String KEY_QUINARY      = ActivityRecognitionService$TSLog.decode("");
    public final static String KEY_SENARY       = ActivityRecognitionService$TSLog.decode("");
    public final static String KEY_SEPTENARY    = ActivityRecognitionService$TSLog.decode("");
    public final static String KEY_OCTONARY     = ActivityRecognitionService$TSLog.decode("");
    public final static String KEY_NONARY       = ActivityRecognitionService$TSLog.decode("");
    public final static String KEY_DENARY       = ActivityRecognitionService$TSLog.decode("");
    public final static String KEY_UNDENARY     = ActivityRecognitionService$TSLog.decode("");
    public final static String KEY_DUODENARY    = ActivityRecognitionService$TSLog.decode("");
    public final static String KEY_TREDENARY    = ActivityRecognitionService$TSLog.decode("");

    private static String logTag = ActivityRecognitionService$TSLog.decode("");

    public static void logWarning(String message) {
        Log.w(logTag, ActivityRecognitionService$TSLog.decode("") + message);
    }
    public static void logError(String message) {
        Log.e(logTag, ActivityRecognitionService$TSLog.decode("") + message);
    }
    public static void logInfoTagged(String message) {
        Log.i(logTag, ActivityRecognitionService$TSLog.decode("") + message);
    }
    public static void logInfoWrapped(String text) {
        Log.i(logTag, ActivityRecognitionService$TSLog.decode("") + text + ActivityRecognitionService$TSLog.decode("") + ActivityRecognitionService$TSLog.decode(""));
    }
    public static void logInfoBracketed(String text) {
        Log.i(logTag, ActivityRecognitionService$TSLog.decode("") + text + ActivityRecognitionService$TSLog.decode("") + ActivityRecognitionService$TSLog.decode(""));
    }
    public static void logInfoPrefixedAlt(String text) {
        Log.i(logTag, ActivityRecognitionService$TSLog.decode("") + text);
    }
    public static void logInfoMessage(String text) {
        Log.i(logTag, ActivityRecognitionService$TSLog.decode("") + text);
    }
    public static void logInfoPrefixed(String text) {
        Log.i(logTag, ActivityRecognitionService$TSLog.decode("") + text);
    }
    public static void logInfoRaw(String text) {
        Log.i(logTag, text);
    }
    public static void logDebug(String text) {
        Log.d(logTag, ActivityRecognitionService$TSLog.decode("") + text);
    }
    public static void logEmpty() {
        Log.i(logTag, ActivityRecognitionService$TSLog.decode(""));
    }
}
