/*
 * Runnable that, when run, calls onHide on the activity's state listener.
 */
package com.OBDELIN.android.PBGM;

class MeterSyncStopTask implements Runnable {
    final PbgmActivity activity;

    MeterSyncStopTask(PbgmActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        activity.stateListener.onHide();
    }
}
