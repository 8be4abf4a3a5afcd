/*
 * Thumbnail entry for a video row, adding the MIME type read from the cursor to the ID and path
 * kept by ThumbnailInfo.
 */
package com.sonyericsson.advancedwidget.photo.provider;

public class VideoThumbnailInfo extends ThumbnailInfo {

    private final String mMimeType;

    /**
     * Create thumbnail with the given ID and path.
     * 
     * @param id The data set ID of the thumbnail.
     * @param data The path to the thumbnail item's data.
     * @param mimeType The video mime type.
     */
    public VideoThumbnailInfo(final long id, final String data, final String mimeType) {
        super(id, data);
        // Stored as read from the cursor, so it is null when that column is empty.
        mMimeType = mimeType;
    }

    /**
     * Gets the mime type for the thumbnail.
     * 
     * @return The mime type.
     */
    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public String toString() {
        return VideoThumbnailInfo.class.getSimpleName() + " [id: " + getDataId() + ", mime: "
                + getMimeType() + ", path: " + getPath() + "]";
    }
}
