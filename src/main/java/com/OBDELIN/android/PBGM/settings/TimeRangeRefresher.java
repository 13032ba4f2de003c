/*
 * Writes the stored start and end times into their views as HH:MM, for example 1410 as 23:30; a
 * missing key shows 00:00.
 */
package com.OBDELIN.android.PBGM.settings;

class TimeRangeRefresher implements Runnable {
    final TimeRangePage page;

    TimeRangeRefresher(TimeRangePage page) {
        this.page = page;
    }

    public void run() {
        int minutes = page.prefs.getInt(page.startKey, 0);
        page.startTimeView.setText(String.format("%02d:%02d", minutes / 60, minutes % 60));
        minutes = page.prefs.getInt(page.endKey, 0);
        page.endTimeView.setText(String.format("%02d:%02d", minutes / 60, minutes % 60));
    }
}
