/*
 * Stand-in for the launcher that hosts the widget, its part and no more: it creates the widget
 * named by the activity's "widget" meta-data, gives it an id that survives the activity being
 * recreated, shows its content view at its span times the cell size, drives its lifecycle from
 * the activity's own and removes it when the activity finishes for good.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.UUID;

public class WidgetTestActivity extends Activity {

    private static final String KEY_ID = "widget_id";

    private AdvWidget mWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UUID id = savedInstanceState != null
                ? (UUID)savedInstanceState.getSerializable(KEY_ID) : UUID.randomUUID();
        try {
            String name = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA).metaData.getString("widget");
            mWidget = (AdvWidget)Class.forName(name).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("No widget to host", e);
        }
        mWidget.attach(id, this);
        mWidget.onCreate(this);
        if (mWidget.configure(this) < 0) {
            // Refused: the widget is dropped and not shown.
            mWidget.onDestroy();
            mWidget.remove();
            mWidget = null;
            finish();
            return;
        }
        Resources res = getResources();
        int[] span = mWidget.getSpanXY();
        int width = span[0] * res.getInteger(res.getIdentifier("cell_width", "integer", getPackageName()));
        int height = span[1] * res.getInteger(res.getIdentifier("cell_height", "integer", getPackageName()));
        View view = mWidget.getContentView();
        FrameLayout cell = new FrameLayout(this);
        cell.addView(view, new FrameLayout.LayoutParams(width, height));
        setContentView(cell);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    public AdvWidget getWidget() {
        return mWidget;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWidget != null) {
            outState.putSerializable(KEY_ID, mWidget.getId());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mWidget != null) {
            mWidget.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWidget != null) {
            mWidget.onResume();
            mWidget.onFocus();
        }
    }

    @Override
    protected void onPause() {
        if (mWidget != null) {
            mWidget.onDefocus();
            mWidget.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mWidget != null) {
            mWidget.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mWidget != null) {
            mWidget.onDestroy();
            if (isFinishing()) {
                mWidget.remove();
            }
        }
        super.onDestroy();
    }
}
