/*
 * Time-driven animation run as a Scheduler.Task. Each onUpdate(timestamp) turns the time elapsed
 * since the start into a fraction from 0 to 1, optionally shapes it with an interpolator, and
 * passes subclasses both the fraction and its change since the previous update. Once the duration
 * has passed, the task returns false and calls onFinish.
 */
package com.sonyericsson.uicomponents.util;

import android.os.SystemClock;
import android.view.animation.Interpolator;

/**
 * Simple animation base class.
 */
public abstract class Animation implements Scheduler.Task {

    private Interpolator mInterpolator;

    private long mStartTime;

    private long mDuration;

    private float mFraction;

    /**
     * Create new instance.
     *
     * @param duration Duration. Starts from now.
     */
    public Animation(long duration) {
        this(SystemClock.uptimeMillis(), duration);
    }

    /**
     * Create new instance.
     *
     * @param start Start time.
     * @param duration Duration.
     */
    public Animation(long start, long duration) {
        mStartTime = start;
        mDuration = duration;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.uicomponents.util.Scheduler.Task#onUpdate(long)
     */
    public boolean onUpdate(long timestamp) {
        float f = 1;
        timestamp -= mStartTime;
        // Example: start 1000, duration 400 and timestamp 1100 give 0.25. At or past the duration
        // f stays 1, so a zero duration jumps straight to the end once the start time is reached.
        if (timestamp < mDuration) {
            f = timestamp / (float) mDuration;
        }

        if (mInterpolator != null) {
            f = mInterpolator.getInterpolation(f);
        }
        // mFraction starts at 0, so on the first call delta equals f. Later calls get the change
        // since the previous update.
        onUpdate(f, f - mFraction);
        mFraction = f;

        // The decision uses the time, not the interpolated value, so an interpolator that
        // overshoots or stops short of 1 still ends at the duration.
        boolean keep = timestamp < mDuration;
        if (!keep) {
            onFinish();
        }

        return keep;
    }

    /**
     * Run on after animate has updated.
     * This function is safe to use for starting new animations.
     *
     * @param fraction Calculated fraction.
     * @param delta The difference between any two consecutive call to "fraction".
     */
    public abstract void onUpdate(float fraction, float delta);

    /**
     * Run on after animation has finished.
     * This function is safe to use for starting new animations.
     */
    public void onFinish() {
    }

    /**
     * @param i Interpolator.
     * @return Fluent.
     */
    public Animation setInterpolator(Interpolator i) {
        mInterpolator = i;
        return this;
    }
}
