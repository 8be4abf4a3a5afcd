/*
 * Loads thumbnails and action icons on a shared Worker and reports each result to registered
 * listeners. loadThumbnail and loadIcon create a ThumbnailTask, record it in mThumbnailTasks under
 * its data index or action id, and post it to the worker or the main thread, all while holding the
 * mWorker lock. When it runs, a task either decodes an icon resource or asks the provider for the
 * ThumbnailInfo. It then tries the preview path (compressed memory cache, then file cache) and the
 * full path (MediaStore). Any result goes through the optional composer. onFinish either notifies
 * listeners or, if the task was canceled, returns the bitmap to the composer, and it always
 * removes the task's map entry. The provider, caches, composer and resource ids come from setters
 * and must be in place before tasks run, because tasks read them directly.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.sonyericsson.advancedwidget.photo.provider.ActionThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ImageThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfoCursorProvider;
import com.sonyericsson.advancedwidget.photo.provider.VideoThumbnailInfo;
import com.sonyericsson.uicomponents.util.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a thumbnail for the specified ThumbnailInfo. It will save that
 * thumbnail with the specified preview id in the file cache if one is set.
 */
public class ThumbnailLoader {
    /**
     * Quality values for requests and results; a task with quality NONE or ANY takes both the
     * preview and the full branch in onExecute.
     */
    public static final int NONE = -1;

    /**
     * ANY tries the preview first and falls back to the full MediaStore thumbnail if no preview is
     * found.
     */
    public static final int ANY = 0;

    /**
     * PREVIEW reads only the compressed memory cache and the file cache, so a preview miss ends in
     * the failed bitmap.
     */
    public static final int PREVIEW = 1;

    /**
     * FULL skips the preview caches and always decodes through the MediaStore.
     */
    public static final int FULL = 2;
    protected static final boolean DEVELOPER_MODE = false;

    /**
     * Debug information tag.
     */
    protected static final String TAG = ThumbnailLoader.class
            .getSimpleName();

    /**
     * Thumbnail icon sizes. Default or small
     */
    public static final int ICON_SIZE_DEFAULT = 0;
    /**
     * setIconSize accepts only ICON_SIZE_DEFAULT and ICON_SIZE_SMALL, which select between the
     * paired percentages below.
     */
    public static final int ICON_SIZE_SMALL = 1;

    /**
     * Composition icon size in percentage.
     */
    public static final float ICON_SIZE_PERCENTAGE =0.45f;
    /**
     * getIconSize returns one of these two fractions, and loadIcon passes it to
     * createIconComposition.
     */
    public static final float ICON_SIZE_PERCENTAGE_SMALL =0.30f;
    
    /**
     * composeThumbnailBitmap picks the fraction for the video play overlay from the current static
     * icon size.
     */
    public static final float PLAY_ICON_SIZE_PERCENTAGE = 0.45f;
    public static final float PLAY_ICON_SIZE_PERCENTAGE_SMALL = 0.30f;

    /**
     * The current theme icon size
     */
    private static int sIconSize = ICON_SIZE_DEFAULT;
    
    /**
     * Composition icon black background size (ratio sensitive).
     */
    public static final int ICON_COMPOSITION_WIDTH = 400;

    /**
     * Composition icon black background size (ratio sensitive).
     */
    public static final int ICON_COMPOSITION_HEIGHT = 300;

    /**
     * The interface for listening to when a thumbnail has been loaded.
     */
    public interface Listener {

        /**
         * Called when a thumbnail has been loaded.
         *
         * @param itemIndex The item index in the application that wants the
         *            thumbnail, this value is the same as the value passed to
         *            one of the loadX methods.
         * @param dataIndex The data index in the data provider for the thumbnail.
         * @param thumbnailInfo The thumbnail info for the loaded thumbnail.
         * @param thumbnailBitmap The loaded thumbnail bitmap or a substitute bitmap.
         * @param successful <code>true</code> if the thumbnail loading was
         *            successful, <code>false</code> if a substitute bitmap was
         *            returned.
         */
        void onThumbnailLoaded(int itemIndex, int dataIndex, ThumbnailInfo thumbnailInfo,
                ThumbnailBitmap thumbnailBitmap, boolean successful);

    }

