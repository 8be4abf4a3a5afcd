/*
 * Stores one small JPEG per preview ID in the app's external cache directory. Each file is named
 * after the ID in hexadecimal and begins with a 4-byte header holding the source width and height
 * as two 16-bit values. save() scales the bitmap down to the configured pixel area, writes a
 * "tmp"-prefixed file, then renames it into place. load() reads the header and returns either a
 * decoded bitmap or the raw JPEG bytes. Files that fail to load are deleted so they can be created
 * again.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and loads decoded and rescaled thumbnails from a local cache directory.
 */
public class ThumbnailPreviewFileCache {
    private static final String TAG = ThumbnailPreviewFileCache.class.getSimpleName();
    private static final boolean DEVELOPER_MODE = false;
    private static final boolean ERROR_LOG = true;

    public static final int DEFAULT_PREVIEW_JPEG_QUALITY = 50;
    public static final int DEFAULT_PREVIEW_WIDTH = 64;
    public static final int DEFAULT_PREVIEW_HEIGHT = 64;
    /**
     * Hex file names contain only 0-9 and a-f, so a name starting with "tmp" can never belong to a
     * finished preview.
     */
    private static final String TEMP_FILE_PREFIX = "tmp";

    private final Context mContext;
    /**
     * Guards the cache directory and the size and quality settings; save() locks the instance
     * itself instead.
     */
    private final Object mCacheLock = new Object();
    private File mCacheDir;
    /**
     * Target area in pixels. It stays 0 until setPreviewSize() is called.
     */
    private int mPreviewArea;
    private int mPreviewQuality;

    /**
     * Creates a new local thumbnail cache.
     *
     * @param context The application context.
     */
    public ThumbnailPreviewFileCache(final Context context) {
        mContext = context;
    }

    /**
     * Gets the local cache directory of this file cache.
     *
     * @return The file cache directory.
     */
    public File getCacheDir() {
        synchronized (mCacheLock) {
            if (mCacheDir == null) {
                // getExternalCacheDir() can return null when external storage is not available. A
                // null result is not kept, so the next call tries again.
                mCacheDir = mContext.getExternalCacheDir();
            }
            return mCacheDir;
        }
    }

    /**
     * Sets the preview size in a decoded value for the area.
     *
     * @param area Width multiplied with height in pixels.
     */
    public void setPreviewSize(final int area) {
        synchronized (mCacheLock) {
            mPreviewArea = area;
        }
    }

    /**
     * Gets the preview size set to this cache.
     *
     * @return The decoded preview size.
     */
    public int getPreviewSize() {
        synchronized (mCacheLock) {
            return mPreviewArea;
        }
    }

    /**
     * Sets the JPEG compress quality percentage used for storing previews.
     *
     * @param percentage The percent value for quality.
     */
    public void setPreviewQuality(final int percentage) {
        synchronized (mCacheLock) {
            mPreviewQuality = percentage;
        }
    }

    /**
     * Gets the preview JPEG compress quality in percent.
     *
     * @return The percent quality.
     */
    public int getPreviewQuality() {
        synchronized (mCacheLock) {
            return mPreviewQuality;
        }
    }

