/*
 * Fills the compressed memory cache from the file cache, working outward from a start index, so
 * previews near the visible position are ready first. A single RefreshTask on its own Worker
 * alternates between the next lower index (mLow) and the next higher index (mHigh). It waits on
 * mTraverseLock whenever everything has been cached or the memory cache is full, and it sleeps
 * longer after each miss. setStartIndex resets the window and wakes the task. Cursor provider
 * callbacks repost or cancel the task, and block/refresh decide whether posting is allowed at all.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import android.util.Log;

import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfoCursorProvider;
import com.sonyericsson.uicomponents.util.Worker;

/**
 * Loads compressed previews from the file cache into the memory cache,
 * traversing outwards from a start index.
 */
public class ThumbnailPreviewCacher implements ThumbnailInfoCursorProvider.Listener {
    protected static final boolean DEVELOPER_MODE = false;
    protected static final boolean ERROR_LOG = true;
    protected static final boolean LOG = DEVELOPER_MODE;

    /**
     * Debug information tag.
     */
    protected static final String TAG = ThumbnailPreviewCacher.class
            .getSimpleName();

    /**
     * Milliseconds slept after each step while previews are being found.
     */
    protected static final long CACHING_INTERVAL = 20;
    /**
     * Backoff bounds after misses: starting at 20 ms, doubling gives 40, which is raised to 500,
     * then 1000, 2000, 4000, and it stays at 4000.
     */
    protected static final long MIN_FAILED_INTERVAL = 500L;
    protected static final long MAX_FAILED_INTERVAL = 4000L;

    /**
     * mTraverseLock guards mLow, mHigh and mNbrCached and is the monitor the task waits on;
     * mTaskLock guards mBlocked and the posting and canceling of the task.
     */
    protected final Object mTraverseLock = new Object();
    protected final Object mTaskLock = new Object();
    protected final ThumbnailPreviewFileCache mFileCache;
    protected final ThumbnailPreviewMemoryCache mMemoryCache;
    protected final ThumbnailInfoCursorProvider mProvider;
    protected final RefreshTask mRefreshTask;
    protected final Worker mWorker;
    /**
     * Written only by the refresh task's thread.
     */
    protected long mSleep;
    /**
     * mHigh is the next index to try upward and mLow the next downward; mNbrCached counts items
     * found since the last reset.
     */
    protected int mHigh;
    protected int mLow;
    protected int mCurrent;
    protected int mNbrCached;
    protected boolean mBlocked;

    /**
     * Constructor.
     *
     * @param provider The thumbnail info provider.
     * @param cacheFile The cache file.
     * @param memoryCache The memory cache.
     * @param priority The priority of the cacher thread.
     */
    public ThumbnailPreviewCacher(ThumbnailInfoCursorProvider provider, ThumbnailPreviewFileCache cacheFile,
            ThumbnailPreviewMemoryCache memoryCache, int priority) {
        mFileCache = cacheFile;
        mMemoryCache = memoryCache;
        // The worker comes from Worker.obtain; stop hands it back through Worker.release, while
        // close closes it.
        mWorker = Worker.obtain(priority);
        mRefreshTask = new RefreshTask();
        mProvider = provider;
        // Forced, because mCurrent is already 0 and an unforced call would skip setting the window
        // to 0 and 1.
        setStartIndex(0, true);
    }

    /**
     * Get the compressed preview in the memory cache.
     *
     * @param index The index of the thumbnail info.
     * @return The compressed preview.
     */
    public ThumbnailBitmap get(int index) {
        return mMemoryCache.get(index);
    }

    /**
     * Clear the memory cache.
     */
    public void clear() {
        mMemoryCache.clear();
    }

    /**
     * Refresh the cacher episode.
     */
    public void refresh() {
        synchronized (mTaskLock) {
            // Clears the block before posting, because refreshAsync posts nothing while blocked.
            mBlocked = false;
            refreshAsync();
        }
    }

    /**
     * Block and discard an episode.
     */
    public void block() {
        synchronized (mTaskLock) {
            // Repeated calls cancel only once, until refresh clears the flag.
            if (!mBlocked) {
                mBlocked = true;
                discardAsync();
            }
        }
    }

    /**
     * Check if cacher engine is blocked.
     * @return true if so.
     */
    public boolean isBlocked() {
        synchronized (mTaskLock) {
            return mBlocked;
        }
    }

    /**
     * Stop the cacher thread.
     */
    public void stop() {
        synchronized (mTaskLock) {
            mWorker.cancel(mRefreshTask);
            Worker.release(mWorker);
        }
    }

    /**
     * Close the cacher thread.
     */
    public void close() {
        synchronized (mTaskLock) {
            mWorker.cancel(mRefreshTask);
            mWorker.close();
        }
    }