    /**
     * Worker task of loading one thumbnail.
     */
    protected class ThumbnailTask extends Worker.Task {
        /**
         * Also used as the Worker task id and as the key in mThumbnailTasks; for icon tasks it
         * holds the action id.
         */
        protected final int mRequestedDataIndex;
        /**
         * Never read during loading; it is only handed back to listeners so they can place the
         * result.
         */
        protected final int mTargetItemIndex;
        /**
         * Results written by onExecute and read by onFinish, which is why they are plain fields
         * and not locals.
         */
        protected ThumbnailInfo mThumbnailInfo;
        protected ThumbnailBitmap mThumbnailBitmap;
        /**
         * Starts true on every run and is cleared only when the failed bitmap replaces a missing
         * thumbnail.
         */
        protected boolean mSuccessful;
        /**
         * For icon tasks this is NONE, which onExecute ignores because the icon branch never checks
         * quality.
         */
        protected int mRequestedQuality;
        /**
         * A value of 0 (the default from the three-argument constructor) marks a thumbnail task,
         * so resource id 0 can never be requested as an icon.
         */
        protected int mRequestedIcon;

        /**
         * Constructor.
         *
         * @param targetItemIndex The items current index in the application.
         * @param requestedDataIndex The data index of the requested item.
         * @param quality The requested quality of the thumbnail bitmap.
         */
        public ThumbnailTask(int targetItemIndex, int requestedDataIndex, int quality) {
            mTargetItemIndex = targetItemIndex;
            mRequestedDataIndex = requestedDataIndex;
            mRequestedQuality = quality;
            // The Worker identity of the task is its data index, the same key that cancelThumbnail
            // uses.
            setId(mRequestedDataIndex);
        }

        /**
         * Constructor.
         *
         * @param targetItemIndex The items current index in the application.
         * @param requestedDataIndex The data index of the requested item.
         * @param icon The requested icon.
         * @param quality The requested quality of the thumbnail bitmap.
         */
        public ThumbnailTask(int targetItemIndex, int requestedDataIndex, int icon, int quality) {
            this(targetItemIndex, requestedDataIndex, quality);
            mRequestedIcon = icon;
        }

        @Override
        public void onExecute() {
            // Set before the cancel check, so a canceled run leaves it true; this has no effect
            // because onFinish does not notify listeners for canceled tasks.
            mSuccessful = true;
            if (isCanceled()) {
                return;
            }
            // Icon branch: the result is the decoded resource wrapped with an ActionThumbnailInfo
            // carrying the action id, and it is always reported as successful.
            if (mRequestedIcon != 0) {
                mThumbnailBitmap = loadIcon(mRequestedIcon);
                mThumbnailInfo = new ActionThumbnailInfo(mRequestedDataIndex);
            } else {
                // A null item from the provider skips loading and falls through to the failed
                // bitmap below.
                ThumbnailInfo thumbnailInfo = mProvider.getItem(mRequestedDataIndex);
                if (thumbnailInfo != null) {
                    mThumbnailInfo = thumbnailInfo;
                    ThumbnailBitmap thumbnailBitmap = null;
                    // First try to load the preview from the compressed cache or file cache. If that fails,
                    // try to load the full thumbnail.
                    if (mRequestedQuality != FULL) {
                        // Example: with quality ANY (0) the preview is tried first; with FULL (2)
                        // it is skipped.
                        thumbnailBitmap = loadThumbnailBitmap(mContext, thumbnailInfo, PREVIEW);
                    }
                    // Full load runs only if the preview failed or was skipped and the request is
                    // not PREVIEW-only; for example, ANY with an uncached preview reaches this
                    // line.
                    if (thumbnailBitmap == null && mRequestedQuality != PREVIEW) {
                        thumbnailBitmap = loadThumbnailBitmap(mContext, thumbnailInfo, FULL);
                        if (thumbnailBitmap != null) {
                            // The full bitmap is saved under the preview id only when no file
                            // exists, so later PREVIEW or ANY requests for this item can load it
                            // from the file cache.
                            int previewId = thumbnailInfo.getPreviewId();
                            if (mFileCache != null && !mFileCache.existsFile(previewId)) {
                                // No stored preview yet -> store new preview in cache
                                mFileCache.save(previewId, thumbnailBitmap.getBitmap());
                            }
                        }
                    }
                    // Second cancel check after the slow loading steps, which avoids composing a
                    // bitmap that no listener will receive.
                    if (isCanceled()) {
                        return;
                    }
                    if (thumbnailBitmap != null) {
                        mThumbnailBitmap = composeThumbnailBitmap(thumbnailBitmap,
                                thumbnailInfo);
                    }
                }
                // Covers both a null ThumbnailInfo and a failed load; in both cases listeners get
                // the failed resource with successful set to false.
                if (mThumbnailBitmap == null) {
                    mThumbnailBitmap = loadIcon(mFailedResource);
                    mSuccessful = false;
                }
            }
        }

