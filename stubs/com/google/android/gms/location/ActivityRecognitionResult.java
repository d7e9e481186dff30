// Stand-in for Google Play services (not part of this program): the activity that the provider delivers in an
// intent, as EXTRA_TYPE, EXTRA_CONFIDENCE and EXTRA_TIME.
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    public static final String EXTRA_TYPE = "com.google.android.location.internal.EXTRA_ACTIVITY_TYPE";
    public static final String EXTRA_CONFIDENCE = "com.google.android.location.internal.EXTRA_ACTIVITY_CONFIDENCE";
    public static final String EXTRA_TIME = "com.google.android.location.internal.EXTRA_ACTIVITY_TIME";

    private final DetectedActivity mostProbableActivity;
    private final long time;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
    }

    /**
     * The stub spots a result by the type extra and rebuilds it from three separate extras, with
     * UNKNOWN, zero confidence and time zero for missing ones, whereas Play services carries one
     * parcelled result in the intent.
     */
    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        DetectedActivity activity = new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN),
                intent.getIntExtra(EXTRA_CONFIDENCE, 0));
        return new ActivityRecognitionResult(activity, intent.getLongExtra(EXTRA_TIME, 0L));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    public long getTime() {
        return time;
    }
}
