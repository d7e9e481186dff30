package com.dorbefen.locationmanager;

import android.media.ToneGenerator;

class ToneRunnable implements Runnable {
    final BackgroundGeolocationService service;
    final String toneName;

    ToneRunnable(BackgroundGeolocationService service, String toneName) {
        this.service = service;
        this.toneName = toneName;
    }

    @Override
    public void run() {
        // Map the tone name to a ToneGenerator tone type
        int tone;
        if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_PROP_BEEP;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = 35;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = 43;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = 41;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = 97;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = 86;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = 93;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = 23;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = 30;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = 25;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = 33;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = 34;
        } else {
            tone = 0;
        }
        int duration = 1000;
        service.getToneGenerator().startTone(tone, duration);
    }
}
