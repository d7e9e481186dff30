/*
 * Tests LocationUpdateSession built on a Robolectric service, loaded Settings and a connected
 * GoogleApiClient. FusedLocationApi.requests is cleared before each test, so its size counts only
 * that test's requests. newRequest gives a single-mode session that completes on one accurate
 * sample. newRequestWithOptions with empty options gives a request-mode session that completes
 * after three samples. The timeout test advances the main looper's clock and expects the session
 * to post itself, with no best location and no request left.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.Posted;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A single-location session: its request to the provider, its completion and best-location rules, its timeout.
 * The loaded settings give it a 25 m stationary radius and a 25 s timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdateSessionTest {
    private Service service;
    private GoogleApiClient client;

    @Before
    public void setUp() {
        service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        Settings.init(service.getSharedPreferences("settings", Context.MODE_PRIVATE));
        Settings.load();
        client = new GoogleApiClient.Builder(service).build();
        client.connect();
        // Clearing here keeps requests made during setup or by earlier tests from being counted.
        LocationServices.FusedLocationApi.requests.clear();
    }

    /**
     * Only the provider name and the accuracy are set, so latitude and longitude stay 0.
     */
    private static Location sample(float accuracy) {
        Location location = new Location("fused");
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void completesOnAnAccurateSampleAndStopsItsRequest() {
        LocationUpdateSession session = LocationUpdateSession.newRequest(service, client);
        assertEquals(LocationUpdateSession.MODE_SINGLE, session.mode);
        assertEquals(1, LocationServices.FusedLocationApi.requests.size());

        // One sample at 8 m completes a single-mode session, and that sample becomes the best
        // location.
        Location accurate = sample(8f);
        session.addLocation(accurate);
        assertTrue(session.isComplete());
        assertSame(accurate, session.getBestLocation());

        session.stop();
        assertTrue(LocationServices.FusedLocationApi.requests.isEmpty());
    }

    @Test
    public void completesOnItsSampleCountWithTheMostAccurateAsBest() {
        LocationUpdateSession session = LocationUpdateSession.newRequestWithOptions(service, client, new JSONObject());
        assertEquals(LocationUpdateSession.MODE_REQUEST, session.mode);
        Location best = sample(40f);
        // Samples at 60, 40 and 50 m: after two the session is still incomplete, the third
        // completes it, and the 40 m sample is best because it has the lowest accuracy value, even
        // though it came second.
        session.addLocation(sample(60f));
        session.addLocation(best);
        assertFalse(session.isComplete());
        session.addLocation(sample(50f));
        assertTrue(session.isComplete());
        assertSame(best, session.getBestLocation());
    }

    @Test
    public void timesOutByFinishingAndPostingItself() {
        Posted posted = Posted.register();
        LocationUpdateSession session = LocationUpdateSession.newRequest(service, client);

        // After 24 s of looper time nothing is posted. Two more seconds reach 26 s, past the 25 s
        // timeout, and the session posts itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertTrue(posted.of(LocationUpdateSession.class).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Unregistering before the checks keeps the collected list from changing while it is read.
        posted.unregister();

        assertSame(session, posted.of(LocationUpdateSession.class).get(0));
        // No sample ever arrived, so there is no best location, and finishing also withdrew the
        // provider request.
        assertNull(session.getBestLocation());
        assertTrue(LocationServices.FusedLocationApi.requests.isEmpty());
    }
}
