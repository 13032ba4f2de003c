/*
 * Back-button click handler for the download page that forwards every click to the page's goBack
 * method.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class DownloadRecordsBackListener implements View.OnClickListener {
    final DownloadRecordsPage page;

    DownloadRecordsBackListener(DownloadRecordsPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.goBack();
    }
}
