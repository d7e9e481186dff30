package com.dorbefen.locationmanager.event;

import android.os.Bundle;

/**
 * The result of a sync, posted on the EventBus.
 */
public class SyncEvent {
    public String action;
    private final Bundle bundle = new Bundle();

    public SyncEvent(String action) {
        this.action = action;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
