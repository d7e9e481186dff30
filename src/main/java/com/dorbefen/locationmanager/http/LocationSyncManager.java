/*
 * Uploads stored location records to the configured server, either one per request or in batches,
 * by chaining requests. Each success deletes the uploaded records from the store, adds them to
 * pendingLocations and sends the next request. When the store has nothing left, dispatchPending
 * posts a SyncEvent holding every record uploaded in the run, clears the list and ends the run. On
 * a failure the records are marked unprocessed, the chain stops, and onError posts the error, a
 * Bundle event and clears the syncing flag. The nested listeners route Volley callbacks back to
 * the manager.
 */
package com.dorbefen.locationmanager.http;

import android.app.Service;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.event.SyncEvent;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSyncManager {
	private static final String TAG = StringDecoder.decode("");
	private Service service;
	private LocationStore locationStore;
	private RequestQueue requestQueue;
	/**
	 * Records uploaded in the current run. Only dispatchPending clears it, so records uploaded
	 * before a failure stay here until the next run finishes.
	 */
	private List pendingLocations = new ArrayList<LocationRecord>();
	/**
	 * True from sync() until either dispatchPending or onError runs, and it blocks overlapping
	 * runs.
	 */
	private Boolean syncing = false;

	/**
	 * HTTP Synchronizer.
	 * 
	 * @param BackgroundGeolocationService service
	 * @param LocationStore location store
	 */
	public LocationSyncManager(BackgroundGeolocationService service, LocationStore locationStore) {
		this.service = service;
		this.locationStore = locationStore;
		// Every request goes through a SyncHttpStack that is built with this manager.
		this.requestQueue = Volley.newRequestQueue(this.service, new SyncHttpStack(this));
	}

	/**
	 * Build HTTP Request from a LocationRecord
	 * 
	 * @param LocationRecord record
	 * @return ApiRequest
	 */
	private ApiRequest buildRequest(LocationRecord record) {
		TSLog.logInfoTagged(StringDecoder.decode("") + record.id);

        JSONObject params = null;
        try {
            params = Settings.getParams();
            // The record's JSON is put under a decoded key in the params from Settings.
            params.put(StringDecoder.decode(""), record.json);

            ApiRequest req = new ApiRequest(
                Settings.getHttpMethod(), 
                Settings.getUrl(), 
                params, 
                Settings.getHeaders(),
                new SingleSuccessListener(this, record), 
                new SingleErrorListener(this, record)
            );
            // The tag is set to this manager, replacing the URL tag that the ApiRequest
            // constructor set.
            req.setTag(this);
            return req;
        } catch (JSONException e) {
            e.printStackTrace();
            // Null is returned when the params cannot be built.
            return null;
        }
	}
	
	/**
	 * Build HTTP batch Request from a List of LocationRecords.
	 * 
	 * @param ArrayList<LocationRecord>
	 * @return ApiRequest
	 */
	private ApiRequest buildBatchRequest(List locations) {		
		TSLog.logInfoPrefixed(StringDecoder.decode(""));
		
		// The records' JSON is added in the order the store returned them.
		JSONArray json = new JSONArray();
		Iterator iterator = locations.iterator();
		while (iterator.hasNext()) {
			LocationRecord l = (LocationRecord) iterator.next();
			json.put(l.json);
		}
		JSONObject params = null;
        try {
            params = Settings.getParams();
            params.put(StringDecoder.decode(""), json);
			
			ApiRequest req = new ApiRequest(
	            Settings.getHttpMethod(), 
	            Settings.getUrl(), 
	            params,
	            Settings.getHeaders(),
	            new BatchSuccessListener(this, locations), 
	            new BatchErrorListener(this, locations)
	        );
	        req.setTag(this);
	        return req;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Shared failure path for both modes. It posts the raw VolleyError, then a Bundle with the
	 * status, which is 0 when there is no network response, and the full body. Only the logged
	 * copy of the body is cut to 500 characters, so a 1,200-character body is logged as its first
	 * 500 while the event carries all 1,200.
	 */
	private void onError(VolleyError error) {
		syncing = false;

        EventBus.getDefault().post(error);

		Bundle event = new Bundle();
		event.putString(StringDecoder.decode(""), StringDecoder.decode(""));
        event.putBoolean(StringDecoder.decode(""), true);
        event.putString(StringDecoder.decode(""), "");
		String message = error.getMessage();

		int status = 0;
		String response = null;

		if (error.networkResponse != null) {
			status = error.networkResponse.statusCode;
			response = new String(error.networkResponse.data);
			event.putString(StringDecoder.decode(""), response);

			int limit = 500;
			if (response.length() > limit) {
				response = response.substring(0, limit);
			}
		}
		event.putInt(StringDecoder.decode(""), status);
        EventBus.getDefault().post(event);

		Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
		Log.i(StringDecoder.decode(""), StringDecoder.decode("") + status);
		
		if (message != null) {
			Log.i(StringDecoder.decode(""), StringDecoder.decode("") + message);
		} else {
			Log.i(StringDecoder.decode(""), StringDecoder.decode("") + error.toString());
		}
		if (response != null) {
			Log.i(StringDecoder.decode(""), StringDecoder.decode("") + response);
		}
		Log.i(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	/**
	 * HTTP success/fail callbacks
	 */

	private void handleLocationResult(Boolean success, LocationRecord record) {
		// On success the record is added to pendingLocations before it is deleted from the store,
		// and then the next record is requested. The chain ends when the store is empty.
		if (success) {
			pendingLocations.add(record);
			// Destroy the locationRecord.
			locationStore.deleteRecord(record);
			sendNextLocation();
		} else {
			// On failure no next request is sent. The error listener then calls onError, which
			// clears syncing.
			locationStore.markUnprocessed(record);
		}
	}
	/**
	 * Handle batch-sync HTTP result
	 * @param Boolean success
	 * @param ArrayList<LocationRecord> locations
	 */
	private void handleBatchResult(Boolean success, List locations) {
		if (success) {
			Iterator iterator = locations.iterator();
			while (iterator.hasNext()) {
				LocationRecord l = (LocationRecord) iterator.next();
				pendingLocations.add(l);
			}			
			// All records in the batch are deleted together, then the next batch is fetched.
			locationStore.deleteRecords(locations);
			sendNextBatch();
		} else {
			locationStore.markListUnprocessed(locations);
		}
	}
	/**
	 * Fetch next locationRecord off the locationStore and build an HTTP request.
	 */
	private void sendNextLocation() {
		LocationRecord record = locationStore.fetchFirst();
		if (record != null) {
			requestQueue.add(buildRequest(record));
		} else {
			dispatchPending();
		}
	}
	/**
	 * Fetch locations off locationStore and batch-sync to server via HTTP
	 */
	private void sendNextBatch() {
		// The store marks up to the maximum batch size of records as it returns them. An empty
		// list ends the run.
		List locations = locationStore.fetchAndMark(Settings.getMaxBatchSize());
		if (locations.size() > 0) {
			requestQueue.add(this.buildBatchRequest(locations));
		} else {
			dispatchPending();
		}
	}
	/**
	 * Dispatch all locations that have been successfully sync'd to the server.
	 */
    private void dispatchPending() {
		// The bundle holds the uploaded records as the string form of a JSON array, which is "[]"
		// when nothing was uploaded.
		SyncEvent event = new SyncEvent(StringDecoder.decode(""));
		
		Bundle bundle = event.getBundle();
        bundle.putBoolean(StringDecoder.decode(""), true);

		JSONArray locations = new JSONArray();
		Iterator iterator = pendingLocations.iterator();
		while (iterator.hasNext()) {
			LocationRecord l = (LocationRecord) iterator.next();
			locations.put(l.json);
		}
        bundle.putString(StringDecoder.decode(""), locations.toString());
        // The state is reset before posting, so the run is already over when subscribers receive
        // the event.
        syncing = false;
        pendingLocations.clear();

		EventBus.getDefault().post(event);
	}

	/**
	 * Start the sync engine
	 */
	public void sync() {
		// A call made while a run is in progress only logs and returns.
		if (syncing) {
			TSLog.logInfo(StringDecoder.decode(""));
			return;
		}
		syncing = true;
		// The mode is read from Settings at the start of each run, not for each request.
		if (Settings.getBatchSync()) {
			sendNextBatch();
		} else {
			sendNextLocation();	
		}
	}
	
	public boolean isSyncing() {
		return syncing;
	}
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) this.service.getSystemService(StringDecoder.decode(""));
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // False when there is no active network, or when the active one is not connected.
	    return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Answers to a single-location request go back to the manager.
	 */
	static class SingleSuccessListener implements Response.Listener {
		private final LocationSyncManager manager;
		private final LocationRecord record;

		SingleSuccessListener(LocationSyncManager manager, LocationRecord record) {
			this.manager = manager;
			this.record = record;
		}

		/**
		 * Any parsed response counts as success; its content is ignored.
		 */
		@Override
		public void onResponse(Object response) {
			manager.handleLocationResult(true, record);
		}
	}

	static class SingleErrorListener implements Response.ErrorListener {
		private final LocationSyncManager manager;
		private final LocationRecord record;

		SingleErrorListener(LocationSyncManager manager, LocationRecord record) {
			this.manager = manager;
			this.record = record;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			manager.handleLocationResult(false, record);
			manager.onError(error);
		}
	}

	/**
	 * Answers to a batch request go back to the manager.
	 */
	static class BatchSuccessListener implements Response.Listener {
		private final LocationSyncManager manager;
		private final List locations;

		BatchSuccessListener(LocationSyncManager manager, List locations) {
			this.manager = manager;
			this.locations = locations;
		}

		@Override
		public void onResponse(Object response) {
			manager.handleBatchResult(true, locations);
		}
	}

	static class BatchErrorListener implements Response.ErrorListener {
		private final LocationSyncManager manager;
		private final List locations;

		BatchErrorListener(LocationSyncManager manager, List locations) {
			this.manager = manager;
			this.locations = locations;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			manager.handleBatchResult(false, locations);
			manager.onError(error);
		}
	}
}
