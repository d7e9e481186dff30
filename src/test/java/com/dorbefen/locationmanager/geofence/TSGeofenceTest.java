/*
 * Tests TSGeofence's static registry against the provider's GeofencingApi, whose requests list is
 * read as what is currently registered. Before each test, setUp hands the registry a created
 * service and a connected client. After each test, tearDown destroys all geofences so that state
 * left in the static registry and in requests does not reach the next test. The tests cover adding
 * and removing by id, the transition mask built from the three notify flags, and refusal of an
 * incomplete JSON array.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Geofences: added, removed and destroyed, registered with the provider's geofencing while monitored.
 */
@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {
    @Before
    public void setUp() {
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        GoogleApiClient client = new GoogleApiClient.Builder(service).build();
        client.connect();
        TSGeofence.init(service, client);
    }

    @After
    public void tearDown() {
        TSGeofence.destroyAll();
    }

    @Test
    public void addedGeofencesAreMonitoredUntilRemovedOrDestroyed() {
        TSGeofence.add("home", 100f, 45.5, -73.5, true, false, false, 0);
        assertEquals(1, LocationServices.GeofencingApi.requests.size());

        // Removing an unknown id returns false and leaves the registration alone. Removing the
        // added id returns true and empties requests.
        assertFalse(TSGeofence.remove("elsewhere"));
        assertTrue(TSGeofence.remove("home"));
        assertTrue(LocationServices.GeofencingApi.requests.isEmpty());

        TSGeofence.add("home", 100f, 45.5, -73.5, true, false, false, 0);
        TSGeofence.add("work", 50f, 45.6, -73.6, false, true, false, 0);
        // Two separate adds still leave a single entry in requests, so its size does not count
        // geofences. destroyAll then empties it.
        assertEquals(1, LocationServices.GeofencingApi.requests.size());
        TSGeofence.destroyAll();
        assertTrue(LocationServices.GeofencingApi.requests.isEmpty());
    }

    @Test
    public void transitionTypesComeFromTheNotifyFlags() {
        // The three notify flags set the enter, exit and dwell bits in that argument order. All
        // three flags give the OR of the bits, and none gives 0.
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, new TSGeofence("a", 10f, 0, 0, true, false, false, 0).transitionTypes);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, new TSGeofence("a", 10f, 0, 0, false, true, false, 0).transitionTypes);
        assertEquals(Geofence.GEOFENCE_TRANSITION_DWELL, new TSGeofence("a", 10f, 0, 0, false, false, true, 0).transitionTypes);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL,
                new TSGeofence("a", 10f, 0, 0, true, true, true, 0).transitionTypes);
        assertEquals(0, new TSGeofence("a", 10f, 0, 0, false, false, false, 0).transitionTypes);
    }

    @Test
    public void anArrayEntryMissingItsFieldsIsRefusedAndNothingIsMonitored() throws Exception {
        JSONArray geofences = new JSONArray().put(new JSONObject());
        // An entry with no fields makes add(JSONArray) return false, and no geofence from the
        // array gets registered.
        assertFalse(TSGeofence.add(geofences));
        assertTrue(LocationServices.GeofencingApi.requests.isEmpty());
    }
}
