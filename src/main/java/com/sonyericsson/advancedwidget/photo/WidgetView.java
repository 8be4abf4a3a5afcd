/*
 * Renders a widget carousel of four thumbnail slots that scroll vertically through the device's
 * media list, and opens the selected item in a viewer or the camera. Touch input goes through
 * GestureHandler into TouchController. Its position drives DataCoupler, which maps the four slots
 * onto data indices and asks ThumbnailLoader for bitmaps; loader callbacks then install them with
 * setThumbnail. A scheduler task recomputes every slot's position, tilt, scale and alpha each
 * frame. Calls must come in lifecycle order: onLayout builds the scene, onFocus starts loading and
 * live drawing, onDefocus snapshots the carousel and stops loading, and onDestroy saves state into
 * widget properties for the next instance.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.ra3al.advancedwidget.TouchInterceptor;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmap;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailBitmapComposer;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailLoader;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailPreviewCacher;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailPreviewCreator;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailPreviewFileCache;
import com.sonyericsson.advancedwidget.photo.loader.ThumbnailPreviewMemoryCache;
import com.sonyericsson.advancedwidget.photo.loader.UserInteractionListener;
import com.sonyericsson.advancedwidget.photo.provider.ActionThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ImageThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfo;
import com.sonyericsson.advancedwidget.photo.provider.ThumbnailInfoCursorProvider;
import com.sonyericsson.advancedwidget.photo.provider.VideoThumbnailInfo;
import com.sonyericsson.advancedwidget.photox.SemcWidget;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.util.DataCoupler;
import com.sonyericsson.uicomponents.util.GestureDetector;
import com.sonyericsson.uicomponents.util.Scheduler;
import com.sonyericsson.uicomponents.util.Worker;

import java.io.File;
import java.util.ArrayList;

/**
 * Draws everything itself in onDraw through Container trees rather than child views, so layout
 * size changes are handled by rebuilding those trees in onLayout.
 */
public class WidgetView extends View {

    protected static final boolean ANTI_ALIASING = true;

    protected static final boolean SHOW_FPS = false;

    /**
     * createLayout sets mMemoryBudget to width*height*6.5, and registerTasks gives 80% of it to
     * the preview memory cache. For example, a 400x300 view gives a budget of 780000 and a cache
     * of 624000.
     */
    protected static final float MEMORYSHARE_FOR_CACHE = 0.8f;
    protected static final float MEMORY_BUDGET_PER_PIXEL = 6.5f;

    /**
     * Fractions of the view size that bound composed thumbnails; createLayout turns them into
     * pixel limits for the composer.
     */
    protected static final float THUMBNAIL_MAX_WIDTH = 1.0f;
    protected static final float THUMBNAIL_MAX_HEIGHT = 0.78f;
    protected static final float THUMBNAIL_MIN_HEIGHT = 0.5f;
    protected static final float THUMBNAIL_MIN_ASPECT = 1.0f;
    protected static final float WIDGET_PADDING_X = 0.04f;
    protected static final float WIDGET_PADDING_Y = 0.025f;

    protected static final int THUMBNAIL_PREVIEW_QUALITY = 50;
    protected static final int THUMBNAIL_PREVIEW_PIXELS = 4096;

    /**
     * createLayout compares the geometric mean of width and height against this: below it the
     * loader uses ICON_SIZE_DEFAULT, otherwise ICON_SIZE_SMALL.
     */
    protected static final int WIDGET_SIZE_LARGE = 538;

    /**
     * The radius is a fraction of view height for the vertical swing, and the scaling is the size
     * of a slot at the back of the carousel, growing to 1.0 at the front.
     */
    protected static final float CAROUSEL_RADIUS = 0.2f;
    protected static final float CAROUSEL_SCALING = 0.5f;
    /**
     * The fade divisor is 0.7 - 0.4 = 0.3, so in the carousel task a slot's alpha climbs from 0 at
     * order 0.3 to 255 at order 0.6.
     */
    protected static final float CAROUSEL_ITEM_FADE_START = 0.7f;
    protected static final float CAROUSEL_ITEM_FADE_END = 0.4f;
    protected static final float CAROUSEL_ITEM_FADE_LENGTH =
            CAROUSEL_ITEM_FADE_START - CAROUSEL_ITEM_FADE_END;

    /**
     * Bitmap filtering is only turned on for front slots while velocity is below this value, so
     * fast scrolling draws unfiltered.
     */
    protected static final float ANTI_ALIASING_VELOCITY_THRESHOLD = 0.08f;
    protected static final float ANTI_ALIASING_DISTANCE_THRESHOLD = 0.51f;

    /**
     * The number of slot children and of DataCoupler items. The carousel places them 2π/4 apart, a
     * quarter turn each.
     */
    protected static final int NBR_ITEMS = 4;

    /**
     * updateUserInteraction and updateFullQualityThumbnails compare the touch velocity against
     * these levels.
     */
    protected static final float USER_INTERACTION_HIGH_THRESHOLD = 0.06f;
    protected static final float USER_INTERACTION_LOW_THRESHOLD = 0.0f;

    /**
     * updateCachePositions moves the preview start index only after the position has moved more
     * than this many items.
     */
    protected static final float CACHE_UPDATING_THRESHOLD_ITEMS = 10.0f;
    /**
     * If the carousel is moving faster than this when pressed, the following click only stops it
     * instead of opening an item.
     */
    protected static final float CLICK_VELOCITY_TOLERANCE = 0.05f;

    /**
     * Keys in the widget properties that onDestroy writes; createLayout and ThumbnailInfoListener
     * read each one once and remove it.
     */
    protected static final String PROPERTY_BITMAP_CACHE = "BitmapCache";
    protected static final String PROPERTY_POSITION = "Position";
    protected static final String PROPERTY_PREV_NBR_THUMBNAILS = "PrevNbrThumbnails";

    /**
     * Overwritten by setRotationAngle on every createLayout, so this starting value only stands
     * until the first layout.
     */
    protected float mCarouselMaxRotation = 45.0f;

    protected final SemcWidget mWidget;
    protected final LightingColorFilter mLighting;
    protected final Worker mMainWorker;
    /**
     * mFocused is written and read only under this lock. ThumbnailLoaderListener checks it under
     * the same lock, so results that arrive after onDefocus are dropped.
     */
    protected final Object mFocusLock = new Object();
    /**
     * Every access synchronizes on the list itself.
     */
    protected final ArrayList<UserInteractionListener> mUserInteractionListeners;

    protected Container mContent;
    protected Container mThumbnails;

    /**
     * mBitmapCache is the snapshot that onDraw shows when the live carousel is not drawn.
     * mTempBitmapCache holds an unhighlighted snapshot made by openSelectedThumbnail, which
     * onStart swaps in.
     */
    protected Bitmap mBitmapCache;
    protected Bitmap mTempBitmapCache;

