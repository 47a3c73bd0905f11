/*
 * Checks PeriodicRunner on the paused main looper: the first run comes 500 ms after start and then
 * one every 500 ms, a second start adds no second chain, and stop ends the runs.
 */
package com.mivorio.dev710560.app830305;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PeriodicRunnerTest {
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startTwiceRunsOneChainUntilStopped() {
        AtomicInteger runs = new AtomicInteger();
        PeriodicRunner runner = new PeriodicRunner(runs::incrementAndGet);
        runner.start();
        runner.start();
        idle(499);
        assertEquals(0, runs.get());
        // The first run falls due exactly at 500 ms.
        idle(1);
        assertEquals(1, runs.get());
        idle(500);
        // A second chain from the repeated start would have made this 4.
        assertEquals(2, runs.get());

        runner.stop();
        // Four more periods after stop bring no run.
        idle(2000);
        assertEquals(2, runs.get());
    }
}
