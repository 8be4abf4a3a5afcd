/*
 * Checks Worker's queue, cancelling and static pool. Each task logs setup, execute and finish with
 * its thread: setup and finish run on the main thread and execute on the background thread, named
 * Worker [10] for priority 10, except for tasks posted on the main thread. drain() idles the
 * worker looper and then the main looper, 20 times over, before returning and clearing the log.
 * tearDown closes the worker and clears the pool so each test starts fresh.
 */
package com.sonyericsson.uicomponents.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {

    /**
     * Synchronized because the background and main threads both append.
     */
    private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The test thread, used to label steps as main.
     */
    private final Thread mMain = Thread.currentThread();

    private final Worker mWorker = new Worker(10);

    private Worker.Task task(String name, Object id) {
        Worker.Task task = new Worker.Task(name) {
            private void log(String step) {
                Thread t = Thread.currentThread();
                mLog.add(mName + step + "@" + (t == mMain ? "main" : t.getName()));
            }

            public void onSetup() {
                log(".setup");
            }

            public void onExecute() {
                log(".execute");
            }

            public void onFinish() {
                log(".finish");
            }
        };
        // The id lets cancel(Object) drop all tasks that share it; null sets none.
        task.setId(id);
        return task;
    }

    @After
    public void tearDown() {
        mWorker.close();
        Worker.clearPool();
    }

    private List<String> drain() {
        for (int i = 0; i < 20; i++) {
            shadowOf(mWorker.mBackgroundThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> log = new ArrayList<String>(mLog);
        mLog.clear();
        return log;
    }

    @Test
    public void runsByPriorityThenPostOrderOnTheRightThreads() {
        mWorker.post(task("a", null));
        mWorker.post(task("low1", null));
        mWorker.post(task("high1", null), 5);
        mWorker.post(task("low2", null));
        mWorker.post(task("high2", null), 5);
        List<String> log = drain();
        // a is taken at once from the empty queue; of those behind it, the two at priority 5 run
        // before the two posted without one, each pair in post order.
        assertEquals(List.of("a.setup@main", "a.execute@Worker [10]", "a.finish@main"),
                log.subList(0, 3));
        log.removeIf(s -> !s.contains("execute"));
        assertEquals(List.of("a.execute@Worker [10]", "high1.execute@Worker [10]",
                "high2.execute@Worker [10]", "low1.execute@Worker [10]",
                "low2.execute@Worker [10]"), log);

        mWorker.post(task("b", null));
        Worker.Task moved = task("moved", null);
        mWorker.post(moved, 1);
        mWorker.post(task("two", null), 2);
        mWorker.post(task("three", null), 3);
        // Posting the same task again at 9 moves it rather than adding a copy, so it runs once,
        // ahead of 3 and 2.
        mWorker.post(moved, 9);
        log = drain();
        log.removeIf(s -> !s.contains("execute"));
        assertEquals(List.of("b.execute@Worker [10]", "moved.execute@Worker [10]",
                "three.execute@Worker [10]", "two.execute@Worker [10]"), log);
    }

    @Test
    public void closeWhenEmptyStillRunsTheLastQueuedTask() throws InterruptedException {
        mWorker.post(task("a", null));
        mWorker.post(task("last", null));
        // Queued tasks still run after closeWhenEmpty; the loop waits up to 500 rounds of
        // main-looper idling and 10 ms joins for the thread to end.
        mWorker.closeWhenEmpty();
        for (int i = 0; i < 500 && mWorker.mBackgroundThread.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            mWorker.mBackgroundThread.join(10);
        }
        assertEquals(List.of("a.setup@main", "a.execute@Worker [10]", "a.finish@main",
                "last.setup@main", "last.execute@Worker [10]", "last.finish@main"), mLog);
    }

    @Test
    public void cancelledTasksDoNotExecuteAndMainThreadTasksRunOnMain() {
        mWorker.postOnMainThread(task("running", "x"));
        Worker.Task byTask = task("byTask", null);
        mWorker.post(byTask);
        mWorker.post(task("byId1", "x"));
        mWorker.postOnMainThread(task("byId2", "x"), 9);
        mWorker.post(task("kept", "y"));
        mWorker.cancel(byTask);
        // byTask is dropped by reference and byId1 and byId2 by id x; running, also id x, still
        // completes all three steps, and kept runs.
        mWorker.cancel("x");
        assertEquals(List.of("running.setup@main", "running.execute@main", "running.finish@main",
                "kept.setup@main", "kept.execute@Worker [10]", "kept.finish@main"), drain());

        Worker.Task late = task("late", null);
        mWorker.postOnMainThread(late);
        // A main-thread task cancelled after posting still gets setup and finish but not execute;
        // cancelAll drops the queued worker task entirely.
        mWorker.cancel(late);
        mWorker.post(task("queued", null));
        mWorker.cancelAll();
        assertEquals(List.of("late.setup@main", "late.finish@main"), drain());
    }

    @Test
    public void poolReusesReleasedWorkersOfTheSamePriority() {
        Worker w = Worker.obtain(10);
        Worker.release(w);
        // Releasing the same worker twice gives one pooled entry: the first obtain returns it and
        // the next makes a new one.
        Worker.release(w);
        assertSame(w, Worker.obtain(10));
        Worker other = Worker.obtain(10);
        assertNotSame(w, other);
        Worker.release(w);
        // obtain(11) does not hand out the released priority 10 worker.
        Worker lower = Worker.obtain(11);
        assertNotSame(w, lower);

        other.closeWhenEmpty();
        Worker.release(other);
        // After other is closed with closeWhenEmpty and released, obtain(10) returns w.
        assertSame(w, Worker.obtain(10));
        Worker.release(w);
        Worker.clearPool();
        // clearPool empties the pool, so w is not handed out again.
        Worker afterClear = Worker.obtain(10);
        assertNotSame(w, afterClear);
        for (Worker x : List.of(w, other, lower, afterClear)) {
            x.close();
        }
    }
}
