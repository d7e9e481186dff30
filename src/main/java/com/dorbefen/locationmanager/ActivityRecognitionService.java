package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import de.greenrobot.event.EventBus;

/**
 * Receives activity-recognition updates and posts each result on the EventBus.
 */
public class ActivityRecognitionService extends IntentService {
    public ActivityRecognitionService() {
        super(ActivityRecognitionService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            EventBus.getDefault().post(ActivityRecognitionResult.extractResult(intent));
        }
    }

    /**
     * The package's string decoder: it decodes nothing and hands back what it is given.
     */
    public static class TSLog {
        public static String decrypt(Object encoded) {
            return (String) encoded;
        }
    }
}
