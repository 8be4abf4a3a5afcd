/*
 * The host's side under Robolectric, shared by the start and the tests: it registers the stand-in
 * media store and runs the screen, a frame at a time, drawing the widget's view as a home screen
 * would.
 */
package com.sonyericsson.advancedwidget.framework;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.sonyericsson.provider.MediaStoreProvider;

import org.robolectric.Robolectric;

import java.nio.ByteBuffer;
import java.time.Duration;

public final class Host {

    public static final long FRAME = 16L;

    private Host() {
    }

    public static MediaStoreProvider prepare() {
        // Robolectric's native graphics set up their JNI class references on first use, and two
        // of the widget's threads doing so at once abort the run: they are set up here, on the
        // main thread, first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Runs the main thread for about the given time, in real time, a frame at a time.
     *
     * @return What the view showed in the last frame.
     */
    public static Bitmap run(View view, long millis) throws InterruptedException {
        Bitmap screen;
        do {
            Thread.sleep(FRAME);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME));
            screen = draw(view);
            millis -= FRAME;
        } while (millis > 0);
        return screen;
    }

    /**
     * @return What the view shows now.
     */
    public static Bitmap draw(View view) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }
}
