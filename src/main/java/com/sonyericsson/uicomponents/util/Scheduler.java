/*
 * Runs tasks on the main thread. Running tasks run on each update(), which the view calls once
 * a frame. A delayed task starts after its delay and then ticks once a frame by itself, whether
 * or not anything calls update(). Either kind runs until its onUpdate returns false or it is
 * unscheduled.
 */
package com.sonyericsson.uicomponents.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

public class Scheduler {

    /**
     * A task that is updated until it returns false.
     */
    public interface Task {
        /**
         * @param currentTime The time of this update, see {@link Scheduler#now()}.
         * @return false to end the task.
         */
        boolean onUpdate(long currentTime);
    }

    /**
     * Milliseconds between two ticks of a delayed task.
     */
    protected static final long FRAME_INTERVAL = 16L;

    private final ArrayList<Task> mRunningTasks = new ArrayList<Task>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @return The clock of the scheduler and of Animation, in milliseconds.
     */
    public static long now() {
        return SystemClock.uptimeMillis();
    }

    public void scheduleRunningTask(Task task) {
        mRunningTasks.add(task);
    }

    public void unscheduleAllRunningTasks() {
        mRunningTasks.clear();
    }

    /**
     * Updates every running task once. A task scheduled during the update runs from the next one.
     */
    public void update() {
        long now = now();
        Task[] tasks = mRunningTasks.toArray(new Task[mRunningTasks.size()]);
        for (Task task : tasks) {
            if (!task.onUpdate(now)) {
                mRunningTasks.remove(task);
            }
        }
    }

    public void scheduleDelayedTask(final Task task, long delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (task.onUpdate(now())) {
                    mHandler.postDelayed(this, FRAME_INTERVAL);
                }
            }
        }, delay);
    }

    public void unscheduleAllDelayedTasks() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
