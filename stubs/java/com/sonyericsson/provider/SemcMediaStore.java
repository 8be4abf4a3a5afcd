/*
 * Stand-in for the device's extended media store: the files table with the burst columns. The
 * media store stand-in, MediaStoreProvider, answers its URI.
 */
package com.sonyericsson.provider;

import android.net.Uri;
import android.provider.MediaStore;

public final class SemcMediaStore {

    private SemcMediaStore() {
    }

    public static final class ExtendedFiles {

        private ExtendedFiles() {
        }

        public static Uri getContentUri(String volumeName) {
            return Uri.parse("content://" + MediaStore.AUTHORITY + "/" + volumeName + "/extended_file");
        }

        public interface ExtendedFileColumns extends MediaStore.Files.FileColumns {
            /**
             * The kind of file, such as a burst cover or a burst image.
             */
            String SOMC_FILE_TYPE = "somctype";

            /**
             * The path of the file that this one links to.
             */
            String FILE_LINK_PATH = "filelinkpath";
        }
    }
}
