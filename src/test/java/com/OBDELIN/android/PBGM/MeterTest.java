/*
 * Runs the measurement screen against StandInMeter, attached through the StandInMeter.Jack shadow.
 * It covers linking, readings, strip and code-card events, alarms, deletion of a marked reading,
 * email and a refused clock answer. Each step drives the meter, then reach waits until the static
 * PbgmActivity.sCurrentState holds the expected MeterState and runs the redraw posted to the main
 * looper. Tests then read the activity's views, prefs and provider rows. The meter is built only
 * after the activity exists, and unplug runs after every test.
 */
package com.OBDELIN.android.PBGM;

import static com.OBDELIN.android.PBGM.PbgmActivity.MeterState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.SmartPBGM.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInMeter.Jack.class)
public class MeterTest {
    PbgmActivity main;
    StandInMeter meter;

    /** Starts the app at its measurement page, beside the meter. */
    void started() {
        main = AppDriver.start();
        AppDriver.declineDataUpdate(main);
        assertEquals(0, main.pager.getCurrentItem());
        // The meter needs the running activity, so it is made after the start and the declined
        // data prompt.
        meter = new StandInMeter(main);
    }

    /** Starts the app, plugs the meter in and waits for the link. */
    void linked() {
        started();
        meter.plugIn();
        reach(WAIT_STRIP);
    }

