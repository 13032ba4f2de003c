/*
 * Runnable that returns the activity's pager to its first page, index 0.
 */
package com.OBDELIN.android.PBGM;

class LowBatteryFirstPageTask implements Runnable {
    final PbgmActivity activity;

    LowBatteryFirstPageTask(PbgmActivity pba) {
        this.activity = pba;
    }

    @Override
    public void run() {
        activity.pager.setCurrentItem(0);
    }
}
