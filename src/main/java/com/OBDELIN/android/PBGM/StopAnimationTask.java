/*
 * Stops a given frame animation and hides the activity's notifyPage view, so the notice and its
 * animation end together.
 */
package com.OBDELIN.android.PBGM;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

class StopAnimationTask implements Runnable {
    final PbgmActivity activity;
    final AnimationDrawable drawable;

    StopAnimationTask(PbgmActivity a, AnimationDrawable d) {
        activity = a;
        drawable = d;
    }

    @Override
    public void run() {
        drawable.stop();
        activity.notifyPage.setVisibility(View.GONE);
    }
}
