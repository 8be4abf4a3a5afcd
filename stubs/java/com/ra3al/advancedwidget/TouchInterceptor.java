/*
 * Stand-in for the launcher's touch interception helper: once the widget has taken a gesture,
 * the view's parent must not take it over.
 */
package com.ra3al.advancedwidget;

import android.view.View;
import android.view.ViewParent;

public final class TouchInterceptor {

    private TouchInterceptor() {
    }

    public static void stopIntercept(View view) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }
}
