/*
 * Stand-in for Android's media provider, which Robolectric lacks: the files table on SQLite for
 * authority media. It answers the plain and the extended files URI, takes inserted rows and
 * notifies on each change, and serves the thumbnail of content://media/external/images/media/ID
 * or .../video/media/ID from a real image file: a photo's own file, a video's frame image (the
 * THUMB column). The start and the tests register it with Robolectric.setupContentProvider.
 */
package com.sonyericsson.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import com.sonyericsson.provider.SemcMediaStore.ExtendedFiles.ExtendedFileColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Keeps the files table in an in-memory SQLite database, so its rows last only as long as the
 * provider, where Android's media store keeps them on disk. Query, update and delete act on the
 * whole table whatever the URI, even its id, where Android narrows an images or video URI to that
 * media type or that row.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * The path of a video's frame image.
     */
    public static final String THUMB = "thumb";

    private static final String TABLE = "files";

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + FileColumns._ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FileColumns.DATA + " TEXT, "
                        + FileColumns.MEDIA_TYPE + " INTEGER, " + FileColumns.MIME_TYPE + " TEXT, "
                        + FileColumns.DATE_TAKEN + " INTEGER, " + MediaStore.Images.Media.ORIENTATION
                        + " INTEGER DEFAULT 0, " + FileColumns.BUCKET_ID + " INTEGER DEFAULT 0, "
                        + ExtendedFileColumns.SOMC_FILE_TYPE + " INTEGER DEFAULT 0, "
                        + ExtendedFileColumns.FILE_LINK_PATH + " TEXT, " + THUMB + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mDatabase.query(TABLE, projection, selection, selectionArgs, null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), MediaStore.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, mDatabase.insert(TABLE, null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return changed(uri, mDatabase.update(TABLE, values, selection, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return changed(uri, mDatabase.delete(TABLE, selection, selectionArgs));
    }

    private int changed(Uri uri, int count) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return column(uri, FileColumns.MIME_TYPE);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(column(uri, FileColumns.DATA)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * An image asked of an item is its thumbnail: a video's frame image, a photo's own file.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        if (!mimeTypeFilter.startsWith("image/")) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        // The thumbnail is the row's frame image or its own file, read as it is, where Android
        // serves a scaled thumbnail that it makes.
        String thumb = column(uri, "ifnull(" + THUMB + ", " + FileColumns.DATA + ")");
        return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(thumb),
                ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private String column(Uri uri, String column) throws FileNotFoundException {
        try (Cursor cursor = mDatabase.query(TABLE, new String[] {column}, FileColumns._ID + "=?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                throw new FileNotFoundException("No media " + uri);
            }
            return cursor.getString(0);
        }
    }
}
