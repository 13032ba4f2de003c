/*
 * Countdown that writes the whole seconds remaining into the activity's countdownText on each
 * tick, using integer division, so 2999 ms left shows 2. Finishing does nothing.
 */
package com.OBDELIN.android.PBGM;

import android.os.CountDownTimer;

class StripCountdownTimer extends CountDownTimer {
    final StateUpdateTask owner;

    StripCountdownTimer(StateUpdateTask o, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);

        owner = o;
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onTick(long millisUntilFinished) {
        owner.activity.countdownText.setText(Long.toString(millisUntilFinished / 1000));
    }
}
