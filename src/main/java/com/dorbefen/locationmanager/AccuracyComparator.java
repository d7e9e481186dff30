package com.dorbefen.locationmanager;

import java.util.Comparator;

/**
 * Orders accuracies (Float, metres) from the best to the worst, for the service's median accuracy.
 */
class AccuracyComparator implements Comparator {
    final BackgroundGeolocationService service;

    AccuracyComparator(BackgroundGeolocationService service) {
        this.service = service;
    }

    @Override
    public int compare(Object a, Object b) {
        return Float.compare((Float) a, (Float) b);
    }
}