        /**
         * Without a composer, returns the loaded bitmap unchanged. Otherwise it draws the
         * thumbnail into a bitmap from the composer: images use their orientation and may get a
         * burst overlay, and every other type gets orientation 0 and the play icon. The source
         * quality is then copied onto the result.
         */
        private ThumbnailBitmap composeThumbnailBitmap(ThumbnailBitmap thumbnailBitmap,
                ThumbnailInfo thumbnailInfo) {
            ThumbnailBitmap composedThumbnailBitmap = thumbnailBitmap;
            if (mThumbnailBitmapComposer != null) {
                Bitmap bitmap = mThumbnailBitmapComposer.obtainBitmap();
                if (thumbnailInfo instanceof ImageThumbnailInfo) {
                    int orientation = ((ImageThumbnailInfo) thumbnailInfo)
                            .getOrientation();
                    composedThumbnailBitmap = mThumbnailBitmapComposer
                            .createThumbnailComposition(
                                    thumbnailBitmap.getBitmap(),
                                    thumbnailBitmap.getFullWidth(),
                                    thumbnailBitmap.getFullHeight(),
                                    orientation,
                                    bitmap,
                                    null);
                    // Burst images get the burst icon at the left bottom at a fixed 0.3 size,
                    // independent of the icon size setting.
                    if (((ImageThumbnailInfo) thumbnailInfo).isBurst()) {
                        // Overlay icons are decoded lazily on first use and kept in loader fields
                        // so later tasks reuse them.
                        if (mBurstIcon == null) {
                            mBurstIcon = BitmapFactory.decodeResource(
                                    mContext.getResources(),
                                    mBurstIconResource);
                        }
                        mThumbnailBitmapComposer.composeIconLeftBottom(
                                mBurstIcon, 0.3f,
                                composedThumbnailBitmap, null);
                    }
                } else {
                    composedThumbnailBitmap = mThumbnailBitmapComposer
                            .createThumbnailComposition(
                                    thumbnailBitmap.getBitmap(),
                                    thumbnailBitmap.getFullWidth(),
                                    thumbnailBitmap.getFullHeight(),
                                    0,
                                    bitmap,
                                    null);
                    // cleanup clears mVideoIcon, and this check decodes it again on the next video
                    // that is composed.
                    if (mVideoIcon == null) {
                        mVideoIcon = BitmapFactory.decodeResource(
                                mContext.getResources(),
                                mVideoIconResource);
                    }
                    // Example: after setIconSize(ICON_SIZE_SMALL) the play icon is composed at
                    // 0.30 instead of 0.45.
                    float sizePercentage = sIconSize == ICON_SIZE_DEFAULT ? PLAY_ICON_SIZE_PERCENTAGE : PLAY_ICON_SIZE_PERCENTAGE_SMALL;
                    mThumbnailBitmapComposer.composeIcon(mVideoIcon,
                            sizePercentage,
                            composedThumbnailBitmap,
                            null);
                }
                // Keeps PREVIEW or FULL on the composed result, so listeners can tell which path
                // produced it.
                composedThumbnailBitmap.setQuality(thumbnailBitmap
                        .getQuality());
            }
            return composedThumbnailBitmap;
        }


