/*
 * Creates cached thumbnail previews on a worker thread and prunes cache files that no entry uses
 * any more. Data-provider callbacks and refresh() post one reusable RefreshTask. The task walks
 * outward from the viewport index: it steps mLow down and mHigh up in turn, so entries near the
 * visible position are cached first. Once both ends run past the list, it deletes stale temporary
 * files and previews whose ID was never seen. setStartIndex() moves the window from the caller's
 * thread under mTraverseLock, block() and refresh() gate posting under mTaskLock, and user
 * interaction stretches the pause between steps.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfoCursorProvider;
import com.sonyericsson.uicomponents.util.Worker;

import java.io.File;
import java.util.HashSet;

/**
 * Handles {@link ThumbnailInfo} change notifications from {@link ThumbnailInfoCursorProvider}
 * with a {@link RefreshTask RefreshTask} attached to a {@link Worker} to check the
 * {@link ThumbnailPreviewFileCache} for changes in the thumbnail collection.
 */
public class ThumbnailPreviewCreator implements ThumbnailInfoCursorProvider.Listener,
        UserInteractionListener {
    protected static final String TAG = ThumbnailPreviewCreator.class.getSimpleName();
    protected static final boolean DEVELOPER_MODE = false;
    protected static final boolean LOG = false;
    protected static final boolean ERROR_LOG = true;

    /**
     * Lower and upper bound, in milliseconds, of the extra pause mSleep that builds up while
     * previews are not being newly created.
     */
    protected static final long MIN_FAILED_INTERVAL = 500L;
    protected static final long MAX_FAILED_INTERVAL = 20000L;
    /**
     * Base pause in milliseconds between traversal steps: the short one applies with no
     * interaction, the long one while the user interacts, and mSleep is added to either.
     */
    protected static final long USER_INACTIVE_INTERVAL = 20L;
    protected static final long USER_ACTIVE_INTERVAL = 200L;

    /**
     * Guards mBlocked and every post or cancel of mRefreshTask, so a block() cannot interleave
     * with a refresh that is posting the task.
     */
    protected final Object mTaskLock = new Object();
    /**
     * Guards mLow and mHigh, which setStartIndex() writes from the caller's thread while
     * RefreshTask reads and steps them on the worker thread.
     */
    protected final Object mTraverseLock = new Object();

    protected final ThumbnailPreviewFileCache mFileCache;
    protected final Context mContext;
    protected final ThumbnailInfoCursorProvider mProvider;
    protected final Worker mWorker;
    protected final RefreshTask mRefreshTask;
    /**
     * Preview IDs already checked against the file cache during traversal; the clean-up pass
     * deletes every cached file whose ID is not in this set. Only RefreshTask code touches it.
     */
    protected final HashSet<Integer> mExisting;
    /**
     * Latest level from onUserInteraction(); sleep() reads it to choose the longer pause whenever
     * it is not INTERACTION_NONE.
     */
    protected int mUserInteraction;

    /**
     * True while preview creation is blocked by {@link #block()}.
     */
    protected boolean mBlocked;

    /**
     * The next index to process towards the beginning of the list.
     */
    protected int mLow;

    /**
     * The next index to process towards the end of the list.
     */
    protected int mHigh;

    /**
     * The current start index of the viewport, used to prioritize preview creation.
     */
    protected int mCurrent;

    /**
     * The extra suspension period added after failed preview creations.
     */
    protected long mSleep;

    /**
     * Creates a new thumbnail preview creator for the specified data cursor provider.
     *
     * @param context The application context.
     * @param provider The thumbnail info data cursor provider.
     * @param cache The file cache to maintain.
     * @param priority The thread priority.
     */
    public ThumbnailPreviewCreator(final Context context, final ThumbnailInfoCursorProvider provider,
            final ThumbnailPreviewFileCache cache, final int priority) {
        mContext = context;
        mFileCache = cache;
        mWorker = Worker.obtain(priority);
        mExisting = new HashSet<>();
        mUserInteraction = INTERACTION_NONE;
        mRefreshTask = new RefreshTask();
        mProvider = provider;
        // mLow and mHigh both start at 0, so index 0 lies inside the window: only mCurrent is set,
        // and traversal starts at index 0 in both directions.
        setStartIndex(0, true);
    }

    /**
     * Asks the thumbnail preview creator to refresh the file cache of thumbnail previews.
     */
    public void refresh() {
        synchronized (mTaskLock) {
            // Cleared before refreshAsync(), which posts nothing while blocked.
            mBlocked = false;
            refreshAsync();
        }
    }

    /**
     * Blocks the thumbnail preview creator and stops any ongoing thumbnail previews creation.
     * Thumbnail preview creation will resume once {@link #refresh()} is called again.
     */
    public void block() {
        synchronized (mTaskLock) {
            // Only the first block() cancels the task; repeated calls do nothing until refresh()
            // clears the flag.
            if (!mBlocked) {
                mBlocked = true;
                discardAsync();
            }
        }
    }

    /**
     * Queries if the thumbnail preview creator is blocked by {@link #block()}.
     *
     * @return The current blocking state.
     */
    public boolean isBlocked() {
        synchronized (mTaskLock) {
            return mBlocked;
        }
    }

    /**
     * Stops any ongoing thumbnail preview creation and releases the worker.
     */
    public void stop() {
        synchronized(mTaskLock) {
            // Cancel before handing the worker back, so the task cannot keep running on a released
            // worker.
            mWorker.cancel(mRefreshTask);
            Worker.release(mWorker);
        }
    }

    /**
     * Closes the thumbnail preview creator and any associated resources. The object will need
     * to be recreated.
     */
    public void close() {
        synchronized(mTaskLock) {
            mWorker.cancel(mRefreshTask);
            // Unlike stop(), the worker is closed instead of released, so this creator cannot post
            // again.
            mWorker.close();
        }
    }

    /**
     * Sets the start index of the viewport and resets image traversal. Use this method to
     * prioritize thumbnail preview creation based on the viewport.
     *
     * @param index The thumbnail index that is currently visible in the viewport.
     * @param force True if the value is forced.
     */
    public void setStartIndex(final int index, final boolean force) {
        // force lets the constructor set the window even when the index equals the current
        // mCurrent.
        if (force || index != mCurrent) {
            mCurrent = index;
            // The window is reset only when the new index lies outside the range already being
            // walked. Example: with mLow 3 and mHigh 9, index 5 keeps the traversal going, while
            // index 12 sets mLow 12 and mHigh 13.
            if (index < mLow || index > mHigh) {
                synchronized (mTraverseLock) {
                    mLow = index;
                    mHigh = index + 1;
                }
            }
        }
    }

    /**
     * Posts the comparison of file-cache files and data provider entries to the worker thread.
     */
    protected void refreshAsync() {
        synchronized (mTaskLock) {
            if (!mBlocked) {
                // Posting is skipped while blocked, so data updates that arrive during a block
                // start no work.
                mWorker.post(mRefreshTask, true);
            }
        }
    }

    /**
     * Cancels any ongoing file-cache comparison in the worker thread.
     */
    protected void discardAsync() {
        synchronized (mTaskLock) {
            mWorker.cancel(mRefreshTask);
        }
    }

    /**
     * File-cache comparison executed in a worker thread. Compares all entries in the
     * thumbnail data provider with the cached thumbnails and calls
     * {@link #saveThumbnailPreview(int) save} on missing entries.
     */
    protected class RefreshTask extends Worker.Task {
        /**
         * Runs one full pass. Each loop iteration handles at most one index below and one above,
         * pausing after each. When no index is left, it cleans up the cache and returns. An
         * interrupt during any pause ends the pass.
         */
        @Override
        public void onExecute() {
            File[] files;
            int i;
            // Without data the pass ends at once; a later onDataUpdated() posts the task again.
            final boolean ready = mProvider.isDataAvailable();
            if (ready) {
                int count = mProvider.getCount();
                try {
                    while (true) {
                        final boolean traversing;
                        synchronized (mTraverseLock) {
                            // Work remains while either end of the window still points at a valid
                            // index; mLow falls below 0 and mHigh reaches count when done.
                            traversing = mLow >= 0 || mHigh < count;
                        }
                        if (!traversing) {
                            /* traverse all already cached previews for clean-up */
                            files = mFileCache.getAllFiles();
                            i = files == null ? 0 : files.length;
                            // Walks the listing backwards and pauses before each file, so clean-up
                            // also yields to the user and to the decoder.
                            while (--i >= 0) {
                                sleep();
                                final File file = files[i];
                                // Temporary files belong to unfinished or failed save() calls;
                                // they are removed only once their modification time is over 60000
                                // ms old, so a save in progress keeps its file.
                                if (mFileCache.isTempFile(file)) {
                                    // 1 minute delete time
                                    if (System.currentTimeMillis() > file.lastModified() + 60000) {
                                        deleteFile(file, "dated temporary file");
                                    }
                                    continue;
                                }
                                int previewId;
                                try {
                                    // The file name is the hexadecimal preview ID, the reverse of
                                    // encodeFilename().
                                    previewId = ThumbnailPreviewFileCache.decodeFilename(file.getName());
                                } catch (final RuntimeException e) {
                                    deleteFile(file, "illegal file");
                                    if (ERROR_LOG) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                                // The file's ID was not seen during traversal, so no current entry
                                // uses this preview.
                                if (!mExisting.contains(previewId)) {
                                    deleteFile(file, "unused thumbnail preview");
                                }
                            }
                            // Ends the pass; a new one starts only when the task is posted again.
                            return;
                        }
                        int currentIndex;
                        /* save thumbnail previews from current to the beginning of the list */
                        synchronized (mTraverseLock) {
                            // The list may have shrunk since mLow was set, so it is pulled back to
                            // the last valid index.
                            if (mLow >= count) {
                                mLow = count - 1;
                            }
                            currentIndex = mLow;
                        }
                        // A negative index means the downward walk has finished; only the upward
                        // half runs.
                        if (currentIndex >= 0) {
                            if (saveThumbnailPreview(currentIndex)) {
                                // Creating a preview clears the backoff. A false result also comes
                                // for entries already recorded or already on disk, so those raise
                                // it as well.
                                resetSleep();
                            } else {
                                increaseSleep();
                            }
                            synchronized (mTraverseLock) {
                                // setStartIndex() may have moved the window while the preview was
                                // created; mLow is stepped only if it still points at the index
                                // just handled.
                                if (currentIndex == mLow) {
                                    --mLow;
                                }
                            }
                        }
                        sleep();
                        /* save thumbnail previews from current to the end of the list */
                        synchronized (mTraverseLock) {
                            // Clamped to 0 so the upward walk never passes a negative index to the
                            // provider.
                            if (mHigh < 0) {
                                mHigh = 0;
                            }
                            currentIndex = mHigh;
                        }
                        // An index at or past count means the upward walk has finished for this
                        // count.
                        if (currentIndex < count) {
                            if (saveThumbnailPreview(currentIndex)) {
                                resetSleep();
                            } else {
                                increaseSleep();
                            }
                            synchronized (mTraverseLock) {
                                // Same check as for mLow: a window moved during creation is left
                                // at its new start.
                                if (currentIndex == mHigh) {
                                    ++mHigh;
                                }
                            }
                        }
                        sleep();
                        // Re-read each loop so that entries added or removed while traversing
                        // extend or shorten the walk.
                        count = mProvider.getCount();
                    }
                } catch (final InterruptedException e) {
                    /* interrupted, stop traversal */
                }
            }
        }

        /**
         * Creates a thumbnail preview from the specified thumbnail info entry and saves it if it
         * is currently missing from the file-cache.
         *
         * @param index The index for the {@link ThumbnailInfo} item.
         * @return True if a new thumbnail preview was generated, false if it was already cached or
         *            failed.
         */
        protected boolean saveThumbnailPreview(final int index) {
            // A null item means the index is no longer valid for the current data.
            final ThumbnailInfo item = mProvider.getItem(index);
            if (item == null) {
                /* index is invalid, data may have been changed */
                if (ERROR_LOG) {
                    Log.d(TAG, "[" + Thread.currentThread().getName() + "] "
                            + "Error creating thumbnail preview " + index);
                }
                return false;
            } else {
                boolean success = false;
                final int previewId = item.getPreviewId();
                // Each preview ID is checked against the disk at most once per creator.
                if (!mExisting.contains(previewId)) {
                    final File file = mFileCache.getFile(previewId);
                    // With no cache directory the ID is not recorded, so it is looked at again on
                    // the next pass.
                    if (file != null) {
                        // A file already on disk is only recorded; true is returned only when a
                        // new file was written.
                        if (!file.exists()) {
                            final Bitmap bitmap = ThumbnailLoader.loadBitmap(mContext, item, null);
                            if (bitmap != null) {
                                success = mFileCache.save(previewId, bitmap);
                                // The decoded bitmap is not needed once save() has written its
                                // scaled copy.
                                bitmap.recycle();
                            }
                        }
                        mExisting.add(previewId);
                    }
                }
                return success;
            }
        }

        /**
         * Deletes the specified file and logs an error message on failure.
         *
         * @param file The file to delete.
         * @param kind A description of the file used in the log message.
         */
        protected void deleteFile(final File file, final String kind) {
            // File.delete() reports failure through its return value, not an exception, so it is
            // checked here.
            if (!file.delete()) {
                if (ERROR_LOG) {
                    Log.d(TAG, "[" + Thread.currentThread().getName() + "] "
                            + "Failed to delete " + kind + ": " + file.getName());
                }
            }
        }

        /**
         * Suspends execution of the calling thread for a dynamic period of time in order to
         * allow other threads and the thumbnail preview decoder to complete faster.
         */
        protected void sleep() throws InterruptedException {
            // Total pause is base plus backoff, e.g. 20 + 500 = 520 ms with no interaction after
            // one backoff step.
            if (mUserInteraction != INTERACTION_NONE) {
                Thread.sleep(USER_ACTIVE_INTERVAL + mSleep);
            } else {
                Thread.sleep(USER_INACTIVE_INTERVAL + mSleep);
            }
        }

        /**
         * Increases the period of time the calling thread is suspended from execution.
         */
        protected void increaseSleep() {
            // Doubles with clamping: 0 becomes 500, then 1000, 2000, 4000, 8000, 16000, and the
            // next doubling to 32000 is capped at 20000.
            mSleep = mSleep * 2;
            if (mSleep < MIN_FAILED_INTERVAL) {
                mSleep = MIN_FAILED_INTERVAL;
            } else if (mSleep > MAX_FAILED_INTERVAL) {
                mSleep = MAX_FAILED_INTERVAL;
            }
        }

        /**
         * Clears the thread suspension period.
         */
        protected void resetSleep() {
            // Returns the pause to the plain base interval in sleep().
            mSleep = 0;
        }
    }

    @Override
    public void onDataUpdated(final int size, final boolean changed) {
        // Each data change starts a new pass, unless the creator is blocked.
        refreshAsync();
    }

    @Override
    public void onDataInvalid() {
        // Nothing to do
    }

    @Override
    public void onDataBlocked() {
        // When already blocked, block() has cancelled the task already.
        if (!isBlocked()) {
            discardAsync();
        }
    }

    @Override
    public void onDataUnavailable() {
        if (!isBlocked()) {
            discardAsync();
        }
    }

    @Override
    public void onUserInteraction(final int level) {
        // Written from the caller's thread and read by sleep() on the next pause.
        mUserInteraction = level;
    }
}
