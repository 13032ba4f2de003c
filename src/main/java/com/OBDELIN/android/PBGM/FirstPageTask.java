/*
 * Runnable that moves the activity's pager back to its first page, index 0.
 */
package com.OBDELIN.android.PBGM;

class FirstPageTask implements Runnable {
    final PbgmActivity pbm;

    FirstPageTask(PbgmActivity pbg) {
        pbm = pbg;
    }

    @Override
    public void run() {
        pbm.pager.setCurrentItem(0);
    }
}