        /**
         * Load an icon for the current action.
         * 
         * @param iconResource The icon resource to load
         * @return The icon, composed if a composer is set.
         */
        protected ThumbnailBitmap loadIcon(int iconResource) {
            // Decodes the resource and, when a composer is set, places it at getIconSize() of a
            // 400 by 300 composition drawn into a bitmap from the composer; otherwise it wraps the
            // raw bitmap.
            Bitmap bitmap = BitmapFactory.decodeResource(
                    mContext.getResources(), iconResource);
            ThumbnailBitmap icon;
            if (mThumbnailBitmapComposer != null) {
                icon = mThumbnailBitmapComposer.createIconComposition(
                        bitmap,
                        getIconSize(),
                        ICON_COMPOSITION_WIDTH,
                        ICON_COMPOSITION_HEIGHT,
                        mThumbnailBitmapComposer.obtainBitmap(),
                        null);
            } else {
                icon = new ThumbnailBitmap(bitmap);
            }
            return icon;
        }

        /**
         * Runs after onExecute; notification and map cleanup depend on whether the task was
         * canceled in the meantime.
         */
        @Override
        public void onFinish() {
            if (isCanceled()) {
                if (mThumbnailBitmapComposer != null && mThumbnailBitmap != null) {
                    // A canceled result is never delivered, so its bitmap is handed back to the
                    // composer that supplied it.
                    mThumbnailBitmapComposer.releaseBitmap(mThumbnailBitmap.getBitmap());
                }
            } else {
                // Listeners are called while the list lock is held, so addListener, removeListener
                // and clearListeners wait until every callback has returned.
                synchronized(mListeners) {
                    int nbrListeners = mListeners.size();
                    for (int i = 0; i < nbrListeners; i++) {
                        mListeners.get(i).onThumbnailLoaded(mTargetItemIndex, mRequestedDataIndex,
                            mThumbnailInfo, mThumbnailBitmap, mSuccessful);
                    }
                }
            }
            // Uses the mWorker lock, the same one held by loadThumbnail and cancelThumbnail, so
            // the map is not changed concurrently. A newer task for the same index keeps its entry.
            synchronized(mWorker) {
                if (mThumbnailTasks.get(mRequestedDataIndex) == this) {
                    mThumbnailTasks.remove(mRequestedDataIndex);
                }
            }
        }

    }

    protected final Context mContext;
    protected final Worker mWorker;
    protected final List<Listener> mListeners;
    /**
     * Maps a data index or action id to its most recently posted task; a new request for the same
     * key replaces the previous entry.
     */
    protected final SparseArray<ThumbnailTask> mThumbnailTasks;
    protected ThumbnailBitmapComposer mThumbnailBitmapComposer;
    /**
     * Each cache may be null; loading and saving then skip that tier.
     */
    protected ThumbnailPreviewFileCache mFileCache;
    protected ThumbnailPreviewMemoryCache mCompressedMemoryCache;
    protected ThumbnailInfoCursorProvider mProvider;
    /**
     * Resource ids default to 0 until their setters are called.
     */
    protected int mFailedResource;
    protected int mVideoIconResource;
    protected int mBurstIconResource;
    /**
     * Decoded lazily from the resource ids by composeThumbnailBitmap.
     */
    protected Bitmap mVideoIcon;
    protected Bitmap mBurstIcon;

    /**
     * Constructor.
     *
     * @param context The context to load the thumbnails in.
     * @param worker the worker thread to be used.
     */
    public ThumbnailLoader(Context context, Worker worker) {
        mContext = context;
        mWorker = worker;
        mListeners = new ArrayList<Listener>();
        mThumbnailTasks = new SparseArray<ThumbnailTask>();
    }

