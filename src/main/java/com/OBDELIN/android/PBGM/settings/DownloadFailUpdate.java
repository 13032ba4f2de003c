/*
 * UI-thread runnable that marks the data update page failed by setting background drawable level 3
 * and the download-fail status text.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

class DownloadFailUpdate implements Runnable {
    final DataUpdatePage page;

    DownloadFailUpdate(DataUpdatePage page) {
        this.page = page;
    }

    public void run() {
        page.statusLayout.getBackground().setLevel(3);
        page.statusText.setText(R.string.str_download_fail);
    }
}
