package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tracking service and its licence check. Its start registers it on the EventBus and loads the settings, then
 * stops at a hidden system-service name (README); what it subscribes to stays behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private final Posted posted = Posted.register();
    private BackgroundGeolocationService service;

    @After
    public void tearDown() {
        posted.unregister();
        if (service != null && EventBus.getDefault().isRegistered(service)) {
            EventBus.getDefault().unregister(service);
        }
    }

    @Test
    public void licenceRefusesWithoutAKeyAndTheServiceAnswersNothingBehindIt() {
        service = Robolectric.buildService(BackgroundGeolocationService.class, new Intent()).create().get();
        try {
            service.onStartCommand(new Intent(), 0, 1);
        } catch (NullPointerException hiddenAlarmService) {
            // the start ends at the hidden alarm-service name, after registering and loading the settings
        }
        assertTrue(EventBus.getDefault().isRegistered(service));

        assertFalse(Settings.activityIsLoaded(RuntimeEnvironment.getApplication().getPackageName()));
        assertFalse(Settings.isValid());

        // A command and an activity result reach the service, which drops them behind the check.
        EventBus.getDefault().post(new Bundle());
        EventBus.getDefault().post(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 100), 0L));
        assertEquals(1, posted.of(Bundle.class).size());
        assertEquals(2, posted.events.size());
    }
}