    /**
     * Set the thumbnail provider.
     *
     * @param provider The thumbnail provider.
     */
    public void setProvider(ThumbnailInfoCursorProvider provider) {
        mProvider = provider;
    }

    /**
     * Set the cache file.
     *
     * @param fileCache The cache file.
     */
    public void setFileCache(ThumbnailPreviewFileCache fileCache) {
        // A null file cache disables both the preview file lookup and the saving of new previews
        // after full loads.
        mFileCache = fileCache;
    }

    /**
     * Sets the compressed (Preview) memory cache.
     *
     * @param compressedMemoryCache The preview memory cache.
     */
    public void setMemoryCache(ThumbnailPreviewMemoryCache compressedMemoryCache) {
        mCompressedMemoryCache = compressedMemoryCache;
    }

    /**
     * Sets the thumbnail bitmap composer.
     *
     * @param thumbnailBitmapComposer The thumbnail bitmap composer.
     */
    public void setThumbnailBitmapComposer(
            ThumbnailBitmapComposer thumbnailBitmapComposer) {
        // A null composer makes tasks return raw decoded bitmaps and icons.
        mThumbnailBitmapComposer = thumbnailBitmapComposer;
    }

    /**
     * Set the resource ID for the failed thumbnail bitmap. The bitmap is shown
     * when a thumbnail or preview could not be loaded.
     *
     * @param failedResourceId The resource ID of the failed thumbnail bitmap.
     */
    public void setFailedResource(int failedResourceId) {
        mFailedResource = failedResourceId;
    }

    /**
     * Set the resource ID for the video icon bitmap.
     *
     * @param videoIconResourceId The resource ID of the video icon bitmap.
     */
    public void setVideoIconResource(int videoIconResourceId) {
        mVideoIconResource = videoIconResourceId;
    }

    /**
     * Set the resource ID for the burst icon bitmap.
     *
     * @param burstIconResourceId The resource ID of the burst icon bitmap.
     */
    public void setBurstIconResource(int burstIconResourceId) {
        mBurstIconResource = burstIconResourceId;
    }

    /**
     * Loads a thumbnail with the specified quality and priority.
     *
     * @param targetItemIndex The items current index in the application.
     * @param requestedDataIndex The data index of the requested item.
     * @param quality The requested quality, also used as (negated) priority.
     * @param backgroundThread true to load on the worker thread, false to load on the main thread.
     */
    public void loadThumbnail(int targetItemIndex, int requestedDataIndex,
            int quality,
            boolean backgroundThread) {
        // Creating the task, recording it and posting it under one lock keeps mThumbnailTasks
        // consistent with cancelThumbnail and onFinish.
        synchronized (mWorker) {
            ThumbnailTask thumbnailTask = new ThumbnailTask(
                    targetItemIndex, requestedDataIndex, quality);
            mThumbnailTasks.put(requestedDataIndex, thumbnailTask);
            if (backgroundThread) {
                // The priority is the negated quality: FULL posts at -2, PREVIEW at -1 and ANY at
                // 0.
                mWorker.post(thumbnailTask, -quality);
            } else {
                mWorker.postOnMainThread(thumbnailTask, -quality);
            }
        }
    }

    /**
     * Loads an icon.
     *
     * @param targetItemIndex The items current index in the application.
     * @param actionId The id of the action the icon belongs to.
     * @param iconResourceId The resource id of the icon
     * @param backgroundThread true to load on the worker thread, false to load on the main thread.
     */
    public void loadIcon(int targetItemIndex, int actionId,
            int iconResourceId,
            boolean backgroundThread) {
        synchronized (mWorker) {
            ThumbnailTask thumbnailTask = new ThumbnailTask(
                    targetItemIndex, actionId, iconResourceId, NONE);
            mThumbnailTasks.put(actionId, thumbnailTask);
            if (backgroundThread) {
                // Icon tasks are posted without an explicit priority.
                mWorker.post(thumbnailTask);
            } else {
                mWorker.postOnMainThread(thumbnailTask);
            }
        }
    }

