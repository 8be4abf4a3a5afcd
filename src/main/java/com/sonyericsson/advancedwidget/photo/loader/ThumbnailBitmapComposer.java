/*
 * Draws thumbnails and icons onto an optional nine-patch background and produces ARGB_8888 bitmaps
 * sized between the configured minimum and maximum bounds. createThumbnailComposition does the
 * main work: it lazily loads the background and its padding through initBackground, scales the
 * padded content to fit the maximum box, raises it to the minimum, clamps the canvas, draws the
 * background, then places the thumbnail rotated and scaled inside the padded content area. Icon
 * compositions first build a background-only composition through that same path, then draw the
 * icon over it, either centered or at the bottom left. Sizes and the background resource should be
 * set before composing. A soft-referenced pool lets callers reuse maximum-sized bitmaps as output
 * buffers.
 */
package com.sonyericsson.advancedwidget.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Composites icons and thumbnails to the correct background and format.
 */
public class ThumbnailBitmapComposer {

    private final Context mContext;

    /**
     * Released bitmaps, wrapped in soft references so the garbage collector may reclaim them under
     * memory pressure; access locks the list itself, not this object, so pool calls never wait on
     * the synchronized background methods.
     */
    protected final ArrayList<SoftReference<Bitmap>> mBitmapPool =
            new ArrayList<SoftReference<Bitmap>>();

    /**
     * Scratch matrix shared by every thumbnail draw; each draw starts it over with setScale or
     * setTranslate, so no earlier transform carries over.
     */
    private final Matrix mMatrix;

    /**
     * Fallback paint with bitmap filtering, used for resized draws when the caller passes no
     * filter.
     */
    private final Paint mFilteredPaint;

    /**
     * Target box; a value of zero or less on one axis makes createThumbnailComposition scale by
     * the other axis alone.
     */
    private int mMaxWidth, mMaxHeight;

    /**
     * Lower bounds; left at zero, the minimum checks in createThumbnailComposition never trigger
     * for positive sizes.
     */
    private int mMinWidth, mMinHeight;

    /**
     * Zero means no background; initBackground only loads a drawable while this is non-zero.
     */
    private int mBackgroundResource;

    /**
     * Loaded on first use and dropped by cleanup; setBackgroundResource does not clear it, so a
     * new resource only takes effect after cleanup.
     */
    private NinePatchDrawable mBackgroundDrawable;

    private Rect mBackgroundPadding;

    /**
     * Creates new ThumbnailBitmapComposer with given Context as resources base.
     * 
     * @param context The context to use for resources.
     */
    public ThumbnailBitmapComposer(Context context) {
        mContext = context;
        mMatrix = new Matrix();
        mFilteredPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Empty until a background loads, so compositions without a background use zero padding on
        // every side.
        mBackgroundPadding = new Rect();
    }

