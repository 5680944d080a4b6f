package com.fenraRex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The player helpers' rules that the screens' time labels rest on: the "m:ss" times, and the
 * blink that repeats on the main thread from start() until stop().
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerHelpersTest {

    @Test
    public void timesReadAsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("72:00", TimeFormatter.format(72 * 60 * 1000));
    }

    @Test
    public void blinkRepeatsFromStartUntilStop() {
        final int[] runs = {0};
        DelayedRunnable blink = new DelayedRunnable(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, runs[0]);
        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, runs[0]);
    }
}
