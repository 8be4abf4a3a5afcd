/*
 * Holds a decoded bitmap together with the full width and height of the content it stands for,
 * which can differ from the bitmap's own size when the bitmap is a scaled or padded copy. A
 * quality level (NONE, ANY, PREVIEW or FULL) and a persistence flag travel with it. Both are
 * mutable, so a loader can update them after construction, while the bitmap and the full size stay
 * fixed. The single-argument constructor takes the full size from the bitmap itself and marks the
 * quality NONE.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import android.graphics.Bitmap;

/**
 * Bitmap associated with data sizes.
 */
public class ThumbnailBitmap {

    /**
     * 2nd level quality constant, no desired source quality before.
     */
    public static final int ANY = 0;

    /**
     * 2nd level quality constant, preview source quality before.
     */
    public static final int PREVIEW = 1;

    /**
     * 2nd level quality constant, full source quality before.
     */
    public static final int FULL = 2;

    /**
     * Negative quality constant, no quality at all.
     */
    public static final int NONE = -1;

    /**
     * May be null: the compressed subclass passes null here and keeps its content as bytes
     * instead.
     */
    private final Bitmap mBitmap;

    /**
     * Full content size, not necessarily the size of mBitmap; the composer stores its clamped
     * canvas size here even when the bitmap buffer is larger.
     */
    private final int mFullWidth, mFullHeight;

    private int mQuality;

    /**
     * Starts false until setBitmapPersistent is called, so a new instance counts as temporary
     * content that may be reused.
     */
    private boolean mBitmapPersistent;

    /**
     * Creates new ThumbnailBitmap with actual bitmap content.
     * 
     * @param bitmap The bitmap content.
     */
    public ThumbnailBitmap(Bitmap bitmap) {
        // Reads the size from bitmap, so a null bitmap throws here; null content needs the
        // four-argument constructor.
        this(bitmap, bitmap.getWidth(), bitmap.getHeight(), NONE);
    }

    /**
     * Creates new ThumbnailBitmap from actual bitmap content that may differ in size from headers.
     * 
     * @param bitmap The bitmap to be used as resized content.
     * @param fullWidth The actual full content width.
     * @param fullHeight The actual full content height.
     * @param quality The 2nd level quality or NONE if bitmap drawn was already loaded.
     */
    public ThumbnailBitmap(Bitmap bitmap, int fullWidth, int fullHeight, int quality) {
        mBitmap = bitmap;
        mFullWidth = fullWidth;
        mFullHeight = fullHeight;
        mQuality = quality;
    }

    /**
     * The actual bitmap (not compressed) without headers.
     * 
     * @return The bitmap.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Get the actual width of the full content.
     * 
     * @return The actual width of content.
     */
    public int getFullWidth() {
        return mFullWidth;
    }

    /**
     * Get the actual height of the full content.
     * 
     * @return The actual height of content.
     */
    public int getFullHeight() {
        return mFullHeight;
    }

    /**
     * Sets the bitmap's quality.
     * 
     * @param quality The quality level of this bitmap, with NONE marking non-source quality bitmaps.
     */
    public void setQuality(int quality) {
        mQuality = quality;
    }

    /**
     * Gets the quality of the bitmap.
     * 
     * @return The 2nd level quality ANY, PREVIEW or FULL, or NONE if not a source quality bitmap.
     */
    public int getQuality() {
        return mQuality;
    }

    /**
     * Marks this bitmap as persistent.
     * 
     * @param bitmapPersistent true if this bitmap holds any content that's necessary, else or if it
     *            is temporary and could be reused later.
     */
    public void setBitmapPersistent(boolean bitmapPersistent) {
        mBitmapPersistent = bitmapPersistent;
    }

    /**
     * Checks whether the content of this bitmap is persistent and should not be reused.
     * 
     * @return true if this bitmap holds any content that's necessary, else or if it is temporary
     *         and could be reused later.
     */
    public boolean isBitmapPersistent() {
        return mBitmapPersistent;
    }
}