    /**
     * Sets the start index of the cacher traversing.
     *
     * @param index The desired index of the episode traversal.
     * @param forced true to force an episode reset.
     */
    public void setStartIndex(int index, boolean forced) {
        // Example: setStartIndex(10, false) while mCurrent is 10 does nothing; any other index
        // sets mLow to 10 and mHigh to 11, zeroes the count and wakes a waiting task.
        if (forced || index != mCurrent) {
            mCurrent = index;
            synchronized (mTraverseLock) {
                mLow = index;
                mHigh = index + 1;
                mNbrCached = 0;
                mTraverseLock.notifyAll();
            }
        }
    }

    protected void refreshAsync() {
        synchronized (mTaskLock) {
            if (!mBlocked) {
                mWorker.post(mRefreshTask, true);
            }
        }
    }

    protected void discardAsync() {
        synchronized (mTaskLock) {
            mWorker.cancel(mRefreshTask);
        }
    }

    @Override
    public void onDataUpdated(int dataCount, boolean needsRefresh) {
        refreshAsync();
        synchronized (mTraverseLock) {
            // A new cursor count can end the task's wait, so it is woken to re-read the count.
            mTraverseLock.notifyAll(); // if new end of cursor is reached.
        }
    }

    @Override
    public void onDataInvalid() {
    }

    @Override
    public void onDataBlocked() {
        // Provider blocks cancel the running task without setting mBlocked, so a later data update
        // can post it again.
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

    /**
     * Returns true if the preview is already in memory or was just loaded from the file cache. It
     * returns false when the provider has no item or the file cache has no preview, and the task
     * then backs off.
     */
    protected boolean addToCache(int index) {
        ThumbnailInfo thumbnailInfo = mProvider.getItem(index);
        if (thumbnailInfo != null) {
            int previewId = thumbnailInfo.getPreviewId();
            if (mMemoryCache.contains(previewId)) {
                return true;
            } else {
                ThumbnailBitmap compress = mFileCache.load(previewId, false);
                if (compress != null) {
                    mMemoryCache.put(previewId,
                            (ThumbnailBitmapCompressed) compress);
                    return true;
                }
            }
        } else {
            if (ERROR_LOG) {
                Log.d(TAG, "[" + Thread.currentThread().getName()
                        + "] Error caching thumbnail preview " + index);
            }
        }
        return false;
    }

    protected class RefreshTask extends Worker.Task {
        @Override
        public void onExecute() {
            // If the provider has no data, the task ends at once; onDataUpdated posts it again
            // later.
            if (mProvider.isDataAvailable()) {
                mSleep = CACHING_INTERVAL;
                try {
                    // Runs until an InterruptedException from wait or sleep ends the task.
                    for (;;) {
                        int count = mProvider.getCount();
                        synchronized (mTraverseLock) {
                            // Wait until there is something left to cache
                            while (mNbrCached >= count || mMemoryCache.isFull()) {
                                mTraverseLock.wait();
                                count = mProvider.getCount();
                            }
                        }
                        int l;
                        synchronized (mTraverseLock) {
                            // Clamps after the cursor shrank: with count 5 and mLow 8, the
                            // downward scan resumes at 4.
                            if (mLow >= count) {
                                mLow = count - 1;
                            }
                            l = mLow;
                        }
                        // Once mLow reaches -1 the downward side is finished and only the upward
                        // side continues.
                        if (!mMemoryCache.isFull() && l >= 0) {
                            if (addToCache(l)) {
                                synchronized (mTraverseLock) {
                                    mNbrCached++;
                                }
                                resetSleep();
                            } else {
                                increaseSleep();
                            }
                            synchronized (mTraverseLock) {
                                // Moves the window only if setStartIndex did not reset it while
                                // the preview was loading.
                                if (l == mLow) {
                                    mLow--;
                                }
                            }
                        }
                        sleep();
                        int h;
                        synchronized (mTraverseLock) {
                            // A negative start index leaves mHigh below 0, so it is lifted to the
                            // first item.
                            if (mHigh < 0) {
                                mHigh = 0;
                            }
                            h = mHigh;
                        }
                        // The upward side stops at the last item, count - 1.
                        if (!mMemoryCache.isFull() && h < count) {
                            if (addToCache(h)) {
                                synchronized (mTraverseLock) {
                                    mNbrCached++;
                                }
                                resetSleep();
                            } else {
                                increaseSleep();
                            }
                            synchronized (mTraverseLock) {
                                if (h == mHigh) {
                                    mHigh++;
                                }
                            }
                        }
                        sleep();
                    }
                } catch (InterruptedException ie) {
                }
            }
        }

        protected void sleep() throws InterruptedException {
            Thread.sleep(mSleep);
        }

        protected void increaseSleep() {
            // Doubles the delay and clamps it between 500 and 4000 ms.
            mSleep *= 2;
            if (mSleep < MIN_FAILED_INTERVAL) {
                mSleep = MIN_FAILED_INTERVAL;
            } else if (mSleep > MAX_FAILED_INTERVAL) {
                mSleep = MAX_FAILED_INTERVAL;
            }
        }

        protected void resetSleep() {
            mSleep = CACHING_INTERVAL;
        }
    }
}
