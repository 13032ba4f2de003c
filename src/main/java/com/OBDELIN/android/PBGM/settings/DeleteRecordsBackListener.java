/*
 * Back-button click handler for the delete page that forwards every click to the page's goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class DeleteRecordsBackListener implements View.OnClickListener {
    final DeleteRecordsPage page;

    DeleteRecordsBackListener(DeleteRecordsPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.goBack();
    }
}
