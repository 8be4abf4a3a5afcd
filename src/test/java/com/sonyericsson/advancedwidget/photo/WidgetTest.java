/*
 * Exercises the photo widget through TestActivity: the loading gray before start and the carousel
 * after, a single live instance enforced with a toast, show and hide with and without a fade,
 * screen bounds and span, the focus frame, and what pause, resume, recreate and state restore do
 * to loading and position. Colors are read at the center, 200 by 150, of the 400 by 300 view, or
 * at 1, 150 for the frame, from the bitmap Host.draw or Host.run returns.
 */
package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.sonyericsson.advancedwidget.framework.Host;
import com.sonyericsson.advancedwidget.photox.SemcWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

    /**
     * The gray shown before photos load and the orange of the focus frame.
     */
    private static final int LOADING = 0xFFBDBDBD, FOCUS = 0xFFFF6D00;

    @Before
    public void setUp() throws Exception {
        Media.prepare();
    }

    @Test
    public void startShowsLoadingThenCarousel() throws Exception {
        Media.photo(RED, 1000L);
        ActivityController<TestActivity> controller =
                Robolectric.buildActivity(TestActivity.class).create();
        SemcWidget widget = (SemcWidget)controller.get().getWidget();
        assertNotNull(widget.getId());
        // Span of 4 by 2 cells, drawn into a 400 by 300 view.
        assertArrayEquals(new int[] {4, 2}, widget.getSpanXY());
        WidgetView view = Media.view(controller);
        assertEquals(400, view.getWidth());
        assertEquals(300, view.getHeight());

        assertEquals(LOADING, Host.draw(view).getPixel(200, 150));
        controller.start().resume().visible();
        assertEquals(RED, Start.loaded(view).getPixel(200, 150));
    }

    @Test
    public void onlyOneInstanceAtATime() throws Exception {
        ActivityController<TestActivity> first = Media.start();
        ActivityController<TestActivity> second = Media.start();
        // A second start while the first is alive gets no widget, finishes itself and shows the
        // one-instance toast.
        assertNull(second.get().getWidget());
        assertTrue(second.get().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(
                        com.sonyericsson.advancedwidget.photox.R.string.photo_widget_one_instance),
                ShadowToast.getTextOfLatestToast());

        second.pause().stop().destroy();
        // Destroying the refused second activity frees nothing; only finishing and destroying the
        // first lets a new start get a widget.
        assertNull(Media.start().get().getWidget());
        first.get().finish();
        first.pause().stop().destroy();
        assertNotNull(Media.start().get().getWidget());
    }

    @Test
    public void hostShowsHidesAndPlacesWidget() throws Exception {
        ActivityController<TestActivity> controller = Media.start();
        SemcWidget widget = (SemcWidget)controller.get().getWidget();
        View view = widget.getContentView();

        // Zero duration switches visibility at once with no animation; 200 ms fades with an
        // AlphaAnimation.
        widget.hideWidget(0);
        assertEquals(View.INVISIBLE, view.getVisibility());
        widget.showWidget(0);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNull(view.getAnimation());
        widget.showWidget(200);
        assertTrue(view.getAnimation() instanceof AlphaAnimation);

        widget.hideWidget(200);
        Animation fade = view.getAnimation();
        // A fading hide keeps the view visible until the fade ends: after 300 ms, past the 200 ms
        // duration, another transformation step sees the end and idling the main looper then
        // leaves the view invisible.
        fade.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        assertEquals(View.VISIBLE, view.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        fade.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, view.getVisibility());

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Screen bounds are the view's on-screen location with its 400 by 300 size.
        assertEquals(new Rect(location[0], location[1], location[0] + 400, location[1] + 300),
                widget.getWidgetScreenBounds());
        assertArrayEquals(new int[] {4, 2}, widget.getSpanXY());
    }

    @Test
    public void focusFrameShowsWhileFocused() throws Exception {
        WidgetView view = Media.view(Media.start());
        // The frame shows focus orange at x 1 only between gaining and losing focus.
        assertFalse(FOCUS == Start.loaded(view).getPixel(1, 150));
        view.getOnFocusChangeListener().onFocusChange(view, true);
        assertEquals(FOCUS, Host.run(view, Host.FRAME).getPixel(1, 150));
        view.getOnFocusChangeListener().onFocusChange(view, false);
        assertFalse(FOCUS == Host.run(view, Host.FRAME).getPixel(1, 150));
    }

    @Test
    public void defocusShowsSnapshotAndRefocusReloads() throws Exception {
        Media.photo(RED, 1000L);
        ActivityController<TestActivity> controller = Media.start();
        WidgetView view = Media.view(controller);
        Start.loaded(view);

        controller.pause();
        // Pausing blocks the provider and the creator and puts the shared loading thumbnail in
        // slot 0, yet the drawn center stays red.
        assertTrue(view.mProvider.isBlocked());
        assertTrue(view.mCreator.isBlocked());
        assertSame(view.mLoadingThumbnailBitmap, Media.slot(view, 0).getThumbnailBitmap());
        assertEquals(RED, Host.run(view, 100L).getPixel(200, 150));

        controller.resume();
        assertFalse(view.mLoaded);
        // With an entry added to mThumbnailsNeedingReload after resume, the view is not loaded
        // after 1500 ms but is after 1000 ms more, and red shows throughout.
        view.mThumbnailsNeedingReload.add(99);
        assertEquals(RED, Host.run(view, 1500L).getPixel(200, 150));
        assertFalse(view.mLoaded);
        assertEquals(RED, Host.run(view, 1000L).getPixel(200, 150));
        assertTrue(view.mLoaded);
        assertTrue(Media.slot(view, 0).getThumbnailInfo() != null);
    }

    @Test
    public void stateKeptForSameIdUntilRemoved() throws Exception {
        Media.photo(BLUE, 1000L);
        Media.photo(GREEN, 2000L);
        ActivityController<TestActivity> controller = Media.start();
        WidgetView view = Media.view(controller);
        Start.loaded(view);
        view.mTouchController.moveTo(1.0f);
        Host.run(view, 200L);

        // Newest first puts green at index 0 and blue at 1; after recreate the new view's bitmap
        // cache already shows blue before loading, and position 1.0 is kept.
        controller.recreate();
        WidgetView again = Media.view(controller);
        assertEquals(BLUE, again.mBitmapCache.getPixel(200, 150));
        Start.loaded(again);
        assertEquals(1.0f, again.mTouchController.getPosition(), 0.0f);

        Bundle state = new Bundle();
        // Restoring saved state after a newer red photo was added shows red at position 0.
        controller.pause().stop().saveInstanceState(state).destroy();
        Media.photo(RED, 3000L);
        controller = Robolectric.buildActivity(TestActivity.class).setup(state);
        WidgetView third = Media.view(controller);
        assertEquals(RED, Start.loaded(third).getPixel(200, 150));
        assertEquals(0.0f, third.mTouchController.getPosition(), 0.0f);

        controller.get().finish();
        controller.pause().stop().destroy();
        // Finishing the last activity leaves SemcWidget.sAllProperties empty.
        assertTrue(SemcWidget.sAllProperties.isEmpty());
    }
}
