/*
 * Hands ScheduleAlarmService an intent carrying its boolean extra through Device.deliver, the way
 * the alarm would. The first test checks that the posted ScheduleEvent's enabled flag matches the
 * extra. The second first starts ScheduleService so that it is registered on the bus, then
 * delivers a false flag. It checks that the next service stopped on the application is
 * BackgroundGeolocationService. Both tests unregister their subscriber right after delivery, so
 * the default bus carries nothing into the next test.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.Device;
import com.dorbefen.locationmanager.Posted;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The schedule's alarm turns into a ScheduleEvent carrying its flag.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmServiceTest {
    @Test
    public void alarmPostsAScheduleEventWithItsFlag() throws Exception {
        Posted posted = Posted.register();
        // extraName is the key the service reads its flag from, and the true written here is
        // expected back from getEnabled.
        Device.deliver(new Intent(RuntimeEnvironment.getApplication(), ScheduleAlarmService.class)
                .putExtra(ScheduleAlarmService.extraName, true));
        posted.unregister();

        assertEquals(1, posted.of(ScheduleEvent.class).size());
        assertTrue(posted.of(ScheduleEvent.class).get(0).getEnabled());
    }

    @Test
    public void alarmWithNoScheduleWindowStillTurnsTrackingOff() throws Exception {
        ScheduleService schedule = Robolectric.buildService(ScheduleService.class).create().get();
        try {
            // The start gets a null intent, flags 0 and start id 1.
            schedule.onStartCommand(null, 0, 1);
        } catch (NullPointerException hiddenScheduleKey) {
            // the start registers on the bus, then stops at the schedule's hidden key (README, job 12): no windows
        }
        Device.deliver(new Intent(RuntimeEnvironment.getApplication(), ScheduleAlarmService.class)
                .putExtra(ScheduleAlarmService.extraName, false));
        // Nothing in this test destroys the service, so it is taken off the bus by hand.
        EventBus.getDefault().unregister(schedule);

        // The stop is recorded on the application's shadow, and getNextStoppedService returns the
        // earliest recorded stop intent.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(BackgroundGeolocationService.class.getName(), stopped.getComponent().getClassName());
    }
}
