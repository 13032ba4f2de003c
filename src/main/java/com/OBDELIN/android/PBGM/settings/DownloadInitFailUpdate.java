/*
 * UI-thread reset run when the download page hides: it re-enables back navigation, shows the
 * failure icon and hides the progress text.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

import com.OBDELIN.android.SmartPBGM.R;

class DownloadInitFailUpdate implements Runnable {
    final DownloadRecordsPage page;

    DownloadInitFailUpdate(DownloadRecordsPage page) {
        this.page = page;
    }

    public void run() {
        page.enabled = true;
        page.statusIcon.setImageResource(R.drawable.ic_dl_records_fail);
        page.progressText.setVisibility(View.GONE);
    }
}
