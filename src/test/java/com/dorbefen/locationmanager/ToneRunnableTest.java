/*
 * Checks that running a ToneRunnable for the motion-change event against a created service plays a
 * tone that Robolectric's ShadowToneGenerator records, of type TONE_PROP_BEEP and lasting one
 * second. Only the first recorded tone is examined.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Debug tones: the service plays the tone that an event's name maps to, for one second.
 */
@RunWith(RobolectricTestRunner.class)
public class ToneRunnableTest {
    @Test
    public void playsTheToneForTheEventsName() {
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        new ToneRunnable(service, BackgroundGeolocationService.EVENT_MOTIONCHANGE).run();

        // If no tone was played, get(0) throws IndexOutOfBoundsException instead of failing an
        // assertion.
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(ToneGenerator.TONE_PROP_BEEP, tone.type());
        assertEquals(Duration.ofSeconds(1), tone.duration());
    }
}
