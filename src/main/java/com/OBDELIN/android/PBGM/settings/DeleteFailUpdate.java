/*
 * Runnable posted to the UI thread that switches the delete page's main image to the failure
 * picture.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

class DeleteFailUpdate implements Runnable {
    final DeleteRecordsPage page;

    DeleteFailUpdate(DeleteRecordsPage page) {
        this.page = page;
    }

    public void run() {
        page.mainView.setImageResource(R.drawable.ic_del_records_fail);
    }
}
