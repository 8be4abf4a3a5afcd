/*
 * Base for a photo widget that holds one content view and a column-by-row span, and leaves every
 * lifecycle callback as an empty override so subclasses implement only the ones they need. A
 * subclass calls setContentView and setWidgetSpan, and the host reads them back through
 * getContentView and getSpanXY. showWidget and hideWidget toggle the content view's visibility,
 * optionally with an alpha fade, and getWidgetScreenBounds reports where the view sits on screen.
 * None of these do anything useful until a content view has been set.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.sonyericsson.advancedwidget.framework.AdvWidget;

public abstract class AdvancedWidget extends AdvWidget {

    /**
     * Span defaults to one cell by one cell until setWidgetSpan changes it.
     */
    private final int[] mWidgetSpan = {1, 1};
    private View mContentView;

    @Override
    public void onCreate(Context context) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onFocus() {
    }

    @Override
    public void onDefocus() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public View getContentView() {
        return mContentView;
    }

    @Override
    public int[] getSpanXY() {
        // Returns a fresh copy so a caller changing the array cannot alter the stored span.
        return new int[]{mWidgetSpan[0], mWidgetSpan[1]};
    }

    public void setWidgetSpan(int spanX, int spanY) {
        mWidgetSpan[0] = spanX;
        mWidgetSpan[1] = spanY;
    }

    public void setContentView(final View contentView) {
        mContentView = contentView;
    }

    public void showWidget(int fadeDuration) {
        final View contentView = getContentView();
        if (contentView != null) {
            // The view becomes visible before any fade starts; a duration of zero or less shows it
            // at once with no animation.
            contentView.setVisibility(View.VISIBLE);
            if (fadeDuration > 0) {
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(fadeDuration);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        contentView.setVisibility(View.VISIBLE);
                    }
                });
                contentView.startAnimation(animation);
            }
        }
    }

    public void hideWidget(int fadeDuration) {
        hideWidget(fadeDuration, null);
    }

    /**
     * With no content view nothing happens and the callback is never run.
     */
    private void hideWidget(int fadeDuration, final Runnable callback) {
        final View contentView = getContentView();
        if (contentView != null) {
            if (fadeDuration > 0) {
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(fadeDuration);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility change and callback are posted to the view's queue, so they
                        // run after onAnimationEnd has returned rather than inside the animation's
                        // end notification.
                        contentView.post(new Runnable() {
                            @Override
                            public void run() {
                                contentView.setVisibility(View.INVISIBLE);
                                if (callback != null) {
                                    callback.run();
                                }
                            }
                        });
                    }
                });
                // Cancels any fade already running on the view, such as one started by showWidget,
                // before the fade-out begins.
                contentView.clearAnimation();
                contentView.startAnimation(animation);
            } else {
                contentView.setVisibility(View.INVISIBLE);
                if (callback != null) {
                    callback.run();
                }
            }
        }
    }

    /**
     * Bounds come from the view's on-screen position plus its size, e.g. location (40, 120) with
     * size 200 by 100 gives Rect(40, 120, 240, 220); with no content view an empty rect at the
     * origin is returned.
     */
    public Rect getWidgetScreenBounds() {
        Rect bounds = null;
        View contentView = getContentView();
        if (contentView != null) {
            int[] location = new int[2];
            contentView.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int right = left + contentView.getWidth();
            int bottom = top + contentView.getHeight();
            bounds = new Rect(left, top, right, bottom);
        } else {
            bounds = new Rect(0, 0, 0, 0);
        }
        return bounds;
    }
}
