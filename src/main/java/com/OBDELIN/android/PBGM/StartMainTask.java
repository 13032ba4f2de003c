package com.OBDELIN.android.PBGM;

import android.content.Intent;

/**
 * Opens the main activity and closes the splash screen.
 */
class StartMainTask implements Runnable {
    final WelcomeActivity activity;

    StartMainTask(WelcomeActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        activity.startActivity(new Intent(activity, PbgmActivity.class));
        // Finishing takes the splash screen off the back stack, so Back does not return to it.
        activity.finish();
    }
}
