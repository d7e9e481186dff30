/*
 * Robolectric tests that feed each service an intent carrying the extras the location provider
 * sets and check what ends up on the EventBus. Each test builds an intent, passes it to
 * Device.deliver and checks the first object of the expected type read from posted.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.geofence.GeofenceService;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider's intents, as it sends them, reach the services that post their results on the EventBus.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for every test, so each test gets its own Posted, released in
     * tearDown.
     */
    private final Posted posted = Posted.register();

    @After
    public void tearDown() {
        posted.unregister();
    }

    @Test
    public void locationServicePostsEachLocationWithAnId() throws Exception {
        Location location = new Location("fused");
        location.setLatitude(45.5);
        ArrayList<Location> locations = new ArrayList<>();
        locations.add(location);
        Device.deliver(new Intent(app, LocationService.class).setAction(LocationService.ACTION_LOCATION_UPDATE)
                .putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, locations));

        LocationResult result = posted.of(LocationResult.class).get(0);
        // assertSame checks that the very Location put in the intent comes out, not an equal copy.
        assertSame(location, result.getLastLocation());
        // The battery, charging and id extras share one hidden key: the id, written last, is what stays.
        Bundle extras = result.getLastLocation().getExtras();
        assertEquals(1, extras.size());
        // UUID.fromString throws IllegalArgumentException for a value that is not a UUID, so this
        // line is the check on the id.
        UUID.fromString(extras.getString(extras.keySet().iterator().next()));
    }

    @Test
    public void activityRecognitionServicePostsTheResult() throws Exception {
        // Type, confidence and time describe one detected activity, which the assertions read back
        // as the most probable one.
        Device.deliver(new Intent(app, ActivityRecognitionService.class)
                .putExtra(ActivityRecognitionResult.EXTRA_TYPE, DetectedActivity.IN_VEHICLE)
                .putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, 75)
                .putExtra(ActivityRecognitionResult.EXTRA_TIME, 1000L));

        ActivityRecognitionResult result = posted.of(ActivityRecognitionResult.class).get(0);
        assertEquals(DetectedActivity.IN_VEHICLE, result.getMostProbableActivity().getType());
        assertEquals(75, result.getMostProbableActivity().getConfidence());
        assertEquals(1000L, result.getTime());
    }

    @Test
    public void geofenceServicePostsTheTransitionFiredThroughTheRegisteredGeofence() throws Exception {
        GoogleApiClient client = new GoogleApiClient.Builder(app).build();
        client.connect();
        // TSGeofence is initialized with a created BackgroundGeolocationService and the connected
        // client before any geofence is added.
        TSGeofence.init(Robolectric.buildService(BackgroundGeolocationService.class).create().get(), client);
        TSGeofence.add("office", 50f, 45.5, -73.5, true, true, false, 0);
        // Only one request is expected, so the first key is the PendingIntent that the add above
        // registered.
        PendingIntent registered = LocationServices.GeofencingApi.requests.keySet().iterator().next();

        Location location = new Location("fused");
        // send merges these extras into the registered intent and starts its service;
        // getNextStartedService takes that recorded start and Device.deliver runs it.
        registered.send(app, 0, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[] {"office"})
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
        Device.deliver(shadowOf(app).getNextStartedService());

        GeofencingEvent event = posted.of(GeofencingEvent.class).get(0);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, event.getGeofenceTransition());
        assertEquals("office", event.getTriggeringGeofences().get(0).getRequestId());
        assertSame(location, event.getTriggeringLocation());
        TSGeofence.destroyAll();
    }
}
