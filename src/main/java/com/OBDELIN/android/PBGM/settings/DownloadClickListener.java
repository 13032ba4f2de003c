/*
 * Forwards a click on an update page's download button to that page's startDownload, which starts
 * the download chain.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class DownloadClickListener implements View.OnClickListener {
    final UpdatePage page;

    DownloadClickListener(UpdatePage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.startDownload();
    }
}
