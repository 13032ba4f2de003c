/*
 * Click listener that steps the history page back one month by calling HistoryPage.stepMonth with
 * isNext false.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class PrevMonthListener
    implements android.view.View.OnClickListener {

    final HistoryPage page;

    @Override
    public void onClick(View view) {
        HistoryPage.stepMonth(page, false);
    }

    PrevMonthListener(HistoryPage page) {
        this.page = page;
    }
}
