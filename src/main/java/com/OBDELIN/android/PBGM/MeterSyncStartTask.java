/*
 * Runnable that, when run, calls onShow on the activity's state listener.
 */
package com.OBDELIN.android.PBGM;

class MeterSyncStartTask implements Runnable {
    final PbgmActivity activity;

    MeterSyncStartTask(PbgmActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        activity.stateListener.onShow();
    }
}
