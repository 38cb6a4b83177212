package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackHelpersTest {
    @Test
    public void timesFromOneHourOnShowHours() {
        assertEquals("0:59", TimeFormatter.format(59_999));
        assertEquals("1:00:05", TimeFormatter.format(3_605_000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }

    @Test
    public void startingTheBlinkTimerTwiceDoesNotTickTwice() {
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);

        assertEquals(2, ticks[0]);
    }
}
