/*
 * Switches location tracking on and off according to the saved schedule. onStartCommand loads the
 * schedule entries from Settings into ScheduleWindow objects and calls evaluateSchedule.
 * evaluateSchedule picks the first window for today whose end is still ahead, then either posts a
 * ScheduleEvent or sets an alarm that starts ScheduleAlarmService with the wanted state at the
 * window's start or end. This instance is itself subscribed on the default EventBus, so an event
 * it posts comes back to onEventBackgroundThread, which saves the state, evaluates again and
 * starts or stops BackgroundGeolocationService. onDestroy cancels the pending alarm and
 * unsubscribes.
 */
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
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleService extends Service {
    /**
     * Used both as the log tag and as the name of the shared preferences file that Settings is
     * given.
     */
    private static String logTag = ScheduleService$ScheduleAlarmService.getBytes("");
    private static ScheduleService instance = null;

    /**
     * CopyOnWriteArrayList lets evaluateSchedule iterate a snapshot while onStartCommand clears
     * and refills the list, with no ConcurrentModificationException.
     */
    private List ranges = new CopyOnWriteArrayList();

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TSLog.logInfoWrapped(ScheduleService$ScheduleAlarmService.getBytes(""));
        instance = this;

        // Register our bus.
        EventBus bus = EventBus.getDefault();
        // onStartCommand can run many times for one instance, so registration is skipped when
        // already in place.
        if (!bus.isRegistered(this)) {
            synchronized(bus) {
                bus.register(this);
            }
        }

        // Initialize Settings.
        Settings.init(getSharedPreferences(logTag, Context.MODE_PRIVATE));
        Settings.load();

        JSONArray schedule = Settings.getSchedule();

        // Cleared first so each start rebuilds the windows from the saved schedule instead of
        // appending duplicates.
        ranges.clear();
        for (int i = 0; i < schedule.length(); i++) {
            try {
                // A bad entry is logged and skipped: a non-numeric day gives
                // NumberFormatException, an IllegalArgumentException, and ScheduleWindow wraps a
                // time ParseException in one too.
                ScheduleWindow range = new ScheduleWindow(schedule.getString(i));
                ranges.add(range);
                TSLog.logInfoPrefixed(range.toString());
            } catch (JSONException | IllegalArgumentException e) {
                Log.e(logTag, ScheduleService$ScheduleAlarmService.getBytes(""));
                e.printStackTrace();
            }
        }

        Calendar now = Calendar.getInstance(Locale.US);

        // Seek a range
        evaluateSchedule(now, Settings.getEnabled());

        // The incoming intent is never read, so a sticky restart with a null intent behaves like
        // any other start.
        return START_STICKY;
    }

    /**
     * Example: one window for days 2 to 6, 09:00 to 17:00. On Tuesday (3) at 10:00 it is active;
     * if tracking is off an enable event is posted, otherwise an off alarm is set for 17:00. On
     * Saturday (7) no window lists the day, so now moves to Sunday 00:00, then Monday 00:00, which
     * is before 09:00, so an on alarm is set for Monday 09:00.
     */
    private void evaluateSchedule(Calendar now, Boolean engaged) {
        if (ranges.isEmpty()) { return; }
        ScheduleWindow activeWindow = null;
        int today = now.get(Calendar.DAY_OF_WEEK);

        TSLog.logInfoWrapped(ScheduleService$ScheduleAlarmService.getBytes("") + today);

        for (Iterator<ScheduleWindow> iterator = ranges.iterator(); iterator.hasNext();) {
            ScheduleWindow range = iterator.next();
            // Moves the window onto now's date, so after a recursive step the comparisons use the
            // next day's times.
            range.alignToDate(now);

            if ( range.containsDay(today) && now.before(range.end) ) {
                activeWindow = range;
                break;
            }
        }
        if (activeWindow != null) {
            TSLog.logInfoPrefixed(ScheduleService$ScheduleAlarmService.getBytes("") + activeWindow.toString());

            // A time exactly equal to start passes none of the three tests and reaches the error
            // log.
            if (now.after(activeWindow.start) && now.before(activeWindow.end)) {
                // Time to turn on
                if (!engaged) {
                    // The event comes back to onEventBackgroundThread, which evaluates again with
                    // engaged true and so sets the off alarm for the end.
                    EventBus.getDefault().post(new ScheduleEvent(true));
                } else {
                    // wait for end to turn off
                    scheduleAlarm(false, activeWindow.end);
                }
            } else if (now.before(activeWindow.start)) {
                // Before the start

                if (engaged) {
                    EventBus.getDefault().post(new ScheduleEvent(false));
                } else {
                    // wait for start to turn on
                    scheduleAlarm(true, activeWindow.start);
                }
            } else if (now.after(activeWindow.end)) {
                // After the end

                if (engaged) {
                    EventBus.getDefault().post(new ScheduleEvent(false));
                } else {
                    // evaluate tomorrow
                    now.add(Calendar.DAY_OF_YEAR, 1);
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    evaluateSchedule(now, engaged);
                }
            } else {
                TSLog.logError(ScheduleService$ScheduleAlarmService.getBytes(""));
            }
        } else {
            TSLog.logInfoPrefixed(ScheduleService$ScheduleAlarmService.getBytes(""));
            // day done, try again tomorrow

            now.add(Calendar.DAY_OF_YEAR, 1);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);

            evaluateSchedule(now, engaged);
        }
    }

    @Subscribe
    public void onEventBackgroundThread(ScheduleEvent schedule)  {
        TSLog.logInfoWrapped(ScheduleService$ScheduleAlarmService.getBytes("") + schedule.getEnabled() );
        Settings.setEnabled(schedule.getEnabled());

        Calendar now = Calendar.getInstance(Locale.US);
        // Evaluating with the new state schedules the opposite switch, for example the off alarm
        // at the window's end right after enabling.
        evaluateSchedule(now, schedule.getEnabled());

        Intent serviceIntent = new Intent(this, BackgroundGeolocationService.class);
        if (schedule.getEnabled()) {
            if (!BackgroundGeolocationService.isInstanceCreated()) {
                startService(serviceIntent);
            }
        } else {
            Settings.setIsMoving(false);
            stopService(serviceIntent);
        }
    }
    /**
     * Create an Intent & set an alarm.
     * @param enabled the enabled state delivered when the alarm fires
     * @param when the time at which the alarm fires
     */
    private void scheduleAlarm(Boolean enabled, Calendar when) {
        Locale locale = Locale.getDefault();

        SimpleDateFormat format = new SimpleDateFormat(ScheduleService$ScheduleAlarmService.getBytes(""));
        TSLog.logInfoPrefixedAlt(ScheduleService$ScheduleAlarmService.getBytes("") + enabled + ScheduleService$ScheduleAlarmService.getBytes("") +
                format.format(when.getTime()) + ScheduleService$ScheduleAlarmService.getBytes("") + when.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));

        Intent alarmIntent = new Intent(this, ScheduleAlarmService.class);
        alarmIntent.putExtra(ScheduleService$ScheduleAlarmService.getBytes(""), enabled);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
        // service, so only the latest alarm stays; RTC_WAKEUP fires at wall-clock time even while
        // the device sleeps.
        PendingIntent pIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ScheduleService$ScheduleAlarmService.getBytes(""));
        am.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pIntent);
    }

    @Override
    public void onDestroy() {
        TSLog.logInfoWrapped(ScheduleService$ScheduleAlarmService.getBytes(""));
        instance = null;

        // Create an Intent matching the scheduled alarm.
        Intent intent = new Intent(this, ScheduleAlarmService.class);
        // PendingIntent matching ignores extras, so this intent without the enabled flag still
        // matches the one scheduleAlarm set, and cancel removes that alarm.
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

        // Cancel the alarm.
        AlarmManager am = (AlarmManager) getSystemService(ScheduleService$ScheduleAlarmService.getBytes(""));
        am.cancel(pIntent);

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            synchronized(bus) {
                bus.unregister(this);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
