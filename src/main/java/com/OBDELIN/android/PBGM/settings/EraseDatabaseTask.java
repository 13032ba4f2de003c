/*
 * Runs off the UI thread: deletes everything at InformationContract.CONTENT_URI with no selection,
 * then posts EraseDoneRunnable back to the UI thread.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.PBGM.providers.InformationContract;

class EraseDatabaseTask implements Runnable {
    final EraseDatabasePage owner;

    EraseDatabaseTask(EraseDatabasePage owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.contentResolver.delete(InformationContract.CONTENT_URI, null, null);
        owner.activity.runOnUiThread(new EraseDoneRunnable(this));
    }
}
