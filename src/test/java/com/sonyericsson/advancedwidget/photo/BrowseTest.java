/*
 * Robolectric tests that put rows into the media store through Media, start the widget, and run
 * frames until what it draws or composes matches. Each test starts from Media.prepare, adds dated
 * photos or videos, and then reads pixels either from the whole drawn screen or from a slot's
 * composed ThumbnailBitmap. Others check that the provider's lock lets a reader through while a
 * refresh waits, that the composer can leave one axis without a limit, and that scanner broadcasts
 * reload slots whose files changed. The until helper drives frames until a condition holds or
 * twenty seconds pass.
 */
package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images.ImageColumns;

import com.sonyericsson.advancedwidget.framework.Host;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmap;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmapComposer;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfoCursorProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private static final int RED = 0xFFD03030;
    private static final int GREEN = 0xFF30B030;
    private static final int BLUE = 0xFF3030D0;
    private static final int GREY = 0xFF808080;
    /**
     * The colour the tests expect on the frame beside the front item's photo.
     */
    private static final int FRAME = 0xFFF5F5F5;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Static state survives from test to test, so each test starts from an empty store.
        Media.prepare();
    }

    @Test
    public void showsNewestItemAtFrontOnItsFrame() throws Exception {
        Media.photo(RED, 1000L);
        Media.photo(GREEN, 2000L);
        // GREEN has the later date taken, so the front item, position 0, should show it, and RED
        // should be data index 1.
        WidgetView view = Media.view(Media.start());

        Bitmap screen = Start.loaded(view);

        assertEquals(2, view.mNbrThumbnails);
        assertEquals(GREEN, screen.getPixel(200, 150));
        assertEquals(FRAME, screen.getPixel(60, 150));
        assertEquals(RED, pixel(view, 1, 0.5f, 0.5f));
        assertEquals(GREEN, screen.getPixel(200, 200));
        // The channels are checked rather than an exact colour: the pixel must be strongly red and
        // weakly green, so the RED item shows there and GREEN does not.
        int below = screen.getPixel(200, 280);
        assertTrue(Color.red(below) > 0xC0 && Color.green(below) < 0x40);
        assertEquals(0, screen.getPixel(200, 30));
    }

    @Test
    public void listsDatedItemsAndComposesEachKind() throws Exception {
        // The file's top half is RED and its bottom half BLUE, so after the 90 degree turn BLUE is
        // expected on the left quarter and RED on the right.
        add(Media.photoValues(write(File.createTempFile("turned", ".png"), RED, BLUE), 5000L),
                ImageColumns.ORIENTATION, 90);
        Media.add(Media.videoValues("video/mp4", GREY, 4000L));
        add(Media.photoValues(Media.image(GREEN, 160, 120), 3500L), "somctype", 129);
        add(Media.photoValues(Media.image(GREY, 160, 120), 3000L), "somctype", 2);
        // A row whose file does not exist.
        Media.add(Media.photoValues(new File("/sdcard/missing.png"), 2000L));
        // A row whose date taken is null.
        add(Media.photoValues(Media.image(GREEN, 160, 120), 0L), FileColumns.DATE_TAKEN, null);
        WidgetView view = Media.view(Media.start());
        Start.loaded(view);

        // With four items the bounds reach 2, so the position is not clamped.
        view.mTouchController.moveTo(2.0f);
        Bitmap screen = Start.loaded(view);

        // Six rows were added, but only four become thumbnails.
        assertEquals(4, view.mNbrThumbnails);
        ThumbnailBitmap turned = Media.slot(view, 0).getThumbnailBitmap();
        // A 160x120 image turned by 90 degrees must come out no wider than it is tall.
        assertTrue(turned.getFullWidth() <= turned.getFullHeight());
        assertEquals(BLUE, pixel(view, 0, 0.25f, 0.5f));
        assertEquals(RED, pixel(view, 0, 0.75f, 0.5f));
        assertEquals(0xFF43A047, pixel(view, 1, 0.5f, 0.5f));
        assertEquals(GREY, pixel(view, 1, 0.12f, 0.5f));
        assertEquals(GREY, screen.getPixel(200, 150));
        assertEquals(0xFFFFB300, pixel(view, 2, 0.13f, 0.83f));
        assertEquals(0xFFE53935, pixel(view, 3, 0.5f, 0.5f));
    }

    @Test
    public void mediaStoreChangesReloadList() throws Exception {
        Media.photo(RED, 3000L);
        WidgetView view = Media.view(Media.start());
        Start.loaded(view);

        Uri older = Media.photo(GREEN, 2000L);
        Media.photo(BLUE, 1000L);
        until(view, () -> view.mNbrThumbnails == 3);
        // Three items bound the position to 0 through 2, so moving to 5 clamps it to 2.
        view.mTouchController.moveTo(5.0f);
        assertEquals(2.0f, view.mTouchController.getPosition(), 0.0f);

        delete(older);
        until(view, () -> view.mNbrThumbnails == 2);
        // With two items left the position ends at 1, the new last index.
        assertEquals(1.0f, view.mTouchController.getPosition(), 0.0f);

        view.mTouchController.moveTo(0.0f);
        until(view, () -> Host.draw(view).getPixel(200, 150) == RED);
        // A later date taken puts this photo in front of RED, and deleting it brings RED back.
        Uri newer = Media.photo(GREY, 4000L);
        until(view, () -> Host.draw(view).getPixel(200, 150) == GREY);
        delete(newer);
        until(view, () -> Host.draw(view).getPixel(200, 150) == RED);
    }

    @Test
    public void readerHoldingTheProviderLockReadsWhileARefreshWaits() throws Exception {
        Media.photo(RED, 1000L);
        WidgetView view = Media.view(Media.start());
        Start.loaded(view);
        ThumbnailInfoCursorProvider provider = view.mProvider;

        provider.obtainLock();
        Media.photo(GREEN, 2000L);
        // The refresh is made while this thread holds the lock, and the sleep gives it time to
        // reach that lock.
        provider.refresh();
        Thread.sleep(1000L);
        FutureTask<Integer> read = new FutureTask<Integer>(provider::getCount);
        new Thread(read).start();
        try {
            // A reader on another thread must still get the count from before the refresh, one
            // row, within five seconds.
            assertEquals(1, (int)read.get(5, TimeUnit.SECONDS));
        } finally {
            // Both calls in finally let the waiting refresh go on even if the read fails, so the
            // list can then grow to two.
            provider.unlock();
            provider.releaseLock();
        }
        until(view, () -> view.mNbrThumbnails == 2);
    }

    @Test
    public void composesWithOneAxisUnconstrained() throws Exception {
        ThumbnailBitmapComposer composer =
                new ThumbnailBitmapComposer(RuntimeEnvironment.getApplication());
        composer.setBackgroundResource(R.drawable.frame);
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // A limit of 0 on one axis leaves that axis free, so only the other limit of 200 shapes
        // the composition.
        composer.setMaxBitmapSize(200, 0);
        ThumbnailBitmap wide = composer.createThumbnailComposition(photo, 160, 120, 0, null, null);
        composer.setMaxBitmapSize(0, 200);
        ThumbnailBitmap tall = composer.createThumbnailComposition(photo, 160, 120, 0, null, null);
        assertEquals(List.of(200, 200), List.of(wide.getBitmap().getWidth(),
                tall.getBitmap().getHeight()));
        // A Thumbnail without a bitmap has zero width and height.
        assertEquals(0.0f, new Thumbnail().getWidth() + new Thumbnail().getHeight(), 0.0f);
    }

    @Test
    public void scannerBroadcastsReloadSlots() throws Exception {
        File file = Media.image(RED, 160, 120);
        Media.add(Media.photoValues(file, 1000L));
        WidgetView view = Media.view(Media.start());
        Start.loaded(view);

        write(file, GREEN, GREEN);
        // Rewriting the file alone does not reload it: after 500 ms the front still shows RED.
        assertEquals(RED, Host.run(view, 500L).getPixel(200, 150));
        scan(Intent.ACTION_MEDIA_SCANNER_STARTED);
        until(view, () -> Host.draw(view).getPixel(200, 150) == GREEN);

        write(file, BLUE, BLUE);
        scan(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        until(view, () -> Host.draw(view).getPixel(200, 150) == BLUE);
    }

    /**
     * Runs one frame at a time and fails once twenty seconds of wall time have passed.
     */
    static void until(WidgetView view, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            Host.run(view, Host.FRAME);
        }
    }

    /**
     * @return The pixel at a fraction of the width and height of a slot's composition.
     */
    private static int pixel(WidgetView view, int dataIndex, float x, float y) {
        ThumbnailBitmap bitmap = Media.slot(view, dataIndex).getThumbnailBitmap();
        // The fractions scale the full size: 0.25 of a full width of 160 reads column 40.
        return bitmap.getBitmap().getPixel((int)(x * bitmap.getFullWidth()),
                (int)(y * bitmap.getFullHeight()));
    }

    private static void add(ContentValues values, String column, Integer value) {
        values.put(column, value);
        Media.add(values);
    }

    /**
     * Writes a 160x120 image, its top half in one colour and its bottom half in the other.
     */
    private static File write(File file, int top, int bottom) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled with the bottom colour first, then only the top 60 rows get
        // the top colour.
        bitmap.eraseColor(bottom);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, 160, 60);
        canvas.drawColor(top);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void delete(Uri row) {
        // The row's id is the last segment of the URI that insert returned.
        RuntimeEnvironment.getApplication().getContentResolver().delete(Media.FILES,
                FileColumns._ID + "=?", new String[] {row.getLastPathSegment()});
    }

    private static void scan(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action, Uri.parse("file:///sdcard")));
    }
}
