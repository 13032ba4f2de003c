/*
 * UI-thread runnable for a successful download that returned no record list: it shows the no-data
 * icon and hides the percentage.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

import com.OBDELIN.android.SmartPBGM.R;

class DownloadNoDataUpdate implements Runnable {
    final DownloadRecordsPage page;

    DownloadNoDataUpdate(DownloadRecordsPage page) {
        this.page = page;
    }

    public void run() {
        page.statusIcon.setImageResource(R.drawable.ic_dl_records_nodata);
        page.progressText.setVisibility(View.GONE);
    }
}
