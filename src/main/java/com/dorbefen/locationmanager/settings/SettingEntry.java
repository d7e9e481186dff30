/*
 * Keeps one setting's key, type code and default, and returns the default in the requested type,
 * with zero or false when none was given.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One persisted setting: its key, its value type (see Settings.registerDefaults) and its default.
 */
public class SettingEntry {
    public String key;
    public int type;
    private Object defaultValue;

    public SettingEntry(String key, int type) {
        this(key, type, null);
    }

    public SettingEntry(String key, int type, Object defaultValue) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String defaultString() {
        return (String) defaultValue;
    }

    public int defaultInt() {
        // Any Number is accepted and converted, so a default of 2.9 gives 2; a non-Number default
        // throws ClassCastException.
        return defaultValue == null ? 0 : ((Number) defaultValue).intValue();
    }

    public float defaultFloat() {
        return defaultValue == null ? 0f : ((Number) defaultValue).floatValue();
    }

    public boolean defaultBoolean() {
        return defaultValue != null && (Boolean) defaultValue;
    }

    public long defaultLong() {
        return defaultValue == null ? 0L : ((Number) defaultValue).longValue();
    }
}
