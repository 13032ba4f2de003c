/*
 * UI-thread reset used when the delete page hides: it re-enables back navigation and shows the
 * failure image.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

class DeleteInitFailUpdate implements Runnable {
    final DeleteRecordsPage page;

    DeleteInitFailUpdate(DeleteRecordsPage page) {
        this.page = page;
    }

    public void run() {
        page.enabled = true;
        page.mainView.setImageResource(R.drawable.ic_del_records_fail);
    }
}
