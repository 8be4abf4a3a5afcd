/*
 * An Image3d that draws a thumbnail bitmap and also carries its ThumbnailInfo and a data index.
 * Width and height come from the bitmap's full size times the current scaling, and onDraw builds
 * its own rotate-and-scale matrix when rotation is enabled, otherwise deferring to Image3d.
 * Setting a ThumbnailBitmap also passes its Bitmap, or null, to setBitmap. Without one, width and
 * height are 0.
 */
package com.sonyericsson.advancedwidget.photo;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;

import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmap;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfo;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.util.DataCoupler;

public class Thumbnail extends Image3d {
    private ThumbnailInfo mThumbnailInfo;
    private ThumbnailBitmap mThumbnailBitmap;
    private int mDataIndex;
    private final Rect mSourceRect = new Rect();


    /**
     * Will have an empty bitmap.
     */
    public Thumbnail() {
        this(null);
    }

    public Thumbnail(ThumbnailBitmap thumbnail) {
        setDataIndex(DataCoupler.NO_DATA);
        setThumbnailBitmap(thumbnail);
    }

    public void setThumbnailInfo(ThumbnailInfo info) {
        mThumbnailInfo = info;
    }

    public ThumbnailInfo getThumbnailInfo() {
        return mThumbnailInfo;
    }

    public void setThumbnailBitmap(ThumbnailBitmap thumbnail) {
        mThumbnailBitmap = thumbnail;
        setBitmap(thumbnail != null ? thumbnail.getBitmap() : null);
    }

    public ThumbnailBitmap getThumbnailBitmap() {
        return mThumbnailBitmap;
    }

    public void setDataIndex(int index) {
        mDataIndex = index;
    }

    public int getDataIndex() {
        return mDataIndex;
    }

    @Override
    public float getWidth() {
        return mThumbnailBitmap != null ? mThumbnailBitmap.getFullWidth() * mScalingX : 0;
    }

    @Override
    public float getHeight() {
        return mThumbnailBitmap != null ? mThumbnailBitmap.getFullHeight() * mScalingY : 0;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        if (mThumbnailBitmap != null) {
            if (mRotationEnabled) {
                // Saving and restoring the camera keeps each frame's rotation from accumulating on
                // the next.
                mCamera.save();
                mCamera.rotateZ(mRotationZ);
                mCamera.rotateY(mRotationY);
                mCamera.rotateX(mRotationX);
                mCamera.getMatrix(mMatrix);
                mCamera.restore();

                float displayWidth = getWidth();
                float displayHeight = getHeight();
                float tx = (displayWidth * 0.5f);
                float ty = (displayHeight * 0.5f);
                // Rotation is centred on the displayed image: pre-scaling maps bitmap pixels to
                // display size, the pretranslate moves the centre to the origin, and the
                // posttranslate moves it back plus the x, y offset. E.g. full width 100 at scale
                // 0.5 gives tx 25, so the rotation pivots 25 pixels in.
                mMatrix.preTranslate(-tx, -ty);
                mMatrix.postTranslate(tx + x, ty + y);
                mMatrix.preScale(mScalingX, mScalingY);

                // Up to Gingerbread MR1 the matrix is set on the canvas and the full-size area is
                // drawn with one rect as both source and destination, then the canvas matrix is
                // reset; later versions pass the matrix to drawBitmap directly.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    canvas.setMatrix(mMatrix);
                    mSourceRect.set(0, 0, mThumbnailBitmap.getFullWidth(),
                            mThumbnailBitmap.getFullHeight());
                    canvas.drawBitmap(mBitmap, mSourceRect, mSourceRect, mPaint);
                    canvas.setMatrix(null);
                } else {
                    canvas.drawBitmap(mBitmap, mMatrix, mPaint);
                }

            } else {
                super.onDraw(canvas, x, y);
            }
        }
    }
}
