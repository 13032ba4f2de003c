/*
 * Handles headset plug broadcasts and updates the activity's meter state. A plug-in that reports
 * both state 1 and a microphone is treated as a meter: the connection is enabled, and 800 ms later
 * NoiseRequestTask or VolumeRestoreTask sends the plug-in signal, depending on the current state.
 * An unplug clears the meter info, disables the connection, discards the record and sends the
 * default email.
 */
package com.OBDELIN.android.PBGM;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

class HeadsetPlugReceiver extends BroadcastReceiver {

    final PbgmActivity activity;

    HeadsetPlugReceiver(PbgmActivity pbgmActivity) {
        activity = pbgmActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            activity.meterPlugged = intent.getIntExtra("state", 0);
            activity.meterValid = intent.getIntExtra("microphone", 0);

            Log.d("PbgmActivity", "Headset plug-in" + activity.meterPlugged);
            Log.d("PbgmActivity", "Headset plug-in M" + activity.meterValid);
            // Headphones without a microphone (state 1, microphone 0) match neither branch and
            // only reach checkMeterState.
            if (activity.meterPlugged == 1 && activity.meterValid == 1) {
                //this is a meter

                Log.d("PbgmActivity", "Headset plug-in");

                //ready for use
                activity.meterConnection.setEnabled(true);
                if (!PbgmActivity.sCurrentState.equals(PbgmActivity.MeterState.NO_METER)
                        && !PbgmActivity.sCurrentState.equals(PbgmActivity.MeterState.NOTIFY_THE_BLOOD_NOT_ENOUGH)) {
                    Log.d("PbgmActivity", "Headset plug-in reqNoise");
                    activity.handler.postDelayed(new NoiseRequestTask(this), 800L);
                } else {
                    Log.d("PbgmActivity", "Headset plug-in reqCreateLink");
                    SharedPreferences.Editor editor = activity.prefs.edit();
                    // Increments the in-memory plug-in count and persists the new value
                    // synchronously with commit.
                    editor.putInt("pref_meter_plugin_times", ++activity.pluginTimes);
                    editor.commit();
                    activity.handler.postDelayed(new VolumeRestoreTask(this), 800L);
                }

            } else if (activity.meterPlugged == 0) {
                //the meter has been ejected

                Log.d("PbgmActivity", "Headset plug-out");

                activity.meterInfo = null;

                //stop use
                activity.meterConnection.setEnabled(false);


                activity.discardRecord();
                activity.sendDefaultEmail();
            }

            // Runs after every headset plug broadcast, whichever branch was taken.
            activity.checkMeterState();

        } else if (action.equals(PbgmActivity.activityClassName)) {
            Log.d("PbgmActivity", "i'm in the foreground");
            // Answers an ordered broadcast whose action is the activity's class name by setting
            // RESULT_OK as its result code.
            setResultCode(Activity.RESULT_OK);
        }

    }

}