    protected Bitmap mLoadingIcon;
    protected Bitmap mLoadingBackground;
    /**
     * The placeholder bitmap put into every cleared slot. It is marked persistent, so setThumbnail
     * never returns it to the pool, and updateItemData compares slots against it by identity to
     * find slots that are still waiting.
     */
    protected ThumbnailBitmap mLoadingThumbnailBitmap;
    protected NinePatchImage mHighlightFrame;

    protected ThumbnailPreviewCreator mCreator;
    protected ThumbnailPreviewCacher mCacher;

    protected Matrix mMatrix;
    protected Paint mPaint;

    protected TouchController mTouchController;

    protected GestureDetector mGestureDetector;

    protected Scheduler mScheduler;

    protected DataCoupler mDataCoupler;

    /**
     * The first list holds data indices with a full-quality load in flight. The second holds
     * indices whose loads must finish before mLoaded turns true.
     */
    protected ArrayList<Integer> mFullThumbnailsLoading;
    protected ArrayList<Integer> mThumbnailsNeedingReload;

    protected ThumbnailBitmapComposer mThumbnailBitmapComposer;

    protected ThumbnailInfoCursorProvider mProvider;
    protected ThumbnailLoader mThumbnailLoader;

    protected MediaBroadcastReceiver mBroadcastReceiver;

    /**
     * The last level sent to listeners: 0, 1 or 2. onFocus sets it to -1, so the first update
     * after focus always notifies.
     */
    protected int mUserInteraction;

    protected boolean mFocused;
    protected boolean mLayoutCreated;
    /**
     * mLoaded is false from onFocus until every pending reload arrives, the user drags, or two
     * seconds pass. onDraw shows the live scene only when it is true.
     */
    protected boolean mLoaded;
    protected boolean mRestoreState;
    private boolean mRegistered;

    /**
     * Set when a slot receives a PREVIEW bitmap or when pending full loads are cancelled, and
     * cleared when loadFullQualityThumbnails runs.
     */
    protected boolean mFullThumbnailsLoadingRequired;

    /**
     * Set by onFocus and consumed by the first data update after it, which restores or resets the
     * scroll position.
     */
    protected boolean mCheckForNewPhoto;
    protected int mNbrThumbnails;

    protected int mMemoryBudget;
    /**
     * The last start index given to the preview creator and cacher.
     */
    protected int mCachePosition;

    private static Worker sCleanupWorker;
    private FpsCounter mFpsCounter;

