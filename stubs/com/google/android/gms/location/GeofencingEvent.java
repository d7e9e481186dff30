// Stand-in for Google Play services (not part of this program): the geofence transition that the provider
// delivers in an intent, as EXTRA_TRANSITION, EXTRA_GEOFENCE_IDS and EXTRA_LOCATION.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    public static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    public static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();
    private final Location triggeringLocation;

    private GeofencingEvent(int transition, Location triggeringLocation) {
        this.transition = transition;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) {
            return null;
        }
        GeofencingEvent event = new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
                (Location) intent.getParcelableExtra(EXTRA_LOCATION));
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        for (String id : ids == null ? new String[0] : ids) {
            // Only the request ID is set on each triggering geofence in this stub, and a missing
            // ID list gives none, while Play services restores each geofence whole from the
            // intent.
            event.triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return event;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
