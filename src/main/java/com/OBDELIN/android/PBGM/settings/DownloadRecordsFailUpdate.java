/*
 * UI-thread runnable used when the meter refuses the download request: it shows the failure icon
 * and keeps the percentage hidden.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

import com.OBDELIN.android.SmartPBGM.R;

class DownloadRecordsFailUpdate implements Runnable {
    final DownloadRecordsPage page;

    DownloadRecordsFailUpdate(DownloadRecordsPage page) {
        this.page = page;
    }

    public void run() {
        page.statusIcon.setImageResource(R.drawable.ic_dl_records_fail);
        page.progressText.setVisibility(View.GONE);
    }
}
