// Stand-in for Google Play services (not part of this program): keeps the geofencing requests as asked.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class GeofencingApi {
    public final Map<PendingIntent, GeofencingRequest> requests = new LinkedHashMap<>();

    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        requests.put(pendingIntent, request);
    }

    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        requests.remove(pendingIntent);
    }
}
