/*
 * Runnable that the unit page runs on the UI thread: it sets the device icon to the mmoll image,
 * then shows both unit buttons.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

class ShowMmollIcon implements Runnable {
    final UnitSelectPage page;

    ShowMmollIcon(UnitSelectPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.deviceIcon.setImageResource(R.drawable.ic_unit_device_mmoll);
        page.updateUnitIcons();
    }
}
