package com.OBDELIN.android.PBGM;

/**
 * Shows the first pager page when run from a handler post.
 */
class FirstPageDelayTask implements Runnable {
    final PbgmActivity pbm;

    FirstPageDelayTask(PbgmActivity pbg) {
        pbm = pbg;
    }

    @Override
    public void run() {
        pbm.pager.setCurrentItem(0);
    }
}
