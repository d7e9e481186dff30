/*
 * A Volley JSON request that sends caller-supplied headers and turns each HTTP reply into two
 * things: a Bundle event posted on the default EventBus, and a success or error result for the
 * listeners. The constructor fixes a single attempt, and getHeaders copies the JSON headers into
 * the map Volley sends. parseNetworkResponse treats statuses 200, 201, 204 and 401 as success,
 * carrying the body as a JSONObject. Every other status becomes a VolleyError.
 */
package com.dorbefen.locationmanager.http;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbefen.locationmanager.TSLog;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest extends JsonObjectRequest {
	private static final String TAG = StringDecoder.decode("");
	private JSONObject headers;

	public ApiRequest(int requestMethod, String url, JSONObject jsonRequest, JSONObject headers, Response.Listener listener, Response.ErrorListener errorListener) {
		super(requestMethod, url, jsonRequest, listener, errorListener);
		// A 20,000 ms timeout with zero retries and a backoff multiplier of 1, so each request is
		// tried exactly once.
		setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
		// The URL is only the default tag; LocationSyncManager replaces it with itself after
		// construction.
		setTag(url);
		this.headers = headers;
	}
	
	@Override
	public Map getHeaders() {
		Map<String,String> extraHeaders = new HashMap<String, String>();
		// headers must not be null, because keys() is called on it directly.
		Iterator<String> it = headers.keys();
		try {
			while (it.hasNext()) {
				String key = it.next();
				if (key != null) {
					extraHeaders.put(key, headers.getString(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return extraHeaders;
	}
	
	@Override
    protected Response parseNetworkResponse(NetworkResponse response) {
		TSLog.logInfoTagged(StringDecoder.decode("") + response.statusCode);
		
		String data = null;
		Bundle event = new Bundle();
		event.putString(StringDecoder.decode(""), StringDecoder.decode(""));
        event.putInt(StringDecoder.decode(""), response.statusCode);
        event.putBoolean(StringDecoder.decode(""), true);
        
		if (response.data != null) {
			// The body is decoded with the platform default charset, and the event is posted
			// before the status is judged.
			data = new String(response.data);
			event.putString(StringDecoder.decode(""), data);
		}
		EventBus.getDefault().post(event);

		Response retVal = null;
		if ((response.statusCode == 200) || (response.statusCode == 201) || (response.statusCode == 204) || (response.statusCode == 401)) {
	        JSONObject object = new JSONObject();
	        // An empty body or one that does not parse as JSON still succeeds, with an empty
	        // JSONObject.
	        if (data != null && data.length() > 0) {
	            try {
	                object = new JSONObject(data);
	            } catch (JSONException e) {
	            	TSLog.logWarning(StringDecoder.decode(""));
	            }
	        }
			retVal = Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
		} else {
			// The error message carries the status code only when a body came back; otherwise it
			// is a fixed text.
			if (data != null) {
				TSLog.logError(StringDecoder.decode(""));
				Log.i(StringDecoder.decode(""), data);
				retVal = Response.error(new VolleyError(StringDecoder.decode("") + response.statusCode));
			} else {
				retVal = Response.error(new VolleyError(StringDecoder.decode("")));
			}
		}
        return retVal;
    }
}
