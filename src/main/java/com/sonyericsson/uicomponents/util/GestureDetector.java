/*
 * Turns raw MotionEvents into press, long-press, drag, click and fling callbacks, using a
 * four-state machine held in mState. A down from RELEASED records the start point, opens a
 * VelocityTracker and posts a delayed long-press check on a Handler. A move past the squared slop
 * switches to DRAGGING and cancels that check. An up reports a click or a fling depending on the
 * state reached. handleTouchEnd always recycles the tracker and returns to RELEASED, so exactly
 * one onRelease follows each onPress.
 */
package com.sonyericsson.uicomponents.util;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * A custom gesture detector.
 */
public class GestureDetector {

    /**
     * Gesture listener.
     */
    public interface GestureListener {

        /**
         * Called when a touch starts.
         */
        void onPress(float x, float y);

        /**
         * Called when a press has been held long enough.
         *
         * @return True if the long press was consumed.
         */
        boolean onLongPress(float x, float y);

        /**
         * Called when the touch is released or cancelled.
         */
        void onRelease();

        /**
         * Called with the movement since the previous drag event.
         */
        void onDrag(float dx, float dy);

        /**
         * Called when a press is released without dragging.
         */
        void onClick(float x, float y);

        /**
         * Called when a drag is released, with velocity in pixels per second.
         */
        void onFling(float velocityX, float velocityY);
    }

    /**
     * An empty touch listen adapter.
     */
    public static class GestureAdapter implements GestureListener {

        @Override
        public void onPress(float x, float y) {
        }

        @Override
        public void onRelease() {
        }

        @Override
        public void onDrag(float dx, float dy) {
        }

        @Override
        public void onClick(float x, float y) {
        }

        @Override
        public boolean onLongPress(float x, float y) {
            // Returning false leaves the state PRESSED, so a later release still reports a click.
            return false;
        }

        @Override
        public void onFling(float velocityX, float velocityY) {
        }
    }

    /**
     * A runnable used for track the long-press of a gesture.
     */
    protected final Runnable mLongPressRunnable = new Runnable() {

        @Override
        public void run() {
            // Fires only if no drag or release has happened since the press. If the listener
            // consumes it, LONG_PRESSED means the release gives neither a click nor a fling, and
            // further moves produce no drag.
            if (mState == TouchState.PRESSED) {
                if (mGestureListener.onLongPress(mStartX, mStartY)) {
                    mState = TouchState.LONG_PRESSED;
                }
            }
        }
    };

    /**
     * The x position for when the current touch event started.
     */
    protected float mStartX;

    /**
     * The y position for when the current touch event started.
     */
    protected float mStartY;

    /**
     * The most recent recorded x position of the touch event.
     */
    protected float mLastX;

    /**
     * The most recent recorded y position of the touch event.
     */
    protected float mLastY;

    /**
     * Squared min distance needed for a move to be considered as a drag.
     */
    protected final int mTouchSlop2;

    /**
     * The current state of the touch gesture.
     */
    protected TouchState mState;

    /**
     * For tracking of velocity.
     */
    protected VelocityTracker mVelocityTracker;

    /**
     * The handler for the main thread.
     */
    protected final Handler mHandler;

    /**
     * The time before a press gesture turns into a long-press.
     */
    protected final long mLongPressDelay;

    /**
     * The listener for events.
     */
    protected final GestureListener mGestureListener;

    /**
     * Construct new instance.
     * 
     * @param touchSlop The touch slop to be assigned.
     * @param longPressThreshold The time before a press turns into a long-press.
     * @param l The listener to be assigned.
     */
    public GestureDetector(int touchSlop, long longPressThreshold, GestureListener l) {
        mGestureListener = l;
        // Squared so that handleTouchMove can compare it to dx*dx+dy*dy without a square root. For
        // example, a slop of 8 gives 64.
        mTouchSlop2 = touchSlop * touchSlop;
        mLongPressDelay = longPressThreshold;
        mState = TouchState.RELEASED;
        // Bound to the looper of the constructing thread, which must have one. The long-press
        // runnable runs there.
        mHandler = new Handler();
    }

    /**
     * Cancels long press.
     */
    public void cancelLongPress() {
        // Only removes the pending long-press check. The touch state is left as it is.
        mHandler.removeCallbacks(mLongPressRunnable);
    }

    /**
     * Cancels touch.
     */
    public void cancelTouch() {
        // Ends the gesture with onRelease but without a click or a fling.
        handleTouchEnd();
    }

