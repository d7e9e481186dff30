package com.dorbefen.locationmanager.scheduler;

/**
 * Posted when the schedule switches tracking on or off.
 */
public class ScheduleEvent {
    private final boolean enabled;

    public ScheduleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
