/*
 * Base record for one item in the thumbnail list, holding a data-set ID, a file path and a time
 * stamp; subclasses add image, video or action details. getPreviewId derives a cached identifier
 * from the path and time stamp, so both should be set before its first call. The NOT_READY,
 * PREVIEW_READY and THUMBNAIL_READY constants name loading states, but nothing here stores them.
 */
package com.sonyericsson.advancedwidget.photo.provider;

public abstract class ThumbnailInfo {

    /**
     * 
     * The thumbnail is not ready.
     */
    public static final int NOT_READY = 0;

    /**
     * An preview is ready.
     * <p>
     * A preview is data that has been read but not processed. It could be a compressed data stream
     * like a JPEG of a video file, or a {@link Bitmap}.
     */
    public static final int PREVIEW_READY = 1;

    /**
     * A thumbnail is ready.
     * <p>
     * A thumbnail is data that has been read and processed. It could be a {@link Bitmap} like the
     * one returned by {@link MediaStore.Images.Thumbnails#getThumbnail} or
     * {@link MediaStore.Video.Thumbnails#getThumbnail}.
     */
    public static final int THUMBNAIL_READY = 2;

    /**
     * Holds the cursor row _ID for media items, or the action ID for actions.
     */
    private long mDataId;

    private String mPath;

    /**
     * Computed lazily; 0 means not yet computed.
     */
    private int mPreviewId;

    private long mTimeStamp;

    /**
     * Create empty thumbnail.
     */
    public ThumbnailInfo() {
        // Empty super constructor
    }

    /**
     * Create thumbnail with the given ID and path.
     * 
     * @param dataId The data set ID of the thumbnail.
     * @param path The path to the thumbnail item's data.
     * 
     * @see #setDataId(long)
     */
    public ThumbnailInfo(final long dataId, final String path) {
        setDataId(dataId);
        setPath(path);
    }

    /**
     * Set the data set ID of this thumbnail.
     * 
     * @param id The new ID.
     * 
     * @see #getDataId()
     */
    public void setDataId(long id) {
        mDataId = id;
    }

    /**
     * Get the data set ID of this thumbnail.
     * 
     * @return The thumbnail ID.
     * 
     * @see #setDataId(long)
     */
    public long getDataId() {
        return mDataId;
    }

    /**
     * Get the identifier for the image currently present in the preview.
     * 
     * @return The preview ID

     */
    public int getPreviewId() {
        // Zero doubles as the not-computed marker, so a hash that happens to be 0 is recomputed on
        // every call. A value once cached is kept even if the path or time stamp changes later.
        if (mPreviewId == 0) {
            // String concatenation turns a null path into the text null; for example, path /a.jpg
            // with time stamp 5 hashes the string /a.jpg5.
            mPreviewId = (mPath + mTimeStamp).hashCode();
        }
        return mPreviewId;
    }

    /**
     * Set the the path for the thumbnail item's data.
     *
     * @param path The new path.
     *
     * @see #getPath()
     */
    public void setPath(String path) {
        mPath = path;
    }

    /**
     * Get the path to the thumbnail item's data.
     *
     * @return The path or null if not set.
     *
     * @see #setPath(String)
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Set the time stamp of this thumbnail info.
     *
     * @param timeStamp The new time stamp.
     *
     * @see #getTimeStamp()
     */
    public void setTimeStamp(long timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    /**
     * Get the time stamp of this thumbnail info.
     *
     * @return The time stamp.
     *
     * @see #setTimeStamp(long)
     */
    public long getTimeStamp() {
        return mTimeStamp;
    }
}