    /**
     * Cancel loading a certain thumbnail.
     *
     * @param index The index of the thumbnail to cancel.
     */
    public void cancelThumbnail(int index) {
        synchronized(mWorker) {
            // Only a task still recorded in the map is canceled; an index that has already
            // finished or was never posted is ignored.
            ThumbnailTask thumbnailTask = mThumbnailTasks.get(index);
            if (thumbnailTask != null) {
                mThumbnailTasks.remove(index);
                mWorker.cancel(thumbnailTask);
            }
        }
    }

    /**
     * Cancel all loading thumbnails.
     */
    public void cancelAllThumbnails() {
        synchronized(mWorker) {
            // mThumbnailTasks is not cleared here.
            mWorker.cancelAll();
        }
    }

    /**
     * Returns the current loading queue size.
     * @return The queue size.
     */
    public int getQueueSize() {
        // Read under the same lock that guards posting, so the value reflects completed load
        // calls.
        synchronized(mWorker) {
            return mWorker.getQueueSize();
        }
    }

    /**
     * Returns true if the loading queue is empty.
     * @return true if the queue is empty.
     */
    public boolean isQueueEmpty() {
        synchronized(mWorker) {
            return mWorker.isQueueEmpty();
        }
    }

    /**
     * Clean up loader resources.
     */
    public void cleanup() {
        // TODO: Clean up icons also?
        mVideoIcon = null;
    }

