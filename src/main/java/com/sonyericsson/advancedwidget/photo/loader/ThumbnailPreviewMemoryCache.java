/*
 * An in-memory LRU cache of compressed thumbnails, keyed by an int hash and bounded by the total
 * bytes of their JPEG data. A HashMap holds the entries and a LinkedList holds the keys from least
 * to most recently used. get() moves a key to the tail, and put() evicts from the head while the
 * byte total is at or above the limit. Every method is synchronized on the instance.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Standard LRU cache for ThumbnailBitmapCompressed.
 */
public class ThumbnailPreviewMemoryCache {

    /**
     * Keys in use order: the head is the eviction candidate, and the tail was used last.
     */
    private final LinkedList<Integer> mAccessed;
    private final HashMap<Integer, ThumbnailBitmapCompressed> mCache;

    /**
     * The cache memory limit.
     */
    private final int mMaxCacheSize;

    /**
     * The current size of the cache.
     */
    private int mCacheSize;

    /**
     * Creates a new cache with the specified memory limit.
     */
    public ThumbnailPreviewMemoryCache(int maxCacheSize) {
        // No eviction happens here; the limit is enforced only when put() is called.
        mCache = new HashMap<Integer, ThumbnailBitmapCompressed>();
        mAccessed = new LinkedList<Integer>();
        mMaxCacheSize = maxCacheSize;
    }

    /**
     * Gets a cached entry and marks it as recently used.
     *
     * @param hash The cached hash.
     * @return The thumbnail bitmap, or null if not found.
     */
    public synchronized ThumbnailBitmap get(final int hash) {
        // Boxing the key makes LinkedList.remove(Object) remove it by value, not treat the int as
        // a list position.
        final Integer key = hash;
        final ThumbnailBitmap cached = mCache.get(key);
        if (cached != null) {
            // Moves the key to the tail so it is evicted last.
            mAccessed.remove(key);
            mAccessed.addLast(key);
        }
        return cached;
    }

    /**
     * Adds a ThumbnailBitmap to the cache. While the cache holds the maximum cache memory size
     * set at construction, the least recently used entries are removed to free up space.
     *
     * @param hash The hash to index the cached entry.
     * @param thumb The compressed bitmap.
     * @return The previously cached entry, if any, or null.
     */
    public synchronized ThumbnailBitmap put(final int hash, final ThumbnailBitmapCompressed thumb) {
        // Eviction runs before the new entry is added, so the total can exceed the limit by up to
        // the size of the entry just added.
        while (isFull()) {
            removeOldest();
        }
        final Integer key = hash;
        // A key put again moves to the tail instead of being listed twice.
        mAccessed.remove(key);
        mAccessed.addLast(key);
        final byte[] data = thumb != null ? thumb.getData() : null;
        if (data != null) {
            // Size counts only the compressed data bytes; null entries or null data add nothing.
            mCacheSize += data.length;
        }
        final ThumbnailBitmapCompressed prev = mCache.put(key, thumb);
        // Replacing a key subtracts the old entry's bytes, so the total counts only the new data.
        if (prev != null) {
            final byte[] prevData = prev.getData();
            if (prevData != null) {
                mCacheSize -= prevData.length;
            }
        }
        return prev;
    }

    /**
     * Tests if the specified hash is referenced in the cache.
     *
     * @param hash The hash to test.
     * @return True if the cache contains an entry for the hash.
     */
    public synchronized boolean contains(final int hash) {
        // A key mapped to a null entry counts as absent.
        return mCache.get(hash) != null;
    }

    /**
     * Remove a cached entry.
     *
     * @param hash The hash of the cached entry.
     * @return The removed entry.
     */
    public synchronized ThumbnailBitmap remove(final int hash) {
        // Boxed for the same reason as in get(), so the key is removed by value.
        final Integer key = hash;
        mAccessed.remove(key);
        final ThumbnailBitmapCompressed thumb = mCache.remove(key);
        if (thumb != null) {
            final byte[] data = thumb.getData();
            if (data != null) {
                mCacheSize -= data.length;
            }
        }
        return thumb;
    }

    /**
     * Removes the least recently used entry in the cache. This method does nothing if the cache
     * is empty.
     *
     * @return The removed entry, or null on failure.
     */
    public synchronized ThumbnailBitmap removeOldest() {
        ThumbnailBitmapCompressed thumb = null;
        if (!isEmpty()) {
            // The head of the use list is the least recently used key.
            final Integer hash = mAccessed.removeFirst();
            thumb = mCache.remove(hash);
            if (thumb != null) {
                final byte[] data = thumb.getData();
                if (data != null) {
                    mCacheSize -= data.length;
                }
            }
        }
        return thumb;
    }

    /**
     * Removes all entries from the cache.
     */
    public synchronized void clear() {
        mAccessed.clear();
        mCache.clear();
        // Resets the byte total along with the entries, so the limit again allows the full
        // capacity.
        mCacheSize = 0;
    }

    /**
     * Tests if the cache contains entries.
     *
     * @return True if the cache is empty.
     */
    public synchronized boolean isEmpty() {
        return mCache.isEmpty();
    }

    /**
     * Tests if the cache holds the maximum amount of data allowed by {@link #mMaxCacheSize}.
     *
     * @return True if the cache is full.
     */
    public synchronized boolean isFull() {
        // Compares stored JPEG bytes with the limit; an equal total already counts as full.
        return mCacheSize >= mMaxCacheSize;
    }
}
