/*
 * Carries encoded image bytes with the content's full size and quality instead of a decoded
 * bitmap, so getBitmap returns null here.
 */
package com.sonyericsson.advancedwidget.photo.loader;

/**
 * Thumbnail Bitmap that maps a compressed data rather than a bitmap.
 */
class ThumbnailBitmapCompressed extends ThumbnailBitmap {

    private final byte[] mData;

    ThumbnailBitmapCompressed(byte[] data, int fullWidth, int fullHeight, int quality) {
        super(null, fullWidth, fullHeight, quality);
        mData = data;
    }

    byte[] getData() {
        return mData;
    }
}