    public WidgetView(final SemcWidget widget) {
        super(widget.getContext());
        mWidget = widget;
        mLoaded = true;
        mRestoreState = true;

        // The display metrics are used only to give TouchController the average of the x and y
        // densities.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        Context context = widget.getContext();
        mMainWorker = new Worker(0);
        mUserInteractionListeners = new ArrayList<UserInteractionListener>();

        // Four slots over the range 0..1 until the provider reports its real count in
        // ThumbnailInfoListener.
        mDataCoupler = new DataCoupler(NBR_ITEMS);
        mDataCoupler.setInputDataRange(0, 1);
        mFullThumbnailsLoading = new ArrayList<Integer>();
        mThumbnailsNeedingReload = new ArrayList<Integer>();

        mThumbnailBitmapComposer = new ThumbnailBitmapComposer(context);
        mThumbnailBitmapComposer.setBackgroundResource(R.drawable.frame);

        mBroadcastReceiver = new MediaBroadcastReceiver(mMainWorker);
        mBroadcastReceiver.addListener(new MediaBroadcastListener());

        mScheduler = new Scheduler();
        mTouchController = new TouchController(mScheduler, (dm.ydpi + dm.xdpi) / 2.0f);
        mTouchController.setFlingAcceleration(1.55f);
        // The bounds 0..0 keep the position pinned until data arrives; ThumbnailInfoListener then
        // widens them to count - 1.
        mTouchController.setBounds(0.0f, 0.0f);
        mTouchController.addListener(new TouchController.Listener() {
            @Override
            public void onMove(final float position, final float velocity) {
                // Subtracting NBR_ITEMS / 2 = 2 puts the four-slot window around the touch
                // position. For example, position 5.0 moves the coupler to 3.0.
                mDataCoupler.moveTo(position - (NBR_ITEMS / 2.0f));
                invalidate();
            }

            @Override
            public void onFling(final float position, final float velocity) {
                invalidate();
                // Once a fling starts, the parent view must not take over the gesture.
                TouchInterceptor.stopIntercept(WidgetView.this);
            }

            @Override
            public void onSnap(final float fromPosition, final float toPosition) {
                invalidate();
            }

            @Override
            public void onStop(final float position) {
            }

            @Override
            public void onBoundsChanged(float from, float to) {
                // Only the upper bound is checked. If the bound shrinks to 9 while the position is
                // 9.5, it snaps back; at 12, which is more than 0.8 past, it jumps to 9 at once.
                float position = mTouchController.getPosition();
                if (position > to) {
                    if (position > to + 0.8f) {
                        mTouchController.moveTo(to);
                    } else {
                        mTouchController.snapTo(to);
                    }
                }
            }
        });

        ViewConfiguration vc = ViewConfiguration.get(context);
        int slop = vc.getScaledTouchSlop();
        // The platform touch slop keeps small finger jitter from counting as a drag.
        mGestureDetector = new GestureDetector(slop, 500L, new GestureHandler());
        // openSelectedThumbnail applies this filter to the selected slot's paint to brighten it in
        // the snapshot.
        mLighting = new LightingColorFilter(0xFFFFFF, 0x4F4F4F);
        mMatrix = new Matrix();
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Holds no valid cache start index until updateCachePositions sets one.
        mCachePosition = Integer.MIN_VALUE;

        mHighlightFrame =
                new NinePatchImage(BitmapFactory
                        .decodeResource(mWidget.getContext().getResources(),
                                R.drawable.focus_highlight));
        // Hidden until the view gains focus; HighlightController toggles it.
        mHighlightFrame.setVisible(false);
        HighlightController highlightController = new HighlightController();
        setFocusable(true);
        setOnFocusChangeListener(highlightController);
        setOnKeyListener(highlightController);

        if (SHOW_FPS) {
            mFpsCounter = new FpsCounter(true, true);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Rebuilding happens only when the size changed. Listeners are cleared first so that
        // tearing down slots fires no coupler callbacks. Loaders are unregistered before
        // createLayout and registered again after it, so the memory cache is sized from the new
        // budget.
        if (changed) {
            if (mLayoutCreated) {
                mDataCoupler.clearListeners();
                clearView();
                unregisterTasks();
                mScheduler.unscheduleAllRunningTasks();

                createLayout();

                mDataCoupler.reset();
                registerTasks();
            } else {
                createLayout();
            }
        }
    }

    /**
     * mLayoutCreated goes false first, so onDraw and onTouchEvent ignore the view until
     * createLayout finishes. Pending load lists are emptied and pooled bitmaps are freed with the
     * old slots.
     */
    private void clearView() {
        mLayoutCreated = false;
        mThumbnailsNeedingReload.clear();
        mFullThumbnailsLoading.clear();
        if (mContent != null) {
            mContent.clearAllDescendants();
        }
        mThumbnailBitmapComposer.cleanup();
        mThumbnailBitmapComposer.clearBitmapPool();
    }

    protected void createLayout() {
        int width = getWidth();
        int height = getHeight();

        // The budget scales with view area; registerTasks sizes the memory cache from it, so this
        // must run before registerTasks.
        mMemoryBudget = (int)(width * height * MEMORY_BUDGET_PER_PIXEL);

        setRotationAngle(height);

        // For example, a 400x300 view gives sqrt(120000) ≈ 346, which is below 538, so
        // ICON_SIZE_DEFAULT is used.
        int sizeAvg = (int)Math.sqrt(width * height);
        if (sizeAvg < WIDGET_SIZE_LARGE) {
            ThumbnailLoader.setIconSize(ThumbnailLoader.ICON_SIZE_DEFAULT);
        } else {
            ThumbnailLoader.setIconSize(ThumbnailLoader.ICON_SIZE_SMALL);
        }

        mHighlightFrame.setSize(width, height);

        float wpx = width * WIDGET_PADDING_X;
        float wpy = height * WIDGET_PADDING_Y;

        // Worked for 400x300: wpx = 16 and wpy = 7.5. Max size = 400 - 32 = 368 by (int)(234 - 15)
        // = 219. Min size = 219 by 150, because the min width follows fh at aspect 1.0.
        int fw = (int)(width * THUMBNAIL_MAX_WIDTH - 2 * wpx);
        int fh = (int)(height * THUMBNAIL_MAX_HEIGHT - 2 * wpy);
        int minfw = (int)(fh * THUMBNAIL_MIN_ASPECT);
        int minfh = (int)(height * THUMBNAIL_MIN_HEIGHT);
        mThumbnailBitmapComposer.setMaxBitmapSize(fw, fh);
        mThumbnailBitmapComposer.setMinBitmapSize(minfw, minfh);
        mLoadingIcon =
                BitmapFactory.decodeResource(mWidget.getContext().getResources(),
                        R.drawable.icn_loading);
        mLoadingThumbnailBitmap =
                mThumbnailBitmapComposer.createIconComposition(mLoadingIcon,
                        ThumbnailLoader.getIconSize(), ThumbnailLoader.ICON_COMPOSITION_WIDTH,
                        ThumbnailLoader.ICON_COMPOSITION_HEIGHT, null);
        // Persistent, so setThumbnail never returns the shared placeholder to the composer's pool.
        mLoadingThumbnailBitmap.setBitmapPersistent(true);
        Paint bgPaint = new Paint();
        bgPaint.setAlpha(191);
        mLoadingBackground =
                mThumbnailBitmapComposer.createBackgroundComposition(
                        ThumbnailLoader.ICON_COMPOSITION_WIDTH,
                        ThumbnailLoader.ICON_COMPOSITION_HEIGHT, bgPaint).getBitmap();
        Rect scaledIconBounds =
                mThumbnailBitmapComposer.getScaledIconBounds(mLoadingIcon,
                        ThumbnailLoader.getIconSize(), mLoadingThumbnailBitmap);
        // The decoded icon is replaced by a copy scaled to its bounds inside the placeholder;
        // onDraw spins this copy while nothing else is available.
        mLoadingIcon =
                Bitmap.createScaledBitmap(mLoadingIcon, scaledIconBounds.width(),
                        scaledIconBounds.height(), true);

        // Children are positioned relative to the centre of the content, so a slot at y = 0 sits
        // in the middle of the view.
        mContent = new Container(width, height);
        mContent.setPosition(0.5f * width, 0.5f * height);

        mThumbnails = new Container();
        // Lets the per-slot order value set in the carousel task affect how the slots are drawn.
        mThumbnails.setChildOrderingConsidered(true);
        mContent.addChild(mThumbnails);

        // Create child thumbnails:
        for (int i = 0; i < NBR_ITEMS; i++) {
            Thumbnail thumbnail = new Thumbnail();
            mThumbnails.addChild(thumbnail);
        }
        // Every new slot starts on the placeholder with the cleared sentinel index.
        clearAllItems();

        mDataCoupler.addListener(new DataCoupler.Listener() {
            @Override
            public void onItemActive(final int itemIndex) {
                mThumbnails.getChild(itemIndex).setVisible(true);
            }

            @Override
            public void onItemInactive(final int itemIndex) {
                mThumbnails.getChild(itemIndex).setVisible(false);
            }

            @Override
            public void onItemDataUpdated(final int itemIndex, final int prevDataIndex,
                    final int nextDataIndex) {
                updateItemData(itemIndex, prevDataIndex, nextDataIndex);
            }
        });

        // Runs each time onDraw calls mScheduler.update while the view is focused and loaded,
        // laying out all four slots from the current touch position.
        mScheduler.scheduleRunningTask(new Scheduler.Task() {
            protected static final float ARC_LENGTH = (float)(2.0f * Math.PI);
            protected static final float OFFSET = -8.742278e-08f;

            @Override
            public boolean onUpdate(final long currentTime) {
                float position = mTouchController.getPosition();
                float velocity = mTouchController.getVelocity();
                float carouselRadius = getHeight() * CAROUSEL_RADIUS;
                for (int i = 0; i < NBR_ITEMS; i++) {
                    Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(i);

                    // For position 0: slot 0 gets angle π, slot 1 gets π/2, slot 2 gets 0 and slot
                    // 3 gets 3π/2, each plus the tiny OFFSET. Moving the position by 1 turns every
                    // slot by a quarter turn.
                    float angle = (ARC_LENGTH * (position - i + 0.5f * NBR_ITEMS) / NBR_ITEMS
                            + OFFSET) % ARC_LENGTH;
                    // Java % keeps the sign of the dividend, so negative angles are wrapped into
                    // 0..2π here.
                    if (angle < 0.0f) {
                        angle += ARC_LENGTH;
                    }

                    float y = carouselRadius * (float)Math.sin(angle);
                    thumbnail.setPosition(0.0f, y);

                    // Tilt is zero at the front and back (angles π and 0) and reaches the full
                    // ±mCarouselMaxRotation at odd multiples of π/4.
                    float rotation = mCarouselMaxRotation * (float)Math.sin(-angle * 2.0f);
                    thumbnail.setRotation(rotation, 0.0f, 0.0f);

                    // order runs from 0 at the back to 1 at the front. At angle π, cos = -1 gives
                    // 0.5 + 0.5 = 1, so scaling is 1. At π/2, order is 0.5 and scaling is 0.75. At
                    // 0, order is 0 and scaling is 0.5.
                    float order = (float)Math.cos(angle);
                    order = 0.5f - (0.5f * order * order * order);

                    float scaling = CAROUSEL_SCALING + (1.0f - CAROUSEL_SCALING) * order;
                    thumbnail.setScaling(scaling);
                    thumbnail.setOrder(order);

                    // Front slot: 255*0.7/0.3 ≈ 595, clamped to 255. Side slot at order 0.5:
                    // 255*0.2/0.3 = 170. Back slot: negative, clamped to 0.
                    int alpha = (int)(255 * (order - 0.3f) / CAROUSEL_ITEM_FADE_LENGTH);
                    alpha = alpha > 255 ? 255 : alpha < 0 ? 0 : alpha;
                    thumbnail.setAlpha(alpha);

                    // Filtering only for slots at or near the side and front, and only while
                    // velocity is below the threshold.
                    boolean antiAliasing =
                            ANTI_ALIASING && (order > 0.49f)
                                    && (velocity < ANTI_ALIASING_VELOCITY_THRESHOLD);
                    thumbnail.setFiltering(antiAliasing);
                }

                return true;
            }
        });

        // Reuses the snapshot a previous instance saved in onDestroy. The property is removed, so
        // only the first layout uses it.
        if (mWidget.hasProperty(PROPERTY_BITMAP_CACHE)) {
            Bitmap bitmapCache = mWidget.getProperties().getParcelable(PROPERTY_BITMAP_CACHE);
            mWidget.getProperties().remove(PROPERTY_BITMAP_CACHE);
            if (bitmapCache != null) {
                // Scaled to the new height with its aspect kept. For example, a 200x100 cache in a
                // 300-high view scales by 3 to 600x300; onDraw centres it.
                float viewScale = (float)getHeight() / bitmapCache.getHeight();
                int newWidth = Math.round(bitmapCache.getWidth() * viewScale);
                int newHeight = Math.round(bitmapCache.getHeight() * viewScale);
                mBitmapCache = Bitmap.createScaledBitmap(bitmapCache, newWidth, newHeight, true);
            }
        }

        // Set last, so drawing and touch handling start only once the slots, tasks and cache are
        // all in place.
        mLayoutCreated = true;
    }

    /**
     * For example, height 400 gives 50 - 12 = 38 degrees. Any height above about 1333 would drop
     * below 10 and is clamped to 10.
     */
    private void setRotationAngle(final int height) {
        mCarouselMaxRotation = 50 - height * 0.03f;
        if (mCarouselMaxRotation < 10.0f) {
            mCarouselMaxRotation = 10.0f;
        }
    }

    /**
     * Math.round rounds halves up: position 2.4 selects 2 and 2.5 selects 3.
     */
    protected int getSelected() {
        return Math.round(mTouchController.getPosition());
    }

    /**
     * The loading icon and background are dropped here, so once a snapshot has been built,
     * onDraw's spinning-icon branch is never taken again. The snapshot draws mContent in its
     * current state, so callers update the scheduler first, as onDefocus does.
     */
    protected Bitmap buildBitmapCache(Bitmap recyclingBitmap) {
        // Free memory by deleting these unnecessary stuff.
        mLoadingIcon = null;
        mLoadingBackground = null;

        Bitmap cache = null;

        int width = getWidth();
        int height = getHeight();

        // Returns null before the view has a size. Callers store that result, which leaves onDraw
        // on its placeholder branches.
        if (width == 0 || height == 0) {
            return cache;
        }

        // A bitmap of exactly the view size is erased and reused; otherwise a new ARGB_8888 bitmap
        // is allocated.
        if (recyclingBitmap != null
                && (recyclingBitmap.getWidth() == width && recyclingBitmap.getHeight() == height)) {
            cache = recyclingBitmap;
            cache.eraseColor(0x00000000);
        } else {
            cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas cacheCanvas = new Canvas(cache);
        mContent.draw(cacheCanvas);

        return cache;
    }

    /**
     * Does nothing before createLayout has created the slots.
     */
    protected void clearAllItems() {
        int nbrItems = mThumbnails != null ? mThumbnails.getNbrChildren() : 0;
        for (int i = 0; i < nbrItems; i++) {
            clearItemData(i);
        }
    }

    /**
     * NO_DATA is the cleared sentinel that updateItemData also checks. With no
     * ThumbnailInfo, openSelectedThumbnail ignores the slot.
     */
    protected void clearItemData(final int itemIndex) {
        setThumbnail(itemIndex, DataCoupler.NO_DATA, null, mLoadingThumbnailBitmap);
    }

    protected void updateItemData(final int itemIndex, final int prevDataIndex,
            final int nextDataIndex) {
        if (nextDataIndex == DataCoupler.NO_DATA) {
            clearItemData(itemIndex);
        } else {
            int nextDataIndexValue = nextDataIndex;
            // With an empty media list, the slot gets data index -1 and loads the icn_camera icon
            // instead of a thumbnail.
            if (mNbrThumbnails == 0) {
                nextDataIndexValue = -1;
            }
            Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(itemIndex);
            ThumbnailBitmap current = thumbnail.getThumbnailBitmap();
            // A load starts only when the slot's index changes or the slot still shows the
            // placeholder, so repeated updates for the same index do not restart loads.
            if (thumbnail.getDataIndex() != nextDataIndexValue
                    || current == mLoadingThumbnailBitmap) {
                int itemQuality = ThumbnailLoader.ANY;
                setThumbnail(itemIndex, nextDataIndexValue, null, mLoadingThumbnailBitmap);
                // We are not interested in the previous values anymore:
                mThumbnailLoader.cancelThumbnail(prevDataIndex);
                // The slot's old data index no longer needs a load, so any pending request and
                // full-quality entry for it are dropped.
                mFullThumbnailsLoading.remove(Integer.valueOf(prevDataIndex));
                // Before the carousel counts as loaded, slots ask for FULL at once and are
                // tracked until ThumbnailLoaderListener sees them arrive. Afterwards they load at
                // ANY.
                if (!mLoaded) {
                    itemQuality = ThumbnailLoader.FULL;
                    mThumbnailsNeedingReload.add(nextDataIndexValue);
                }
                if (nextDataIndexValue == -1) {
                    mThumbnailLoader.loadIcon(itemIndex, nextDataIndexValue,
                            R.drawable.icn_camera, true);
                } else {
                    mThumbnailLoader.loadThumbnail(itemIndex, nextDataIndexValue, itemQuality, true);
                }
            }
        }
    }

    /**
     * The bitmap must not be null and throws IllegalArgumentException if it is. The bitmap the
     * slot held before goes back to the composer's pool unless it is persistent, like the
     * placeholder.
     */
    protected void setThumbnail(final int itemIndex, final int dataIndex,
            final ThumbnailInfo thumbnailInfo, final ThumbnailBitmap thumbnailBitmap) {
        if (thumbnailBitmap == null) {
            throw new IllegalArgumentException("Setting a null thumbnail bitmap is not allowed.");
        }
        Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(itemIndex);
        ThumbnailBitmap current = thumbnail.getThumbnailBitmap();
        // Return buffers back to pool:
        if (current != null && !current.isBitmapPersistent()) {
            mThumbnailBitmapComposer.releaseBitmap(current.getBitmap());
        }
        thumbnail.setDataIndex(dataIndex);
        thumbnail.setThumbnailInfo(thumbnailInfo);
        thumbnail.setThumbnailBitmap(thumbnailBitmap);
        // A PREVIEW bitmap marks that full-quality loads are needed; loadFullQualityThumbnails
        // picks that up on the next focus-task tick.
        if (thumbnailBitmap.getQuality() == ThumbnailBitmap.PREVIEW) {
            mFullThumbnailsLoadingRequired = true;
        }
        invalidate();
    }

    /**
     * Called from the focus task on each tick: loads full quality while the carousel moves slower
     * than 0.06, and cancels those loads while it is faster.
     */
    protected void updateFullQualityThumbnails() {
        if (Math.abs(mTouchController.getVelocity()) < USER_INTERACTION_HIGH_THRESHOLD) {
            loadFullQualityThumbnails();
        } else {
            cancelFullQualityThumbnails();
        }
    }

    /**
     * Runs once per request: the flag is cleared first and set again by setThumbnail or
     * cancelFullQualityThumbnails. Slots are visited outward from the selected one, starting on
     * the side the coupler is moving toward.
     */
    protected void loadFullQualityThumbnails() {
        if (mFullThumbnailsLoadingRequired) {
            mFullThumbnailsLoadingRequired = false;
            int selectedDataIndex = getSelected();
            int selectedItemIndex = mDataCoupler.getItemIndex(selectedDataIndex);
            int delta = mDataCoupler.getCurrentDirection() < 0 ? -1 : 1;
            // Start from upcoming side:
            for (int i = 0; i < NBR_ITEMS; i++) {
                // Java % can be negative, so the slot index is wrapped into 0..3.
                int index = selectedItemIndex % NBR_ITEMS;
                if (index < 0) {
                    index += NBR_ITEMS;
                }
                Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(index);
                ThumbnailBitmap thumbnailBitmap = thumbnail.getThumbnailBitmap();
                int quality = thumbnailBitmap.getQuality();
                if (quality == ThumbnailBitmap.PREVIEW) {
                    int dataIndex = thumbnail.getDataIndex();
                    mFullThumbnailsLoading.add(Integer.valueOf(dataIndex));
                    mThumbnailLoader.loadThumbnail(index, dataIndex, ThumbnailLoader.FULL,
                            true);
                }
                // With selected slot s and delta starting at 1, the visit order is s, s+1, s-1,
                // s+2, modulo 4; moving backwards, it is s, s-1, s+1, s-2. Each of the four slots
                // is visited once.
                selectedItemIndex += delta;
                delta += delta < 0 ? -1 : +1;
                delta = -delta;
            }
        }
    }

    /**
     * Removes entries from the end, so index-based removal never shifts entries still to be
     * visited. The required flag is set again so the loads restart once the carousel slows down.
     */
    protected void cancelFullQualityThumbnails() {
        if (!mFullThumbnailsLoading.isEmpty()) {
            for (int i = mFullThumbnailsLoading.size() - 1; i >= 0; i--) {
                int dataIndex = mFullThumbnailsLoading.get(i).intValue();
                mThumbnailLoader.cancelThumbnail(dataIndex);
                mFullThumbnailsLoading.remove(i);
            }
            mFullThumbnailsLoadingRequired = true;
        }
    }

    /**
     * Maps velocity to three levels: above 0.06 is 2, above 0 is 1, otherwise 0.
     */
    protected void updateUserInteraction(final float velocity) {
        if (velocity > USER_INTERACTION_HIGH_THRESHOLD) {
            notifyUserInteraction(UserInteractionListener.INTERACTION_HIGH);
        } else if (velocity > USER_INTERACTION_LOW_THRESHOLD) {
            notifyUserInteraction(UserInteractionListener.INTERACTION_LOW);
        } else {
            notifyUserInteraction(UserInteractionListener.INTERACTION_NONE);
        }
    }

    /**
     * Listeners hear only about changes in level, and they are called while the list lock is held.
     */
    protected void notifyUserInteraction(final int userInteraction) {
        if (mUserInteraction != userInteraction) {
            mUserInteraction = userInteraction;
            synchronized (mUserInteractionListeners) {
                int nbrUserInteractionListeners = mUserInteractionListeners.size();
                for (int i = 0; i < nbrUserInteractionListeners; i++) {
                    mUserInteractionListeners.get(i).onUserInteraction(userInteraction);
                }
            }
        }
    }

    /**
     * For example, with the cache position at 20, moving to 31 (11 away) updates the start index,
     * but moving to 30 does not.
     */
    protected void updateCachePositions() {
        int position = (int)mTouchController.getPosition();
        if (Math.abs((long)position - mCachePosition) > CACHE_UPDATING_THRESHOLD_ITEMS) {
            mCachePosition = position;
            if (mCreator != null) {
                mCreator.setStartIndex(mCachePosition, false);
            }
            if (mCacher != null) {
                mCacher.setStartIndex(mCachePosition, false);
            }
        }
    }

    /**
     * mRegistered makes repeat calls do nothing until unregisterTasks. The provider is created and
     * refreshed first, the loader reads from it, and the file and memory caches are shared by the
     * loader, creator and cacher.
     */
    protected void registerTasks() {
        if (!mRegistered) {
            Context context = mWidget.getContext();

            // Thumbnail provider:
            mProvider = new ThumbnailInfoCursorProvider(context);
            mProvider.addListener(new ThumbnailInfoListener());
            mProvider.refresh();

            // Thumbnail loader:
            mThumbnailLoader = new ThumbnailLoader(context, mMainWorker);
            mThumbnailLoader.setProvider(mProvider);
            mThumbnailLoader.setThumbnailBitmapComposer(mThumbnailBitmapComposer);
            mThumbnailLoader.setFailedResource(R.drawable.icn_image_broken);
            mThumbnailLoader.setVideoIconResource(R.drawable.icn_video);
            mThumbnailLoader.setBurstIconResource(R.drawable.icn_burst);
            mThumbnailLoader.addListener(new ThumbnailLoaderListener());

            // Caching:
            ThumbnailPreviewFileCache fileCache = new ThumbnailPreviewFileCache(context);
            fileCache.setPreviewSize(THUMBNAIL_PREVIEW_PIXELS);
            fileCache.setPreviewQuality(THUMBNAIL_PREVIEW_QUALITY);
            ThumbnailPreviewMemoryCache memoryCache =
                    new ThumbnailPreviewMemoryCache((int)(mMemoryBudget * MEMORYSHARE_FOR_CACHE));
            mThumbnailLoader.setFileCache(fileCache);
            mThumbnailLoader.setMemoryCache(memoryCache);

            // Creator and cacher follow provider updates as listeners, and the creator also
            // receives user interaction levels.
            mCreator = new ThumbnailPreviewCreator(context, mProvider, fileCache, 10);
            mCreator.refresh();
            mProvider.addListener(mCreator);
            addUserInteractionListener(mCreator);

            mCacher = new ThumbnailPreviewCacher(mProvider, fileCache, memoryCache, 9);
            mCacher.refresh();
            mProvider.addListener(mCacher);
            // The new creator and cacher get the position on the next updateCachePositions.
            mCachePosition = Integer.MIN_VALUE;

            mRegistered = true;
        }
    }

    protected void registerReceiver() {
        mBroadcastReceiver.register(mWidget.getContext());
    }

    /**
     * Always clears mRegistered, so the next registerTasks builds fresh objects. Each part is
     * blocked before its listeners are cleared and it is stopped.
     */
    protected void unregisterTasks() {
        clearUserInteractionListeners();

        if (mProvider != null) {
            mProvider.block();
            mProvider.clearListeners();
            mProvider.stop();
        }
        if (mThumbnailLoader != null) {
            mThumbnailLoader.cancelAllThumbnails();
            mThumbnailLoader.clearListeners();
            mThumbnailLoader.cleanup();
        }

        if (mCreator != null) {
            mCreator.block();
            mCreator.stop();
        }
        if (mCacher != null) {
            mCacher.block();
            mCacher.clear();
            mCacher.stop();
        }

        mRegistered = false;
    }

    protected void unregisterReceiver() {
        mBroadcastReceiver.unregister(mWidget.getContext());
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Before layout all touches are consumed and ignored. The carousel gesture detector
        // handles them only while focused.
        if (!mLayoutCreated) {
            return true;
        } else {
            if (mFocused) {
                return mGestureDetector.onTouchEvent(event);
            } else {
                return super.onTouchEvent(event);
            }
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (mLayoutCreated) {
            int width = getWidth();
            int height = getHeight();

            // Four drawing cases, from live to fallback: the live scene while focused and loaded,
            // the saved snapshot, a spinning loading icon over its background, and finally the
            // static placeholder.
            if (mFocused && mLoaded) {
                mScheduler.update();
                mContent.draw(canvas);
            } else if (mBitmapCache != null) {
                float left = 0.5f * (width - mBitmapCache.getWidth());
                float top = 0.5f * (height - mBitmapCache.getHeight());
                canvas.drawBitmap(mBitmapCache, left, top, null);
            } else if (mLoadingIcon != null) {
                float iconWidth = 0.5f * mLoadingIcon.getWidth();
                float iconHeight = 0.5f * mLoadingIcon.getHeight();
                float left = 0.5f * width - iconWidth;
                float top = 0.5f * height - iconHeight;
                // Translates the icon centre to the origin, rotates by Scheduler.now() * 0.3
                // degrees, then translates it back to the view centre, so the icon spins in place.
                mMatrix.setTranslate(-iconWidth, -iconHeight);
                mMatrix.postRotate(Scheduler.now() * 0.3f);
                mMatrix.postTranslate(left + iconWidth, top + iconHeight);
                left = 0.5f * (width - mLoadingBackground.getWidth());
                top = 0.5f * (height - mLoadingBackground.getHeight());
                canvas.drawBitmap(mLoadingBackground, left, top, null);
                canvas.drawBitmap(mLoadingIcon, mMatrix, mPaint);
                // 1000 / 12 ≈ 83 ms, so the spinner redraws about 12 times a second while this
                // branch is shown.
                postInvalidateDelayed((long)(1000.0f / 12.0f));
            } else {
                // Show the loading thumbnail.
                float left = 0.5f * (width - mLoadingThumbnailBitmap.getFullWidth());
                float top = 0.5f * (height - mLoadingThumbnailBitmap.getFullHeight());
                canvas.drawBitmap(mLoadingThumbnailBitmap.getBitmap(), left, top, null);
            }
            // The focus frame is drawn over every case, centred in the view, and only shows when
            // HighlightController made it visible.
            mHighlightFrame.draw(canvas, 0.5f * width, 0.5f * height);
            if (SHOW_FPS) {
                mFpsCounter.showFps(canvas);
            }
        }
    }

    /**
     * Removes the launch brightening from the slots, then swaps in the unhighlighted snapshot that
     * openSelectedThumbnail prepared and recycles the brightened one.
     */
    public void onStart() {
        if (mLayoutCreated) {
            for (int i = 0; i < NBR_ITEMS; i++) {
                Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(i);
                Paint paint = thumbnail.getPaint();
                paint.setColorFilter(null);
            }
        }
        Bitmap cache = mBitmapCache;
        Bitmap tempCache = mTempBitmapCache;
        if (tempCache != null) {
            mBitmapCache = tempCache;
            mTempBitmapCache = null;
            cache.recycle();
        }
    }

    public void onResume() {
    }

    /**
     * mUserInteraction = -1 forces the first notify. mLoaded goes false so reloads are tracked,
     * and focus is set under the lock before loaders start, so their callbacks are accepted.
     */
    public void onFocus() {
        mCheckForNewPhoto = true;
        mUserInteraction = -1;

        mThumbnailsNeedingReload.clear();
        mFullThumbnailsLoading.clear();

        synchronized (mFocusLock) {
            mFocused = true;
        }
        mLoaded = false;
        registerTasks();
        registerReceiver();

        // Starts after 250 and keeps running until onDefocus removes the delayed tasks. Each tick
        // updates full-quality loading, the interaction level and the cache position, and forces
        // the loaded state two seconds after focus.
        mScheduler.scheduleDelayedTask(new Scheduler.Task() {
            private final long mForceLoadedTime = Scheduler.now() + 2000L;

            @Override
            public boolean onUpdate(final long currentTime) {
                updateFullQualityThumbnails();
                updateUserInteraction(mTouchController.getVelocity());
                updateCachePositions();

                if (!mLoaded && Scheduler.now() > mForceLoadedTime) {
                    // The thumbnails have been loading for too long, accept
                    // what we got even if not all thumbnails were loaded.
                    mLoaded = true;
                    mTouchController.snapToClosest();
                }
                return true;
            }
        }, 250L);

        invalidate();
    }

    /**
     * A synthetic cancel ends any gesture in progress. Motion is halted and one scheduler update
     * places the slots before the snapshot is drawn. The snapshot is taken only if loaded, so a
     * half-loaded carousel is not saved.
     */
    public void onDefocus() {
        if (mLayoutCreated) {
            // Dispatch a cancel event to self:
            dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0));
            mScheduler.unscheduleAllDelayedTasks();
            mTouchController.halt();
            mScheduler.update();
            if (mLoaded) {
                mBitmapCache = buildBitmapCache(mBitmapCache);
            }
        }

        // After this, late loader callbacks find mFocused false and are ignored, so clearing the
        // slots below cannot be undone by them.
        synchronized (mFocusLock) {
            mFocused = false;
        }

        // Slots go back to the placeholder, which returns their bitmaps to the pool before the
        // pool itself is cleared.
        unregisterTasks();
        unregisterReceiver();
        clearAllItems();

        // Clear up used bitmaps:
        mThumbnailBitmapComposer.cleanup();
        mThumbnailBitmapComposer.clearBitmapPool();
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /**
     * Each value is saved only if not already present, so an unconsumed earlier value is kept.
     * createLayout reads the snapshot, and the first data update after focus reads the position
     * and count.
     */
    public void onDestroy() {
        mMainWorker.close();

        if (!mWidget.hasProperty(PROPERTY_POSITION)) {
            mWidget.getProperties().putFloat(PROPERTY_POSITION, mTouchController.getPosition());
        }
        if (!mWidget.hasProperty(PROPERTY_BITMAP_CACHE)) {
            mWidget.getProperties().putParcelable(PROPERTY_BITMAP_CACHE, mBitmapCache);
        }
        if (!mWidget.hasProperty(PROPERTY_PREV_NBR_THUMBNAILS)) {
            mWidget.getProperties().putInt(PROPERTY_PREV_NBR_THUMBNAILS, mNbrThumbnails);
        }
    }

    public void onRemove() {
        if (mProvider != null) {
            mProvider.close();
        }
        if (mCreator != null) {
            mCreator.close();
        }
        if (mCacher != null) {
            mCacher.close();
        }

        // The shared static worker is closed and cleared under the class lock.
        synchronized (WidgetView.class) {
            if (sCleanupWorker != null) {
                sCleanupWorker.close();
            }
            sCleanupWorker = null;
        }
    }

    /**
     * Works on the slot under the rounded position and does nothing if that slot has no
     * ThumbnailInfo, as with a cleared slot.
     */
    protected void openSelectedThumbnail() {
        int activated = getSelected();
        int itemIndex = mDataCoupler.getItemIndex(activated);

        final Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(itemIndex);
        final ThumbnailInfo thumbnailInfo = thumbnail.getThumbnailInfo();
        if (thumbnailInfo != null) {
            // Two snapshots are taken: first without highlight into the temp cache for onStart,
            // then with the selected slot brightened as the cache shown while the activity opens.
            mTempBitmapCache = buildBitmapCache(mTempBitmapCache);

            // Set lighter cursor into cached view:
            Paint paint = thumbnail.getPaint();
            paint.setColorFilter(mLighting);
            mBitmapCache = buildBitmapCache(mBitmapCache);

            final Intent launchIntent;
            long dataId = thumbnailInfo.getDataId();
            // The intent depends on the info type: action items open the still-image camera,
            // videos open a player, and images open a viewer, or the camera review screen for
            // burst shots with their bucket id.
            if (thumbnailInfo instanceof ActionThumbnailInfo) {
                launchIntent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
            } else if (thumbnailInfo instanceof VideoThumbnailInfo) {
                VideoThumbnailInfo videoThumbnailInfo = (VideoThumbnailInfo)thumbnailInfo;
                String mimeType = videoThumbnailInfo.getMimeType();
                // One special video MIME type goes to a dedicated player if its package is
                // installed. Otherwise it goes to a fixed player component with a file URI built
                // from the item's path.
                if ("video/vnd.sony.mnv".equals(mimeType)) {
                    boolean solsPlayerInstalled = isSolsPlayerInstalled(mWidget.getContext());
                    if (solsPlayerInstalled) {
                        launchIntent = new Intent("com.sonyericsson.solsplayer.intent.action.PLAY_LOCAL");
                        Uri videoUri =
                                Uri.withAppendedPath(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        Long.toString(dataId));
                        launchIntent.setDataAndType(videoUri, mimeType);
                    } else {
                        launchIntent = new Intent(Intent.ACTION_VIEW);
                        ComponentName compName =
                                new ComponentName("com.sonyericsson.video",
                                        "com.sonyericsson.video.player.PlayerActivity");
                        launchIntent.setComponent(compName);
                        File file = new File(thumbnailInfo.getPath());
                        launchIntent.setDataAndType(Uri.fromFile(file), mimeType);
                    }
                } else {
                    launchIntent = new Intent(Intent.ACTION_VIEW);
                    Uri videoUri =
                            Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    Long.toString(dataId));
                    launchIntent.setDataAndType(videoUri, mimeType);
                }
            } else {
                ImageThumbnailInfo pictureThumbnailInfo = (ImageThumbnailInfo)thumbnailInfo;
                if (pictureThumbnailInfo.isBurst()) {
                    launchIntent = new Intent("com.android.camera.action.REVIEW");
                    launchIntent.putExtra("burst_bucketId",
                            pictureThumbnailInfo.getBucketId());
                } else {
                    launchIntent = new Intent(Intent.ACTION_VIEW);
                }
                Uri dataUri =
                        Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                Long.toString(dataId));
                launchIntent.setData(dataUri);
            }

            // setFlags replaces the whole flag set, so the second flag is added to it.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // The start is posted to run later on the UI thread. If it throws a RuntimeException,
            // such as when no activity matches, the brightening is removed from the slot.
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWidget.getActivity().startActivity(launchIntent);
                    } catch (RuntimeException e) {
                        // Remove cursor if there was no target found:
                        thumbnail.getPaint().setColorFilter(null);
                    }
                }
            });
        }
    }

    /**
     * PackageManager.getApplicationInfo throws NameNotFoundException when the package is absent,
     * which leaves the result false.
     */
    private static boolean isSolsPlayerInstalled(Context context) {
        boolean installed = false;
        PackageManager manager = context.getPackageManager();
        try {
            manager.getApplicationInfo("com.sonyericsson.solsplayer", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return installed;
    }

    public void addUserInteractionListener(final UserInteractionListener userInteractionListener) {
        synchronized (mUserInteractionListeners) {
            mUserInteractionListeners.add(userInteractionListener);
        }
    }

    public void removeUserInteractionListener(
            final UserInteractionListener userInteractionListener) {
        synchronized (mUserInteractionListeners) {
            mUserInteractionListeners.remove(userInteractionListener);
        }
    }

    public void clearUserInteractionListeners() {
        synchronized (mUserInteractionListeners) {
            mUserInteractionListeners.clear();
        }
    }

    /**
     * A result is applied only while focused and only if the slot still holds the same data index.
     * Stale bitmaps go back to the pool. A failed load replaces the slot only if the slot has no
     * info yet, so a failure never hides an earlier good thumbnail.
     */
    protected class ThumbnailLoaderListener implements ThumbnailLoader.Listener {
        @Override
        public void onThumbnailLoaded(final int itemIndex, final int dataIndex,
                final ThumbnailInfo thumbnailInfo, final ThumbnailBitmap thumbnailBitmap,
                final boolean success) {
            synchronized (mFocusLock) {
                if (mFocused) {
                    Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(itemIndex);
                    if (dataIndex == thumbnail.getDataIndex()) {
                        if (success) {
                            setThumbnail(itemIndex, dataIndex, thumbnailInfo, thumbnailBitmap);
                        } else {
                            if (thumbnail.getThumbnailInfo() == null) {
                                setThumbnail(itemIndex, dataIndex, thumbnailInfo, thumbnailBitmap);
                            } else {
                                mThumbnailBitmapComposer.releaseBitmap(thumbnailBitmap.getBitmap());
                            }
                        }
                    } else {
                        mThumbnailBitmapComposer.releaseBitmap(thumbnailBitmap.getBitmap());
                    }
                    // Each arrival removes its index from the reload list. When the list empties,
                    // the carousel counts as loaded and snaps to the nearest item.
                    if (!mLoaded) {
                        mThumbnailsNeedingReload.remove(Integer.valueOf(dataIndex));
                        if (mThumbnailsNeedingReload.isEmpty()) {
                            mLoaded = true;
                            mTouchController.snapToClosest();
                        }
                    }
                    // A finished FULL load ends its full-quality tracking.
                    if (thumbnailBitmap.getQuality() == ThumbnailBitmap.FULL) {
                        mFullThumbnailsLoading.remove(Integer.valueOf(dataIndex));
                    }
                }
            }
        }
    }

    protected class ThumbnailInfoListener implements ThumbnailInfoCursorProvider.Listener {
        @Override
        public void onDataUpdated(final int count, final boolean needsRefresh) {
            // Takes the new count from the provider. An empty list falls back to the unavailable
            // state. Otherwise items are cleared if a refresh is needed, and both the coupler
            // range and the scroll bounds grow to the count.
            int prevNbrThumbnails = mNbrThumbnails;
            mNbrThumbnails = mProvider.getCount();
            if (mNbrThumbnails == 0) {
                onDataUnavailable();
            } else {
                if (needsRefresh) {
                    clearAllItems();
                }
                mDataCoupler.setInputDataRange(0, mNbrThumbnails);
                mTouchController.setBounds(0.0f, mNbrThumbnails - 1);

                // Runs once per focus. The saved count replaces the in-memory one. The saved
                // position is restored only if no items were added. For example, with a saved
                // count of 50, a count of 50 restores the position, but 52 jumps to item 0.
                if (mCheckForNewPhoto) {
                    mCheckForNewPhoto = false;
                    if (mWidget.hasProperty(PROPERTY_PREV_NBR_THUMBNAILS)) {
                        prevNbrThumbnails = mWidget.getProperties()
                                .getInt(PROPERTY_PREV_NBR_THUMBNAILS);
                        mWidget.getProperties().remove(PROPERTY_PREV_NBR_THUMBNAILS);
                    }
                    if (mWidget.hasProperty(PROPERTY_POSITION)) {
                        if (mNbrThumbnails <= prevNbrThumbnails) {
                            mTouchController.moveTo(mWidget.getProperties().getFloat(
                                    PROPERTY_POSITION));
                        }
                        mWidget.getProperties().remove(PROPERTY_POSITION);
                    }
                    if (mNbrThumbnails > prevNbrThumbnails) {
                        mTouchController.moveTo(0.0f);
                    }
                }
            }
        }

        @Override
        public void onDataInvalid() {
        }

        @Override
        public void onDataBlocked() {
        }

        @Override
        public void onDataUnavailable() {
            // Resets to the same one-item range and pinned bounds the constructor used.
            mNbrThumbnails = 0;
            mDataCoupler.setInputDataRange(0, 1);
            mTouchController.setBounds(0.0f, 0.0f);
        }
    }

    protected class MediaBroadcastListener implements MediaBroadcastReceiver.Listener {
        @Override
        public void onMediaBroadcast(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Both the start and the finish of a media scan refresh the provider.
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                mProvider.refresh();
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                mProvider.refresh();
            }
        }
    }

    protected class HighlightController implements View.OnFocusChangeListener, View.OnKeyListener {
        /**
         * @see android.view.View.OnKeyListener#onKey
         */
        @Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            boolean consumed = false;
            // Keys act only while the focus frame is visible: a down press of DPAD centre or Enter
            // opens the selected item and is consumed.
            if (mHighlightFrame != null && mHighlightFrame.isVisible()) {
                if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    openSelectedThumbnail();
                    consumed = true;
                }
            }
            return consumed;
        }

        /**
         * @see android.view.View.OnFocusChangeListener#onFocusChange
         */
        @Override
        public void onFocusChange(final View v, final boolean gainFocus) {
            // Shows the frame on focus and hides it on focus loss; postInvalidate lets the change
            // be drawn from any thread.
            if (mHighlightFrame != null) {
                mHighlightFrame.setVisible(gainFocus);
                postInvalidate();
            }
        }
    }

    protected class GestureHandler implements GestureDetector.GestureListener {
        /**
         * Records at press time whether the carousel was moving, so onClick can treat the tap as a
         * stop rather than an open.
         */
        protected boolean mTouchedToStop;

        @Override
        public void onPress(final float x, final float y) {
            mTouchedToStop =
                    Math.abs(mTouchController.getVelocity()) > CLICK_VELOCITY_TOLERANCE;
            mTouchController.onPress(x, y);
        }

        @Override
        public void onDrag(final float dx, final float dy) {
            // Stop the parent from intercepting touch events.
            TouchInterceptor.stopIntercept(WidgetView.this);

            mTouchController.onDrag(dx, dy);

            // Dragging counts as loaded, so onDraw switches to the live carousel even if some
            // loads are still pending.
            mLoaded = true;
        }

        @Override
        public void onFling(final float dx, final float dy) {
            mTouchController.onFling(dx, dy);
        }

        @Override
        public void onRelease() {
            mTouchController.onRelease();
        }

        @Override
        public boolean onLongPress(final float x, final float y) {
            return false;
        }

        @Override
        public void onClick(final float x, final float y) {
            // A tap on a moving carousel only snaps it to the nearest item. A tap on a resting one
            // opens the item only if the tap is horizontally within the selected slot, then snaps.
            if (mTouchedToStop) {
                // The click stopped a fling:
                mTouchController.snapToClosest();
            } else {
                int activated = getSelected();
                int itemIndex = mDataCoupler.getItemIndex(activated);

                final Thumbnail thumbnail = (Thumbnail)mThumbnails.getChild(itemIndex);
                // For example, in a 400-wide view with a 300-wide slot, x must lie between 50 and
                // 350.
                if (Math.abs(x - 0.5f * getWidth()) < 0.5f * thumbnail.getWidth()) {
                    openSelectedThumbnail();
                }
                mTouchController.snapToClosest();
            }
        }
    }
}
