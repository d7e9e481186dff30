// Stand-in for Google Play services (not part of this program): keeps the location requests as asked. The
// device's part, firing a request's PendingIntent with a LocationResult, is left to its caller.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    public final Map<PendingIntent, LocationRequest> requests = new LinkedHashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        requests.put(callbackIntent, request);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
    }

    // No device here: no location is known until one is delivered.
    public Location getLastLocation(GoogleApiClient client) {
        return null;
    }
}
