package com.OBDELIN.android.PBGM;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM.settings.BasePage;
import com.OBDELIN.android.SmartPBGM.R;

import java.util.Calendar;

/** Test readings for the history jobs, and the way a user opens those jobs. */
public class HistoryReadings {

    /** The yyyyMMddHHmmss key of a day of the month that lies monthsBack months before this one. */
    public static String key(int monthsBack, int day, String hourMinute) {
        // Day 1 is set before going back so the month step never clamps or rolls over; for
        // example, stepping back one month from the 31st still lands in the month before. The day
        // argument is written in as given.
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -monthsBack);
        // For example, key(0, 3, "0915") gives this year and month, then "03", "0915" and "00"
        // seconds, making 14 characters.
        return String.format("%1$tY%1$tm%2$02d%3$s00", month, day, hourMinute);
    }

    /**
     * Stores, as PbgmActivity.onGlucoseReading does, two days of this month (before and after
     * breakfast and lunch) and two of the last (a Low of no meal, before and after dinner, a High).
     */
    public static void store(Context context) {
        // Columns: months back, day of month, HHmm, meal type code, value in mg/dL.
        Object[][] readings = {
                {0, 1, "0800", 0xff01, 95}, {0, 1, "1030", 0x7701, 165},
                {0, 2, "1200", 0xff02, 250}, {0, 2, "1330", 0x7702, 185},
                {1, 27, "0300", 0xff00, 15}, {1, 28, "1800", 0xff04, 130}, {1, 28, "2000", 0x7704, 700}};
        for (Object[] reading : readings) {
            ContentValues values = new ContentValues();
            values.put("type", (Integer) reading[3]);
            values.put("time", key((Integer) reading[0], (Integer) reading[1], (String) reading[2]));
            values.put("blood_sugar", (Integer) reading[4]);
            context.getContentResolver().insert(InformationContract.CONTENT_URI, values);
        }
    }

    /** Opens the History tab and a row of its menu, as a user does, and returns the page shown. */
    public static BasePage openHistoryRow(PbgmActivity main, int row) {
        main.findViewById(R.id.history).performClick();
        ((ListView) main.findViewById(R.id.lv_historys)).performItemClick(null, row, row);
        // Runs the posted page change before the page stack is read.
        shadowOf(Looper.getMainLooper()).idle();
        return BasePage.getPageStack().peek();
    }
}
