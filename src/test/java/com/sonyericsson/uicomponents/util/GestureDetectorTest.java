/*
 * Feeds MotionEvents to a GestureDetector built with 8 and 500 and logs each listener call,
 * checking how presses become clicks, drags, flings and long presses. The tests show 8 acting as a
 * touch slop in pixels and 500 as the long-press delay in milliseconds. touch() reuses the last
 * down time for the gesture's later events and asserts each event is consumed; idle() moves the
 * main looper so timed callbacks fire.
 */
package com.sonyericsson.uicomponents.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureDetectorTest {

    private final List<String> mLog = new ArrayList<String>();

    private boolean mConsumeLongPress;

    private final GestureDetector mDetector = new GestureDetector(8, 500,
            new GestureDetector.GestureListener() {
                public void onPress(float x, float y) {
                    mLog.add("press " + x + "," + y);
                }

                public boolean onLongPress(float x, float y) {
                    mLog.add("long " + x + "," + y);
                    // mConsumeLongPress decides per test whether the long press is consumed.
                    return mConsumeLongPress;
                }

                public void onRelease() {
                    mLog.add("release");
                }

                public void onDrag(float dx, float dy) {
                    mLog.add("drag " + dx + "," + dy);
                }

                public void onClick(float x, float y) {
                    mLog.add("click " + x + "," + y);
                }

                public void onFling(float vx, float vy) {
                    mLog.add("fling " + Math.round(vx) + "," + Math.round(vy));
                }
            });

    private long mDownTime;

    private void touch(int action, float x, float y, long time) {
        mDownTime = action == MotionEvent.ACTION_DOWN ? time : mDownTime;
        MotionEvent event = MotionEvent.obtain(mDownTime, time, action, x, y, 0);
        assertTrue(mDetector.onTouchEvent(event));
        event.recycle();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void check(String... events) {
        assertEquals(List.of(events), mLog);
        mLog.clear();
    }

    @Test
    public void moveWithinSlopClicksDragFlingsInPixelsPerSecondAndCancelOnlyReleases() {
        touch(MotionEvent.ACTION_DOWN, 100, 100, 0);
        // An 8 pixel move is still within the slop, so the gesture ends in a click at the down
        // point, after release.
        touch(MotionEvent.ACTION_MOVE, 108, 100, 10);
        touch(MotionEvent.ACTION_UP, 108, 100, 20);
        check("press 100.0,100.0", "release", "click 100.0,100.0");

        touch(MotionEvent.ACTION_DOWN, 0, 0, 100);
        touch(MotionEvent.ACTION_MOVE, 0, 4, 102);
        // The 4 pixel move stays within slop; passing it at 24 starts a drag of 20, measured from
        // the previous move at 4, not from the down.
        touch(MotionEvent.ACTION_MOVE, 0, 24, 112);
        assertTrue(mDetector.isDragging());
        touch(MotionEvent.ACTION_MOVE, 0, 44, 122);
        // The up adds no drag; the last moves went 20 pixels per 10 ms, reported as a fling of
        // 2000 pixels per second.
        touch(MotionEvent.ACTION_UP, 0, 64, 132);
        idle(1000);
        check("press 0.0,0.0", "drag 0.0,20.0", "drag 0.0,20.0", "release", "fling 0,2000");

        touch(MotionEvent.ACTION_DOWN, 0, 0, 200);
        touch(MotionEvent.ACTION_MOVE, 0, 30, 210);
        // Cancel ends the gesture with release and no click or fling; the stray up after it logs
        // nothing.
        touch(MotionEvent.ACTION_CANCEL, 0, 30, 220);
        touch(MotionEvent.ACTION_UP, 0, 30, 230);
        touch(MotionEvent.ACTION_DOWN, 5, 5, 300);
        mDetector.cancelTouch();
        // cancelTouch releases a pressed gesture once; the second call logs nothing.
        mDetector.cancelTouch();
        idle(1000);
        check("press 0.0,0.0", "drag 0.0,30.0", "release", "press 5.0,5.0", "release");
    }

    @Test
    public void longPressFiresAfterDelayUnlessDraggedAndWhenConsumedGivesNoClick() {
        touch(MotionEvent.ACTION_DOWN, 10, 20, 0);
        // At 499 ms only the press is logged; the long press fires at 500.
        idle(499);
        check("press 10.0,20.0");
        idle(1);
        touch(MotionEvent.ACTION_UP, 10, 20, 600);
        // Not consumed, the long press still lets the later up click, even 600 ms after down.
        check("long 10.0,20.0", "release", "click 10.0,20.0");

        mConsumeLongPress = true;
        touch(MotionEvent.ACTION_DOWN, 10, 20, 1000);
        idle(500);
        // Consumed, an 80 pixel move logs no drag, and the up gives release but no click.
        touch(MotionEvent.ACTION_MOVE, 10, 100, 1600);
        touch(MotionEvent.ACTION_UP, 10, 100, 1700);
        check("press 10.0,20.0", "long 10.0,20.0", "release");

        touch(MotionEvent.ACTION_DOWN, 10, 20, 2000);
        // A 20 pixel drag before 500 ms prevents the long press; with no up, no release follows.
        touch(MotionEvent.ACTION_MOVE, 10, 40, 2100);
        idle(1000);
        check("press 10.0,20.0", "drag 0.0,20.0");
    }
}
