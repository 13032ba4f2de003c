/*
 * UI-thread runnable for the end of a download that had records or a failed result: it shows the
 * success or failure icon according to the given flag and hides the percentage text in both cases.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

import com.OBDELIN.android.SmartPBGM.R;

class DownloadResultUpdate implements Runnable {
    final DownloadRecordsPage page;
    final boolean success;

    DownloadResultUpdate(DownloadRecordsPage page, boolean value) {
        this.page = page;
        success = value;
    }

    public void run() {
        if(success) {
            page.statusIcon.setImageResource(R.drawable.ic_dl_records_success);
            page.progressText.setVisibility(View.GONE);
        }
        else {
            page.statusIcon.setImageResource(R.drawable.ic_dl_records_fail);
            page.progressText.setVisibility(View.GONE);
        }
    }
}
