/*
 * Routes the time range page's back button to goBack, returning to the page that opened it.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class TimeRangeBackListener implements View.OnClickListener {
    final TimeRangePage page;

    TimeRangeBackListener(TimeRangePage page) {
        this.page = page;
    }

    public void onClick(View v) {
        page.goBack();
    }
}
