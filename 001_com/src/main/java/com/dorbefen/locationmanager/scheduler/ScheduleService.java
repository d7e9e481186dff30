package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Scheduler
 */
public class ScheduleService extends Service {
    private static String logTag = ScheduleService$ScheduleAlarmService.decode("");
    private List ranges = new ArrayList();
    private static ScheduleService instance = null;
    private void scheduleAlarm(Boolean enabled, Calendar cal) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat df = new SimpleDateFormat(ScheduleService$ScheduleAlarmService.decode(""));
        TSLog.logInfoPrefixedAlt(ScheduleService$ScheduleAlarmService.decode("") + enabled + ScheduleService$ScheduleAlarmService.decode("") + df.format(cal.getTime()) + ScheduleService$ScheduleAlarmService.decode("") + cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));

        Intent alarmIntent = new Intent(this, ScheduleAlarmService.class);
        alarmIntent.putExtra(ScheduleService$ScheduleAlarmService.decode(""), enabled);
        PendingIntent pendingCheckIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ScheduleService$ScheduleAlarmService.decode(""));
        alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingCheckIntent);
    }

    /**
     * Given the current date and status, determine next date, next status and set status
     */
    private void evaluateSchedule(Calendar cal, Boolean enabled) {
        int day = cal.get(Calendar.DAY_OF_WEEK);

        TSLog.logInfoWrapped(ScheduleService$ScheduleAlarmService.decode("") + day);

        ScheduleWindow result = null;
        for (Object rangeInstance : ranges) {
            ScheduleWindow range = (ScheduleWindow) rangeInstance;
            range.alignToDate(cal);
            if (range.containsDay(day) && cal.before(range.end)) {
                result = range;
                break;
            }
        }
        if (result != null) {
            TSLog.logInfoPrefixed(ScheduleService$ScheduleAlarmService.decode("") + result.toString());
            if (cal.after(result.start) && cal.before(result.end)){
                // Currently in ON state, schedule next OFF alarm
                if (!enabled) {
                    // Current state does not match schedule.  Toggle state.
                    EventBus.getDefault().post(new ScheduleEvent(true));
                } else {
                    scheduleAlarm(false, result.end);
                }
            } else if (cal.before(result.start)){
                // Currently in OFF state.  Schedule next ON alarm.
                if (enabled) {
                    // Current state does not match schedule.  Toggle state.
                    EventBus.getDefault().post(new ScheduleEvent(false));
                } else {
                    scheduleAlarm(true, result.start);
                }
            } else if (cal.after(result.end)) {
                // Should never happen.
                if (enabled) {
                    // Current state does not match schedule.  Toggle state.
                    EventBus.getDefault().post(new ScheduleEvent(false));
                } else {
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    evaluateSchedule(cal, enabled);
                }
            } else {
                TSLog.logError(ScheduleService$ScheduleAlarmService.decode(""));
            }
        } else {
            // No range for this day: try the start of the next day
            TSLog.logInfoPrefixed(ScheduleService$ScheduleAlarmService.decode(""));
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            evaluateSchedule(cal, enabled);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public void onDestroy() {
        TSLog.logInfoWrapped(ScheduleService$ScheduleAlarmService.decode(""));
        Intent scheduleIntent = new Intent(this, ScheduleAlarmService.class);
        PendingIntent pendingScheduleIntent = PendingIntent.getService(this, 0, scheduleIntent, 0);
        AlarmManager alarmManager = (AlarmManager)this.getSystemService(ScheduleService$ScheduleAlarmService.decode(""));
        alarmManager.cancel(pendingScheduleIntent);

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.unregister(this);
            }
        }
    }

    @Subscribe
    public void onEventBackgroundThread(ScheduleEvent event) {
        TSLog.logInfoWrapped(ScheduleService$ScheduleAlarmService.decode("") + event.getEnabled());
        Settings.setEnabled(event.getEnabled());
        Calendar cal = Calendar.getInstance(Locale.US);
        evaluateSchedule(cal, event.getEnabled());

        Intent geolocationService = new Intent(this, BackgroundGeolocationService.class);
        if (event.getEnabled()) {
            if (!BackgroundGeolocationService.isInstanceCreated()) {
                this.startService(geolocationService);
            }
        } else {
            Settings.setIsMoving(false);
            this.stopService(geolocationService);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TSLog.logInfoWrapped(ScheduleService$ScheduleAlarmService.decode(""));
        instance = this;

        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.register(this);
            }
        }
        Settings.init(this.getSharedPreferences(logTag, Context.MODE_PRIVATE));
        Settings.load();

        // Convert schedule entries into ranges.
        JSONArray schedule = Settings.getSchedule();
        for (int n = 0; n < schedule.length(); n++) {
            ScheduleWindow sr;
            try {
                sr = new ScheduleWindow(schedule.getString(n));
                ranges.add(sr);
                TSLog.logInfoPrefixed(sr.toString());
            } catch (JSONException e) {
                Log.e(logTag, ScheduleService$ScheduleAlarmService.decode(""));
                e.printStackTrace();
            }
        }

        Calendar cal = Calendar.getInstance(Locale.US);
        evaluateSchedule(cal, Settings.getEnabled());

        return START_STICKY;
    }
}