    /**
     * Obtains a Bitmap with uninitialized content. Needs to be released using
     * {@link #releaseBitmap(Bitmap)} later.
     * 
     * @return An initialized bitmap.
     */
    public Bitmap obtainBitmap() {
        // Takes the most recently released bitmap first; entries whose bitmap was already
        // collected are discarded while searching.
        synchronized (mBitmapPool) {
            Bitmap b = null;
            while (b == null && !mBitmapPool.isEmpty()) {
                SoftReference<Bitmap> ref = mBitmapPool.remove(mBitmapPool.size() - 1);
                b = ref.get();
            }
            // Pool empty or every referent cleared: a new bitmap is allocated at the current
            // maximum size, so both maximum sizes must be positive by now.
            if (b == null) {
                int width = getMaxBitmapWidth();
                int height = getMaxBitmapHeight();
                b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return b;
        }
    }

    /**
     * Releases given bitmap by adding it to a global pool to be reused later.
     * 
     * @param bitmap The bitmap to be added to the reuse pool.
     */
    public void releaseBitmap(Bitmap bitmap) {
        // Nulls are ignored; nothing checks for duplicates, so each bitmap must be released only
        // once or it could be handed out twice.
        if (bitmap != null) {
            synchronized (mBitmapPool) {
                mBitmapPool.add(new SoftReference<Bitmap>(bitmap));
            }
        }
    }

    /**
     * Release all bitmaps contained in pool.
     */
    public void clearBitmapPool() {
        synchronized (mBitmapPool) {
            // Only drops the references; the bitmaps themselves are not recycled here.
            mBitmapPool.clear();
        }
    }

    /**
     * Sets maximum bitmap size that will be used.
     * 
     * @param width The maximum width.
     * @param height The maximum height.
     */
    public void setMaxBitmapSize(int width, int height) {
        // Bitmaps already in the pool keep the size they were created with, since obtainBitmap
        // does not check sizes.
        mMaxWidth = width;
        mMaxHeight = height;
    }

    /**
     * Gets maximum bitmap width.
     * 
     * @return The maximum bitmap width used.
     */
    public int getMaxBitmapWidth() {
        return mMaxWidth;
    }

    /**
     * Gets maximum bitmap height.
     * 
     * @return The maximum bitmap height used.
     */
    public int getMaxBitmapHeight() {
        return mMaxHeight;
    }

    /**
     * Sets minimum bitmap size that will be used.
     * 
     * @param width The minimum width.
     * @param height The minimum height.
     */
    public void setMinBitmapSize(int width, int height) {
        mMinWidth = width;
        mMinHeight = height;
    }

    /**
     * Gets minimum bitmap width.
     * 
     * @return The minimum bitmap width used.
     */
    public int getMinBitmapWidth() {
        return mMinWidth;
    }

    /**
     * Gets minimum bitmap height.
     * 
     * @return The minimum bitmap height used.
     */
    public int getMinBitmapHeight() {
        return mMinHeight;
    }

    /**
     * Sets resource used as thumbnail background.
     * 
     * @param resource Image resource to be used.
     */
    public synchronized void setBackgroundResource(int resource) {
        mBackgroundResource = resource;
    }

    /**
     * Gets the thumbnail background padding.
     * 
     * @return The padding of the source defined when using {@link #setBackgroundResource(int)}.
     */
    public synchronized Rect getBackgroundPadding() {
        // Loads the background first so the padding matches it; the returned Rect is the internal
        // instance, not a copy, so callers must not modify it.
        initBackground();
        return mBackgroundPadding;
    }

    /**
     * Cleans up cached items to free memory when we don't use them (i.e. Usually unloads
     * background).
     */
    public synchronized void cleanup() {
        // The next composition or padding query reloads the drawable from the resource; the last
        // padding Rect stays in place until then.
        mBackgroundDrawable = null;
    }

    /**
     * Creates an icon composition based on the background drawn at (0,0) of specified bounds.
     * 
     * @param fullWidth The actual width of the destination image.
     * @param fullHeight The actual height of the destination image.
     * @param filter The paint to use to filter paint on background or null for no background
     *            filtering.
     * @return The background composed bitmap.
     */
    public ThumbnailBitmap createBackgroundComposition(int fullWidth, int fullHeight, Paint filter) {
        return createBackgroundComposition(fullWidth, fullHeight, null, filter);
    }

    /**
     * Creates an icon composition based on the background drawn at (0,0) of specified bounds drawn
     * on given buffer.
     * 
     * @param fullWidth The actual width of the destination image.
     * @param fullHeight The actual height of the destination image.
     * @param outBitmap The bitmap buffer to draw content into or null to create new one.
     * @param filter The paint to use to filter paint on background or null for no background
     *            filtering.
     * @return The background composed bitmap.
     */
    public ThumbnailBitmap createBackgroundComposition(int fullWidth, int fullHeight,
            Bitmap outBitmap, Paint filter) {
        // A null thumbnail makes the thumbnail path draw only the background, and orientation 0
        // keeps the full size unrotated.
        return createThumbnailComposition(null, fullWidth, fullHeight, 0, outBitmap, filter);
    }

    /**
     * Creates an icon composition based on the background drawn with given icon bitmap.
     * 
     * @param icon The icon to be drawn on the background.
     * @param fullWidth The actual width of the destination image.
     * @param fullHeight The actual height of the destination image.
     * @param filter The paint to use to filter paint on background or null for no background
     *            filtering.
     * @return The background composed bitmap.
     */
    public ThumbnailBitmap createIconComposition(Bitmap icon, int fullWidth, int fullHeight,
            Paint filter) {
        return createIconComposition(icon, fullWidth, fullHeight, null, filter);
    }

    /**
     * Creates an icon composition based on the background drawn with given icon bitmap drawn on
     * given buffer.
     * 
     * @param icon The icon to be drawn on the background.
     * @param fullWidth The actual width of the destination image.
     * @param fullHeight The actual height of the destination image.
     * @param outBitmap The bitmap buffer to draw content into or null to create new one.
     * @param filter The paint to use to filter paint on background or null for no background
     *            filtering.
     * @return The background composed bitmap.
     */
    public ThumbnailBitmap createIconComposition(Bitmap icon, int fullWidth, int fullHeight,
            Bitmap outBitmap, Paint filter) {
        // The result's full size is the clamped canvas size, which composeIcon then uses as the
        // box for placing the icon.
        ThumbnailBitmap bitmap =
                createBackgroundComposition(fullWidth, fullHeight, outBitmap, filter);
        composeIcon(icon, bitmap, filter);
        return bitmap;
    }

    /**
     * Creates an icon composition based on the background drawn with given icon bitmap with
     * modified size.
     * 
     * @param icon The icon to be drawn on the background.
     * @param scalar Scalar of the original icon size.
     * @param fullWidth The actual width of the destination image.
     * @param fullHeight The actual height of the destination image.
     * @param filter The paint to use to filter paint on icon or null to avoid icon scaling
     *            filtering.
     * @return The background composed bitmap.
     */
    public ThumbnailBitmap createIconComposition(Bitmap icon, float scalar, int fullWidth,
            int fullHeight, Paint filter) {
        // Resolves to the overload taking a Paint with a null filter, so the background is drawn
        // unfiltered into a new bitmap and filter applies only to the icon.
        ThumbnailBitmap bitmap = createBackgroundComposition(fullWidth, fullHeight, null);
        composeIcon(icon, scalar, bitmap, filter);
        return bitmap;
    }

    /**
     * Creates an icon composition based on the background drawn with given icon bitmap with
     * modified size drawn on given buffer.
     * 
     * @param icon The icon to be drawn on the background.
     * @param scalar Scalar of the original icon size.
     * @param fullWidth The actual width of the destination image.
     * @param fullHeight The actual height of the destination image.
     * @param outBitmap The bitmap buffer to draw content into or null to create new one.
     * @param filter The paint to use to filter paint on background and icon or null to avoid
     *            scaling filtering.
     * @return The background composed bitmap.
     */
    public ThumbnailBitmap createIconComposition(Bitmap icon, float scalar, int fullWidth,
            int fullHeight, Bitmap outBitmap, Paint filter) {
        ThumbnailBitmap bitmap = createBackgroundComposition(fullWidth, fullHeight, outBitmap, filter);
        composeIcon(icon, scalar, bitmap, filter);
        return bitmap;
    }

    /**
     * Creates a thumbnail composition based on background image source with given thumbnail as
     * thumbnail.
     * 
     * @param thumbnail The thumbnail to be drawn on the background.
     * @param fullWidth The actual full width of the illustration.
     * @param fullHeight The actual full height of the illustration.
     * @param orientation The orientation of the image in degrees.
     * @param filter The paint to use to filter paint on thumbnail or null to avoid icon scaling
     *            filtering.
     * @return The background composed bitmap.
     */
    public ThumbnailBitmap createThumbnailComposition(Bitmap thumbnail, int fullWidth,
            int fullHeight, int orientation, Paint filter) {
        return createThumbnailComposition(thumbnail, fullWidth, fullHeight, orientation, null,
                filter);
    }

    /**
     * Creates a thumbnail composition based on background image source with given thumbnail as
     * thumbnail drawn on given buffer.
     * 
     * @param thumbnail The thumbnail to be drawn on the background.
     * @param fullWidth The actual full width of the illustration.
     * @param fullHeight The actual full height of the illustration.
     * @param orientation The orientation of the image in degrees.
     * @param outBitmap The bitmap buffer to draw content into or null to create new one.
     * @param filter The paint to use to filter paint on thumbnail or null to avoid icon scaling
     *            filtering.
     * @return The background composed bitmap.
     */
    public ThumbnailBitmap createThumbnailComposition(Bitmap thumbnail, int fullWidth,
            int fullHeight, int orientation, Bitmap outBitmap, Paint filter) {
        // Loads the drawable before reading padding so both reflect the current background.
        NinePatchDrawable background = initBackground();
        Rect backgroundPadding = getBackgroundPadding();

        int leftPad = backgroundPadding.left;
        int topPad = backgroundPadding.top;
        int rightPad = backgroundPadding.right;
        int bottomPad = backgroundPadding.bottom;

        // Rotate content full size
        int temp;
        // Quarter turns swap the output axes; 0 and 180 keep them.
        if (orientation == 90 || orientation == 270) {
            temp = fullWidth;
            fullWidth = fullHeight;
            fullHeight = temp;
        }

        // Modify full size based on padding
        int fullWidthWithDecoration = fullWidth + leftPad + rightPad;
        int fullHeightWithDecoration = fullHeight + topPad + bottomPad;

        // Scale to fit box size
        float scalar;
        // Example: max 200x200 and full size 400x300 with 10 pixels of padding on each side give
        // 420x320 decorated, scalars 0.476 and 0.625, the smaller one wins, so width 200 and
        // height round(152.38) = 152.
        float widthScalar = (float)mMaxWidth / fullWidthWithDecoration;
        float heightScalar = (float)mMaxHeight / fullHeightWithDecoration;
        // A non-positive maximum on one axis leaves that axis unconstrained, and the other axis
        // alone drives the scale.
        if (mMaxWidth <= 0) {
            scalar = heightScalar;
        } else if (mMaxHeight <= 0) {
            scalar = widthScalar;
        } else {
            scalar = Math.min(widthScalar, heightScalar);
        }
        int width = Math.round(fullWidthWithDecoration * scalar);
        int height = Math.round(fullHeightWithDecoration * scalar);

        // Make sure we're not below minimum sizes
        if (width < mMinWidth) {
            // Scales both sides up together to keep the aspect ratio; example: 80x60 with minimum
            // width 100 gives scalar 1.25, so 100x75.
            scalar = (float)mMinWidth / width;
            width = Math.round(width * scalar);
            height = Math.round(height * scalar);
        }
        if (height < mMinHeight) {
            // Runs after the width pass, so it can push the width beyond the maximum; the clamp
            // below then limits the canvas.
            scalar = (float)mMinHeight / height;
            width = Math.round(width * scalar);
            height = Math.round(height * scalar);
        }

        // And even further clamped to maximum overall bounds; an unconstrained axis keeps its size.
        int canvasWidth = clamp(width, mMinWidth, mMaxWidth > 0 ? mMaxWidth : width);
        // Only the canvas is clamped; width and height keep their unclamped values, and when they
        // differ the thumbnail is scaled to the unclamped size and centered, so its overflow is
        // cut by the clip. Example: min 100, max 200 and a computed height of 250 give a canvas
        // height of 200.
        int canvasHeight = clamp(height, mMinHeight, mMaxHeight > 0 ? mMaxHeight : height);

        Canvas canvas;
        // A supplied buffer may be larger than the canvas, as a pooled maximum-size bitmap is, and
        // only its top-left canvasWidth by canvasHeight area receives the composition.
        if (outBitmap != null) {
            canvas = new Canvas(outBitmap);
            // On API level 10 and below the clear is limited to the canvas area; on later versions
            // no clip is set here, so the whole buffer is cleared.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                canvas.clipRect(0, 0, canvasWidth, canvasHeight);
            }
            // A reused buffer still holds earlier pixels, so it is cleared to fully transparent
            // before drawing.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        } else {
            outBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(outBitmap);
        }

        // Setup the background
        if (background != null) {
            // The nine-patch stretches over the clamped canvas, not the unclamped size.
            background.setBounds(0, 0, canvasWidth, canvasHeight);
            if (filter != null) {
                // The drawable's own paint is borrowed for this draw; reset afterwards returns it
                // to default settings rather than to the state initBackground set.
                background.getPaint().set(filter);
                background.draw(canvas);
                background.getPaint().reset();
            } else {
                background.draw(canvas);
            }
        }

        // Place the thumbnail with orientation
        if (thumbnail != null) {
            // Scale the thumbnail to fit the padding
            if (orientation == 90 || orientation == 270) {
                // For quarter turns the thumbnail's height lies along the output width, so source
                // axes are swapped. Each axis is scaled on its own to the unclamped padded box, so
                // differing aspect ratios stretch the image. Example: width 200 with pads 10 and
                // 10 and a thumbnail 90 high gives widthScalar 180/90 = 2.
                widthScalar = (width - leftPad - rightPad) / (float)thumbnail.getHeight();
                heightScalar = (height - topPad - bottomPad) / (float)thumbnail.getWidth();
            } else {
                widthScalar = (width - leftPad - rightPad) / (float)thumbnail.getWidth();
                heightScalar = (height - topPad - bottomPad) / (float)thumbnail.getHeight();
            }

            // Compose thumbnail into the content area
            float thumbnailCenterX = thumbnail.getWidth() * 0.5f;
            float thumbnailCenterY = thumbnail.getHeight() * 0.5f;
            // Content area of the clamped canvas, used to center the image when clamping made it
            // smaller than the scaled thumbnail.
            int contentWidth = canvasWidth - leftPad - rightPad;
            int contentHeight = canvasHeight - topPad - bottomPad;

            if (orientation == 0) {
                // With nothing clamped, the scaled image exactly fills the content area, so
                // scaling plus a padding offset is enough; otherwise it is scaled about its center
                // and centered in the clamped content, so the overflow is split equally on both
                // sides.
                if (width == canvasWidth && height == canvasHeight) {
                    mMatrix.setScale(widthScalar, heightScalar);
                    mMatrix.postTranslate(leftPad, topPad);
                } else {
                    mMatrix.setTranslate(-thumbnailCenterX, -thumbnailCenterY);
                    mMatrix.postScale(widthScalar, heightScalar);
                    mMatrix.postTranslate(leftPad + contentWidth * 0.5f, topPad + contentHeight
                            * 0.5f);
                }
            } else {
                // Rotating about the thumbnail center before scaling makes the scalars apply to
                // output axes, and the final translation moves the rotated image, which would
                // otherwise sit around the origin, to the center of the content area.
                mMatrix.setTranslate(-thumbnailCenterX, -thumbnailCenterY);
                mMatrix.postRotate(orientation);
                mMatrix.postScale(widthScalar, heightScalar);
                mMatrix.postTranslate(leftPad + contentWidth * 0.5f, topPad + contentHeight * 0.5f);
            }
            // Keeps overflow from clamping or rounding off the background border; the clip lives
            // only on this local canvas.
            canvas.clipRect(leftPad, topPad, canvasWidth - rightPad, canvasHeight - bottomPad);
            // Falls back to mFilteredPaint, so scaling is filtered unless the caller supplies a
            // different paint.
            canvas.drawBitmap(thumbnail, mMatrix, filter == null ? mFilteredPaint : filter);
        }

        // Reports the clamped canvas size as the full size even when outBitmap is a larger buffer,
        // so callers must use these values and not the bitmap's own dimensions.
        return new ThumbnailBitmap(outBitmap, canvasWidth, canvasHeight, ThumbnailBitmap.NONE);
    }

