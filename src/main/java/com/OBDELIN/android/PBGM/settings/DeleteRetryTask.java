package com.OBDELIN.android.PBGM.settings;

/**
 * Delayed task that leaves the delete page after it is hidden.
 */
class DeleteRetryTask implements Runnable {
    final DeleteRecordsPage page;

    DeleteRetryTask(DeleteRecordsPage page) {
        this.page = page;
    }

    public void run() {
        page.goBack();
    }
}
