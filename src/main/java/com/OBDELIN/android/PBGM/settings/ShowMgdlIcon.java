/*
 * Runnable that the unit page runs on the UI thread: it sets the device icon to the mgdl image,
 * then shows both unit buttons.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

class ShowMgdlIcon implements Runnable {
    final UnitSelectPage page;

    ShowMgdlIcon(UnitSelectPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.deviceIcon.setImageResource(R.drawable.ic_unit_device_mgdl);
        page.updateUnitIcons();
    }
}
