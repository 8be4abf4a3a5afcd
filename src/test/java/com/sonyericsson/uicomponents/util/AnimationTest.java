/*
 * Checks Animation's fraction and delta reporting and Scheduler's running and delayed tasks, using
 * Rec, which logs each onUpdate as fraction/delta and each onFinish. The fraction is the
 * interpolator applied to the share of elapsed time, the delta its change since the last update,
 * and onUpdate(time) returns false once time reaches the end, after calling onFinish. Scheduler
 * tests move the main looper's clock, which Scheduler.now() follows.
 */
package com.sonyericsson.uicomponents.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

    private final List<String> mLog = new ArrayList<String>();

    private class Rec extends Animation {
        Rec(long start, long duration) {
            super(start, duration);
        }

        @Override
        public void onUpdate(float fraction, float delta) {
            mLog.add(fraction + "/" + delta);
        }

        @Override
        public void onFinish() {
            mLog.add("finish");
        }
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void fractionsAndDeltasFollowTimeThroughTheInterpolator() {
        Rec linear = new Rec(1000, 400);
        // Start 1000, duration 400: at 1100, 100 / 400 = 0.25; at 1300, 0.75 with delta 0.5; at
        // 1500, past the end, time is held at 1.0 with delta 0.25 and the animation finishes.
        assertTrue(linear.onUpdate(1100));
        assertTrue(linear.onUpdate(1300));
        assertFalse(linear.onUpdate(1500));
        assertEquals(List.of("0.25/0.25", "0.75/0.5", "1.0/0.25", "finish"), mLog);

        mLog.clear();
        // Halfway, 0.5 squared is 0.25; at the end 1.0, so the delta is 0.75.
        Animation squared = new Rec(0, 400).setInterpolator(f -> f * f);
        assertTrue(squared.onUpdate(200));
        assertFalse(squared.onUpdate(400));
        assertEquals(List.of("0.25/0.25", "1.0/0.75", "finish"), mLog);

        mLog.clear();
        Animation overshoot = new Rec(0, 400).setInterpolator(f -> 1.5f * f);
        // Interpolated values are not clamped: 1.5 * 0.75 = 1.125 and an end value of 1.5; the 0.5
        // multiplier ends at 0.5.
        assertTrue(overshoot.onUpdate(300));
        assertFalse(overshoot.onUpdate(400));
        Animation undershoot = new Rec(0, 400).setInterpolator(f -> 0.5f * f);
        assertFalse(undershoot.onUpdate(400));
        assertEquals(List.of("1.125/1.125", "1.5/0.375", "finish", "0.5/0.5", "finish"), mLog);
    }

    @Test
    public void schedulerUpdatesRunningAnimationsUntilTheyFinish() {
        Scheduler scheduler = new Scheduler();
        // A running task moves only on update(): 50 of 100 ms gives 0.5, the next 50 gives 1.0 and
        // finish, and the third update logs nothing.
        scheduler.scheduleRunningTask(new Rec(Scheduler.now(), 100));
        advance(50);
        scheduler.update();
        advance(50);
        scheduler.update();
        advance(50);
        scheduler.update();
        assertEquals(List.of("0.5/0.5", "1.0/0.5", "finish"), mLog);
    }

    @Test
    public void delayedTaskStartsAfterItsDelayAndTicksEachFrameByItself() {
        Scheduler scheduler = new Scheduler();
        // Nothing happens at 99 ms; at 100 it logs 0.0 and then ticks by itself, and the 0.5 step
        // on a 32 ms duration shows a 16 ms tick.
        scheduler.scheduleDelayedTask(new Rec(Scheduler.now() + 100, 32), 100);
        advance(99);
        assertEquals(List.of(), mLog);
        advance(1);
        assertEquals(List.of("0.0/0.0"), mLog);
        advance(1000);
        assertEquals(List.of("0.0/0.0", "0.5/0.5", "1.0/0.5", "finish"), mLog);

        mLog.clear();
        scheduler.scheduleDelayedTask(new Rec(Scheduler.now(), 1000), 0);
        advance(16);
        // Unscheduling after one 16 ms tick of 1000, 0.016, stops further ticks and gives no
        // onFinish.
        scheduler.unscheduleAllDelayedTasks();
        advance(1000);
        assertEquals(List.of("0.0/0.0", "0.016/0.016"), mLog);
    }
}
