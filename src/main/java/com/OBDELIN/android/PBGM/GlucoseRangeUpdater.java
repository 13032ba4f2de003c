/*
 * Applies the meal-dependent glucose alert range and state icon to the activity. The bounds are
 * read from shared preferences, with fixed fallbacks when unset. Only the high byte of flags is
 * examined.
 */
package com.OBDELIN.android.PBGM;

import com.OBDELIN.android.SmartPBGM.R;

class GlucoseRangeUpdater implements Runnable {
    final PbgmActivity activity;
    final int flags;

    GlucoseRangeUpdater(PbgmActivity pba, int flags) {
        this.activity = pba;
        this.flags = flags;
    }

    @Override
    public void run() {
        // After-meal codes are 0x77xx (AppPrefs.scheduleCodeFor); before-meal codes 0xFFxx get the
        // before-meal range. For example, 0x7701 gives 90–180, while 0xFF01 gives 70–130.
        if ((flags & 0xFF00) == 0x7700) {
            activity.glucoseAlertView.setGlucoseRange(
                    activity.prefs.getInt("pref_glucose_after_meal_low", 90),
                    activity.prefs.getInt("pref_glucose_after_meal_high", 180));
            activity.stateIcon.setImageResource(R.drawable.ic_after_meal);
        } else {
            // Every high byte other than 0x77 lands here, so 0x0001 also gets the before-meal
            // range.
            activity.glucoseAlertView.setGlucoseRange(
                    activity.prefs.getInt("pref_glucose_before_meal_low", 70),
                    activity.prefs.getInt("pref_glucose_before_meal_high", 130));
            activity.stateIcon.setImageResource(R.drawable.ic_before_meal);
        }
    }
}
