/*
 * Reads a boolean extra from each incoming intent on IntentService's background worker thread,
 * then posts it inside a ScheduleEvent on the default EventBus for subscribers.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import de.greenrobot.event.EventBus;

public class ScheduleAlarmService extends IntentService {
    public static String extraName = ScheduleService$ScheduleAlarmService.getBytes("");

    public ScheduleAlarmService() {
        super(ScheduleService$ScheduleAlarmService.getBytes(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without this extra yields false, so the posted event then carries false.
        Boolean enableTrackingService = intent.getBooleanExtra(ScheduleService$ScheduleAlarmService.getBytes(""), false);
        EventBus.getDefault().post(new ScheduleEvent(enableTrackingService));
    }
}
