/*
 * Checks that AppPrefs.scheduleCodeFor turns a minute of the day into a meal code, using a
 * schedule of boundary minutes. It also checks that a schedule with a single boundary gives
 * 0xff00.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppPrefsTest {

    /**
     * These are boundaries in minutes after midnight, from 300 (5:00) to 1320 (22:00). For
     * example, 6*60 = 360 lies between 300 and 420, the first slot, so it gives 0xff01.
     */
    private static final int[] DEFAULT_SCHEDULE = { 300, 420, 660, 780, 1020, 1140, 1320 };

    @Test
    public void scheduleCodeForGivesTheMealOfATimeOfDay() {
        assertEquals(0xff01, AppPrefs.scheduleCodeFor(DEFAULT_SCHEDULE, 6 * 60));
        assertEquals(0x7701, AppPrefs.scheduleCodeFor(DEFAULT_SCHEDULE, 9 * 60));
        assertEquals(0x7704, AppPrefs.scheduleCodeFor(DEFAULT_SCHEDULE, 21 * 60));
        // 22:00 to 5:00 wraps past midnight and belongs to no meal slot
        assertEquals(0x7708, AppPrefs.scheduleCodeFor(DEFAULT_SCHEDULE, 23 * 60));
        assertEquals(0xff00, AppPrefs.scheduleCodeFor(new int[] { 300 }, 6 * 60));
    }
}
