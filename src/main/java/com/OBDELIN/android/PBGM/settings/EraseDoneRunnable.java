/*
 * Runs on the UI thread after the delete and switches the erase page's main image to the done
 * picture.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

class EraseDoneRunnable implements Runnable {
    final EraseDatabaseTask owner;

    EraseDoneRunnable(EraseDatabaseTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.mainImageView.setImageResource(R.drawable.ic_erase_database_done);
    }
}
