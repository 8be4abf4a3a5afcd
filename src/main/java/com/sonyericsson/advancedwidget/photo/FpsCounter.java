/*
 * Measures rendering speed: each showFps call counts one frame in the nested FrameCounter, tracks
 * the shortest and longest frame time, and once a second builds a text line with average fps, min
 * and max. The line goes to the log and/or is drawn on the canvas, depending on the constructor
 * flags. After each one-second report the counter and min/max are reset, so every line covers only
 * the last interval. FrameCounter measures in nanoseconds and converts to milliseconds by dividing
 * by one million.
 */
package com.sonyericsson.advancedwidget.photo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

public class FpsCounter {
    private static final String FPS_PREFIX = "FPS: ";
    private static final long FPS_COUNTER_INTERVAL = 1000;

    private boolean mScreenOutput;
    private boolean mLogOutput;
    private FrameCounter mFrameCounter;
    private StringBuilder mFpsText = new StringBuilder(FPS_PREFIX);
    /**
     * Extremes start at the opposite limits so the first measured frame time replaces both.
     */
    private long mMinFrameTime = Long.MAX_VALUE;
    private long mMaxFrameTime = Long.MIN_VALUE;

    /**
     * Utility class for printing the number of frames per second. The average fps is printed,
     * together with the minimum and maximum frame time.
     *
     * @param logOutput Print the fps text to the log.
     * @param screenOutput Draw the fps text on the canvas.
     */
    public FpsCounter(boolean logOutput, boolean screenOutput) {
        mLogOutput = logOutput;
        mScreenOutput = screenOutput;
        mFrameCounter = new FrameCounter();
    }

    /**
     * Counts a frame and prints the fps.
     *
     * @param canvas the canvas that the fps should be printed on.
     */
    public void showFps(Canvas canvas) {
        mFrameCounter.count();

        long frameTime = mFrameCounter.getFrameTime();
        // The first frame after a reset has no previous frame, so getFrameTime returns -1 and that
        // frame is left out of min and max.
        if (frameTime != -1) {
            if (frameTime < mMinFrameTime) {
                mMinFrameTime = frameTime;
            }
            if (frameTime > mMaxFrameTime) {
                mMaxFrameTime = frameTime;
            }

        }

        if (mFrameCounter.getRunningTime() >= FPS_COUNTER_INTERVAL) {
            StringBuilder text = mFpsText;
            // Truncating to the prefix length reuses the builder and keeps the leading FPS: text.
            text.setLength(FPS_PREFIX.length());
            text.append(format(mFrameCounter.getFramesPerSecond()));
            text.append("  min: ").append(mMinFrameTime).append(" ms");
            text.append("  max: ").append(mMaxFrameTime).append(" ms");

            if (mLogOutput) {
                FrameCounter.LogOutput.draw(text.toString());
            }

            mFrameCounter.reset();
            mMinFrameTime = Long.MAX_VALUE;
            mMaxFrameTime = Long.MIN_VALUE;
        }

        if (mScreenOutput) {
            // Drawn on every frame using the last completed report; before the first second has
            // passed only the prefix is shown.
            FrameCounter.ScreenOutput.draw(canvas, mFpsText.toString());
        }
    }

    private float format(float value) {
        // Rounds to two decimals, e.g. 59.876 becomes 5987.6, rounds to 5988, then 59.88.
        return ((float) Math.round(value * 100)) / 100;
    }

    static class FrameCounter {
        private static final long NANO_RESOLUTION = 1000 * 1000 * 1000;
        private static final long MILLI_RESOLUTION = 1000;
        private static final long TIMER_RESOLUTION = NANO_RESOLUTION;

        /**
         * mEndTime of zero means still counting; stop records an end time that freezes running
         * time and fps until start clears it.
         */
        private long mStartTime, mEndTime, mLastFrameTime, mFrameDuration;
        private int mFrameCount, mTotalFrameCount;
        private boolean mCounting;

        public FrameCounter() {
            start();
        }

        public void start() {
            mCounting = true;
            mEndTime = 0;
            reset();
        }

        public void stop() {
            mEndTime = System.nanoTime();
            mCounting = false;
        }

        public void reset() {
            mLastFrameTime = -1;
            mFrameCount = 0;
        }

        public void count() {
            if (mCounting) {
                long frameTime = System.nanoTime();
                // A reset leaves mLastFrameTime at -1, so the next counted frame restarts the
                // interval's start time and has no duration.
                if (mLastFrameTime == -1) {
                    mStartTime = frameTime;
                    mFrameDuration = -1;
                } else {
                    mFrameDuration = frameTime - mLastFrameTime;
                }
                mLastFrameTime = frameTime;
                mFrameCount++;
                mTotalFrameCount++;
            }
        }

        public boolean isRunning() {
            return mCounting;
        }

        /**
         * Get the frame count since the start or last reset.
         */
        public int getFrameCount() {
            return mFrameCount;
        }

        /**
         * Get the time for the last frame in milliseconds.
         */
        public long getFrameTime() {
            // Nanoseconds divided by one million give whole milliseconds, so a duration under 1 ms
            // becomes 0; -1 is returned when no duration exists yet.
            return mFrameDuration > 0 ? mFrameDuration / (TIMER_RESOLUTION / MILLI_RESOLUTION)
                    : -1;
        }

        /**
         * Get the total frame count.
         */
        public int getTotalFrameCount() {
            return mTotalFrameCount;
        }

        /**
         * Get the running time in milliseconds from start or last reset.
         */
        public long getRunningTime() {
            long endTime = mEndTime != 0 ? mEndTime : System.nanoTime();
            return (endTime - mStartTime) / (TIMER_RESOLUTION / MILLI_RESOLUTION);
        }

        /**
         * Get the average framerate per second.
         */
        public float getFramesPerSecond() {
            long endTime = mEndTime != 0 ? mEndTime : System.nanoTime();
            // Frames times one billion over elapsed nanoseconds, e.g. 60 frames over 1,020,000,000
            // ns gives about 58.82 fps.
            return Math.abs(mFrameCount * TIMER_RESOLUTION / (float) (endTime - mStartTime));
        }

        /**
         * Utility class for showing a FrameCounter fps printout on the screen.
         */
        public static class ScreenOutput {
            private static Paint sTextPaint;

            static {
                sTextPaint = new Paint();
                sTextPaint.setTextSize(20f);
                sTextPaint.setAntiAlias(true);
                sTextPaint.setColor(0xff7fff7f);
                sTextPaint.setShadowLayer(1.5f, 0.5f, 0.5f, 0xff000000);
            }

            /**
             * Prints the fps text string on the given canvas.
             */
            public static void draw(Canvas canvas, String fpsString) {
                // Draws at the left edge with the baseline 10 pixels below the full text height,
                // since ascent is negative and descent minus ascent is the line height.
                canvas.drawText(fpsString,
                        0, fpsString.length(), 0, 10f + sTextPaint.descent() - sTextPaint.ascent(),
                        sTextPaint);
            }
        }

        public static class LogOutput {
            public static void draw(String fpsString) {
                Log.i("FPS", fpsString);
            }
        }
    }
}
