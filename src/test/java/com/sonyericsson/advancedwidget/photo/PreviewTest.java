/*
 * Drives the photo widget under Robolectric to check how thumbnail previews are made and kept.
 * On-disk preview files appear for shown items, slot quality stays lower while a drag is held and
 * rises after release, backdated temp files and previews of absent items are deleted at start, and
 * preview creation slows while scrolling. Two unit checks cover the memory cache's
 * least-recently-used eviction against a byte budget and the file cache's header, filename
 * encoding and handling of truncated or undecodable files. The helpers below find a preview file
 * from an item's preview id in the app's external cache directory.
 */
package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sonyericsson.advancedwidget.framework.Host;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmap;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailPreviewFileCache;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailPreviewMemoryCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        Media.prepare();
    }

    @Test
    public void slotsShowPreviewsUntilCarouselSlowsDown() throws Exception {
        for (int i = 1; i <= 4; i++) {
            // Four opaque grays, from 0xFF303030 for i = 1 up to 0xFFC0C0C0 for i = 4, with taken
            // times 1000 to 4000.
            Media.photo(0xFF000000 | 0x303030 * i, 1000L * i);
        }
        WidgetView view = Media.view(Media.start());
        Start.loaded(view);
        // Waits until a preview file exists for each of the four data indexes.
        BrowseTest.until(view, () -> IntStream.range(0, 4).allMatch(i -> preview(view, i).exists()));
        try (DataInputStream in = new DataInputStream(new FileInputStream(preview(view, 0)))) {
            // The file opens with two big-endian shorts, here 160 and 120, which the file-cache
            // test below reads back as full width and height; the rest of the stream decodes as
            // the scaled image, 74 by 55.
            assertArrayEquals(new int[] {160, 120}, new int[] {in.readShort(), in.readShort()});
            Bitmap jpeg = BitmapFactory.decodeStream(in);
            assertArrayEquals(new int[] {74, 55}, new int[] {jpeg.getWidth(), jpeg.getHeight()});
        }

        // The finger goes down at y 250 and moves up by three item heights of 64 pixels, 192 in
        // all, and stays down.
        touch(view, MotionEvent.ACTION_DOWN, 250.0f);
        touch(view, MotionEvent.ACTION_MOVE, 250.0f - 3 * 64.0f);
        // While the finger is held, slots 2 and 3 reach quality 1, and one more second of running
        // does not raise it.
        BrowseTest.until(view, () -> quality(view, 2) >= 0 && quality(view, 3) >= 0);
        Host.run(view, 1000L);
        assertEquals(1, quality(view, 2));
        assertEquals(1, quality(view, 3));

        touch(view, MotionEvent.ACTION_UP, 250.0f - 3 * 64.0f);
        // Only after release are the same slots expected to reach quality 2.
        BrowseTest.until(view, () -> quality(view, 2) == 2 && quality(view, 3) == 2);
    }

    @Test
    public void creatorDeletesDatedTempFilesAndPreviewsOfGoneItems() throws Exception {
        File dir = cacheDir();
        // Two tmp-prefixed files and one named like a preview that no item in the store maps to;
        // only oldTemp is backdated, by 120 seconds.
        File oldTemp = new File(dir, "tmp1a");
        File newTemp = new File(dir, "tmp2b");
        File gone = new File(dir, "1234abcd");
        for (File file : new File[] {oldTemp, newTemp, gone}) {
            new FileOutputStream(file).close();
        }
        assertTrue(oldTemp.setLastModified(System.currentTimeMillis() - 120000L));
        Media.photo(0xFFD03030, 1000L);
        WidgetView view = Media.view(Media.start());

        // Starting the widget must delete the backdated temp file and the orphan preview, while
        // the recent temp file still exists three seconds later and the one real item still gets
        // its preview.
        BrowseTest.until(view, () -> !oldTemp.exists() && !gone.exists());
        Host.run(view, 3000L);
        assertTrue(newTemp.exists());
        assertTrue(preview(view, 0).exists());
    }

    @Test
    public void fastScrollingSlowsPreviewCreator() throws Exception {
        // Taken at 100000, this photo is newest, so it stays first when twelve older ones are
        // added after the drag starts.
        Media.photo(0xFFD03030, 100000L);
        WidgetView view = Media.view(Media.start());
        Start.loaded(view);
        // The finger moves 100 pixels and stays down, so the carousel is scrolling while the later
        // photos arrive.
        touch(view, MotionEvent.ACTION_DOWN, 100.0f);
        touch(view, MotionEvent.ACTION_MOVE, 200.0f);
        Host.run(view, 300L);

        for (int i = 1; i <= 12; i++) {
            Media.photo(0xFF000000 | 0x101010 * i, 1000L * i);
        }
        // Going from four previews to seven must take at least a second while the drag is held.
        BrowseTest.until(view, () -> previews() >= 4);
        long start = System.currentTimeMillis();
        BrowseTest.until(view, () -> previews() >= 7);
        assertTrue(System.currentTimeMillis() - start >= 1000L);

        touch(view, MotionEvent.ACTION_UP, 200.0f);
        // Once released, all 13 items, the first plus the twelve added, end with a preview.
        BrowseTest.until(view, () -> previews() == 13);
    }

    @Test
    public void memoryCacheEvictsLeastRecentlyUsedOverItsBudget() throws Exception {
        // Budget of 100 bytes; each put below adds an entry of the given byte size.
        ThumbnailPreviewMemoryCache cache = new ThumbnailPreviewMemoryCache(100);
        put(cache, 1, 40);
        put(cache, 2, 40);
        // Reading id 1 leaves id 2 as the least recently used.
        cache.get(1);
        put(cache, 3, 40);
        // 40 + 40 + 40 = 120 is over the 100 budget; the cache reports full while keeping all
        // three.
        assertTrue(cache.isFull());

        // The next put drops id 2, leaving 40 + 40 + 10 = 90, under budget.
        put(cache, 4, 10);

        assertFalse(cache.contains(2));
        assertTrue(cache.contains(1) && cache.contains(3) && cache.contains(4));
        assertFalse(cache.isFull());

        cache.clear();
        put(cache, 1, 40);
        put(cache, 2, 40);
        // Putting id 1 again, instead of reading it, refreshes it the same way, so id 2 is again
        // the one dropped.
        put(cache, 1, 40);
        put(cache, 3, 40);
        put(cache, 4, 10);
        assertFalse(cache.contains(2));
        assertTrue(cache.contains(1) && cache.contains(3) && cache.contains(4));
    }

    @Test
    public void fileCacheKeepsSmallSourcesNamesByIdAndDropsCorruptFiles() throws Exception {
        ThumbnailPreviewFileCache cache = new ThumbnailPreviewFileCache(RuntimeEnvironment.getApplication());
        cache.setPreviewSize(4096);

        // A 40 by 30 source is kept at its own size, as the load below shows, with full size equal
        // to it.
        assertTrue(cache.save(7, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));

        ThumbnailBitmap loaded = cache.load(7, true);
        assertArrayEquals(new int[] {40, 30, 40, 30}, new int[] {loaded.getBitmap().getWidth(),
                loaded.getBitmap().getHeight(), loaded.getFullWidth(), loaded.getFullHeight()});
        // encodeFilename and decodeFilename must round-trip zero, a negative id and both int
        // extremes.
        for (int id : new int[] {0, -2, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
            assertEquals(id, ThumbnailPreviewFileCache.decodeFilename(
                    ThumbnailPreviewFileCache.encodeFilename(id)));
        }
        // The first content holds only one header short; the second holds both, 40 and 30,
        // followed by bytes that are not an image. Either way load returns null and the file is
        // removed.
        for (byte[] content : new byte[][] {{0, 40}, {0, 40, 0, 30, 1, 2, 3}}) {
            try (FileOutputStream out = new FileOutputStream(cache.getFile(7))) {
                out.write(content);
            }
            assertNull(cache.load(7, true));
            assertFalse(cache.existsFile(7));
        }
    }

    private static File cacheDir() {
        // The directory these tests expect preview files in.
        return RuntimeEnvironment.getApplication().getExternalCacheDir();
    }

    private static File preview(WidgetView view, int dataIndex) {
        // Data index to item, item to preview id, preview id to encoded file name.
        return new File(cacheDir(), ThumbnailPreviewFileCache.encodeFilename(
                view.mProvider.getItem(dataIndex).getPreviewId()));
    }

    private static int previews() {
        // Files starting with tmp are left out of the count.
        return cacheDir().list((dir, name) -> !name.startsWith("tmp")).length;
    }

    private static int quality(WidgetView view, int dataIndex) {
        return Media.slot(view, dataIndex).getThumbnailBitmap().getQuality();
    }

    private static void touch(WidgetView view, int action, float y) {
        // Down time and event time are both the current uptime, and x is fixed at 200.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 200.0f, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch since obtain() takes the event from the platform's pool.
        event.recycle();
    }

    /**
     * Puts an entry of the size; the compressed entry type is the loader's own.
     */
    private static void put(ThumbnailPreviewMemoryCache cache, int id, int bytes)
            throws ReflectiveOperationException {
        // The entry type is looked up by ThumbnailBitmap's name plus Compressed, and its
        // constructor is opened with setAccessible.
        Class<?> type = Class.forName(ThumbnailBitmap.class.getName() + "Compressed");
        Constructor<?> entry = type.getDeclaredConstructor(byte[].class, int.class, int.class, int.class);
        entry.setAccessible(true);
        // put is found with that type as parameter; the byte array's length is the entry size the
        // budget counts.
        ThumbnailPreviewMemoryCache.class.getMethod("put", int.class, type)
                .invoke(cache, id, entry.newInstance(new byte[bytes], 1, 1, 1));
    }
}
