/*
 * Turns the activity's current meter state into what the screen shows: a progress layout while
 * syncing, a frame animation for meter, strip and warning states, and text pages for the date, the
 * glucose result and the code card states. Most animated states choose between a normal and a
 * warning frame set, depending on whether the meter manager reports that it is available. The task
 * reads activity fields such as lastGlucose, stripStatus, glucoseUnit, deleteRequested and
 * codeCardValue, which must be set before it runs.
 */
package com.OBDELIN.android.PBGM;

import android.view.View;

import com.OBDELIN.android.SmartPBGM.R;

import java.util.Date;

/**
 * Redraws the screen for the static sCurrentState. It does nothing while the activity is not in the
 * foreground.
 */
class StateUpdateTask implements Runnable {
    final PbgmActivity activity;

    StateUpdateTask(PbgmActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        if (!PbgmActivity.isForeground)
            return;

        // Entering the syncing state resets ackCounter to zero, calls bumpAckCounter once and
        // shows the progress layout. Every other state hides that layout.
        if (PbgmActivity.sCurrentState.equals(PbgmActivity.MeterState.METER_SYNCING)) {
            activity.ackCounter = 0;
            activity.bumpAckCounter();
            activity.progressLayout.setVisibility(View.VISIBLE);
        }
        else
            activity.progressLayout.setVisibility(View.GONE);

        // A state without a case here changes only the visibility of the progress layout.
        switch (PbgmActivity.sCurrentState) {
            case NO_METER:
                // Without a valid meter ID the meterNa frame sets are used; with one, the
                // plug-meter sets are used. In both cases availability picks the normal or the
                // warning variant.
                if (!PbgmApp.appSettings.isMeterIdValid()) {
                    if (PbgmApp.meterManager.isAvailable())
                        activity.playAnimation(activity.loadDrawables(activity.meterNa21Frames));
                    else
                        activity.playAnimation(activity.loadDrawables(activity.meterNa31Frames));
                }
                else {
                    if (PbgmApp.meterManager.isAvailable())
                        activity.playAnimation(activity.loadDrawables(activity.plugMeterFrames));
                    else
                        activity.playAnimation(activity.loadDrawables(activity.warningPlugMeterFrames));
                }
                break;

            case METER_SYNCING:
                activity.playAnimation(activity.loadDrawables(activity.meterSyncFrames));
                break;

            case SHOW_CURRENT_DATE:
                // Formats the current time with the activity's displayFormat and shows it on the
                // misc text page.
                activity.showPage(PbgmActivity.PageMode.ShowMisc);

                Date dateInfo = new Date();
                String dateInfoText = activity.displayFormat.format(dateInfo.getTime());
                activity.miscText.setText(dateInfoText);
                break;

            case WAIT_STRIP:
                if (PbgmApp.meterManager.isAvailable())
                    activity.playAnimation(activity.loadDrawables(activity.waitStripFrames));
                else
                    activity.playAnimation(activity.loadDrawables(activity.warningWaitStripFrames));
                break;

            case STRIP_INSERTED:
                if (PbgmApp.meterManager.isAvailable())
                    activity.playAnimation(activity.loadDrawables(activity.stripInsertedFrames));
                else
                    activity.playAnimation(activity.loadDrawables(activity.warningStripInsertedFrames));
                break;

            case STRIP_BLOOD_IN:
                // Blood on the strip shows the countdown page, starts the sync timeout and starts
                // a 7000 ms timer that ticks every 1000 ms. StripCountdownTimer writes the whole
                // seconds left into countdownText; for example, 4500 ms left shows 4.
                activity.showPage(PbgmActivity.PageMode.Countdown);
                
                activity.startSyncTimeout();

                activity.countdownTimer = new StripCountdownTimer(this, 7000, 1000).start();
                break;

            case STRIP_STATED:
                // A strip status other than INVALID, USED or BOOLD_NOT_ENOUGH leaves the current
                // animation unchanged. The low-blood frames have no warning variant.
                if (activity.stripStatus == ProtocolHandler.MeterListener.StripStatus.INVALID) {
                    if (PbgmApp.meterManager.isAvailable())
                        activity.playAnimation(activity.loadDrawables(activity.invalidStripFrames));
                    else
                        activity.playAnimation(activity.loadDrawables(activity.warningInvalidStripFrames));
                } else if (activity.stripStatus == ProtocolHandler.MeterListener.StripStatus.USED) {
                    if (PbgmApp.meterManager.isAvailable())
                        activity.playAnimation(activity.loadDrawables(activity.invalidStripAltFrames));
                    else
                        activity.playAnimation(activity.loadDrawables(activity.warningInvalidStripAltFrames));
                } else if (activity.stripStatus == ProtocolHandler.MeterListener.StripStatus.BOOLD_NOT_ENOUGH) {
                    activity.playAnimation(activity.loadDrawables(activity.lowBloodFrames));
                }
                break;

            case RECEIVE_GLUCOSE:
                // units stays "-" only in the high and low branches, where measurementText is
                // hidden, unless a delete request replaces it.
                String units = "-";

                activity.glucoseAlertView.setCurrentGlucose(activity.lastGlucose);
                activity.glucoseAlertView.invalidate();

                activity.showPage(PbgmActivity.PageMode.ShowGlucose);

                // lastGlucose is compared in mg/dL, since the other branch converts it from mg/dL.
                // For example, 601 shows the high marker, 600 shows the number and 19 shows the
                // low marker; the number itself is hidden for high and low.
                if (activity.lastGlucose > 600) {
                    activity.measurementHigh.setVisibility(View.VISIBLE);
                    activity.measurementLow.setVisibility(View.GONE);
                    activity.measurementText.setVisibility(View.GONE);
                }
                else if (activity.lastGlucose < 20) {
                    activity.measurementHigh.setVisibility(View.GONE);
                    activity.measurementLow.setVisibility(View.VISIBLE);
                    activity.measurementText.setVisibility(View.GONE);
                }
                else if (activity.glucoseUnit.equals("mgdl")) {
                    units = Integer.toString(activity.lastGlucose);
                    activity.measurementHigh.setVisibility(View.GONE);
                    activity.measurementLow.setVisibility(View.GONE);
                    activity.measurementText.setVisibility(View.VISIBLE);
                } else {
                    // Any unit setting other than "mgdl" converts the value to mmol/L and prints
                    // it with Float.toString, which applies no fixed number of decimals.
                    float mmolValue = FileUtils.mgdlToMmol(activity.lastGlucose);
                    activity.measurementHigh.setVisibility(View.GONE);
                    activity.measurementLow.setVisibility(View.GONE);
                    activity.measurementText.setVisibility(View.VISIBLE);
                    units = Float.toString(mmolValue);
                }

                // A pending delete overrides every branch above, including high and low, and shows
                // 0 as a visible number.
                if (activity.deleteRequested) {
                    units = "0";
                    activity.measurementHigh.setVisibility(View.GONE);
                    activity.measurementLow.setVisibility(View.GONE);
                    activity.measurementText.setVisibility(View.VISIBLE);
                }

                activity.measurementText.setText(units);

                // The unit label follows the same "mgdl" check, so it is set even when the high
                // marker, the low marker or the delete value is shown.
                if (activity.glucoseUnit.equals("mgdl"))
                    activity.unitText.setText(R.string.str_unit_mgdl);
                else
                	activity.unitText.setText(R.string.str_unit_mmoll);
                break;

            case METER_WRONG:
            // A sync timeout shows the same frames as a wrong meter, in both the normal and the
            // warning variant.
            case METER_SYNC_TIMEOUT:
                if (PbgmApp.meterManager.isAvailable())
                    activity.playAnimation(activity.loadDrawables(activity.meterWrongFrames));
                else
                    activity.playAnimation(activity.loadDrawables(activity.warningMeterWrongFrames));
                break;

            case OVER_TEMPERTURE:
                activity.playAnimation(activity.loadDrawables(activity.overTemperatureFrames));
                break;

            case LOW_BATTERY:
                activity.playAnimation(activity.loadDrawables(activity.lowBatteryFrames));
                break;

            case NOTIFY_REMOVING_STRIP:
                if (PbgmApp.meterManager.isAvailable())
                    activity.playAnimation(activity.loadDrawables(activity.stripWithdrawFrames));
                else
                    activity.playAnimation(activity.loadDrawables(activity.warningStripWithdrawFrames));
                break;

            case NOTIFY_REMOVING_METER:
                activity.playAnimation(activity.loadDrawables(activity.meterWithdrawFrames));
                break;

            // Uses the same low-blood frames that STRIP_STATED shows for BOOLD_NOT_ENOUGH.
            case NOTIFY_THE_BLOOD_NOT_ENOUGH:
                activity.playAnimation(activity.loadDrawables(activity.lowBloodFrames));
                break;

            case CC_INSERTED:
                activity.showPage(PbgmActivity.PageMode.ShowMisc);

                activity.miscText.setText(R.string.str_cc_inserted);
                break;

            case CC_VALID:
                activity.showPage(PbgmActivity.PageMode.ShowMisc);

                // codeCardValue is passed to the format_cc_valid pattern, so the pattern's placeholder
                // must match codeCardValue's type.
                String ccValidText = String.format(activity.getString(R.string.format_cc_valid), activity.codeCardValue);
                activity.miscText.setText(ccValidText);
                break;

            case CC_INVALID:
                activity.showPage(PbgmActivity.PageMode.ShowMisc);

                activity.miscText.setText(R.string.str_cc_invalid);
                break;

            case CC_COPYING:
                activity.showPage(PbgmActivity.PageMode.ShowMisc);

                activity.miscText.setText(R.string.str_cc_copying);
                break;
        }
    }
}