    /**
     * @return Returns true if a dragging gesture is currently in progress.
     */
    public boolean isDragging() {
        return mState == TouchState.DRAGGING;
    }

    /**
     * @return The latest x position.
     */
    public float getLatestX() {
        return mLastX;
    }

    /**
     * @return The latest y position.
     */
    public float getLatestY() {
        return mLastY;
    }

    /**
     * The event to process for a gesture.
     * 
     * @param event The event to process.
     * @return Returns whether or not the event was handled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits so that the POINTER_DOWN and POINTER_UP cases
        // match. This rewrites the caller's event. Any pointer going up ends the whole gesture,
        // and moves after that are ignored until a new down arrives from RELEASED.
        event.setAction(event.getAction() & MotionEvent.ACTION_MASK);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                handleTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                handleTouchEnd();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                handleTouchUp(event);
                break;
        }
        // Always claims the event so that the rest of the stream keeps arriving.
        return true;
    }

    /**
     * Responds only when in a released state. Starts the long-press process.
     * 
     * @param event The event to process.
     */
    protected void handleTouchDown(MotionEvent event) {
        TouchState state = mState;
        // A second finger going down mid-gesture is ignored here.
        if (state == TouchState.RELEASED) {
            float x = event.getX();
            float y = event.getY();
            mStartX = x;
            mLastX = x;
            mStartY = y;
            mLastY = y;

            mGestureListener.onPress(x, y);
            // Obtained per gesture and recycled in handleTouchEnd.
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(event);
            state = TouchState.PRESSED;
            mState = state;
            mHandler.postDelayed(mLongPressRunnable, mLongPressDelay);
        }
    }

    /**
     * Responds only when in a non-released state. Manages change in position.
     * 
     * @param event The event to process.
     */
    protected void handleTouchMove(MotionEvent event) {
        TouchState state = mState;
        if (state != TouchState.RELEASED) {
            mVelocityTracker.addMovement(event);
            float x = event.getX();
            float y = event.getY();
            if (state == TouchState.PRESSED) {
                float dx = x - mStartX;
                float dy = y - mStartY;
                // Example: with a slop of 8 (squared 64), a move of (6,6) from the start gives 72,
                // so dragging begins. Only PRESSED can turn into DRAGGING, so a consumed long
                // press never drags.
                if ((dx * dx + dy * dy) > mTouchSlop2) {
                    mHandler.removeCallbacks(mLongPressRunnable);
                    state = TouchState.DRAGGING;
                    mState = state;
                }
            }
            if (state == TouchState.DRAGGING) {
                // mLastX and mLastY are updated on every move, even while PRESSED. So the first
                // onDrag carries only the latest step, not the distance covered within the slop.
                float dx = x - mLastX;
                float dy = y - mLastY;
                mGestureListener.onDrag(dx, dy);
            }
            mLastX = x;
            mLastY = y;
        }
    }

    /**
     * Responds only when in a non-released state.
     * Ends any pressed gesture.
     * 
     * @param event The event to process.
     */
    protected void handleTouchUp(MotionEvent event) {
        TouchState state = mState;
        if (state != TouchState.RELEASED) {
            // The state is set to RELEASED before the callbacks. This lets handleTouchEnd below
            // skip its own onRelease, so onRelease comes once and before onClick or onFling.
            mState = TouchState.RELEASED;
            mGestureListener.onRelease();
            if (state == TouchState.PRESSED) {
                mGestureListener.onClick(mStartX, mStartY);
            } else if (state == TouchState.DRAGGING) {
                mVelocityTracker.addMovement(event);
                // Units of 1000 give velocity in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float velocityY = mVelocityTracker.getYVelocity();
                mGestureListener.onFling(velocityX, velocityY);
            }
            // Removes the pending long-press check and recycles the tracker.
            handleTouchEnd();
        }
    }

    /**
     * Responds always.
     * Resets the state.
     */
    protected void handleTouchEnd() {
        mHandler.removeCallbacks(mLongPressRunnable);
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        // Calls onRelease only when a gesture was still active, as with an ACTION_CANCEL or
        // cancelTouch.
        if (mState != TouchState.RELEASED) {
            mState = TouchState.RELEASED;
            mGestureListener.onRelease();
        }
    }

    /**
     * Different states of touch events.
     */
    protected static enum TouchState {
        /** Released. */
        RELEASED,

        /** Pressed but hasn't triggered a long pressed gesture. */
        PRESSED,

        /** Pressed and a long press gesture has been triggered. */
        LONG_PRESSED,

        /** Pressed and a drag gesture has been triggered. */
        DRAGGING
    }
}
