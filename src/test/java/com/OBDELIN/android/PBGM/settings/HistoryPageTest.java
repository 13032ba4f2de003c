/*
 * Opens the history page for the monthly listing, with the glucose unit set to mmol/L and readings
 * stored by HistoryReadings, then walks from the latest month back one month and forward again.
 * Each row is read as day, time, value with unit, and meal type, newest first, and the next-month
 * button is disabled on the latest month.
 */
package com.OBDELIN.android.PBGM.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.AppDriver;
import com.OBDELIN.android.PBGM.HistoryReadings;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.SmartPBGM.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryPageTest {

    @Test
    public void monthListShowsTheReadingsOfEachMonth() {
        PbgmActivity main = AppDriver.start();
        // Set before storing and opening, so every value in the rows shows in mmol/L.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_glucose_unit", "mmoll").commit();
        HistoryReadings.store(main);
        View page = HistoryReadings.openHistoryRow(main, 1).getContentView();
        View next = page.findViewById(R.id.btnNextMonth);

        // The title is the key's first six characters written as year.month: a key beginning
        // 202612 gives 2026.12.
        String month = HistoryReadings.key(0, 1, "0000");
        assertEquals(month.substring(0, 4) + "." + month.substring(4, 6), text(page, R.id.textTitle));
        assertFalse(next.isEnabled());
        assertRows(page, "02 13:30 10.3 mmol/L After lunch", "02 12:00 13.9 mmol/L Before lunch",
                "01 10:30 9.2 mmol/L After breakfast", "01 08:00 5.3 mmol/L Before breakfast");

        page.findViewById(R.id.btnPrevMonth).performClick();
        month = HistoryReadings.key(1, 1, "0000");
        assertEquals(month.substring(0, 4) + "." + month.substring(4, 6), text(page, R.id.textTitle));
        assertTrue(next.isEnabled());
        // Readings out of range show as High or Low, and the last row has an empty type text,
        // hence its trailing space.
        assertRows(page, "28 20:00 High After dinner", "28 18:00 7.2 mmol/L Before dinner", "27 03:00 Low ");

        next.performClick();
        assertFalse(next.isEnabled());
        // Back on the latest month, its four rows return.
        assertEquals(4, ((ListView) page.findViewById(R.id.listView)).getAdapter().getCount());
    }

    private static void assertRows(View page, String... rows) {
        ListView list = (ListView) page.findViewById(R.id.listView);
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            // A null convertView makes the adapter build each row afresh, so no view is reused
            // between rows.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i], text(row, R.id.txtViewDay) + " " + text(row, R.id.txtViewTime) + " "
                    + text(row, R.id.txtViewValue) + " " + text(row, R.id.txtViewType));
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
