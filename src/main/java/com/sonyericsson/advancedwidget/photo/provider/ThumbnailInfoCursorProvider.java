/*
 * Keeps one MediaStore cursor of images and videos, newest first, loaded on a background worker,
 * and turns its rows into ThumbnailInfo objects on demand. refresh posts a RefreshTask that
 * queries through MediaStoreFilesWrapper, swaps the cursor under mCursorLock and notifies
 * listeners with the new count. block cancels a pending refresh and posts a BlockTask that closes
 * the cursor. A content observer registered on each new cursor reposts the refresh when media
 * changes. Readers can call obtainLock to keep the cursor from being swapped while they iterate,
 * and stop or close end the worker.
 */
package com.sonyericsson.advancedwidget.photo.provider;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.sonyericsson.uicomponents.util.Worker;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailInfoCursorProvider {

    protected static final boolean DEVELOPER_MODE = false;

    protected static final String TAG = ThumbnailInfoCursorProvider.class.getSimpleName();

    protected static final Uri IMAGE_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    protected static final int JOINED_CURSOR_INDEX_IMAGE = 0;

    protected static final int JOINED_CURSOR_INDEX_VIDEO = 1;

    protected static final Uri VIDEO_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * Newest items come first, so position 0 is the most recent capture.
     */
    private static final String SORT_ORDER = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC";

    /**
     * Column positions in the projection from MediaStoreFilesWrapper; indexes 6 and 7 exist only
     * in the extended projection and are read only when that store is available.
     */
    protected static final int INDEX_THUMBNAIL_ID = 0;

    protected static final int INDEX_THUMBNAIL_DATA = 1;

    protected static final int INDEX_MEDIA_TYPE = 2;

    protected static final int INDEX_VIDEO_MIME_TYPE = 3;

    protected static final int INDEX_THUMBNAIL_DATE = 4;

    protected static final int INDEX_IMAGE_ORIENTATION = 5;

    protected static final int INDEX_BUCKET_ID = 6;

    protected static final int INDEX_SOMC_FILE_TYPE = 7;

    /**
     * A single reused task instance, so discardCursorAsync can cancel a pending refresh by
     * identity.
     */
    protected final RefreshTask mRefreshTask;

    protected final BlockTask mBlockTask;

    protected final Context mContext;

    protected final Worker mWorker;

    protected final ContentChangeObserver mChangeObserver;

    /**
     * Guards mCursor and mCount, so getItem never reads a cursor that is being closed or replaced.
     */
    protected final Object mCursorLock = new Object();

    /**
     * Makes changes to mBlocked atomic with posting and cancelling worker tasks.
     */
    protected final Object mTaskLock = new Object();

    /**
     * Monitor returned by obtainLock; RefreshTask waits on it until mNbrLocked reaches zero before
     * swapping the cursor.
     */
    protected final Object mReplaceLock = new Object();

    protected final List<Listener> mListeners;

    /**
     * Null until the first refresh finishes, after a failed query, and after a block.
     */
    protected Cursor mCursor;

    /**
     * Cleared in RefreshTask.onSetup before the query and set again once a cursor has loaded;
     * items should not be read while it is false.
     */
    protected boolean mDataValid;

    /**
     * True only while a non-null cursor is held; a failed query or a block clears it.
     */
    protected boolean mDataAvailable;

    /**
     * Used for keeping the provider up to date.
     */
    protected boolean mNeedsRefresh;

    /**
     * The number of cursor items.
     */
    protected int mCount;

    /**
     * The number of locks (not locked)
     */
    protected int mNbrLocks;

    /**
     * The number of locked (not unlocked)
     */
    protected int mNbrLocked;

    /**
     * While this is true, refreshCursorAsync posts nothing, including refreshes triggered by the
     * content observer.
     */
    protected boolean mBlocked;

    /**
     * Create empty thumbnail cursor provider.
     */
    public ThumbnailInfoCursorProvider(Context context) {
        mContext = context;
        mChangeObserver = new ContentChangeObserver();
        mListeners = new ArrayList<Listener>();
        // The worker obtained here is handed back in stop, after which the instance may no longer
        // be usable.
        mWorker = Worker.obtain(11);
        mRefreshTask = new RefreshTask();
        mBlockTask = new BlockTask();
    }

    /**
     * Start loading the thumbnail cursor.
     */
    public void refresh() {
        synchronized (mTaskLock) {
            // Clearing the flag first lets this refresh pass the check in refreshCursorAsync.
            mBlocked = false;
            mNeedsRefresh = true;
            refreshCursorAsync();
        }
    }

    /**
     * Stop loading the thumbnail cursor (if ongoing).
     */
    public void block() {
        synchronized (mTaskLock) {
            // Calls made while already blocked post no second BlockTask.
            if (!mBlocked) {
                mBlocked = true;
                discardCursorAsync();
            }
        }
    }

    /**
     * Check if the provider is blocked, i.e. if asynch reads are not allowed to start.
     * 
     * @return True if asynch reads are blocked
     */
    public boolean isBlocked() {
        synchronized (mTaskLock) {
            return mBlocked;
        }
    }

    /**
     * Stop future loading.
     * <p>
     * The call is non-blocking.
     * <p>
     * Note depending on what operations have been queued earlier the current instance cannot be
     * used after this call.
     */
    public void stop() {
        synchronized (mTaskLock) {
            Worker.release(mWorker);
        }
    }

    /**
     * Close the cursor when finished.
     * <p>
     * Note depending on what operations have been queued later the current instance cannot be
     * used after this call.
     */
    public void close() {
        synchronized (mTaskLock) {
            mWorker.closeWhenEmpty();
        }
    }

    /**
     * Lock the provider, protecting from asynch refresh
     *
     * @return Lock object, must be matched with an unlock or releaseLock call.
     */
    public Object obtainLock() {
        synchronized (mReplaceLock) {
            // Each call registers one holder. mNbrLocks stays raised until releaseLock, while
            // mNbrLocked drops on unlock. RefreshTask waits for mNbrLocked to reach zero, then
            // resets it to mNbrLocks, so every holder still registered must unlock again before
            // the next swap. Example: two holders give 2 and 2; A unlocks and releases, giving 1
            // and 1; B unlocks, giving 0 locked; the swap proceeds and mNbrLocked becomes 1.
            mNbrLocks++;
            mNbrLocked++;
            return mReplaceLock;
        }
    }

    /**
     * Unlock the provider
     */
    public void unlock() {
        synchronized (mReplaceLock) {
            mNbrLocked--;
            // Wakes a RefreshTask waiting in onExecute so it can recheck the count.
            mReplaceLock.notifyAll();
        }
    }

    /**
     * Release the lock on the provider.
     */
    public void releaseLock() {
        synchronized (mReplaceLock) {
            // Without this call, the holder is counted as locked again after every cursor swap.
            mNbrLocks--;
        }
    }

    /**
     * Check if any data is available.
     * <p>
     * If no data is available both {@link #getCount()} will return 0 and
     * {@link #getItem(int)} will return null.
     * 
     * @return true if data is available, false if no data is available.
     * 
     * @see #getCount()
     * @see #getItem(int)
     */
    public boolean isDataAvailable() {
        return mDataAvailable;
    }

    /**
     * Check if any previously loaded data is valid.
     * <p>
     * One should only access any data returned from {@link #getCount()} and {@link #getItem(int)}
     * if this returns true.
     * 
     * @return true if the previously loaded data is valid, false is data should not be read.
     * 
     * @see #getCount()
     * @see #getItem(int)
     */
    public boolean isDataValid() {
        return mDataValid;
    }

    /**
     * <p>
     * One should check if any data is available with {@link #isDataAvailable()} before start
     * reading items.
     * 
     * @return The number of items.
     * 
     * @see #getItem(int)
     * @see #isDataAvailable()
     */
    public int getCount() {
        synchronized (mCursorLock) {
            return mCount;
        }
    }

    /**
     * Get the thumbnail for the specified position.
     * 
     * @param position The position to get.
     * @return The thumbnail, or null if the position is out of bounds or the items cursor failed to
     *         contain the entry.
     * 
     * @see #getCount()
     */
    public ThumbnailInfo getItem(int position) {
        synchronized (mCursorLock) {
            ThumbnailInfo thumbInfo = null;
            // Out-of-range positions, which means every position while mCount is 0, return null
            // without touching the cursor.
            if (position >= 0 && position < mCount) {
                try {
                    if (mCursor != null) {
                        mCursor.moveToPosition(position);
                        long id = mCursor.getLong(INDEX_THUMBNAIL_ID);
                        String data = mCursor.getString(INDEX_THUMBNAIL_DATA);
                        int mediaType = mCursor.getInt(INDEX_MEDIA_TYPE);
                        // Rows of any other media type yield null, since only image and video rows
                        // build an info object.
                        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                            int orientation = mCursor.getInt(INDEX_IMAGE_ORIENTATION);
                            boolean isBurst = false;
                            // -1 is the bucket value whenever the extended store is absent.
                            int bucketId = -1;
                            if (MediaStoreFilesWrapper.isSemcMediaStoreAvailable()) {
                                // Only a burst cover counts as a burst item, because the extended
                                // selection already excludes the individual burst images.
                                isBurst = mCursor.getInt(INDEX_SOMC_FILE_TYPE) 
                                        == MediaStoreFilesWrapper.SOMC_FILE_TYPE_BURST_COVER;
                                bucketId = mCursor.getInt(INDEX_BUCKET_ID);
                            }
                            thumbInfo = new ImageThumbnailInfo(id, data, orientation, isBurst,
                                    bucketId);
                        } else if (mediaType ==
                                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                            String mimeType = mCursor.getString(INDEX_VIDEO_MIME_TYPE);
                            thumbInfo = new VideoThumbnailInfo(id, data, mimeType);
                        }
                        if (thumbInfo != null) {
                            // The date taken becomes the time stamp, which also feeds the preview
                            // ID hash.
                            thumbInfo.setTimeStamp(mCursor.getLong(INDEX_THUMBNAIL_DATE));
                        }
                    }
                } catch (RuntimeException e) {
                    // Cursor access failed, return what has been read so far
                }
            }
            return thumbInfo;
        }
    }

    /**
     * Java monitors are reentrant, so BlockTask and RefreshTask can call this while already
     * holding mCursorLock without blocking.
     */
    protected void discardCursor() {
        synchronized (mCursorLock) {
            try {
                if (mCursor != null) {
                    mCursor.close();
                }
            } catch (RuntimeException e) {
                // Closing the cursor failed, it is dropped anyway
            } finally {
                // The field is cleared even if close throws, so a failed cursor is never reused.
                mCursor = null;
            }
        }
    }

    /**
     * The content observer also calls this, so media changes trigger no reload while the provider
     * is blocked.
     */
    protected void refreshCursorAsync() {
        synchronized (mTaskLock) {
            if (!mBlocked) {
                mWorker.post(mRefreshTask);
            }
        }
    }

    protected void discardCursorAsync() {
        synchronized (mTaskLock) {
            // Cancelling the pending refresh and queuing the block task happen in one locked step,
            // and mBlocked is already true, so no refresh can be posted in between.
            mWorker.cancel(mRefreshTask);
            mWorker.post(mBlockTask);
        }
    }

    /**
     * Add cursor provider listener.
     * 
     * @param listener The listener to add.
     */
    public void addListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Remove cursor provider listener.
     * 
     * @param listener The listener to remove.
     */
    public void removeListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Remove all cursor provider listeners.
     */
    public void clearListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    protected class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver() {
            // new Handler() binds to the looper of the constructing thread, so onChange runs
            // there, and the provider must be created on a thread that has a looper.
            super(new Handler());
        }

        @Override
        public void onChange(final boolean selfChange) {
            // A media change is a change of the data, so the listeners reload their items.
            mNeedsRefresh = true;
            refreshCursorAsync();
        }
    }

    protected class BlockTask extends Worker.Task {

        /**
         * No parameters.
         */
        public BlockTask() {
        }

        @Override
        public void onExecute() {
            synchronized (mCursorLock) {
                discardCursor();
                mCount = 0;
            }
            mDataAvailable = false;
            mDataValid = false;
        }

        @Override
        public void onFinish() {
            synchronized (mListeners) {
                final int nbrListeners = mListeners.size();
                for (int i = 0; i < nbrListeners; i++) {
                    mListeners.get(i).onDataBlocked();
                }
            }
        }
    }

    protected class RefreshTask extends Worker.Task {
        protected boolean mNotifyDataUpdated;

        /**
         * No parameters.
         */
        public RefreshTask() {
        }

        @Override
        public void onSetup() {
            // Listeners get onDataInvalid only once for each change from valid to invalid, before
            // the query starts.
            if (mDataValid) {
                mDataValid = false;
                synchronized (mListeners) {
                    final int nbrListeners = mListeners.size();
                    for (int i = 0; i < nbrListeners; i++) {
                        mListeners.get(i).onDataInvalid();
                    }
                }

            }
        }

        @Override
        public void onExecute() {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(MediaStoreFilesWrapper.getContentUri(),
                        MediaStoreFilesWrapper.getProjection(), MediaStoreFilesWrapper.getSelection(),
                        null, SORT_ORDER);
            } catch (RuntimeException e) {
                // cursor is assigned only when query returns, so after an exception it stays null
                // and the provider reports no data.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
            }
            // Wait until no one holds the provider locked before replacing the cursor. The wait
            // holds no cursor lock, so holders can still read while it lasts.
            synchronized (mReplaceLock) {
                // The worker blocks while any obtainLock holder has not unlocked; an interrupt
                // is ignored and the loop waits again.
                while (mNbrLocked > 0) {
                    try {
                        mReplaceLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Re-arms the count for every holder that is still registered.
                mNbrLocked = mNbrLocks;
                synchronized (mCursorLock) {
                    // The old cursor is closed only at this point, once no reader holds the lock.
                    discardCursor();

                    mCursor = cursor;
                    mCount = mCursor != null ? mCursor.getCount() : 0;
                }
            }
            if (cursor != null) {
                mDataAvailable = true;
                mDataValid = true;
                // From now on, changes to the queried media repost this task through
                // ContentChangeObserver.
                cursor.registerContentObserver(mChangeObserver);
                mNotifyDataUpdated = true;
            } else {
                // Repeats the zero that was already set under the lock when the cursor is null.
                mCount = 0;
                mDataAvailable = false;
                mNotifyDataUpdated = false;
            }
        }

        @Override
        public void onFinish() {
            // Read and cleared once, so every listener gets the same value in this round.
            final boolean needsRefresh = mNeedsRefresh;
            mNeedsRefresh = false;
            synchronized (mListeners) {
                final int nbrListeners = mListeners.size();
                for (int i = 0; i < nbrListeners; i++) {
                    // A successful load reports the count; a failed query reports unavailable
                    // instead.
                    if (mNotifyDataUpdated) {
                        mListeners.get(i).onDataUpdated(mCount, needsRefresh);
                    } else {
                        mListeners.get(i).onDataUnavailable();
                    }
                }
            }
        }
    }

    public interface Listener {
        /**
         * Called when new media is available.
         * 
         * @param count The number of items.
         * @param needsRefresh True if a refresh of the provider was requested or the media
         *            changed.
         * 
         * @see #isDataAvailable()
         * @see #getCount()
         */
        void onDataUpdated(int count, boolean needsRefresh);

        /**
         * Called when the provider data has been invalidated.
         * 
         * @see #onDataUpdated(int, boolean)
         */
        void onDataInvalid();

        /**
         * Called when no media is available.
         * 
         * @see #onDataUpdated(int, boolean)
         */
        void onDataUnavailable();

        /**
         * Called when no more refresh are allowed, i.e. that the provider will be static  
         */
        void onDataBlocked();
    }

}
