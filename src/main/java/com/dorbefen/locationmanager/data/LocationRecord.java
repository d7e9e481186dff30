/*
 * Holds one stored location row: the constructor copies the id and uuid, parses the JSON text, and
 * processed starts false for each new record.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored location: its row id, uuid and JSON.
 */
public class LocationRecord {
    public Integer id;
    public String uuid;
    public JSONObject json;
    public boolean processed = false;

    public LocationRecord(LocationStore store, int id, String uuid, String json) {
        this.id = id;
        this.uuid = uuid;
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            // A JSONException is not rethrown: its message goes to TSLog.logError and json keeps
            // its default null.
            TSLog.logError(e.getMessage());
        }
    }
}
