/*
 * Test helpers around the media store and the widget. prepare clears static state, then helpers
 * write solid PNG files, build ContentValues for photo and video rows, and insert them into the
 * external Files table. start drives TestActivity, and view and slot dig the WidgetView and the
 * Thumbnail for a data index out of the started widget.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import com.sonyericsson.advancedwidget.framework.Host;
import com.sonyericsson.advancedwidget.photox.SemcWidget;
import com.sonyericsson.provider.MediaStoreProvider;
import com.sonyericsson.uicomponents.util.Worker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * The tests' side of the stand-in media store, and the widget started from TestActivity on it.
 */
final class Media {

    /**
     * Every insert and delete in the tests targets this Files URI.
     */
    static final Uri FILES = MediaStore.Files.getContentUri("external");

    private Media() {
    }

    /**
     * Registers an empty media store, in a home screen as new as a new process: Robolectric keeps
     * the classes, and so the static state, from test to test.
     */
    static void prepare() throws ReflectiveOperationException {
        // The instance count is reset to 0 through reflection.
        Field instances = SemcWidget.class.getDeclaredField("sInstanceCount");
        instances.setAccessible(true);
        instances.setInt(null, 0);
        SemcWidget.sAllProperties.clear();
        Worker.clearPool();
        Host.prepare();
    }

    /**
     * Writes a solid image file of the colour.
     */
    static File image(int color, int width, int height) throws IOException {
        File file = File.createTempFile("media", ".png");
        // Temp files are removed when the JVM exits.
        file.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the file holds the exact colour that the tests later compare.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static Uri photo(int color, long dateTaken) throws IOException {
        return add(photoValues(image(color, 160, 120), dateTaken));
    }

    static ContentValues photoValues(File file, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(FileColumns.DATA, file.getPath());
        values.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_IMAGE);
        values.put(FileColumns.MIME_TYPE, "image/png");
        values.put(FileColumns.DATE_TAKEN, dateTaken);
        return values;
    }

    static ContentValues videoValues(String mimeType, int frameColor, long dateTaken)
            throws IOException {
        ContentValues values = new ContentValues();
        // The path is built from the date taken, so two videos with the same date share a path.
        values.put(FileColumns.DATA, "/sdcard/video" + dateTaken + ".mp4");
        values.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_VIDEO);
        values.put(FileColumns.MIME_TYPE, mimeType);
        values.put(FileColumns.DATE_TAKEN, dateTaken);
        // The THUMB column points at a solid image of the frame colour.
        values.put(MediaStoreProvider.THUMB, image(frameColor, 160, 120).getPath());
        return values;
    }

    static Uri add(ContentValues values) {
        return RuntimeEnvironment.getApplication().getContentResolver().insert(FILES, values);
    }

    static ActivityController<TestActivity> start() {
        // setup takes the activity through creation to a resumed, visible state.
        return Robolectric.buildActivity(TestActivity.class).setup();
    }

    static WidgetView view(ActivityController<TestActivity> controller) {
        return (WidgetView)((SemcWidget)controller.get().getWidget()).getContentView();
    }

    static Thumbnail slot(WidgetView view, int dataIndex) {
        // Maps the data index to its child through the coupler's modulo rule: with 5 items, data
        // index 7 is child 2.
        return (Thumbnail)view.mThumbnails.getChild(view.mDataCoupler.getItemIndex(dataIndex));
    }
}