    /**
     * Loads a thumbnail preview from file cache.
     *
     * @param previewId The preview ID to load.
     * @param decode True if the preview should be fully decoded, false if only the raw data should
     *            be loaded.
     * @return The thumbnail preview, or null if no preview exists in the cache.
     */
    public ThumbnailBitmap load(final int previewId, final boolean decode) {
        ThumbnailBitmap bitmap = null;
        final File cacheDir = getCacheDir();
        if (cacheDir != null) {
            // The name must match encodeFilename() as used by save(), or the preview is never
            // found.
            final String filename = encodeFilename(previewId);
            final File file = new File(cacheDir, filename);
            if (file.exists()) {
                FileInputStream fileStream = null;
                DataInputStream dataStream = null;
                try {
                    fileStream = new FileInputStream(file);
                    dataStream = new DataInputStream(fileStream);
                    // Header layout: the high 16 bits are the width and the low 16 the height. For
                    // example, 0x028001E0 gives 640 by 480, the size of the source before scaling.
                    final long info = dataStream.readInt();
                    final int width = (int)((info >> 16) & 0xFFFFL);
                    final int height = (int)(info & 0xFFFFL);
                    if (decode) {
                        // DataInputStream adds no buffering, so fileStream sits right after the 4
                        // header bytes and the decoder sees only the JPEG data.
                        final Bitmap decoded = BitmapFactory.decodeStream(fileStream);
                        if (decoded != null) {
                            bitmap = new ThumbnailBitmap(decoded, width, height,
                                    ThumbnailBitmap.PREVIEW);
                        } else {
                            if (ERROR_LOG) {
                                Log.e(TAG, "Error loading thumbnail preview: " + previewId);
                            }
                            // A file that will not decode is deleted, so the creator can write it
                            // again on a later pass.
                            if (!file.delete()) {
                                if (ERROR_LOG) {
                                    Log.e(TAG, "Error deleting corrupt thumbnail preview: "
                                            + previewId);
                                }
                            }
                        }
                    } else {
                        // The JPEG length is the file length minus the 4 header bytes.
                        final int size = (int)file.length() - 4;
                        final byte[] data = new byte[size];
                        // read() may return fewer bytes than asked for, so it loops until the
                        // buffer is full.
                        // A file shorter than its length said, as when it was replaced meanwhile, ends
                        // the read as an I/O failure.
                        for (int offset = 0; offset < size;) {
                            final int read = fileStream.read(data, offset, size - offset);
                            if (read < 0) {
                                throw new EOFException();
                            }
                            offset += read;
                        }
                        // Keeps the JPEG still encoded along with the header size; the memory
                        // cache stores this kind of entry.
                        bitmap = new ThumbnailBitmapCompressed(data, width, height,
                                ThumbnailBitmap.PREVIEW);
                    }
                } catch (final IOException e) {
                    if (ERROR_LOG) {
                        Log.e(TAG, "Error loading thumbnail preview: " + previewId);
                    }
                    // An I/O failure is treated as corruption and the file is removed.
                    if (!file.delete()) {
                        if (ERROR_LOG) {
                            Log.e(TAG, "Error deleting corrupt thumbnail preview: " + previewId);
                        }
                    }
                } finally {
                    if (dataStream != null) {
                        try {
                            // Closing the wrapper also closes fileStream.
                            dataStream.close();
                        } catch (final IOException e) {
                            /* ignore */
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Saves a scaled, JPEG version of the specified source bitmap to file cache. If the bitmap is
     * already smaller than the maximum preview size for this cache, it will not be scaled before
     * saving to file.
     *
     * @param previewId The preview Id to be saved.
     * @param source The source bitmap to be scaled.
     * @return True if the bitmap was successfully saved to file, false on failure.
     */
    synchronized public boolean save(final int previewId, final Bitmap source) {
        // The method is synchronized on the instance, so concurrent saves run one at a time and
        // never share a temp file; the getters below use mCacheLock as usual.
        boolean success = false;
        final File cacheDir = getCacheDir();
        // The settings are read once, so one file is written entirely with one size and quality.
        final int maxPreviewArea = getPreviewSize();
        final int previewQuality = getPreviewQuality();
        if (cacheDir != null) {
            final String filename = encodeFilename(previewId);
            // The preview is written under a temp name first, so it appears under its final name
            // only after it has been fully written.
            final String tempFilename = TEMP_FILE_PREFIX + filename;
            final File tempFile = new File(cacheDir, tempFilename);
            FileOutputStream fileStream = null;
            DataOutputStream dataStream = null;
            int width, height;
            try {
                width = source.getWidth();
                height = source.getHeight();
                fileStream = new FileOutputStream(tempFile);
                dataStream = new DataOutputStream(fileStream);
                // writeShort keeps only the low 16 bits of each dimension; load() splits the
                // header the same way.
                dataStream.writeShort(width);
                dataStream.writeShort(height);
                final int area = width * height;
                // Scaling keeps the aspect ratio by a square-root factor. Example: 640x480 (307200
                // px) with area 4096 gives a factor of about 0.1155, which yields 74x55, or 4070
                // px.
                if (area > maxPreviewArea) {
                    final float factor = (float)Math.sqrt((float)maxPreviewArea / area);
                    final Bitmap bitmap = Bitmap.createScaledBitmap(source,
                            Math.round(width * factor), Math.round(height * factor), true);
                    // The scaled copy belongs to this method and is recycled here; source stays
                    // with the caller.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, previewQuality, fileStream);
                    bitmap.recycle();
                } else {
                    source.compress(Bitmap.CompressFormat.JPEG, previewQuality, fileStream);
                }
                final File destFile = new File(cacheDir, filename);
                // If the rename fails, the temp file is deleted so it does not linger.
                if (tempFile.renameTo(destFile)) {
                    success = true;
                } else {
                    if (ERROR_LOG) {
                        Log.e(TAG, "Error saving thumbnail preview: " + filename);
                    }
                    if (!tempFile.delete()) {
                        if (ERROR_LOG) {
                            Log.e(TAG, "Error deleting temporary file: " + tempFile);
                        }
                    }
                }
            } catch (final IOException e) {
                if (ERROR_LOG) {
                    Log.e(TAG, "Error saving thumbnail preview: " + filename);
                }
            } finally {
                if (dataStream != null) {
                    try {
                        dataStream.close();
                    } catch (final IOException e) {
                        /* ignore */
                    }
                }
            }
        }
        return success;
    }

    /**
     * Gets the File associated with the specified preview ID.
     *
     * @param previewId The preview ID to get the file for.
     *
     * @return The file, or null if no cache directory is available.
     */
    public File getFile(final int previewId) {
        final File cacheDir = getCacheDir();
        // Returns the path even when no file exists yet; callers check exists() themselves.
        return cacheDir != null ? new File(cacheDir, encodeFilename(previewId)) : null;
    }

    /**
     * Gets all thumbnail preview files.
     *
     * @return The array with all cached preview files.
     */
    public File[] getAllFiles() {
        final File cacheDir = getCacheDir();
        // The listing also includes temporary files. listFiles() returns null if the directory
        // cannot be read.
        return cacheDir != null ? cacheDir.listFiles() : null;
    }

    /**
     * Queries this file cache for existence of an entry for the specified preview ID. Does not
     * guarantee that the file is actually a valid cache file as corruption may have occured.
     *
     * @param previewId The preview ID to check the file cache entry for.
     *
     * @return True if the preview file exists, false if it doesn't exist or no cache directory is
     *            available.
     */
    public boolean existsFile(final int previewId) {
        final File cacheDir = getCacheDir();
        // Checks only that the file exists; load() finds out whether it is valid.
        return cacheDir != null ? new File(cacheDir, encodeFilename(previewId)).exists() : false;
    }

    /**
     * Test for if the specified file is a temporary file.
     *
     * @param file File to test.
     *
     * @return true if the file is a temporary file, false otherwise.
     */
    public boolean isTempFile(final File file) {
        // Used by the clean-up pass to treat unfinished saves apart from previews.
        return file.getName().startsWith(TEMP_FILE_PREFIX);
    }

    /**
     * Removes all files from the cache directory.
     */
    public void clearFiles() {
        // Deletes temporary files as well as finished previews.
        final File[] files = getAllFiles();
        if (files != null) {
            for (final File file : files) {
                if (!file.delete()) {
                    if (ERROR_LOG) {
                        Log.d(TAG, "[" + Thread.currentThread().getName() + "] "
                                + "Failed to delete " + file.getName());
                    }
                }
            }
        }
    }

    /**
     * Encodes a thumbnail preview ID to file name format, hexadecimal character values.
     *
     * @param id The thumbnail preview ID to encode.
     * @return The file name for the preview.
     */
    public static String encodeFilename(final int id) {
        // Negative IDs become their two's-complement form, e.g. -1 gives "ffffffff".
        return Integer.toHexString(id);
    }

    /**
     * Decodes a hexadecimal file name to a Thumbnail preview ID format.
     *
     * @param name The file name to decode.
     * @return The thumbnail preview ID.
     */
    public static int decodeFilename(final String name) {
        // Builds the value as a negative number and negates it at the end; int wrap-around makes
        // the full 32-bit range round-trip. Example: "1a" gives -1, then -26, and the result is
        // 26; "ffffffff" gives -1.
        final int length = name.length();
        int id = 0;
        for (int i = 0; i < length;) {
            final int b = Character.digit(name.charAt(i++), 16);
            id = 16 * id - b;
        }
        return -id;
    }
}