    /**
     * Composes icon on thumbnail image resizing the icon to fit.
     * 
     * @param icon The icon to be placed and scaled to fit.
     * @param output The ThumbnailBitmap holding valid bitmap buffer containing the thumbnail to
     *            place the icon on top of.
     * @param filter The paint to use for filtering or null to avoid any.
     */
    public void composeIcon(Bitmap icon, ThumbnailBitmap output, Paint filter) {
        // A scalar of 0 takes the no-scaling branch of getScaledIconBounds, so the icon keeps its
        // own size and is centered in the padded box.
        composeIcon(icon, 0f, output, filter);
    }

    /**
     * Composes icon on thumbnail image resizing the icon to fit with a scale.
     * 
     * @param icon The icon to be placed and scaled to fit.
     * @param scalar The additional scale multiplied on the fit size or 0 for fit to box.
     * @param output The ThumbnailBitmap holding valid bitmap buffer containing the thumbnail to
     *            place the icon on top of.
     * @param filter The paint to use for filtering icon placement or null to avoid icon scaling
     *            filtering.
     */
    public void composeIcon(Bitmap icon, float scalar, ThumbnailBitmap output, Paint filter) {
        // The output bitmap must be mutable for Canvas to accept it.
        Canvas canvas = new Canvas(output.getBitmap());

        Rect scaledIconBounds = getScaledIconBounds(icon, scalar, output);
        // An unscaled icon is drawn with the caller's filter as given, which may be null; only a
        // resized icon falls back to mFilteredPaint.
        if (scaledIconBounds.width() == icon.getWidth()
                && scaledIconBounds.height() == icon.getHeight()) {
            canvas.drawBitmap(icon, scaledIconBounds.left, scaledIconBounds.top, filter);
        } else {
            canvas.drawBitmap(icon, null, scaledIconBounds, filter == null ? mFilteredPaint
                    : filter);
        }
    }

