/*
 * UI-thread runnable that marks the data update page finished by setting background drawable level
 * 1 and the download-done text.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

class DownloadDoneUpdate implements Runnable {
    final DataUpdatePage page;

    DownloadDoneUpdate(DataUpdatePage page) {
        this.page = page;
    }

    public void run() {
        page.statusLayout.getBackground().setLevel(1);
        page.statusText.setText(R.string.str_download_done);
    }
}
