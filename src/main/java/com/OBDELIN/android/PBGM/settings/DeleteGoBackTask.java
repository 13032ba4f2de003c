/*
 * Delayed task that navigates the delete page back once its hide sequence has run.
 */
package com.OBDELIN.android.PBGM.settings;

class DeleteGoBackTask implements Runnable {
    final DeleteRecordsPage page;

    DeleteGoBackTask(DeleteRecordsPage page) {
        this.page = page;
    }

    public void run() {
        page.goBack();
    }
}
