/*
 * Runs one Robolectric test that starts the tracking service and then hands a location, an
 * activity result and a geofence transition to their IntentServices through Device.deliver. Each
 * action runs inside step, so a failing step is printed and the run goes on. A Posted collector,
 * registered before anything else, gathers whatever the program puts on the default EventBus
 * during those steps. The test then prints each collected event through describe, along with the
 * result of Settings.isValid. Nothing is asserted, so the printed output is the result. Posted is
 * unregistered at the end so later tests on the same default bus don't receive into it.
 */
package com.dorbefen.locationmanager;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.GeofenceService;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The location manager driven as its caller (the app's plugin) would, on Robolectric:
 * mvn -q test -Dtest=LocationManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerExample {
    @Test
    public void run() {
        // Registering first means that events posted while the service starts are captured as
        // well.
        Posted posted = Posted.register();
        Application app = RuntimeEnvironment.getApplication();

        // The service gets an empty intent and start id 1 with flags 0, and any exception from
        // create or startCommand is reported by step.
        step("start the tracking service", () ->
                Robolectric.buildService(BackgroundGeolocationService.class, new Intent()).create().startCommand(0, 1));

        Location location = new Location("fused");
        location.setLatitude(45.5017);
        location.setLongitude(-73.5673);
        location.setAccuracy(12f);
        ArrayList<Location> locations = new ArrayList<>();
        locations.add(location);
        // The intent names LocationService as its component, which is what Device.deliver uses to
        // pick the class to build and call.
        Intent update = new Intent(app, LocationService.class).setAction("").putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, locations);
        step("deliver a location to LocationService", () -> Device.deliver(update));

        // Together the three extras describe a walking activity at confidence 80, stamped with the
        // current time.
        Intent activity = new Intent(app, ActivityRecognitionService.class)
                .putExtra(ActivityRecognitionResult.EXTRA_TYPE, DetectedActivity.WALKING)
                .putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, 80)
                .putExtra(ActivityRecognitionResult.EXTRA_TIME, System.currentTimeMillis());
        step("deliver an activity to ActivityRecognitionService", () -> Device.deliver(activity));

        // The transition reuses the location delivered above, and "office" is its only geofence
        // id.
        Intent transition = new Intent(app, GeofenceService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[] {"office"})
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        step("deliver a geofence transition to GeofenceService", () -> Device.deliver(transition));

        for (Object event : posted.events) {
            System.out.println("posted: " + describe(event));
        }
        System.out.println("licence valid: " + com.dorbefen.locationmanager.settings.Settings.isValid()
                + " (the tracking service, subscribed since its start, drops every result behind this check)");
        posted.unregister();
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action and prints "done". On an Exception it prints the exception with the first
     * stack frame from a com.dorbefen class, so the report points at program code rather than
     * library code. An Error is not caught and ends the test.
     */
    private static void step(String what, Action action) {
        try {
            action.run();
            System.out.println(what + ": done");
        } catch (Exception e) {
            // The top frame is the fallback when no frame in the trace comes from a com.dorbefen
            // class.
            StackTraceElement at = e.getStackTrace()[0];
            for (StackTraceElement frame : e.getStackTrace()) {
                if (frame.getClassName().startsWith("com.dorbefen")) { at = frame; break; }
            }
            System.out.println(what + ": stops with " + e + " at " + at);
        }
    }

    /**
     * Formats an event by its type, showing only the first location of a LocationResult and only
     * the first triggering geofence of a GeofencingEvent. Any other type is shown by its simple
     * class name and its toString.
     */
    private static String describe(Object event) {
        if (event instanceof LocationResult) {
            Location first = ((LocationResult) event).getLocations().get(0);
            return "LocationResult " + first.getLatitude() + "," + first.getLongitude() + " extras " + first.getExtras();
        }
        if (event instanceof ActivityRecognitionResult) {
            DetectedActivity a = ((ActivityRecognitionResult) event).getMostProbableActivity();
            return "ActivityRecognitionResult type " + a.getType() + " confidence " + a.getConfidence();
        }
        if (event instanceof GeofencingEvent) {
            GeofencingEvent e = (GeofencingEvent) event;
            return "GeofencingEvent transition " + e.getGeofenceTransition() + " at " + e.getTriggeringGeofences().get(0).getRequestId();
        }
        return event.getClass().getSimpleName() + " " + event;
    }
}
