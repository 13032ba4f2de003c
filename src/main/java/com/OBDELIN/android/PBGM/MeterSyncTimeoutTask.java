/*
 * When run, sends a reset to the meter connection and then moves the activity to the
 * METER_SYNC_TIMEOUT state.
 */
package com.OBDELIN.android.PBGM;

class MeterSyncTimeoutTask implements Runnable {

    final PbgmActivity activity;

    MeterSyncTimeoutTask(PbgmActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        activity.meterConnection.sendReset();

        activity.changeState(PbgmActivity.MeterState.METER_SYNC_TIMEOUT);
    }
}
