/*
 * Checks that Debug's reports name the thread that made them. On a thread named loader, one call
 * reports an error and another logs a warning. The test swaps in a default uncaught exception
 * handler that records the thread and the error, and puts the old handler back afterwards. Both
 * the error's message and the logged throwable's message must carry the thread name in brackets.
 */
package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    @Test
    public void reportsCarryTheThreadName() throws Exception {
        AtomicReference<Thread> thread = new AtomicReference<Thread>();
        AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            thread.set(t);
            error.set(e);
        });
        Thread loader = new Thread(() -> {
            Debug.throwException("cursor lost");
            Debug.printException("Photo", "slow");
        }, "loader");
        try {
            loader.start();
            // Joining before the asserts makes sure the handler and the log were written.
            loader.join();
        } finally {
            // Restored in finally, so later tests keep the previous handler even if this one
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertSame(loader, thread.get());
        assertEquals("[loader] cursor lost", error.get().getMessage());

        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Photo").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("slow", item.msg);
        assertEquals("[loader] slow", item.throwable.getMessage());
    }
}
