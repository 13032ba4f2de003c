/*
 * UI-thread runnable that switches the delete page's main image to the success picture after a
 * confirmed delete.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

class DeleteSuccessUpdate implements Runnable {
    final DeleteRecordsPage page;

    DeleteSuccessUpdate(DeleteRecordsPage page) {
        this.page = page;
    }

    public void run() {
        page.mainView.setImageResource(R.drawable.ic_del_records_success);
    }
}