    /**
     * Gets a scaled version of the icon bounded with Background padding and additional scalar.
     * 
     * @param icon The icon to be placed and scaled to fit.
     * @param scalar The additional scale multiplied on the fit size or 0 for fit to box.
     * @param thumbnail The ThumbnailBitmap holding valid bitmap buffer containing the thumbnail to
     *            place the icon on top of.
     * @return The rectangle to place and scale the thumbnail to with given parameters and
     *         composition dimensions.
     */
    public Rect getScaledIconBounds(Bitmap icon, float scalar, ThumbnailBitmap thumbnail) {
        Rect padding = getBackgroundPadding();
        int leftPad = padding.left;
        int topPad = padding.top;
        int rightPad = padding.right;
        int bottomPad = padding.bottom;

        // The box is the padded content area of the composition's reported full size, not of the
        // bitmap, which may be a larger pooled buffer.
        int boxWidth = thumbnail.getFullWidth() - leftPad - rightPad;
        int boxHeight = thumbnail.getFullHeight() - topPad - bottomPad;

        // A positive scalar multiplies the fit-to-box scale. Example: box 180x120, icon 60x60 and
        // scalar 0.5 give min(3, 2) * 0.5 = 1, so a 60x60 rect at (10 + 60, 10 + 30) = (70, 40)
        // with 10-pixel pads.
        if (scalar > 0) {
            scalar *= Math.min(boxWidth / (float)icon.getWidth(),
                    boxHeight / (float)icon.getHeight());
            int width = Math.round(icon.getWidth() * scalar);
            int height = Math.round(icon.getHeight() * scalar);
            int x = (int)(leftPad + (boxWidth - width) * 0.5f);
            int y = (int)(topPad + (boxHeight - height) * 0.5f);
            return new Rect(x, y, x + width, y + height);
        } else {
            // No scaling
            int x = (int)(leftPad + (boxWidth - icon.getWidth()) * 0.5f);
            int y = (int)(topPad + (boxHeight - icon.getHeight()) * 0.5f);
            // The rect keeps the icon's own size; an icon larger than the box gets offsets inside
            // the padding and overflows evenly on both sides.
            return new Rect(x, y, x + icon.getWidth(), y + icon.getHeight());
        }
    }

