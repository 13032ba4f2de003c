package com.OBDELIN.android.PBGM;

/**
 * Starts the welcome animation of the splash screen.
 */
class StartAnimationTask implements Runnable {
    final WelcomeActivity activity;

    StartAnimationTask(WelcomeActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        // welcomeAnimation must be set before this task runs.
        activity.welcomeAnimation.start();
    }
}
