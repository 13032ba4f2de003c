/*
 * UI-thread runnable that shows the progress icon and a percentage line built from the page's
 * format string.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

import com.OBDELIN.android.SmartPBGM.R;

class DownloadProgressUpdate implements Runnable {
    final DownloadRecordsPage page;
    final int percent;

    DownloadProgressUpdate(DownloadRecordsPage page, int percentage) {
        this.page = page;
        this.percent = percentage;
    }

    public void run() {
        page.statusIcon.setImageResource(R.drawable.ic_dl_records_progess);
        page.progressText.setVisibility(View.VISIBLE);

        String progressMessage = String.format(page.progressFormat, percent);

        // retryNeeded is read from the page when this runs, so a retry flagged after posting still
        // shows; the percent sign is appended after formatting, on both branches.
        if(page.retryNeeded) {
            progressMessage += "%\n Retry";
        }
        else {
            progressMessage += "%";
        }
        page.progressText.setText(progressMessage);
    }
}
