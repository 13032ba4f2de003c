package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Map;

/** The rules the history charts rest on: each scale's steps, and snapping keys to its grid. */
public class TimeScalesTest {

    @Test
    public void scalesStepByTheirUnitAcrossMonthEnds() {
        TimeScales.MonthScale month = new TimeScales.MonthScale();
        assertEquals(20240201000000L, month.shiftBy(20240131000000L, 1));
        assertEquals(30, month.buildTrailing(20240302083000L).size());
        assertEquals(20240202000000L, month.startKey);
        assertEquals(28, month.countUnitsBetween(20240201000000L, 20240229000000L));

        TimeScales.YearScale year = new TimeScales.YearScale();
        assertEquals(20240201000000L, year.normalize(20240229235959L));
        assertEquals(20230401000000L, year.buildTrailing(20240302083000L).keySet().iterator().next().longValue());

        TimeScales.FiveDayScale quarter = new TimeScales.FiveDayScale();
        ArrayList<Long> ticks = new ArrayList<Long>(quarter.buildTrailing(20240302083000L).keySet());
        assertEquals(18, ticks.size());
        assertEquals(20231208000000L, quarter.startKey);
        assertEquals(20240302000000L, quarter.endKey);
        assertEquals(20240226000000L, ticks.get(16).longValue());
        assertEquals(20240302000000L, quarter.shiftBy(20240226000000L, 1));

        TimeScales.SixMonthScale halfYear = new TimeScales.SixMonthScale();
        Map<Long, String> halfYearTicks = halfYear.buildTrailing(20240302083000L);
        assertEquals(18, halfYearTicks.size());
        assertEquals(20230914000000L, halfYear.startKey);
        assertEquals("10/4", halfYearTicks.get(20231004000000L));
        assertEquals("14", halfYearTicks.get(20231014000000L));
    }

    @Test
    public void fiveDayGridSnapsKeysBeforeAndAfterItsAnchor() {
        TimeScales.FiveDayScale quarter = new TimeScales.FiveDayScale();
        quarter.buildTrailing(20240302083000L);
        // the grid runs through 2023-12-08 every 5 days
        assertEquals(20231128000000L, quarter.normalize(20231202083000L));
        assertEquals(20231203000000L, quarter.normalize(20231207235900L));
        assertEquals(20240127000000L, quarter.normalize(20240131120000L));
        assertEquals(20240302000000L, quarter.normalize(20240302083000L));
    }
}
