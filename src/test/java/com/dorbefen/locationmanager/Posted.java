/*
 * Subscribes a fresh collector to the default EventBus so a test can record every object posted
 * while it is registered, then filter the record by type with of. onEvent and of are synchronized
 * on the instance so that an event added from another thread does not race a filtering read of the
 * list.
 */
package com.dorbefen.locationmanager;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

/**
 * Collects what the program posts on the EventBus while it is registered.
 */
public class Posted {
    public final List<Object> events = new ArrayList<>();

    public static Posted register() {
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);
        return posted;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * The Object parameter makes this receive events of every posted class.
     */
    @Subscribe
    public synchronized void onEvent(Object event) {
        events.add(event);
    }

    /**
     * Returns a new list in posting order holding only the events that are instances of type,
     * subclasses included.
     */
    public synchronized <T> List<T> of(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }
}
