/*
 * The start, a stand-in for a home screen: fills the stand-in media store from a folder, starts
 * TestActivity under Robolectric, runs it until the widget has loaded, writes what the widget
 * shows to a PNG and prints the items of its slots. The folder's photos (.jpg, .jpeg, .png) are
 * taken on their files' dates; a video (.mp4, .3gp, .webm, .mkv) needs its frame image beside it,
 * named like the video plus .jpg or .png (clip.mp4 and clip.mp4.jpg).
 *
 * mvn -q test-compile exec:exec -Dmedia=FOLDER -Dout=FILE.png
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import com.sonyericsson.advancedwidget.framework.Host;
import com.sonyericsson.advancedwidget.photox.SemcWidget;
import com.sonyericsson.provider.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String PHOTO = ".*\\.(jpe?g|png)$";

    private static final String VIDEO = ".*\\.(mp4|3gp|webm|mkv)$";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Runs frames until the carousel has loaded and its loads are done, then a second more for
     * it to come to rest; the tests wait the same way.
     *
     * @return What the view shows then.
     */
    static Bitmap loaded(WidgetView view) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000L;
        while ((!view.mLoaded || !view.mThumbnailLoader.isQueueEmpty())
                && System.currentTimeMillis() < end) {
            Host.run(view, Host.FRAME);
        }
        return Host.run(view, 1000L);
    }

    @Test
    public void start() throws Exception {
        Host.prepare();
        File[] files = new File(System.getProperty("media")).listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            ContentValues values = new ContentValues();
            if (name.matches(VIDEO)) {
                File frame = new File(file.getPath() + ".jpg");
                if (!frame.exists()) {
                    frame = new File(file.getPath() + ".png");
                }
                values.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_VIDEO);
                values.put(FileColumns.MIME_TYPE, "video/" + name.substring(name.lastIndexOf('.') + 1));
                values.put(MediaStoreProvider.THUMB, frame.getPath());
            } else if (name.matches(PHOTO) && !name.replaceFirst("\\.[^.]*$", "").matches(VIDEO)) {
                values.put(FileColumns.MEDIA_TYPE, FileColumns.MEDIA_TYPE_IMAGE);
                values.put(FileColumns.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
            } else {
                continue;
            }
            values.put(FileColumns.DATA, file.getAbsolutePath());
            values.put(FileColumns.DATE_TAKEN, file.lastModified());
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Files.getContentUri("external"), values);
        }

        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        WidgetView view = (WidgetView)((SemcWidget)activity.getWidget()).getContentView();
        Bitmap shot = loaded(view);
        try (OutputStream out = new FileOutputStream(System.getProperty("out"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(view.mNbrThumbnails + " items, at item " + view.getSelected());
        for (int i = 0; i < view.mThumbnails.getNbrChildren(); i++) {
            Thumbnail slot = (Thumbnail)view.mThumbnails.getChild(i);
            System.out.println("slot " + i + ": item " + slot.getDataIndex() + ", "
                    + slot.getThumbnailInfo());
        }
    }
}
