/*
 * Delayed plug-in handshake: when the activity is in the foreground, it sends the meter plug-in
 * signal and starts the sync timeout; otherwise it does nothing.
 */
package com.OBDELIN.android.PBGM;

class NoiseRequestTask implements Runnable {
    final HeadsetPlugReceiver receiver;

    NoiseRequestTask(HeadsetPlugReceiver pg) {
        receiver = pg;
    }

    @Override
    public void run() {
        if (PbgmActivity.isForeground) {
            receiver.activity.meterConnection.sendPlugin();
            receiver.activity.startSyncTimeout();
        }
    }
}
