/*
 * Each test starts from Settings initialized on the application's "settings" preferences and then
 * loaded, and checks one rule. One test checks that loading gives a stationary radius of 25 and
 * that the odometer reads back what was set. Another checks the bounds calculateDistanceFilter
 * keeps around a 10 m base. The last writes raw desired-accuracy values into Settings.values and
 * reads the priority that getDesiredAccuracy gives for each.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.location.LocationRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Persisted settings: loading with the defaults, the odometer, the distance-filter elasticity and the mapping of
 * the desired accuracy to a location-request priority.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void load() {
        Settings.init(RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE));
        Settings.load();
    }

    @Test
    public void loadKeepsTheMinimumStationaryRadiusAndTheOdometerPersists() {
        assertEquals(25, Settings.getStationaryRadius().intValue());
        Settings.setOdometer(1234.5f);
        assertEquals(1234.5f, Settings.getOdometer(), 0f);
    }

    @Test
    public void distanceFilterGrowsWithSpeedWithinItsBounds() {
        // With a 10 m base, speeds of 0, -3 and 3 keep 10, a speed of 20.7 gives 41, and 5000 is
        // capped at 1000.
        Settings.setDistanceFilter(10f);
        assertEquals(10f, Settings.calculateDistanceFilter(0f), 0f);
        assertEquals(10f, Settings.calculateDistanceFilter(-3f), 0f);
        assertEquals(10f, Settings.calculateDistanceFilter(3f), 0f);
        assertEquals(41f, Settings.calculateDistanceFilter(20.7f), 0.001f);
        assertEquals(1000f, Settings.calculateDistanceFilter(5000f), 0f);
    }

    @Test
    public void desiredAccuracyMapsToAPriority() {
        // The eighth entry of Settings.all() is taken as the desired-accuracy key, so the test
        // depends on the order of the entries.
        String key = ((SettingEntry) Settings.all().get(7)).key;
        int[][] cases = {
            {-1, LocationRequest.PRIORITY_HIGH_ACCURACY}, {0, LocationRequest.PRIORITY_HIGH_ACCURACY},
            {10, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY}, {100, LocationRequest.PRIORITY_LOW_POWER},
            {1000, LocationRequest.PRIORITY_NO_POWER}, {3000, LocationRequest.PRIORITY_NO_POWER},
            {50, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY},
        };
        // Each case writes the raw int under that key and reads it back through
        // getDesiredAccuracy. Values of 0 and below give high accuracy, 10 and 50 give balanced
        // power, 100 gives low power, and 1000 and above give no power.
        for (int[] c : cases) {
            Settings.values.putInt(key, c[0]);
            assertEquals("desiredAccuracy " + c[0], c[1], Settings.getDesiredAccuracy().intValue());
        }
    }
}
