/*
 * A nine-patch made from a decoded .9 resource, stretched to its size and drawn centred on a
 * point while visible.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.RectF;

public class NinePatchImage {

    private final NinePatch mNinePatch;

    /**
     * A single RectF is reused, so drawing allocates nothing.
     */
    private final RectF mBounds = new RectF();

    private float mWidth, mHeight;

    private boolean mVisible = true;

    public NinePatchImage(Bitmap bitmap) {
        // The stretch regions come from the chunk the decoder attached to the bitmap.
        mNinePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk());
        // Starts at the bitmap's own size until setSize stretches it.
        setSize(bitmap.getWidth(), bitmap.getHeight());
    }

    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void draw(Canvas canvas, float centreX, float centreY) {
        if (mVisible) {
            // The bounds are rebuilt from the centre on each draw: a 100x40 patch centred on (200,
            // 150) fills x 150 to 250 and y 130 to 170.
            mBounds.set(centreX - 0.5f * mWidth, centreY - 0.5f * mHeight,
                    centreX + 0.5f * mWidth, centreY + 0.5f * mHeight);
            mNinePatch.draw(canvas, mBounds);
        }
    }
}
