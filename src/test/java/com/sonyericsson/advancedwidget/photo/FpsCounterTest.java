/*
 * Checks that FpsCounter logs one line each second, with the frame rate and the shortest and
 * longest frame of that second. Frame lengths are simulated by idling Robolectric's main looper
 * before each call. The first second spans 10 + 40 + 19 × 50 = 1000 ms, and its line counts 22
 * calls, the one at the start included, with a minimum of 10 ms and a maximum of 50 ms. The next
 * eleven 100 ms frames give the second line.
 */
package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sonyericsson.advancedwidget.photo.FpsCounter")
public class FpsCounterTest {

    @Test
    public void logsOneFpsLinePerSecondWithMinAndMaxOfThatSecond() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        FpsCounter counter = new FpsCounter(true, true);
        counter.showFps(canvas);
        frame(counter, canvas, 10);
        frame(counter, canvas, 40);
        for (int i = 0; i < 19; i++) {
            frame(counter, canvas, 50);
        }
        for (int i = 0; i < 11; i++) {
            frame(counter, canvas, 100);
        }

        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FPS")) {
            lines.add(item.msg);
        }
        assertEquals(List.of("FPS: 22.0  min: 10 ms  max: 50 ms",
                "FPS: 11.0  min: 100 ms  max: 100 ms"), lines);
    }

    private static void frame(FpsCounter counter, Canvas canvas, long millis) {
        // Idling moves the main looper's clock on by the frame length before the counter draws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        counter.showFps(canvas);
    }
}
