/*
 * Runs posted tasks one at a time in priority order. Each post stamps the task with a priority and
 * a sequence number, then calls executeNextTask. If nothing is executing, that call takes the next
 * non-cancelled task, runs onSetup and posts mBackgroundThreadRunnable either to the worker's
 * HandlerThread or to the handler of the thread that created the Worker. After onExecute,
 * mMainThreadRunnable runs onFinish on the creating thread's handler and starts the next task, so
 * mExecutingTask keeps execution serial. A static pool reuses idle workers by thread priority, and
 * the closing flags stop the background looper once the queue has drained.
 */
package com.sonyericsson.uicomponents.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * A Worker handles tasks in the order specified, can post tasks based on priorities.
 * 
 */
public final class Worker {

    /**
     * A task to run.
     */
    public static abstract class Task {

        final String mName;

        Object mId;

        boolean mCanceled;

        boolean mInterruptOnCancel;

        int mPriority;

        /**
         * Set from mSequenceIndex on each post. It breaks ties so that tasks of equal priority run
         * first in, first out.
         */
        int mSequence;
        
        /**
         * When true, onExecute runs on the creating thread's handler instead of the background
         * thread.
         */
        boolean mOnMainThread;

        /**
         * Unnamed.
         */
        public Task() {
            this(null);
        }

        /**
         * @param name Task name.
         */
        public Task(String name) {
            mName = name;
        }

        /**
         * Setter. Should be called before task is posted.
         * 
         * @param id An object associated with the task.
         */
        public void setId(final Object id) {
            mId = id;
        }

        /**
         * @return The assigned id.
         */
        public Object getId() {
            return mId;
        }

        /**
         * @return True if the task is still cancelled and will not run further,
         *         false otherwise.
         */
        public boolean isCanceled() {
            return mCanceled;
        }

        /** Run before task is active. */
        public void onSetup() {
        }

        /** Run task. */
        public abstract void onExecute();

        /** Run after task has executed. */
        public void onFinish() {
        }
    }

    private static final boolean ERROR_LOG = true;

    protected static final boolean LOG = false;

    /**
     * Preferred max pool size for maintaining the pool of worker threads.
     */
    private static final int MAX_POOL_SIZE = 64;

    /**
     * Prefix for the thread name.
     */
    protected static final String THREAD_PREFIX = "Worker [";

    /**
     * Postfix for the thread name.
     */
    protected static final String THREAD_POSTFIX = "]";

    private static final String TAG = Worker.class.getSimpleName();

    /**
     * Idle workers waiting for obtain. Guarded by locking on itself, and close paths take this
     * lock before mTaskQueue.
     */
    private static final ArrayList<Worker> sPool = new ArrayList<Worker>();

    /**
     * Executes the current task, then posts its completion to the main thread.
     */
    protected final Runnable mBackgroundThreadRunnable = new Runnable() {

        @Override
        public void run() {
            // A task cancelled after it was dequeued skips onExecute, but its onFinish still runs.
            boolean interrupted = mExecutingTask.isCanceled();
            if (!interrupted) {
                mExecutingTask.onExecute();
            }

            synchronized (mMainThreadHandler) {
                mMainThreadHandler.post(mMainThreadRunnable);
            }
        }
    };

    /**
     * Run in the main thread.
     */
    protected final Runnable mMainThreadRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs on the creating thread. mExecutingTask is cleared first so that executeNextTask
            // can dispatch the next task.
            mExecutingTask.onFinish();
            mExecutingTask = null;

