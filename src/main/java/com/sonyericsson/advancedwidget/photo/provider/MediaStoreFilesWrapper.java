/*
 * Chooses between the standard MediaStore files table and the extended SemcMediaStore one, and
 * supplies the matching URI, projection and selection for the thumbnail query. A static
 * initializer probes the extended classes once by reflection and sets one flag. Every getter
 * branches on that flag, so the URI, column list and filter always agree with each other.
 */
package com.sonyericsson.advancedwidget.photo.provider;

import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.provider.SemcMediaStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MediaStoreFilesWrapper {

    /*package*/static final String EXTERNAL_VOLUME = "external";

    /**
     * File type that marks the cover of a burst; the cursor provider flags such rows as burst
     * items.
     */
    public static final int SOMC_FILE_TYPE_BURST_COVER = 2;

    /**
     * File type of the individual burst images, which the extended selection excludes so that only
     * the cover remains.
     */
    public static final int SOMC_FILE_TYPE_BURST_IMAGE = 129;

    private static boolean sSemcMediaStoreAvailable = false;

    /**
     * Only rows with a date taken are returned; the cursor provider sorts by that same column.
     */
    private static final String SELECTION = MediaStore.Files.FileColumns.DATE_TAKEN + " NOT NULL";

    private static final String SELECTION_EXTENDED = SELECTION + " AND "
            + ExtendedColumns.SOMC_FILE_TYPE + "!=" + SOMC_FILE_TYPE_BURST_IMAGE;

    private static final String[] LOCAL_PROJECTION_BASIC = new String[] {
            MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION
    };

    /**
     * Column order must match the INDEX_ constants in ThumbnailInfoCursorProvider: the bucket ID
     * at 6 and the file type at 7 follow the six basic columns.
     */
    private static final String[] LOCAL_PROJECTION_EXTENDED = new String[] {
            MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION,
            ExtendedColumns.BUCKET_ID, ExtendedColumns.SOMC_FILE_TYPE,
    };

    static {
        // A missing class, method or field, or a field whose value differs from the local column
        // names, leaves the flag false, so every getter falls back to the standard store.
        try {
            Class<?> extendedFilesClass = Class
                    .forName("com.sonyericsson.provider.SemcMediaStore$ExtendedFiles");
            Method m = extendedFilesClass.getMethod("getContentUri", String.class);
            // The returned URI is discarded; the call only proves that getContentUri can be
            // invoked.
            m.invoke(null, EXTERNAL_VOLUME);
            Class<?> col = Class
                    .forName("com.sonyericsson.provider.SemcMediaStore$ExtendedFiles$ExtendedFileColumns");
            if (!col.getDeclaredField("SOMC_FILE_TYPE").get(null).toString()
                    .equals(ExtendedColumns.SOMC_FILE_TYPE)) {
                throw new NoSuchFieldException(
                        "SOMC_FILE_TYPE does not have the expected value!");
            }
            if (!col.getDeclaredField("FILE_LINK_PATH").get(null).toString()
                    .equals(ExtendedColumns.FILE_LINK_PATH)) {
                throw new NoSuchFieldException(
                        "FILE_LINK_PATH does not have the expected value!");
            }
            sSemcMediaStoreAvailable = true;
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (NoSuchFieldException e) {
        }
    }

    private MediaStoreFilesWrapper() {
        // Empty
    }

    public static boolean isSemcMediaStoreAvailable() {
        return sSemcMediaStoreAvailable;
    }

    public static Uri getContentUri() {
        return sSemcMediaStoreAvailable ? SemcMediaStore.ExtendedFiles.getContentUri(EXTERNAL_VOLUME)
                : MediaStore.Files.getContentUri(EXTERNAL_VOLUME);
    }

    public static String[] getProjection() {
        // A copy is returned, so callers cannot alter the shared array.
        return (sSemcMediaStoreAvailable ? LOCAL_PROJECTION_EXTENDED.clone()
                : LOCAL_PROJECTION_BASIC.clone());
    }

    public static String getSelection() {
        return sSemcMediaStoreAvailable ? SELECTION_EXTENDED : SELECTION;
    }

    public interface ExtendedColumns extends MediaStore.Files.FileColumns {
        public static final String SOMC_FILE_TYPE = "somctype";

        public static final String FILE_LINK_PATH = "filelinkpath";
    }

}
