/*
 * Fires when no delete answer arrives in time: it resets the meter link, then reports failure
 * through onEnableChanged.
 */
package com.OBDELIN.android.PBGM.settings;

class DeleteTimeoutTask implements Runnable {
    final DeleteRecordsPage page;

    DeleteTimeoutTask(DeleteRecordsPage page) {
        this.page = page;
    }

    public void run() {
        page.activity.meterConnection.sendReset();
        page.onEnableChanged(false);
    }
}
