package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.TSLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScheduleWindow {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat(ScheduleService$ScheduleAlarmService.decode(""));

    public Calendar start;
    public Calendar end;

    private List<Integer> days = new ArrayList<>();

    public ScheduleWindow(String schedule) {
        parse(schedule);
    }

    private void parse(String schedule) {
        String[] parts = schedule.split(ScheduleService$ScheduleAlarmService.decode(""));
        if (parts[0].contains(ScheduleService$ScheduleAlarmService.decode(""))) {
            String[] rangeParts = parts[0].split(ScheduleService$ScheduleAlarmService.decode(""));
            Integer startDay = Integer.parseInt(rangeParts[0]);
            Integer length = Integer.parseInt(rangeParts[1]);
            for (int i=0;i<length;i++) {
                days.add(startDay + i);
            }
        } else {
            String[] dayParts = parts[0].split(ScheduleService$ScheduleAlarmService.decode(""));
            for (int i=0;i<dayParts.length;i++) {
                days.add(Integer.parseInt(dayParts[i]));
            }
        }
        String[] times = parts[1].split(ScheduleService$ScheduleAlarmService.decode(""));
        try {
            start = Calendar.getInstance(Locale.US);
            start.setTime(dateFormat.parse(times[0]));
            end = Calendar.getInstance(Locale.US);
            end.setTime(dateFormat.parse(times[1]));
        } catch (ParseException e) {
            TSLog.error(ScheduleService$ScheduleAlarmService.decode("") + parts[1]);
            e.printStackTrace();
        }
    }

    public Boolean containsDay(int day) {
        return days.contains(day);
    }

    public void alignToDate(Calendar date) {
        start.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        start.set(Calendar.YEAR, date.get(Calendar.YEAR));
        end.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        end.set(Calendar.YEAR, date.get(Calendar.YEAR));
        if (end.before(start)) {
            end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    @Override
    public String toString() {
        return ScheduleService$ScheduleAlarmService.decode("") + dateFormat.format(start.getTime())
                + ScheduleService$ScheduleAlarmService.decode("") + dateFormat.format(end.getTime())
                + ScheduleService$ScheduleAlarmService.decode("") + days
                + ScheduleService$ScheduleAlarmService.decode("");
    }
}
