/*
 * Checks carousel scrolling through touch events on the widget view. A drag moves the position by
 * one item per 64 pixels of finger travel, a fling glides past the nearest item and lands on a
 * whole one, a slow release snaps to the nearest, the position stays between the first and last
 * items, and a tap on a moving carousel only stops it. down() records a down time that move() and
 * up() reuse so the events form one gesture, and both run the view one frame before their event.
 */
package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.sonyericsson.advancedwidget.framework.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScrollTest {

    private ActivityController<TestActivity> mController;

    private WidgetView mView;

    /**
     * Set by down() and shared by every later event of the gesture.
     */
    private long mDownTime;

    @Before
    public void setUp() throws Exception {
        Media.prepare();
    }

    @Test
    public void dragFollowsFingerAndFlingGlidesOnToAnItem() throws Exception {
        start(6);
        down(250);
        move(186);
        // 250 - 186 = 64 pixels of upward travel is exactly one item.
        assertEquals(1.0f, position(), 1e-4f);
        assertEquals(color(1), Host.run(mView, Host.FRAME).getPixel(200, 150));

        // Eight more moves of 4 pixels, down to 154, make 96 pixels in all, 1.5 items, at a steady
        // speed.
        for (int y = 182; y >= 154; y -= 4) {
            move(y);
        }
        up(154);
        float released = position();
        assertEquals(1.5f, released, 1e-4f);
        int end = settle();
        // The fling must end beyond round(1.5) = 2, not stop at it.
        assertTrue("glided past the nearest item to " + end, end > Math.round(released));
        assertEquals(color(end), Start.loaded(mView).getPixel(200, 150));
    }

    @Test
    public void releaseWithoutFlingSnapsToNearestItem() throws Exception {
        start(3);
        down(250);
        move(210);
        // 40 pixels / 64 = 0.625.
        assertEquals(0.625f, position(), 1e-4f);
        // Repeated moves at the same y, each after a frame, leave no speed, so the release does
        // not fling.
        for (int i = 0; i < 8; i++) {
            move(210);
        }
        up(210);
        // Snaps to round(0.625) = 1.
        assertEquals(1, settle());
    }

    @Test
    public void positionStaysBetweenFirstAndLastItem() throws Exception {
        start(3);
        down(100);
        // Dragging down from the first item would go below zero; the position is held at 0.0.
        move(200);
        assertEquals(0.0f, position(), 0.0f);
        up(200);
        settle();

        down(250);
        move(220);
        // 90 pixels upward in two moves, about 1.4 items, fast enough to fling on.
        move(160);
        up(160);
        float max = 0.0f;
        for (int i = 0; i < 60; i++) {
            Host.run(mView, Host.FRAME);
            max = Math.max(max, position());
        }
        // Over 60 frames the position peaks at exactly 2.0, the last of three items.
        assertEquals(2.0f, max, 0.0f);
        assertEquals(color(2), Start.loaded(mView).getPixel(200, 150));
    }

    @Test
    public void tapOnMovingCarouselOnlyStopsItAtNearestItem() throws Exception {
        start(6);
        down(250);
        move(230);
        move(210);
        up(210);
        Host.run(mView, Host.FRAME);
        float tapped = position();
        // After the short fast drag the speed is above the click tolerance, so the following tap
        // counts as a stop.
        assertTrue(mView.mTouchController.getVelocity() > WidgetView.CLICK_VELOCITY_TOLERANCE);

        down(150);
        up(150);
        // The tap halts at the nearest item to where the carousel was, before item 5, and starts
        // no activity.
        assertEquals(Math.round(tapped), settle());
        assertTrue(Math.round(tapped) < 5);
        assertNull(shadowOf(mController.get()).getNextStartedActivity());
    }

    /**
     * Item i, of the n in the media store, is taken at n - i, so that it comes i-th, newest first.
     */
    private void start(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Media.photo(color(i), n - i);
        }
        mController = Media.start();
        mView = Media.view(mController);
        Start.loaded(mView);
    }

    private static int color(int item) {
        // Since * binds tighter than <<, item * 40 lands in the red channel: item 1 gives
        // 0xFF280040 and item 5 gives 0xFFC80040.
        return 0xFF000040 | item * 40 << 16;
    }

    private float position() {
        return mView.mTouchController.getPosition();
    }

    private int settle() throws InterruptedException {
        // Runs up to 300 frames until speed is zero and the position is whole, then asserts it is
        // whole and returns that item index.
        for (int i = 0; i < 300 && (mView.mTouchController.getVelocity() != 0.0f
                || position() != Math.round(position())); i++) {
            Host.run(mView, Host.FRAME);
        }
        float position = position();
        assertEquals(Math.round(position), position, 0.0f);
        return Math.round(position);
    }

    private void down(float y) throws InterruptedException {
        mDownTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, y);
    }

    private void move(float y) throws InterruptedException {
        Host.run(mView, Host.FRAME);
        touch(MotionEvent.ACTION_MOVE, y);
    }

    private void up(float y) throws InterruptedException {
        Host.run(mView, Host.FRAME);
        touch(MotionEvent.ACTION_UP, y);
    }

    private void touch(int action, float y) {
        mView.dispatchTouchEvent(
                MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, 200.0f, y, 0));
    }
}
