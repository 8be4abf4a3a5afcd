/*
 * Couples a fixed number of items, such as the slots of a carousel, to a window of as many
 * consecutive data indices. The window starts at the ceiling of the position given to moveTo,
 * and data index d goes to item d modulo the item count, made non-negative. Data indices outside
 * the input range leave their item inactive and holding no data (NO_DATA). On each update the
 * listeners hear whether each item is active, and which items got a new data index.
 */
package com.sonyericsson.uicomponents.util;

import java.util.ArrayList;
import java.util.Arrays;

public class DataCoupler {

    /**
     * The data index of an item that holds none.
     */
    public static final int NO_DATA = Integer.MIN_VALUE + 1;

    public interface Listener {
        void onItemActive(int itemIndex);

        void onItemInactive(int itemIndex);

        /**
         * @param prevDataIndex The data index the item held, or NO_DATA.
         * @param nextDataIndex The data index the item holds now, or NO_DATA.
         */
        void onItemDataUpdated(int itemIndex, int prevDataIndex, int nextDataIndex);
    }

    private final ArrayList<Listener> mListeners = new ArrayList<Listener>();

    private final int mNbrItems;

    private final int[] mItemData;

    private float mPosition;

    private int mDirection;

    private int mFrom, mTo;

    public DataCoupler(int nbrItems) {
        mNbrItems = nbrItems;
        mItemData = new int[nbrItems];
        Arrays.fill(mItemData, NO_DATA);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * Moves the window to start at the ceiling of the position.
     */
    public void moveTo(float position) {
        if (position != mPosition) {
            mDirection = position > mPosition ? 1 : -1;
            mPosition = position;
        }
        update(false);
    }

    /**
     * @return 1 if the last move went up, -1 if down, 0 before any move.
     */
    public int getCurrentDirection() {
        return mDirection;
    }

    /**
     * Sets the data indices from (inclusive) to (exclusive) that items may hold, and announces
     * every active item's data again.
     */
    public void setInputDataRange(int from, int to) {
        mFrom = from;
        mTo = to;
        update(true);
    }

    public int getItemIndex(int dataIndex) {
        int itemIndex = dataIndex % mNbrItems;
        return itemIndex < 0 ? itemIndex + mNbrItems : itemIndex;
    }

    /**
     * Forgets what the items hold, so that the next update announces them all.
     */
    public void reset() {
        Arrays.fill(mItemData, NO_DATA);
    }

    /**
     * Tells every item whether it is active, and each one whose data index changed its new one.
     */
    private void update(boolean announce) {
        int start = (int)Math.ceil(mPosition);
        for (int dataIndex = start; dataIndex < start + mNbrItems; dataIndex++) {
            int item = getItemIndex(dataIndex);
            boolean active = dataIndex >= mFrom && dataIndex < mTo;
            int next = active ? dataIndex : NO_DATA;
            int prev = mItemData[item];
            mItemData[item] = next;
            for (Listener listener : mListeners) {
                if (active) {
                    listener.onItemActive(item);
                } else {
                    listener.onItemInactive(item);
                }
            }
            if (next != prev || (announce && active)) {
                for (Listener listener : mListeners) {
                    listener.onItemDataUpdated(item, prev, next);
                }
            }
        }
    }
}
