/*
 * Runnable that asks the fused location provider to send updates for the service's location
 * request to its pending intent, but only while the API client is connected and the service is
 * enabled.
 */
package com.dorbefen.locationmanager;

import com.google.android.gms.location.LocationServices;

class LocationUpdateRunnable implements Runnable {
    final BackgroundGeolocationService service;

    LocationUpdateRunnable(BackgroundGeolocationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!service.googleApiClient.isConnected() || !service.enabled) { return; }
        LocationServices.FusedLocationApi.requestLocationUpdates(service.googleApiClient, service.locationRequest, service.locationPendingIntent);
    }
}
