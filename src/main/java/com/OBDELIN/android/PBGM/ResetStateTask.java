/*
 * Delayed state change that applies its stored state only while the activity still holds a pending
 * state runnable, clearing that marker under the activity's lock.
 */
package com.OBDELIN.android.PBGM;

class ResetStateTask implements Runnable {

    final PbgmActivity activity;
    final PbgmActivity.MeterState state;

    ResetStateTask(PbgmActivity a, PbgmActivity.MeterState s) {
        activity = a;
        state = s;
    }

    @Override
    public void run() {
        synchronized (activity) {
            // If another path cleared the pending runnable first, this change is dropped.
            if (activity.pendingStateRunnable != null) {
                activity.pendingStateRunnable = null;
                activity.changeState(state);
            }
        }
    }
}
