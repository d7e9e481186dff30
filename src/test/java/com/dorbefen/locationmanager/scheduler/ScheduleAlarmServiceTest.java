package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorbefen.locationmanager.Device;
import com.dorbefen.locationmanager.Posted;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        Device.deliver(new Intent(RuntimeEnvironment.getApplication(), ScheduleAlarmService.class)
                .putExtra(ScheduleAlarmService.extraName, true));
        posted.unregister();

        assertEquals(1, posted.of(ScheduleEvent.class).size());
        assertTrue(posted.of(ScheduleEvent.class).get(0).getEnabled());
    }
}
