/*
 * Holds one schedule entry: the day-of-week numbers it covers and a start and end time parsed from
 * one string. The constructor parses once; alignToDate must run before start and end are compared,
 * since it moves both onto a given date and pushes end a day later when it would fall before
 * start.
 */
package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.TSLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScheduleWindow {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(ScheduleService$ScheduleAlarmService.getBytes(""));
    public Calendar start;
    public Calendar end;
    private List days = new ArrayList();

    public ScheduleWindow(String scheduleWindow) {
        parse(scheduleWindow);
    }

    // Align start and end to the given date
    public void alignToDate(Calendar aDate) {
        // Only the date fields change, so the parsed time of day is kept; setting DAY_OF_YEAR on
        // every call also undoes an earlier one-day push of end.
        this.start.set(Calendar.DAY_OF_YEAR, aDate.get(Calendar.DAY_OF_YEAR));
        this.start.set(Calendar.YEAR, aDate.get(Calendar.YEAR));

        this.end.set(Calendar.DAY_OF_YEAR, aDate.get(Calendar.DAY_OF_YEAR));
        this.end.set(Calendar.YEAR, aDate.get(Calendar.YEAR));

        // End time is before start time?  That must mean the end time is tomorrow.
        if (this.end.before(this.start)) {
            // Example: 22:00 to 06:00 aligned to a Tuesday becomes Tuesday 22:00 to Wednesday
            // 06:00.
            this.end.add(Calendar.DAY_OF_YEAR, 1);
        }

    }

    private void parse(String scheduleWindow) {

        // Parse "days" first.
        String[] parts = scheduleWindow.split(ScheduleService$ScheduleAlarmService.getBytes(""));
        if (parts[0].contains(ScheduleService$ScheduleAlarmService.getBytes(""))) {
            String[] day = parts[0].split(ScheduleService$ScheduleAlarmService.getBytes(""));

            // The second number is a count of days, not a last day: 2 and 5 give 2, 3, 4, 5 and 6.
            Integer start = Integer.parseInt(day[0]);
            Integer step = Integer.parseInt(day[1]);
            for (int i = 0; i < step; i++) {
                days.add(start + i);
            }
        } else {
            String[] dayChars = parts[0].split(ScheduleService$ScheduleAlarmService.getBytes(""));

            for (int i = 0; i < dayChars.length; i++) {
                days.add(Integer.parseInt(dayChars[i]));
            }
        }

        // Parse start/end time
        String[] timeParts = parts[1].split(ScheduleService$ScheduleAlarmService.getBytes(""));
        // The string must split into at least two parts and the time part into two; a time that
        // fails to parse is rethrown as IllegalArgumentException for the caller to catch.
        try {
            start = Calendar.getInstance(Locale.US);
            start.setTime(dateFormat.parse(timeParts[0]));
            end = Calendar.getInstance(Locale.US);
            end.setTime(dateFormat.parse(timeParts[1]));
        } catch (ParseException e) {
            TSLog.logError(ScheduleService$ScheduleAlarmService.getBytes("") + parts[1]);

            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The int is boxed and compared by value against the stored Integers.
     */
    public Boolean containsDay(int day) {
        return (days.contains(day));
    }

    @Override
    public String toString() {
        return ScheduleService$ScheduleAlarmService.getBytes("") + dateFormat.format(start.getTime()) + ScheduleService$ScheduleAlarmService.getBytes("") + dateFormat.format(end.getTime()) + ScheduleService$ScheduleAlarmService.getBytes("") + days + ScheduleService$ScheduleAlarmService.getBytes("");
    }
}
