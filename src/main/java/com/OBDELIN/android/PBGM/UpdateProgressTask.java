/*
 * Copies the activity's ackCounter into the sync progress bar and its text label. It touches
 * views, so it must run on the UI thread.
 */
package com.OBDELIN.android.PBGM;

class UpdateProgressTask implements Runnable {

    final PbgmActivity activity;

    UpdateProgressTask(PbgmActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        activity.syncProgressBar.setProgress(activity.ackCounter);

        activity.progressText.setText("" + activity.ackCounter);
    }
}
