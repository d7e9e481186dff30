/*
 * Runnable that turns a tone name into an android.media.ToneGenerator tone constant and plays it
 * for one second on the generator obtained from the service. The name is checked against a fixed
 * list in order, and a name outside the list still plays a tone rather than being skipped.
 */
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
        // Comparison uses case-sensitive equals on toneName, so a null name throws
        // NullPointerException before any tone is chosen; the first matching branch wins.
        if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_PROP_BEEP;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_CDMA_CONFIRM;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_CDMA_ABBR_ALERT;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_SUP_RINGTONE;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_SUP_INTERCEPT_ABBREV;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_PROP_ACK;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_SUP_PIP;
        } else if (toneName.equals(ActivityRecognitionService.TSLog.decrypt(""))) {
            tone = ToneGenerator.TONE_CDMA_DIAL_TONE_LITE;
        } else {
            // The fallback value 0 is the constant ToneGenerator.TONE_DTMF_0.
            tone = 0;
        }
        // startTone takes its duration in milliseconds, so 1000 plays the tone for one second.
        int duration = 1000;
        service.getToneGenerator().startTone(tone, duration);
    }
}
