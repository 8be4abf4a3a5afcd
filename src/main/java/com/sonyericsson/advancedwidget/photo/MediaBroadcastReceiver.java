/*
 * Receives media mount, eject and scanner broadcasts for file URIs and forwards each one, outside
 * onReceive, to registered listeners by posting a task to the supplied Worker. register and
 * unregister attach and detach the receiver from a Context and are meant to be called as a pair.
 * The listener list is shared by reference with every posted task, so the listeners present when a
 * task runs are notified, not those present when the broadcast arrived.
 */
package com.sonyericsson.advancedwidget.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.uicomponents.util.Worker;

import java.util.ArrayList;
import java.util.List;

public class MediaBroadcastReceiver extends BroadcastReceiver {
    private static final int TASK_PRIORITY = 10;

    private final Worker mWorker;
    private final IntentFilter mIntentFilter;
    private final List<Listener> mListeners;

    public MediaBroadcastReceiver(Worker worker) {
        super();
        mWorker = worker;
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        mIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Because a data scheme is set, only broadcasts whose data URI uses the file scheme match
        // this filter.
        mIntentFilter.addDataScheme("file");
        mListeners = new ArrayList<Listener>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mWorker.post(new MediaBroadcastTask(context, intent, mListeners), TASK_PRIORITY);
    }

    public void register(Context context) {
        context.registerReceiver(this, mIntentFilter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public void addListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void clearListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    public interface Listener {
        public void onMediaBroadcast(Context context, Intent intent);
    }

    private static class MediaBroadcastTask extends Worker.Task {
        private final Context mContext;
        private final Intent mIntent;
        private final List<Listener> mListeners;

        public MediaBroadcastTask(Context context, Intent intent, List<Listener> listeners) {
            mContext = context;
            mIntent = intent;
            mListeners = listeners;
        }

        @Override
        public void onExecute() {
            // Holding the same lock as addListener and removeListener keeps the list from changing
            // while the listeners are called in order.
            synchronized (mListeners) {
                int nbrListeners = mListeners.size();
                for (int index = 0; index < nbrListeners; index++) {
                    mListeners.get(index).onMediaBroadcast(mContext, mIntent);
                }
            }
        }
    }
}
