package com.dorbefen.locationmanager.http;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack of the sync manager's request queue.
 */
class SyncHttpStack extends HurlStack {
	final LocationSyncManager manager;

	SyncHttpStack(LocationSyncManager manager) {
		this.manager = manager;
	}
}