            executeNextTask();
        }
    };

    /**
     * The task queue.
     */
    protected final PriorityQueue<Task> mTaskQueue;

    /**
     * The background thread.
     */
    protected final HandlerThread mBackgroundThread;

    /**
     * Handler object.
     */
    protected final Handler mMainThreadHandler;

    /**
     * Handler object to post to.
     */
    protected final Handler mBackgroundThreadHandler;

    /**
     * Priority of this worker.
     */
    protected final int mPriority;

    /**
     * The name of the worker.
     */
    protected final String mWorkerName;

    /**
     * The currently executing task.
     */
    protected Task mExecutingTask;

    /**
     * Worker close flag.
     */
    private boolean mClosing;

    /**
     * Worker closed flag.
     */
    private boolean mClosed;

    /**
     * Index for keeping track of which task was added first when the priorities are the same.
     */
    protected int mSequenceIndex;

    /**
     * Gets a worker from the worker-pool.
     * If no such worker exists, then a new worker is created.
     *
     * @param priority The priority of the worker retrieved/created.
     * @return The retrieved/created worker.
     */
    public static Worker obtain(int priority) {
        synchronized (sPool) {
            final ArrayList<Worker> pool = sPool;
            final int size = pool.size();
            // Searches from the end, so the most recently released worker of that priority is
            // reused. It is taken out of the pool, so two obtain calls never share a worker.
            for (int i = size - 1; i >= 0; i--) {
                Worker w = pool.get(i);
                if (w.getPriority() == priority) {
                    return pool.remove(i);
                }
            }

            return new Worker(priority);
        }
    }

    /**
     * Releases the worker.
     * The worker will keep running but will be added to the shared queue
     * so that it can be obtained again later.
     * If the maximum number of workers in the shared queue is reached, the worker will be
     * closed instead.
     *
     * @param worker The worker to release.
     */
    public static void release(Worker worker) {
        synchronized (sPool) {
            if (worker != null) {
                // At 64 pooled workers the released one is set to close when its queue drains
                // instead. A worker already closing, or one already pooled, is not added.
                if (sPool.size() < MAX_POOL_SIZE) {
                    if (!worker.mClosing && !sPool.contains(worker)) {
                        sPool.add(worker);
                    }
                } else {
                    if (ERROR_LOG) {
                        Log.w(TAG, "Worker thread pool is full.");
                    }
                    worker.closeWhenEmpty();
                }
            }
        }
    }

    /**
     * Removes all worker threads left in the shared pool,
     * and closes them all immediately.
     */
    public static void clearPool() {
        synchronized (sPool) {
            ArrayList<Worker> pool = sPool;
            int size = pool.size();
            for (int i = size - 1; i >= 0; i--) {
                // Removed before closing so that close finds nothing left to remove.
                Worker w = pool.remove(i);
                w.close();
            }
        }
    }

    /**
     * Create a worker thread.
     * @param priority the system priority.
     */
    public Worker(int priority) {
        mPriority = priority;
        // Binds to the constructing thread's looper. onFinish, and main-thread tasks, run there.
        mMainThreadHandler = new Handler();
        mWorkerName = THREAD_PREFIX + priority + THREAD_POSTFIX;

        // The Comparator used to decide which task to execute.
        Comparator<Task> comp = new Comparator<Worker.Task>() {

            @Override
            public int compare(Task t1, Task t2) {
                int c;
                if (t1.mPriority != t2.mPriority) {
                    // A higher priority sorts first. For example, t1 at 5 and t2 at 2 give -3, so
                    // t1 runs first. With equal priorities the lower sequence wins, keeping post
                    // order.
                    c = t2.mPriority - t1.mPriority;
                } else {
                    c = t1.mSequence - t2.mSequence;
                }
                return c;
            }
        };
        // 11 is only the initial capacity.
        mTaskQueue = new PriorityQueue<Worker.Task>(11, comp);

        // Create the background thread and start it.
        mBackgroundThread = new HandlerThread(mWorkerName, priority);
        mBackgroundThread.start();
        // getLooper waits until the started thread has prepared its looper.
        Looper looper = mBackgroundThread.getLooper();
        if (looper == null) {
            throw new IllegalStateException("Thread looper is null.");
        }

        // Create the handler used by background thread.
        mBackgroundThreadHandler = new Handler(looper);

        // Start to execute next task.
        executeNextTask();
    }

    /**
     * Closes the worker immediately by closing the worker thread.
     */
    public void close() {
        synchronized (sPool) {
            sPool.remove(this);
            synchronized (mTaskQueue) {
                // Sets both flags and stops the looper at once. Tasks still queued never run.
                mClosing = true;
                mClosed = true;
                quit();
            }
        }
    }

    /**
     * The worker is closed when there are no longer any tasks to execute.
     * The worker is not immediately closed.
     */
    public void closeWhenEmpty() {
        synchronized (sPool) {
            sPool.remove(this);
            synchronized (mTaskQueue) {
                mClosing = true;
                // If tasks remain or one is executing, executeNextTask sets mClosed and quits after
                // the last one has finished.
                if (mTaskQueue.isEmpty() && mExecutingTask == null) {
                    mClosed = true;
                    quit();
                }
            }
        }
    }

    /**
     * Add a task to execute with default priority and non-interruptable.
     * @param t the task to add.
     */
    public void post(Task t) {
        post(t, 0, false);
    }

    /**
     * Add a task to execute with given priority and non-interruptable.
     * @param t The task to add.
     * @param priority The priority.
     */
    public void post(Task t, int priority) {
        post(t, priority, false);
    }

    /**
     * Add a task to execute.
     * @param t the task to add.
     * @param interruptOnCancel true if the thread should be stopped when the called task is
     *            cancelled.
     */
    public void post(Task t, boolean interruptOnCancel) {
        post(t, 0, interruptOnCancel);
    }

    /**
     * Add a task to execute.
     * @param t the task to add.
     * @param priority of the task.
     * @param interruptOnCancel true if the thread should be stopped when the called task is
     *            cancelled.
     */
    public void post(Task t, int priority, boolean interruptOnCancel) {
        if (t == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        synchronized (mTaskQueue) {
            // Set parameters to the task.
            t.mCanceled = false;
            t.mInterruptOnCancel = interruptOnCancel;
            t.mPriority = priority;
            t.mSequence = mSequenceIndex++;
            t.mOnMainThread = false;

            // Reposting a task that is already queued takes it out first, so the queue orders it by
            // its new fields and holds no second copy.
            mTaskQueue.remove(t);
            mTaskQueue.add(t);
        }

        // Start a new task.
        executeNextTask();
    }

    /**
     * Add a task to execute on the main thread, with default priority and non-interruptable.
     * @param t the task to add.
     */
    public void postOnMainThread(Task t) {
        postOnMainThread(t, 0, false);
    }

    /**
     * Add a task to execute on the main thread, with given priority and non-interruptable.
     * @param t The task to add.
     * @param priority The priority.
     */
    public void postOnMainThread(Task t, int priority) {
        postOnMainThread(t, priority, false);
    }

    /**
     * Add a task to execute on the main thread.
     * @param t the task to add.
     * @param interruptOnCancel true if the thread should be stopped when the called task is
     *            cancelled.
     */
    public void postOnMainThread(Task t, boolean interruptOnCancel) {
        postOnMainThread(t, 0, interruptOnCancel);
    }

    /**
     * Add a task to execute on the main thread.
     * @param t the task to add.
     * @param priority of the task.
     * @param interruptOnCancel true if the thread should be stopped when the called task is
     *            cancelled.
     */
    public void postOnMainThread(Task t, int priority, boolean interruptOnCancel) {
        if (t == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        synchronized (mTaskQueue) {
            // Set parameters to the task.
            t.mCanceled = false;
            t.mInterruptOnCancel = interruptOnCancel;
            t.mPriority = priority;
            t.mSequence = mSequenceIndex++;
            // The task is dispatched to the creating thread's handler instead of the background
            // thread.
            t.mOnMainThread = true;

            // As in post, a queued task is taken out and ordered again by its new fields.
            mTaskQueue.remove(t);
            mTaskQueue.add(t);
        }

        // Start a new task.
        executeNextTask();
    }

    /**
     * Cancel a task.
     * @param t the task to cancel.
     */
    public void cancel(Task t) {
        if (t == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        synchronized (mTaskQueue) {
            // A queued task is dropped when it is dequeued. The executing task is interrupted only
            // if it was posted with interruptOnCancel.
            t.mCanceled = true;
            if (mExecutingTask == t && t.mInterruptOnCancel) {
                mBackgroundThread.interrupt();
            }
        }
    }

    /**
     * Cancel all queued tasks with the given id.
     * @param id Id of the tasks to cancel.
     */
    public void cancel(Object id) {
        if (id == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        synchronized (mTaskQueue) {
            for (Task task : mTaskQueue) {
                // Only reaches tasks still in the queue. The executing task has already been
                // removed from it, so it keeps running.
                if (id.equals(task.mId)) {
                    task.mCanceled = true;
                }
            }
        }
    }

    /**
     * Cancel all tasks.
     */
    public void cancelAll() {
        synchronized (mTaskQueue) {
            for (Task task : mTaskQueue) {
                // As above, the task already executing is not marked.
                task.mCanceled = true;
            }
        }
    }

    /**
     * @return The system priority of this thread.
     * @see Thread
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * @return The name of the thread and the priority.
     * @see Thread
     */
    public String getName() {
        return mWorkerName;
    }

    /**
     * @return The number of tasks queued.
     */
    public int getQueueSize() {
        synchronized (mTaskQueue) {
            return mTaskQueue.size();
        }
    }

    /**
     * @return Returns true if queue is empty.
     */
    public boolean isQueueEmpty() {
        synchronized (mTaskQueue) {
            return mTaskQueue.isEmpty();
        }
    }

    /**
     * Start executing the next task in the queue.
     */
    protected void executeNextTask() {
        synchronized (mTaskQueue) {
            // Dispatches nothing while a task is executing. The next task is started from
            // mMainThreadRunnable after onFinish.
            if (mExecutingTask == null && !mClosed && !mTaskQueue.isEmpty()) {
                Task next;
                boolean canceled;
                do {
                    // Drops cancelled tasks in queue order. If the last one left is cancelled, the
                    // loop ends with canceled true and nothing runs.
                    next = mTaskQueue.remove();
                    canceled = next.isCanceled();
                } while (canceled && !mTaskQueue.isEmpty());

                if (!canceled) {
                    // Runs on whichever thread called executeNextTask, which may be a poster's
                    // thread, before the task is marked as executing.
                    next.onSetup();
                    mExecutingTask = next;
                    if (next.mOnMainThread) {
                        synchronized (mMainThreadHandler) {
                            mMainThreadHandler.post(mBackgroundThreadRunnable);
                        }
                    } else {
                        mBackgroundThreadHandler.post(mBackgroundThreadRunnable);
                    }
                }
            }

            // Checked after every dequeue and finish, so a worker marked by closeWhenEmpty quits
            // once its last queued task has finished.
            if (mClosing && mTaskQueue.isEmpty() && mExecutingTask == null) {
                mClosed = true;
                quit();
            }
        }
    }

    /**
     * Closes the worker immediately by stopping the worker thread.
     */
    protected void quit() {
        // Stops only the background looper. The creating thread's handler is left untouched.
        Looper looper = mBackgroundThread.getLooper();
        if (looper != null) {
            looper.quit();
        }
    }
}
