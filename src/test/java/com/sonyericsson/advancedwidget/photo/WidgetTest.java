package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.framework.Host;
import com.sonyericsson.advancedwidget.photox.SemcWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static final int RED = 0xFFD03030;

    private static final int LOADING = 0xFFBDBDBD;

    @Before
    public void setUp() {
        Media.prepare();
    }

    @Test
    public void startShowsLoadingThenCarousel() throws Exception {
        Media.photo(RED, 1000L);
        ActivityController<TestActivity> controller =
                Robolectric.buildActivity(TestActivity.class).create();
        SemcWidget widget = (SemcWidget)controller.get().getWidget();
        assertNotNull(widget.getId());
        assertArrayEquals(new int[] {4, 2}, widget.getSpanXY());
        WidgetView view = Media.view(controller);
        assertEquals(400, view.getWidth());
        assertEquals(300, view.getHeight());

        assertEquals(LOADING, Host.draw(view).getPixel(200, 150));
        controller.start().resume().visible();
        Bitmap screen = Media.loaded(view);
        assertEquals(RED, screen.getPixel(200, 150));
    }
}
