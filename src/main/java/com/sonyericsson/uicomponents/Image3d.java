/*
 * A bitmap in the scene, scaled, faded and turned about its three axes through an
 * android.graphics.Camera around its centre. Alpha and filtering go through its Paint.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class Image3d extends Container {

    protected final Paint mPaint = new Paint();

    protected final Matrix mMatrix = new Matrix();

    protected final Camera mCamera = new Camera();

    protected Bitmap mBitmap;

    protected float mScalingX = 1.0f, mScalingY = 1.0f;

    protected float mRotationX, mRotationY, mRotationZ;

    protected boolean mRotationEnabled;

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setScaling(float scaling) {
        mScalingX = scaling;
        mScalingY = scaling;
    }

    /**
     * @param x Degrees about the x axis.
     * @param y Degrees about the y axis.
     * @param z Degrees about the z axis.
     */
    public void setRotation(float x, float y, float z) {
        mRotationX = x;
        mRotationY = y;
        mRotationZ = z;
        mRotationEnabled = x != 0 || y != 0 || z != 0;
    }

    /**
     * @param alpha 0 (transparent) to 255 (opaque).
     */
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    public void setFiltering(boolean filtering) {
        mPaint.setFilterBitmap(filtering);
    }

    public Paint getPaint() {
        return mPaint;
    }

    @Override
    public float getWidth() {
        return mBitmap != null ? mBitmap.getWidth() * mScalingX : 0;
    }

    @Override
    public float getHeight() {
        return mBitmap != null ? mBitmap.getHeight() * mScalingY : 0;
    }

    @Override
    public void onDraw(Canvas canvas, float x, float y) {
        if (mBitmap != null) {
            mMatrix.reset();
            if (mRotationEnabled) {
                mCamera.save();
                mCamera.rotate(mRotationX, mRotationY, mRotationZ);
                mCamera.getMatrix(mMatrix);
                mCamera.restore();
            }
            float cx = 0.5f * getWidth();
            float cy = 0.5f * getHeight();
            mMatrix.preTranslate(-cx, -cy);
            mMatrix.postTranslate(x + cx, y + cy);
            mMatrix.preScale(mScalingX, mScalingY);
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        }
    }
}
