/*
 * Runnable that the unit page runs on the UI thread: it sets the device icon to the mistake image,
 * then shows both unit buttons.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

class ShowMistakeIcon implements Runnable {
    final UnitSelectPage page;

    ShowMistakeIcon(UnitSelectPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.deviceIcon.setImageResource(R.drawable.ic_setup_mistake);
        page.updateUnitIcons();
    }
}