    void reach(PbgmActivity.MeterState state) {
        // Polls for up to 20 seconds of real time, since the meter exchange runs off the main
        // thread.
        assertTrue("reached " + state, StandInMeter.runUntil(() -> PbgmActivity.sCurrentState == state, 20000));
        // changeState sets the state before it posts the redraw: wait for it to finish, then run it
        synchronized (main) {
        }
        // Runs the redraw that changeState posted, so the views match the new state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A reading of this value, from strip in to the value shown. */
    void measure(int mgdl) {
        meter.insertStrip();
        reach(STRIP_INSERTED);
        meter.applyBlood(mgdl);
        reach(RECEIVE_GLUCOSE);
    }

    int rows() {
        // Counts every row the provider holds, so a deletion shows as the count returning to its
        // earlier value.
        Cursor c = main.getContentResolver().query(InformationContract.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @After
    public void unplug() {
        if (meter != null) {
            meter.unplug();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plugInLinksStoresTheMeterAndUnplugEnds() {
        linked();
        // The link stores the meter's serial, firmware version and code card in prefs.
        assertEquals("A1B2C30D0E0F", main.prefs.getString("pref_meter_sn", null));
        assertEquals("1.02", main.prefs.getString("pref_meter_fw_ver", null));
        assertEquals("1234", main.prefs.getString("pref_meter_code_card", null));
        assertTrue(main.syncProgressBar.getProgress() > 0);
        // Keeps the last word the app sent whose top byte is 0x60. Its seven bits from bit 17 must
        // equal the current year minus 2000.
        int date = 0;
        for (int w : meter.heard) {
            date = (w >>> 24) == 0x60 ? w : date;
        }
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, date >> 17 & 0x7F);
        assertEquals(0, meter.unit);

        meter.unplug();
        reach(NO_METER);

        // The same meter again keeps what was fetched for it.
        main.prefs.edit().putString("pref_meter_model", "GM-1").commit();
        meter.plugIn();
        reach(WAIT_STRIP);
        assertEquals("GM-1", main.prefs.getString("pref_meter_model", null));
    }

    @Test
    public void readingIsShownInMmolAndStoredWithItsMealCode() {
        Calendar now = Calendar.getInstance();
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Now lies in the first slot, before breakfast (0xFF01).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_glucose_unit", "mmoll").putInt("pref_schedule_a", (m + 1430) % 1440)
                .putInt("pref_schedule_b", (m + 10) % 1440).commit();
        linked();
        meter.insertStrip();
        reach(STRIP_INSERTED);
        meter.applyBlood(126);
        reach(STRIP_BLOOD_IN);
        // Waits 1.5 s with a condition that never holds, giving the countdown time to appear while
        // the meter measures.
        StandInMeter.runUntil(() -> false, 1500);
        assertTrue(main.countdownText.isShown());
        reach(RECEIVE_GLUCOSE);

        // 126 mg/dL shows as 7.0 mmol/L, dividing by 18.
        assertEquals("7.0", main.measurementText.getText().toString());
        assertEquals(main.getString(R.string.str_unit_mmoll), main.unitText.getText().toString());
        assertEquals(R.drawable.ic_before_meal, shadowOf(main.stateIcon.getDrawable()).getCreatedFromResId());
        Cursor c = main.getContentResolver().query(InformationContract.CONTENT_URI, null, null, null, null);
        assertTrue(c.moveToLast());
        // The stored value stays in mg/dL whatever unit is shown.
        assertEquals(126, c.getInt(c.getColumnIndex("blood_sugar")));
        assertEquals(0xFF01, c.getInt(c.getColumnIndex("type")));
        // The time is stored as a 14-character yyyyMMddHHmmss key.
        assertEquals(14, c.getString(c.getColumnIndex("time")).length());
        c.close();

        meter.removeStrip();
        reach(WAIT_STRIP);
    }

    @Test
    public void readingsAbove600AndBelow20ShowHiAndLo() {
        linked();
        // 650 is above 600 and 15 is below 20, so the number view hides and the High or Low view
        // shows instead.
        measure(650);
        assertTrue(main.measurementHigh.isShown());
        assertFalse(main.measurementText.isShown());
        meter.removeStrip();
        reach(WAIT_STRIP);
        measure(15);
        assertTrue(main.measurementLow.isShown());
        assertFalse(main.measurementText.isShown());
    }

    @Test
    public void stripStatusAlertsAndCodeCardShowTheirScreens() {
        linked();
        meter.insertStrip();
        reach(STRIP_INSERTED);
        // Strip codes 4, 5 and 8 map to INVALID, USED and BOOLD_NOT_ENOUGH, and each sets
        // STRIP_STATED.
        int[] codes = {4, 5, 8};
        ProtocolHandler.MeterListener.StripStatus[] shown = {ProtocolHandler.MeterListener.StripStatus.INVALID,
                ProtocolHandler.MeterListener.StripStatus.USED, ProtocolHandler.MeterListener.StripStatus.BOOLD_NOT_ENOUGH};
        for (int i = 0; i < codes.length; i++) {
            meter.stripStatus(codes[i]);
            final ProtocolHandler.MeterListener.StripStatus s = shown[i];
            // The test polls stripStatus instead of calling reach, because the state stays
            // STRIP_STATED across all three codes.
            assertTrue(StandInMeter.runUntil(() -> main.stripStatus == s, 10000));
            assertEquals(STRIP_STATED, PbgmActivity.sCurrentState);
        }
        meter.removeStrip();
        reach(WAIT_STRIP);

        TextView misc = main.miscText;
        // Card event 1 shows inserted, 3 valid with the card's code, 4 invalid and 5 copying;
        // event 2 returns to waiting for a strip.
        meter.codeCard(1, 0);
        reach(CC_INSERTED);
        assertEquals(main.getString(R.string.str_cc_inserted), misc.getText().toString());
        meter.codeCard(3, 1207);
        reach(CC_VALID);
        assertEquals(String.format(main.getString(R.string.format_cc_valid), 1207), misc.getText().toString());
        meter.codeCard(4, 0);
        reach(CC_INVALID);
        meter.codeCard(5, 0);
        reach(CC_COPYING);
        assertEquals(main.getString(R.string.str_cc_copying), misc.getText().toString());
        meter.codeCard(2, 0);
        reach(WAIT_STRIP);

        meter.lowBattery();
        reach(LOW_BATTERY);
        meter.overTemperature();
        reach(OVER_TEMPERTURE);
    }

    @Test
    public void markedReadingIsRemovedOnStripOutUnplugAndLeaving() {
        linked();
        int before = rows();
        measure(140);
        assertEquals("140", main.measurementText.getText().toString());
        // Delete marks the reading. The display drops to 0, but its row stays until the strip
        // comes out.
        main.findViewById(R.id.btnDelete).performClick();
        assertEquals("0", main.measurementText.getText().toString());
        assertEquals(before + 1, rows());
        meter.removeStrip();
        reach(WAIT_STRIP);
        assertEquals(before, rows());

        measure(150);
        main.findViewById(R.id.btnDelete).performClick();
        // Unplugging also removes a marked row.
        meter.unplug();
        reach(NO_METER);
        assertEquals(before, rows());

        meter.plugIn();
        reach(WAIT_STRIP);
        measure(160);
        main.findViewById(R.id.btnDelete).performClick();
        // Pausing the activity removes a marked reading too.
        AppDriver.controller.pause();
        assertEquals(before, rows());
    }

    @Test
    public void emailButtonAsksForADoctorAddressThenSendsOrSaysOffline() {
        started();
        View email = main.findViewById(R.id.btnEmailRec);
        // With no doctor address saved, the button only asks for one.
        email.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.need_setup_email),
                shadowOf(ask).getMessage().toString());
        ask.dismiss();

        // Doctor info is a comma-separated string whose last field is the address.
        main.prefs.edit().putString("pref_doctor_1_info", "Dr Lee,@,lee@example.com").commit();
        email.performClick();
        // A progress dialog shows while sending and must close within 5 seconds.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(StandInMeter.runUntil(() -> !progress.isShowing(), 5000));

        // Offline it says so.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        email.performClick();
        // Waits until the latest dialog is no longer the progress dialog, then expects the
        // network-failure alert.
        assertTrue(StandInMeter.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000));
        assertEquals(main.getString(R.string.str_network_fail),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void errAnswerToTheClockLeavesTheLinkToTimeOut() {
        started();
        // With refusing set, the meter answers the clock with an error.
        meter.refusing = true;
        meter.plugIn();
        // Waits until the meter has received a unit, then one more second, to show the state stays
        // at METER_SYNCING.
        assertTrue(StandInMeter.runUntil(() -> meter.unit >= 0, 20000));
        StandInMeter.runUntil(() -> false, 1000);
        assertEquals(METER_SYNCING, PbgmActivity.sCurrentState);
        // Thirty seconds of looper time let the sync timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(METER_SYNC_TIMEOUT, PbgmActivity.sCurrentState);
    }
}