    /**
     * Composes icon on thumbnail image resizing the icon to fit with a scale placed at bottom left
     * corner.
     * 
     * @param icon The icon to be placed and scaled to fit.
     * @param scalar The additional scale multiplied on the fit size or 0 for fit to box.
     * @param output The ThumbnailBitmap holding valid bitmap buffer containing the thumbnail to
     *            place the icon on top of.
     * @param filter The paint to use for filtering icon placement or null to avoid icon scaling
     *            filtering.
     */
    public void composeIconLeftBottom(Bitmap icon, float scalar, ThumbnailBitmap output,
            Paint filter) {
        Canvas canvas = new Canvas(output.getBitmap());

        // Same choice as composeIcon: an unscaled icon is drawn with the caller's filter as given,
        // a resized one falls back to mFilteredPaint.
        Rect screen = getScaledIconBoundsLeftBottom(icon, scalar, output);
        if (screen.width() == icon.getWidth() && screen.height() == icon.getHeight()) {
            canvas.drawBitmap(icon, screen.left, screen.top, filter);
        } else {
            canvas.drawBitmap(icon, null, screen, filter == null ? mFilteredPaint : filter);
        }
    }

    /**
     * Gets a scaled version of the icon bounded with Background padding and additional scalar
     * placed at the bottom left corner.
     * 
     * @param icon The icon to be placed and scaled to fit.
     * @param scalar The additional scale multiplied on the fit size or 0 for fit to box.
     * @param thumbnail The ThumbnailBitmap holding valid bitmap buffer containing the thumbnail to
     *            place the icon on top of.
     * @return The rectangle to place and scale the thumbnail to with given parameters and
     *         composition dimensions.
     */
    public Rect getScaledIconBoundsLeftBottom(Bitmap icon, float scalar, ThumbnailBitmap thumbnail) {
        Rect padding = getBackgroundPadding();
        int leftPad = padding.left;
        int topPad = padding.top;
        int rightPad = padding.right;
        int bottomPad = padding.bottom;

        int boxWidth = thumbnail.getFullWidth() - leftPad - rightPad;
        int boxHeight = thumbnail.getFullHeight() - topPad - bottomPad;

        if (scalar > 0) {
            scalar *= Math.min(boxWidth / (float)icon.getWidth(),
                    boxHeight / (float)icon.getHeight());
            int width = Math.round(icon.getWidth() * scalar);
            int height = Math.round(icon.getHeight() * scalar);
            int x = leftPad;
            // The left edge sits on the left padding and the bottom edge on the bottom padding
            // line; neither axis is centered, and a taller icon extends above the box.
            int y = topPad + boxHeight - height;
            return new Rect(x, y, x + width, y + height);
        } else {
            // No scaling
            int x = leftPad;
            // An icon larger than the box overflows toward the right and the top, never past the
            // left or bottom padding.
            int y = topPad + boxHeight - icon.getHeight();
            return new Rect(x, y, x + icon.getWidth(), y + icon.getHeight());
        }
    }

