/*
 * Immutable thumbnail entry for an image row, adding orientation, a burst flag and a bucket ID to
 * the ID and path kept by ThumbnailInfo. ThumbnailInfoCursorProvider builds these from MediaStore
 * rows. The burst flag and bucket ID come from the cursor only when the extended SemcMediaStore
 * columns are present.
 */
package com.sonyericsson.advancedwidget.photo.provider;

public class ImageThumbnailInfo extends ThumbnailInfo {

    /**
     * Portrait orientation.
     * 
     * @see #getOrientation()
     */
    public static final int ORIENTATION_PORTRAIT = 0;

    /**
     * Landscape orientation.
     * 
     * @see #getOrientation()
     */
    public static final int ORIENTATION_LANDSCAPE = 90;

    /**
     * Upside down portrait orientation.
     * 
     * @see #getOrientation()
     */
    public static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 180;

    /**
     * Upside down landscape orientation.
     * 
     * @see #getOrientation()
     */
    public static final int ORIENTATION_LANDSCAPE_UPSIDE_DOWN = 270;

    /**
     * Rotation in degrees taken from the MediaStore orientation column; the ORIENTATION_ constants
     * name the four expected values.
     */
    private final int mOrientation;

    // SemcColumns related variables
    private final boolean mIsBurst;

    /**
     * Set to -1 by the cursor provider when the extended store is absent, otherwise read from the
     * bucket ID column.
     */
    private final int mBucketId;


    /**
     * Values are stored as given, without any range checks.
     */
    public ImageThumbnailInfo(long id, String path, int orientation, boolean isBurst, int bucketId) {
        super(id, path);
        mOrientation = orientation;
        mIsBurst = isBurst;
        mBucketId = bucketId;
    }

    /**
     * Get the orientation of the thumbnail in degrees.
     * 
     * @return The orientation of the thumbnail, should be one of {@link #ORIENTATION_PORTRAIT},
     *         {@link #ORIENTATION_LANDSCAPE}, {@link #ORIENTATION_PORTRAIT_UPSIDE_DOWN} or
     *         {@link #ORIENTATION_LANDSCAPE_UPSIDE_DOWN}.
     * 
     * @see #ORIENTATION_PORTRAIT
     * @see #ORIENTATION_LANDSCAPE
     * @see #ORIENTATION_PORTRAIT_UPSIDE_DOWN
     * @see #ORIENTATION_LANDSCAPE_UPSIDE_DOWN
     */
    public int getOrientation() {
        return mOrientation;
    }

    /**
     * True if this item is a burst item.
     * 
     * @return true if this item is to be considered as belonging to a burst.
     */
    public boolean isBurst() {
        return mIsBurst;
    }

    /**
     * The burst item bucket id. Will be -1 if no bucket id was provided.
     * 
     * @return The bucket id.
     */
    public int getBucketId() {
        return mBucketId;
    }

    @Override
    public String toString() {
        return ImageThumbnailInfo.class.getSimpleName() + " [id: " + getDataId() + ", orientation: "
                + getOrientation() + ", path: " + getPath() + ", isBurst: " + isBurst()
                + ", bucketId: " + getBucketId() + "]";
    }
}
