package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import de.greenrobot.event.EventBus;

public class ScheduleAlarmService extends IntentService {
    public static String extraName = ScheduleService$ScheduleAlarmService.decode("");

    public ScheduleAlarmService() {
        super(ScheduleService$ScheduleAlarmService.decode(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Boolean enableTrackingService = intent.getBooleanExtra(ScheduleService$ScheduleAlarmService.decode(""), false);
        EventBus.getDefault().post(new ScheduleEvent(enableTrackingService));
    }
}
