/*
 * Delayed task that navigates the download page back after its hide sequence has run.
 */
package com.OBDELIN.android.PBGM.settings;

class DownloadGoBackTask implements Runnable {
    final DownloadRecordsPage page;

    DownloadGoBackTask(DownloadRecordsPage page) {
        this.page = page;
    }

    public void run() {
        page.goBack();
    }
}
