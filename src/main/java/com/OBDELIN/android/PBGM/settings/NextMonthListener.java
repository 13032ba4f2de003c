/*
 * Click listener that steps the history page one month forward by calling HistoryPage.stepMonth
 * with isNext true.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class NextMonthListener
    implements android.view.View.OnClickListener {

    final HistoryPage page;

    NextMonthListener(HistoryPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        HistoryPage.stepMonth(page, true);
    }
}
