/*
 * Click listener that sends the history page back by calling its goBack on each tap.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class BackListener implements View.OnClickListener {

    final HistoryPage page;

    @Override
    public void onClick(View view) {
        page.goBack();
    }

    BackListener(HistoryPage page) {
        this.page = page;
    }
}
