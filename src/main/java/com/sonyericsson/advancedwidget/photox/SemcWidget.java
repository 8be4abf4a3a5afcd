/*
 * A photo home-screen widget that keeps one property Bundle per widget id in a static map shared
 * by all instances, so an instance created again with the same id gets the same Bundle back.
 * onCreate registers the instance, sets a 4 by 2 span and builds the WidgetView, and the later
 * lifecycle calls are forwarded to that view. A static count of live instances makes configure
 * refuse any instance beyond the first. remove drops the stored Bundle for good.
 */
package com.sonyericsson.advancedwidget.photox;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sonyericsson.advancedwidget.photo.AdvancedWidget;
import com.sonyericsson.advancedwidget.photo.WidgetView;

import java.util.HashMap;
import java.util.UUID;

public class SemcWidget extends AdvancedWidget {

    /**
     * Keyed by getId(). An entry outlives onDestroy and is dropped only in remove, which lets a
     * recreated instance reuse it.
     */
    public static final HashMap<UUID, Bundle> sAllProperties = new HashMap<UUID, Bundle>();

    private static final int MAX_ALLOWED_INSTANCES = 1;

    private static int sInstanceCount;

    private WidgetView mView;

    private Bundle mProperties;

    @Override
    public View getContentView() {
        return mView;
    }

    public Bundle getProperties() {
        return mProperties;
    }

    public boolean hasProperty(String key) {
        // Returns false on an empty Bundle. It relies on mProperties having been set by onCreate.
        return !mProperties.isEmpty() && mProperties.containsKey(key);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sonyericsson.advancedwidget.photo.AdvancedWidget#onCreate(android
     * .content.Context)
     */
    public void onCreate(Context context) {
        super.onCreate(context);

        // Counted before configure reads it, so the first live instance sees 1 and passes, while a
        // second sees 2 and is refused.
        sInstanceCount++;

        // Reuse the properties stored for this widget id, if any.
        mProperties = sAllProperties.get(getId());
        if (mProperties == null) {
            mProperties = new Bundle();
            sAllProperties.put(getId(), mProperties);
        }

        // Span of 4 columns by 2 rows.
        setWidgetSpan(4, 2);

        mView = new WidgetView(this);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sonyericsson.advancedwidget.photo.AdvancedWidget#configure(android
     * .content.Context)
     */
    public int configure(Context context) {
        int result = 1;

        if (sInstanceCount > MAX_ALLOWED_INSTANCES) {
            result = -1;
            Toast.makeText(getContext(), R.string.photo_widget_one_instance,
                    Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    public void onStart() {
        super.onStart();
        mView.onStart();
    }

    public void onResume() {
        super.onResume();
        mView.onResume();
    }

    public void onFocus() {
        super.onFocus();
        mView.onFocus();
    }

    public void onDefocus() {
        super.onDefocus();
        mView.onDefocus();
    }

    public void onPause() {
        super.onPause();
        mView.onPause();
    }

    public void onStop() {
        mView.onStop();
    }

    public void onDestroy() {
        mView.onDestroy();

        // Keeps the count from going below zero if onDestroy runs more times than onCreate.
        if (sInstanceCount > 0) {
            sInstanceCount--;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.advancedwidget.photo.AdvancedWidget#remove()
     */
    public void remove() {
        mView.onRemove();
        // The view is told first, then the shared entry goes, so a later onCreate with this id
        // starts from an empty Bundle.
        mProperties = null;
        sAllProperties.remove(getId());
        super.remove();
    }

    /**
     * Packs a dotted name into bit fields. A run of 2 to 4 numeric segments comes first, then one
     * segment that is skipped, then two more integers fill bits 10 and up and the low bits. For
     * example, "1.2.3.b.4.5" gives (1<<26)|(2<<21)|(3<<17)|(4<<10)|5.
     */
    private static int getVersionCode(String versionName) {
        String[] names = versionName.split("\\.");

        int n = 0;
        while (names[n].matches("[0-9]+")) {
            n++;
        }

        int code = 0, offset = 0;
        if (n > 2) {
            code |= Integer.parseInt(names[offset++]) << 26;
        }

        code |= Integer.parseInt(names[offset++]) << 21;
        code |= Integer.parseInt(names[offset++]) << 17;

        if (n == 4) {
            code |= Integer.parseInt(names[offset++]) << 13;
        }

        offset++;
        code |= Integer.parseInt(names[offset++]) << 10;
        code |= Integer.parseInt(names[offset++]);

        return code;
    }
}