    /**
     * Adds a listener for listening to when thumbnails get loaded.
     *
     * @param listener The listener to be added.
     */
    public void addListener(Listener listener) {
        // Shares the mListeners lock with onFinish, so the list is never changed during a
        // notification loop.
        synchronized(mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a listener for listening to when thumbnails get loaded.
     *
     * @param listener The listener to be removed.
     */
    public void removeListener(Listener listener) {
        synchronized(mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Clears any registered listener.
     */
    public void clearListeners() {
        synchronized(mListeners) {
            mListeners.clear();
        }
    }

    /**
     * Load the thumbnail bitmap for the specified thumbnail info. To load the bitmap, the method
     * will first search the compressed memory cache, and thereafter the compressed file cache. If
     * the thumnbail fails to be found there, it was not generated and cached and the method will
     * try to generate the bitmap from the MediaStore. If that also fails, it will return null.
     *
     * @param context The current context.
     * @param thumbnailInfo The thumbnail info about the thumbnail.
     * @param quality The requested quality, see ThumbnailLoader.PREVIEW and
     *            ThumbnailLoader.FULL
     *
     * @return The thumbnail bitmap or null if it fails.
     */
    protected ThumbnailBitmap loadThumbnailBitmap(Context context, ThumbnailInfo thumbnailInfo, int quality) {
        // Passes null options, so MediaStore decoding uses its defaults.
        return loadThumbnailBitmap(context, thumbnailInfo, quality, null);
    }

    /**
     * Load the thumbnail bitmap for the specified thumbnail info. To load the bitmap, the method
     * will first search the compressed memory cache, and thereafter the compressed file cache. If
     * the thumnbail fails to be found there, it was not generated and cached and the method will
     * try to generate the bitmap from the MediaStore. If that also fails, it will return null.
     *
     * @param context The current context.
     * @param thumbnailInfo The thumbnail info about the thumbnail.
     * @param quality The requested quality, see ThumbnailLoader.PREVIEW and
     *            ThumbnailLoader.FULL
     * @param options The decoding options used when loading from the MediaStore.
     *
     * @return The thumbnail bitmap or null if it fails.
     */
    protected ThumbnailBitmap loadThumbnailBitmap(Context context, ThumbnailInfo thumbnailInfo, int quality,
            BitmapFactory.Options options) {
        // PREVIEW reads the caches; any other quality value decodes from the MediaStore.
        ThumbnailBitmap thumbnailBitmap = null;
        if (quality == ThumbnailLoader.PREVIEW) {
            ThumbnailBitmapCompressed thumbnailBitmapCompressed = null;
            if (mCompressedMemoryCache != null) {
                // The memory cache is keyed by preview id and must hold ThumbnailBitmapCompressed
                // values for this cast to succeed.
                thumbnailBitmapCompressed = (ThumbnailBitmapCompressed) mCompressedMemoryCache
                        .get(thumbnailInfo.getPreviewId());
            }
            if (thumbnailBitmapCompressed != null) {
                // Decodes the compressed bytes; if decoding returns null, the file cache is tried
                // next.
                Bitmap bitmap = BitmapFactory.decodeByteArray(
                        thumbnailBitmapCompressed.getData(), 0,
                        thumbnailBitmapCompressed.getData().length);
                if (bitmap != null) {
                    // The full dimensions come from the compressed record, not from the decoded
                    // preview, so the composer sees the original size.
                    thumbnailBitmap = new ThumbnailBitmap(bitmap,
                            thumbnailBitmapCompressed.getFullWidth(),
                            thumbnailBitmapCompressed.getFullHeight(),
                            ThumbnailLoader.PREVIEW);
                }
            }
            if (thumbnailBitmap == null) {
                if (mFileCache != null) {
                    // Reached on a memory miss or a failed decode; the file cache result is
                    // returned as is.
                    thumbnailBitmap = mFileCache.load(
                            thumbnailInfo.getPreviewId(), true);
                }
            }
        } else {
            Bitmap bitmap = loadBitmap(context, thumbnailInfo, options);
            if (bitmap != null) {
                // For MediaStore bitmaps the full size is simply the decoded bitmap size.
                thumbnailBitmap = new ThumbnailBitmap(bitmap, bitmap.getWidth(),
                        bitmap.getHeight(), ThumbnailLoader.FULL);
            }
        }
        return thumbnailBitmap;
    }

    /**
     * Load a bitmap from the MediaStore. The method checks whether the
     * thumnbailInfo is an image or video and loads it thereafter.
     *
     * @param context The current context.
     * @param thumbnailInfo The thumbnail info about the thumbnail.
     * @param options The decoding options.
     *
     * @return The created bitmap or null if it fails to be created.
     */
    public static Bitmap loadBitmap(Context context, ThumbnailInfo thumbnailInfo, BitmapFactory.Options options) {
        // VideoThumbnailInfo uses the video thumbnail table and every other info type the image
        // table, both at MINI_KIND. Any Throwable, including decoding errors, is swallowed and
        // turns into a null return.
        Bitmap bitmap = null;
        try {
            if (thumbnailInfo instanceof VideoThumbnailInfo) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                        context.getContentResolver(),
                        thumbnailInfo.getDataId(),
                        MediaStore.Video.Thumbnails.MINI_KIND,
                        options);
            } else {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        context.getContentResolver(),
                        thumbnailInfo.getDataId(),
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        options);
            }
        } catch (Throwable throwable) {
        }
        return bitmap;
    }

    /**
     * Set the icon size.
     *
     * @param size ICON_SIZE_DEFAULT or ICON_SIZE_SMALL; other values are ignored.
     */
    public static void setIconSize(int size) {
        // The setting is static and shared by every loader. Example: setIconSize(5) is ignored and
        // the previous size stays.
        if (size == ICON_SIZE_DEFAULT || size == ICON_SIZE_SMALL) {
            sIconSize = size;
        }
    }

    /**
     * Get the current composition icon size in percent.
     *
     * @return The percent size.
     */
    public static float getIconSize() {
        // Maps the stored size to 0.45 for default or 0.30 for small.
        return sIconSize == ICON_SIZE_DEFAULT ? ICON_SIZE_PERCENTAGE
                : ICON_SIZE_PERCENTAGE_SMALL;
    }
}
