/*
 * Checks DataCoupler's mapping of a moving position onto four slots. The window holds the four
 * items starting at the ceiling of the position, item i sits in slot i floor-mod 4, so item -1
 * goes to slot 3, and items outside the input range leave their slot inactive. The listener logs
 * +n or -n, which the expectations show as slot indexes listed from the window's start, and
 * slot:prev>next for each data change; check() compares both logs and clears them.
 */
package com.sonyericsson.uicomponents.util;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataCouplerTest {

    /**
     * The value the expectations print as none, for a slot with no item.
     */
    private static final int NO = Integer.MIN_VALUE + 1;

    private final DataCoupler mCoupler = new DataCoupler(4);

    private final List<String> mData = new ArrayList<String>();

    private final StringBuilder mActive = new StringBuilder();

    @Before
    public void setUp() {
        mCoupler.addListener(new DataCoupler.Listener() {
            public void onItemActive(int item) {
                mActive.append('+').append(item);
            }

            public void onItemInactive(int item) {
                mActive.append('-').append(item);
            }

            public void onItemDataUpdated(int item, int prev, int next) {
                mData.add(item + ":" + (prev == NO ? "none" : prev) + ">"
                        + (next == NO ? "none" : next));
            }
        });
    }

    private void check(String active, String... data) {
        assertEquals(active, mActive.toString());
        assertEquals(List.of(data), mData);
        mActive.setLength(0);
        mData.clear();
    }

    @Test
    public void windowStartsAtCeilingAndWrapsOntoFourItemsWithinTheRange() {
        assertEquals(0, mCoupler.getCurrentDirection());
        mCoupler.setInputDataRange(0, 6);
        // Range 0 to 6 holds items 0 to 5, as moveTo(2.25) shows; the first fill gives slots 0 to
        // 3 items 0 to 3, each from none.
        check("+0+1+2+3", "0:none>0", "1:none>1", "2:none>2", "3:none>3");

        // Ceiling of 0.5 is 1, so items 1 to 4: only slot 0 changes, from 0 to 4, and direction
        // becomes 1.
        mCoupler.moveTo(0.5f);
        assertEquals(1, mCoupler.getCurrentDirection());
        check("+1+2+3+0", "0:0>4");

        // Ceiling 3 gives items 3 to 6; 5 goes into slot 1, and 6, past the range, empties slot 2,
        // which turns inactive.
        mCoupler.moveTo(2.25f);
        check("+3+0+1-2", "1:1>5", "2:2>none");

        // The same position repeats the active listing with no data change, and direction stays 1.
        mCoupler.moveTo(2.25f);
        assertEquals(1, mCoupler.getCurrentDirection());
        check("+3+0+1-2");

        // Ceiling of -1.5 is -1: item -1 is below the range so slot 3 empties, slots 0 to 2 get
        // items 0 to 2, and direction is -1.
        mCoupler.moveTo(-1.5f);
        assertEquals(-1, mCoupler.getCurrentDirection());
        check("-3+0+1+2", "3:3>none", "0:4>0", "1:5>1", "2:none>2");
    }

    @Test
    public void rangeChangeAndResetAnnounceItemsAgain() {
        mCoupler.setInputDataRange(0, 6);
        check("+0+1+2+3", "0:none>0", "1:none>1", "2:none>2", "3:none>3");

        // Narrowing to 1..3 reports every slot, even those whose item stays, and slots 0 and 3 go
        // inactive.
        mCoupler.setInputDataRange(1, 3);
        check("-0+1+2-3", "0:0>none", "1:1>1", "2:2>2", "3:3>none");

        mCoupler.reset();
        // After reset the next move announces active slots again from none; empty slots get no
        // data call.
        mCoupler.moveTo(0);
        check("-0+1+2-3", "1:none>1", "2:none>2");
    }
}
