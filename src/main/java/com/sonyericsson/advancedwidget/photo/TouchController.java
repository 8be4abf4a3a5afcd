/*
 * A kinetic scroller whose position counts items, 0 being the newest. A drag moves it with the
 * finger: dragging up by ITEM_SIZE_INCHES brings the next, older item to the front. A fling
 * glides on, slowing down by the fling acceleration, and comes to rest on a whole item; a release
 * without a fling snaps to the closest item. Glides and snaps run as Animations on the Scheduler.
 * The position stays within the bounds, and the velocity is the speed in items per second.
 */
package com.sonyericsson.advancedwidget.photo;

import android.view.animation.DecelerateInterpolator;

import com.sonyericsson.uicomponents.util.Animation;
import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.ArrayList;

public class TouchController {

    public interface Listener {
        void onMove(float position, float velocity);

        void onFling(float position, float velocity);

        void onSnap(float fromPosition, float toPosition);

        void onStop(float position);

        void onBoundsChanged(float from, float to);
    }

    /**
     * The finger's travel that moves the carousel by one item.
     */
    protected static final float ITEM_SIZE_INCHES = 0.4f;

    protected static final long SNAP_DURATION = 300L;

    private final ArrayList<Listener> mListeners = new ArrayList<Listener>();

    private final Scheduler mScheduler;

    private final float mPixelsPerItem;

    private float mPosition, mVelocity, mMin, mMax;

    /**
     * Items per second that a fling loses each second.
     */
    private float mFlingAcceleration = 1.0f;

    private long mDragTime;

    private Glide mGlide;

    public TouchController(Scheduler scheduler, float dpi) {
        mScheduler = scheduler;
        mPixelsPerItem = dpi * ITEM_SIZE_INCHES;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void setBounds(float min, float max) {
        if (min != mMin || max != mMax) {
            mMin = min;
            mMax = max;
            for (Listener listener : mListeners) {
                listener.onBoundsChanged(min, max);
            }
        }
    }

    public float getPosition() {
        return mPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public void setFlingAcceleration(float acceleration) {
        mFlingAcceleration = acceleration;
    }

    /**
     * Jumps to the position, within the bounds.
     */
    public void moveTo(float position) {
        mGlide = null;
        mVelocity = 0.0f;
        setPosition(position);
    }

    public void snapTo(float position) {
        float to = clamp(position);
        for (Listener listener : mListeners) {
            listener.onSnap(mPosition, to);
        }
        glide(to, SNAP_DURATION);
    }

    public void snapToClosest() {
        snapTo(Math.round(mPosition));
    }

    /**
     * Stops where it is.
     */
    public void halt() {
        mGlide = null;
        mVelocity = 0.0f;
        for (Listener listener : mListeners) {
            listener.onStop(mPosition);
        }
    }

    public void onPress(float x, float y) {
        if (mGlide != null) {
            halt();
        }
        mDragTime = Scheduler.now();
    }

    public void onDrag(float dx, float dy) {
        mGlide = null;
        long now = Scheduler.now();
        float distance = -dy / mPixelsPerItem;
        mVelocity = Math.abs(distance) * 1000.0f / Math.max(1L, now - mDragTime);
        mDragTime = now;
        setPosition(mPosition + distance);
    }

    public void onRelease() {
        mVelocity = 0.0f;
        snapToClosest();
    }

    /**
     * @param vx The finger's horizontal velocity in pixels per second.
     * @param vy The finger's vertical velocity in pixels per second.
     */
    public void onFling(float vx, float vy) {
        float velocity = -vy / mPixelsPerItem;
        if (velocity == 0.0f) {
            return;
        }
        for (Listener listener : mListeners) {
            listener.onFling(mPosition, Math.abs(velocity));
        }
        // Slowing down evenly from the velocity, the carousel would travel v / a items.
        float to = clamp(Math.round(mPosition + velocity / mFlingAcceleration));
        // Starting at the fling's speed, an ease-out over d items takes 2 d / v seconds.
        glide(to, (long)(2000.0f * Math.abs((to - mPosition) / velocity)));
    }

    private void glide(float to, long duration) {
        mGlide = new Glide(mPosition, to, duration);
        mScheduler.scheduleRunningTask(mGlide);
    }

    private float clamp(float position) {
        return Math.max(mMin, Math.min(mMax, position));
    }

    private void setPosition(float position) {
        mPosition = clamp(position);
        for (Listener listener : mListeners) {
            listener.onMove(mPosition, mVelocity);
        }
    }

    /**
     * Eases out from one position to another; ends once another move takes over.
     */
    private class Glide extends Animation {
        private final float mFrom, mTo;

        private long mTime;

        Glide(float from, float to, long duration) {
            super(Scheduler.now(), duration);
            setInterpolator(new DecelerateInterpolator());
            mFrom = from;
            mTo = to;
            mTime = Scheduler.now();
        }

        @Override
        public boolean onUpdate(long timestamp) {
            if (mGlide != this) {
                return false;
            }
            long elapsed = Math.max(1L, timestamp - mTime);
            mTime = timestamp;
            float position = mPosition;
            boolean running = super.onUpdate(timestamp);
            if (running) {
                mVelocity = Math.abs(mPosition - position) * 1000.0f / elapsed;
            }
            return running;
        }

        @Override
        public void onUpdate(float fraction, float delta) {
            setPosition(mFrom + (mTo - mFrom) * fraction);
        }

        @Override
        public void onFinish() {
            mGlide = null;
            mVelocity = 0.0f;
            setPosition(mTo);
            for (Listener listener : mListeners) {
                listener.onStop(mTo);
            }
        }
    }
}
