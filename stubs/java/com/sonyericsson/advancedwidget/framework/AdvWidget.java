/*
 * Stand-in for the base class that the launcher's widget framework loads: the host gives the
 * widget its id, its Context and its Activity, and drives the lifecycle calls declared here.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.UUID;

public abstract class AdvWidget {

    private UUID mId;

    private Activity mActivity;

    /**
     * Called by the host before onCreate.
     */
    void attach(UUID id, Activity activity) {
        mId = id;
        mActivity = activity;
    }

    public UUID getId() {
        return mId;
    }

    public Context getContext() {
        return mActivity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public abstract void onCreate(Context context);

    /**
     * @return Below 0 if the widget refuses to be added.
     */
    public abstract int configure(Context context);

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onFocus();

    public abstract void onDefocus();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    /**
     * Called when the widget is taken off the home screen for good.
     */
    public void remove() {
    }

    public abstract View getContentView();

    public abstract int[] getSpanXY();
}
