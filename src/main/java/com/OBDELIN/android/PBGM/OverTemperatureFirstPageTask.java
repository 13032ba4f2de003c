/*
 * Runnable that returns the activity's pager to its first page, index 0.
 */
package com.OBDELIN.android.PBGM;

class OverTemperatureFirstPageTask implements Runnable {
    final PbgmActivity pbm;

    OverTemperatureFirstPageTask(PbgmActivity pbg) {
        pbm = pbg;
    }

    @Override
    public void run() {
        pbm.pager.setCurrentItem(0);
    }
}
