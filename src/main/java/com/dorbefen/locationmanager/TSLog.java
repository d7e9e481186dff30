/*
 * Static logging helpers that write to android.util.Log at warning, error, info or debug level
 * under a single shared tag. Most methods put a fixed prefix before the message, and two of them
 * also append two fixed suffix pieces. logInfo writes the text unchanged and logEmpty writes only
 * a fixed string. The KEY_ constants are public strings for other classes and are not used by the
 * logging methods here.
 */
package com.dorbefen.locationmanager;

import android.util.Log;

/**
 * Convenience logger.
 */
public class TSLog {
    public final static String KEY_PRIMARY      = ActivityRecognitionService.TSLog.decrypt("");
    public final static String KEY_SECONDARY    = ActivityRecognitionService.TSLog.decrypt("");
    public final static String KEY_TERTIARY     = ActivityRecognitionService.TSLog.decrypt("");
    public final static String KEY_QUATERNARY   = ActivityRecognitionService.TSLog.decrypt("");
    public final static String KEY_QUINARY      = ActivityRecognitionService.TSLog.decrypt("");
    public final static String KEY_SENARY       = ActivityRecognitionService.TSLog.decrypt("");
    public final static String KEY_SEPTENARY    = ActivityRecognitionService.TSLog.decrypt("");
    public final static String KEY_OCTONARY     = ActivityRecognitionService.TSLog.decrypt("");
    public final static String KEY_NONARY       = ActivityRecognitionService.TSLog.decrypt("");
    public final static String KEY_DENARY       = ActivityRecognitionService.TSLog.decrypt("");
    public final static String KEY_UNDENARY     = ActivityRecognitionService.TSLog.decrypt("");
    public final static String KEY_DUODENARY    = ActivityRecognitionService.TSLog.decrypt("");
    public final static String KEY_TREDENARY    = ActivityRecognitionService.TSLog.decrypt("");

    /**
     * Every method logs under this tag; it is private and never reassigned in this class, so all
     * output shares one tag.
     */
    private static String logTag = ActivityRecognitionService.TSLog.decrypt("");

    public static void logWarning(String message) {
        Log.w(logTag, ActivityRecognitionService.TSLog.decrypt("") + message);
    }
    public static void logError(String message) {
        Log.e(logTag, ActivityRecognitionService.TSLog.decrypt("") + message);
    }
    public static void logInfoTagged(String message) {
        Log.i(logTag, ActivityRecognitionService.TSLog.decrypt("") + message);
    }
    /**
     * The message is built as prefix, text, then two suffix pieces concatenated in that order;
     * logInfoBracketed uses the same layout with its own pieces.
     */
    public static void logInfoWrapped(String text) {
        Log.i(logTag, ActivityRecognitionService.TSLog.decrypt("") + text + ActivityRecognitionService.TSLog.decrypt("") + ActivityRecognitionService.TSLog.decrypt(""));
    }
    public static void logInfoBracketed(String text) {
        Log.i(logTag, ActivityRecognitionService.TSLog.decrypt("") + text + ActivityRecognitionService.TSLog.decrypt("") + ActivityRecognitionService.TSLog.decrypt(""));
    }
    public static void logInfoPrefixedAlt(String text) {
        Log.i(logTag, ActivityRecognitionService.TSLog.decrypt("") + text);
    }
    public static void logInfoMessage(String text) {
        Log.i(logTag, ActivityRecognitionService.TSLog.decrypt("") + text);
    }
    public static void logInfoPrefixed(String text) {
        Log.i(logTag, ActivityRecognitionService.TSLog.decrypt("") + text);
    }
    /**
     * The only variant that adds nothing to the text, so its output is exactly what the caller
     * passes.
     */
    public static void logInfo(String text) {
        Log.i(logTag, text);
    }
    public static void logDebug(String text) {
        Log.d(logTag, ActivityRecognitionService.TSLog.decrypt("") + text);
    }
    public static void logEmpty() {
        Log.i(logTag, ActivityRecognitionService.TSLog.decrypt(""));
    }
}