    /**
     * Initializes the NinePatchDrawable background.
     * 
     * @return The NinePatchDrawable or null if no background resource is set.
     */
    private synchronized NinePatchDrawable initBackground() {

        // Loads at most once between cleanup calls; a resource that is not a nine-patch fails the
        // cast with ClassCastException.
        if (mBackgroundDrawable == null && mBackgroundResource != 0) {
            mBackgroundDrawable = (NinePatchDrawable)mContext.getResources().getDrawable(
                    mBackgroundResource);
            // Turns off filtering on the drawable's paint so the stretched nine-patch is drawn
            // unfiltered unless a caller passes a filter.
            mBackgroundDrawable.getPaint().setFilterBitmap(false);
            // A new Rect rather than refilling the old one, so a Rect handed out earlier by
            // getBackgroundPadding keeps its previous values.
            mBackgroundPadding = new Rect();
            mBackgroundDrawable.getPadding(mBackgroundPadding);
        }
        return mBackgroundDrawable;
    }

    /**
     * Clamp source value to specified range.
     * 
     * @param source The source signal.
     * @param minSignal The minimum of the Clamp result.
     * @param maxSignal The maximum value of the Clamp result.
     * @return minSignal if source is below it, else maxSignal if source is above it, else source.
     */
    protected static int clamp(int source, int minSignal, int maxSignal) {
        // If minSignal exceeds maxSignal, sources below minSignal give minSignal and all others
        // give maxSignal; example: clamp(250, 100, 200) = 200.
        return source < minSignal ? minSignal : source > maxSignal ? maxSignal : source;
    }
}
