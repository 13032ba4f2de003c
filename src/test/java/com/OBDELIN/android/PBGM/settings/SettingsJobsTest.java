/*
 * Exercises the Settings tab's pages by clicking through them as a user would: personal info,
 * configuration (glucose unit, ranges, schedule, erasing the database, downloading and deleting
 * meter records), device info with the profile list, and doctors. Pages open on BasePage's stack,
 * so top() idles the main looper and returns whichever page the last click pushed, and each test
 * asserts page ids to check that the right page opened. Tests that need a meter call linked, which
 * plugs in a StandInMeter and waits until the activity's meter state is WAIT_STRIP. The @After
 * method restores the locale and the debug flag and unplugs any meter still linked.
 */
package com.OBDELIN.android.PBGM.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.AppDriver;
import com.OBDELIN.android.PBGM.DebugSwitchActivity;
import com.OBDELIN.android.PBGM.DownloadServer;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.PBGM.StandInMeter;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.SmartPBGM.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/** The Settings tab's jobs, through the pages as PbgmActivity opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInMeter.Jack.class)
public class SettingsJobsTest {
    /**
     * Set by each test when it starts the app.
     */
    PbgmActivity main;
    StandInMeter meter;
    /**
     * Default locale when the test object is built, put back after each test because one test
     * switches to German.
     */
    final Locale locale = Locale.getDefault();

    /** Starts the app and links the stand-in meter, which holds these readings (hour, mg/dL). */
    void linked(int... readings) {
        main = AppDriver.start();
        meter = new StandInMeter(main);
        // Readings come as (hour, value) pairs, so the array must have an even length; each is
        // stored on 2026-11-30 at minute 5, so the pair 12, 150 becomes time 20261130120500 with
        // value 150.
        for (int i = 0; i < readings.length; i += 2) {
            meter.addRecord(2026, 11, 30, readings[i], 5, readings[i + 1]);
        }
        meter.plugIn();
        // Fails the test if the app has not reached WAIT_STRIP within 20000 ms.
        assertTrue(StandInMeter.runUntil(() -> PbgmActivity.sCurrentState == PbgmActivity.MeterState.WAIT_STRIP, 20000));
    }

    @After
    public void unplug() {
        Locale.setDefault(locale);
        PbgmApp.debugEnabled = false;
        if (meter != null) {
            // Unplugs first, then pauses the activity; a test that unplugs by itself sets meter to
            // null so this is skipped.
            meter.unplug();
            AppDriver.controller.pause();
        }
    }

    int rows() {
        // Counts every row of the information table.
        Cursor c = main.getContentResolver().query(InformationContract.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Runs the app (its looper, threads and meter) until the image shows this drawable. */
    static void waitFor(ImageView image, int drawable) {
        // The result of runUntil is ignored; the assertEquals that follows reports a timeout.
        StandInMeter.runUntil(() -> imageRes(image) == drawable, 20000);
        assertEquals(drawable, imageRes(image));
    }

    /** Settings tab, then a row of its menu; returns the page that opened. */
    BasePage openSettings(int row) {
        main.findViewById(R.id.settings).performClick();
        ListView list = (ListView) main.findViewById(R.id.lv_settings);
        // Both position and id are the row index.
        list.performItemClick(null, row, row);
        return top();
    }

    /** Settings → Configuration, then a row of its list. */
    BasePage openConfig(int row) {
        // Row 1 of the Settings list opens the configuration page.
        ConfigPage config = (ConfigPage) openSettings(1);
        config.configList.performItemClick(null, row, row);
        return top();
    }

    static BasePage top() {
        // Idling first lets any page pushed by posted work land before the stack is read.
        shadowOf(Looper.getMainLooper()).idle();
        return BasePage.getPageStack().peek();
    }

    View find(BasePage page, int id) {
        return page.getContentView().findViewById(id);
    }

    String text(BasePage page, int id) {
        return ((TextView) find(page, id)).getText().toString();
    }

    void type(BasePage page, int id, String s) {
        ((TextView) find(page, id)).setText(s);
    }

    void click(BasePage page, int id) {
        find(page, id).performClick();
        // Idles after each click, so the work the click posted has run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int imageRes(ImageView v) {
        // Compares drawables by the resource id they were created from.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    SharedPreferences prefs() {
        return main.getPrefs();
    }

    @Test
    public void personalInfoIsKeptAndShownAgain() {
        main = AppDriver.start();
        BasePage page = openSettings(0);
        // Row 0 opens the personal-info page, id 4.
        assertEquals(4, page.getPageId());
        type(page, R.id.edFirstName, "Ann");
        type(page, R.id.edLastName, "Lee");
        type(page, R.id.edAge, "41");
        type(page, R.id.edWeight, "150");
        type(page, R.id.edHeight, "170");
        click(page, R.id.radioFemale);
        click(page, R.id.radioNo);

        click(page, R.id.textWeightUnit);
        BasePage picker = top();
        assertEquals(16, picker.getPageId());
        // The unit picker has id 16; option 2 turns out to be lbs, as the unit text shows further
        // on.
        click(picker, R.id.textOption2);
        click(picker, R.id.btnBack);
        click(page, R.id.textHeightUnit);
        // The same steps for height; the unit kept here later reads as str_height_unit_cm.
        click(top(), R.id.textOption2);
        click(top(), R.id.btnBack);
        click(page, R.id.edDiabetesType);
        BasePage types = top();
        assertEquals(17, types.getPageId());
        // The diabetes-type page has id 17; type two is chosen.
        click(types, R.id.textTypeTwo);
        click(types, R.id.btnBack);
        assertEquals("lbs", text(page, R.id.textWeightUnit));
        click(page, R.id.btnBack);
        // Leaving the personal page returns the pager to item 2.
        assertEquals(2, page.pager.getCurrentItem());

        // A new start of the app shows what was kept.
        AppDriver.controller.pause().stop().destroy();
        main = Robolectric.buildActivity(PbgmActivity.class).setup().get();
        page = openSettings(0);
        assertEquals("Ann", text(page, R.id.edFirstName));
        assertEquals("Lee", text(page, R.id.edLastName));
        assertEquals("41", text(page, R.id.edAge));
        assertEquals("150", text(page, R.id.edWeight));
        assertEquals("170", text(page, R.id.edHeight));
        assertTrue(((RadioButton) find(page, R.id.radioFemale)).isChecked());
        assertTrue(((RadioButton) find(page, R.id.radioNo)).isChecked());
        assertEquals(main.getString(R.string.str_weight_unit_lbs), text(page, R.id.textWeightUnit));
        assertEquals(main.getString(R.string.str_height_unit_cm), text(page, R.id.textHeightUnit));
        assertEquals(main.getString(R.string.str_type_two), text(page, R.id.edDiabetesType));

        // A name holding the separator still lets the page open again; in a debug build a
        // cleared reserved number is kept as 0.
        type(page, R.id.edLastName, "Lee,@,Jo");
        click(page, R.id.btnBack);
        PbgmApp.debugEnabled = true;
        page = openSettings(0);
        assertEquals("Ann", text(page, R.id.edFirstName));
        type(page, R.id.edreserved_numerics3, "");
        click(page, R.id.btnBack);
        // A default of -1 proves the key was written, and it was written as 0.
        assertEquals(0, prefs().getInt("pref_personal_reserved_numerics3", -1));
    }

    /** Touches a range field, then moves the picker that opens to the given row (-1: the last). */
    void pick(GlucoseRangePage page, int field, int row) {
        // A touch down, not a click, opens the value picker.
        find(page, field).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 1, 1, 0));
        GlucoseValuePicker pickerPage = (GlucoseValuePicker) top();
        assertEquals(8, pickerPage.getPageId());
        // The picker shows the same unit as the range page.
        assertEquals(text(page, R.id.unit1), text(pickerPage, R.id.unitDisplay));
        ViewGroup pickers = (ViewGroup) find(pickerPage, R.id.pickersLayout);
        NumberPicker picker = (NumberPicker) pickers.getChildAt(pickers.getChildCount() - 1);
        int old = picker.getValue();
        // -1 selects getMaxValue, the picker's highest row.
        row = row < 0 ? picker.getMaxValue() : row;
        picker.setValue(row);
        // NumberPicker.setValue does not call the value-change listener, so the page's handler is
        // called by hand with the old and new values.
        pickerPage.onValueChange(picker, old, row);
        click(pickerPage, R.id.btnBack);
    }

    @Test
    public void configurationUnitRangesAndSchedule() {
        main = AppDriver.start();
        // Ranges in mg/dL: the after-meal high at its lowest (71) pushes the low (90) below it.
        GlucoseRangePage range = (GlucoseRangePage) openConfig(1);
        assertEquals(7, range.getPageId());
        assertEquals("130", text(range, R.id.beforeGlucoseEnd));
        pick(range, R.id.afterGlucoseEnd, 0);
        assertEquals("71", text(range, R.id.afterGlucoseEnd));
        assertEquals("70", text(range, R.id.afterGlucoseStart));
        // Both ends of the range are kept in mg/dL preferences.
        assertEquals(71, prefs().getInt("pref_glucose_after_meal_high", 0));
        assertEquals(70, prefs().getInt("pref_glucose_after_meal_low", 0));
        click(range, R.id.btnBack);

        // Glucose unit: mmol/L, and the range page follows it.
        UnitSelectPage unit = (UnitSelectPage) openConfig(0);
        click(unit, R.id.unit_mmoll);
        assertEquals("mmoll", prefs().getString("pref_glucose_unit", ""));
        // The device icon follows the chosen unit.
        assertEquals(R.drawable.ic_unit_device_mmoll, imageRes(unit.deviceIcon));
        click(unit, R.id.btnBack);
        // German is the default locale from here on, yet the values below still use a dot as the
        // decimal mark; @After puts the locale back.
        Locale.setDefault(Locale.GERMANY);
        range = (GlucoseRangePage) openConfig(1);
        assertEquals("3.9", text(range, R.id.beforeGlucoseStart));
        assertEquals(main.getString(R.string.str_unit_mmoll), text(range, R.id.unit1));
        // In mmol/L: the before-meal high at its lowest (71, 3.9), then the low at its highest
        // (100, 5.6), which pushes the high to 101 (5.6).
        pick(range, R.id.beforeGlucoseEnd, 0);
        assertEquals("3.9", text(range, R.id.beforeGlucoseEnd));
        pick(range, R.id.beforeGlucoseStart, -1);
        assertEquals("5.6", text(range, R.id.beforeGlucoseStart));
        // Both ends show 5.6 because 100 and 101 mg/dL round to the same one-decimal mmol/L text,
        // while the kept values still differ by one.
        assertEquals("5.6", text(range, R.id.beforeGlucoseEnd));
        assertEquals(100, prefs().getInt("pref_glucose_before_meal_low", 0));
        assertEquals(101, prefs().getInt("pref_glucose_before_meal_high", 0));
        click(range, R.id.btnBack);

        // Schedule: before breakfast starts at 06:00; 06:30 is kept an hour before its end (07:00).
        BasePage schedule = openConfig(2);
        assertEquals(9, schedule.getPageId());
        click(schedule, R.id.before_breakfast);
        BasePage times = top();
        assertEquals(10, times.getPageId());
        click(times, R.id.startTimeDisplay);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Asks for 06:30 and confirms.
        dialog.updateTime(6, 30);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The start shows 06:00, not 06:30, and is kept as 360, that is 6 × 60 minutes after
        // midnight.
        assertEquals("06:00", text(times, R.id.startTimeDisplay));
        assertEquals(360, prefs().getInt("pref_schedule_a", 0));
    }

    @Test
    public void eraseDatabaseRemovesEveryReading() {
        main = AppDriver.start();
        // Three rows with the distinct times 20261201080000, 20261201080001 and 20261201080002.
        for (int i = 0; i < 3; i++) {
            ContentValues row = new ContentValues();
            row.put("type", 0x7708);
            row.put("time", "2026120108000" + i);
            row.put("blood_sugar", 100 + i);
            main.getContentResolver().insert(InformationContract.CONTENT_URI, row);
        }
        // Row 5 of the configuration list opens the erase page, id 13.
        EraseDatabasePage page = (EraseDatabasePage) openConfig(5);
        assertEquals(13, page.getPageId());
        click(page, R.id.yesBtn);
        // Erasing finishes after the click returns; the done image marks its end, and only then
        // must the table be empty.
        waitFor(page.mainImageView, R.drawable.ic_erase_database_done);
        assertEquals(0, rows());
    }

    @Test
    public void deviceInfoAndTheProfileListBehindTheDebugSwitch() throws Exception {
        // The compatibility data from the download server brings a second profile, P2.
        DownloadServer server = new DownloadServer(new File("stubs/downloads")).start();
        try {
            main = AppDriver.start();
            BasePage update = top();
            // At its first start the app shows page 24; its yes button starts downloading the
            // compatibility data.
            assertEquals(24, update.getPageId());
            click(update, R.id.yesBtn);
            // The download counts as done once the profile list holds more than one entry.
            StandInMeter.runUntil(() -> PbgmApp.meterManager.getProfileList().size() > 1, 20000);
        } finally {
            server.stop();
        }
        // Meter details for the info page, which shows firmware version and code card joined by a
        // space.
        prefs().edit().putString("pref_meter_fw_ver", "1.02").putString("pref_meter_code_card", "A3")
                .putString("pref_meter_sn", "SN0042").commit();
        BasePage info = openSettings(2);
        assertEquals(14, info.getPageId());
        assertEquals("1.02 A3", text(info, R.id.fwVerView));
        assertEquals("SN0042", text(info, R.id.serialNumView));
        assertTrue(text(info, R.id.phoneModelView).contains(android.os.Build.MODEL));
        assertTrue(text(info, R.id.txtPlatform).contains(android.os.Build.VERSION.RELEASE));
        // Without the debug setting, this click leaves the device-info page on top.
        click(info, R.id.phoneModelView);
        assertEquals(14, top().getPageId());

        // DebugSwitchActivity's switch opens the profile list; P2 is chosen and made current.
        DebugSwitchActivity debug = Robolectric.buildActivity(DebugSwitchActivity.class).setup().get();
        ((CheckBoxPreference) debug.findPreference(main.getString(R.string.pref_debug_record_log))).setChecked(true);
        click(info, R.id.phoneModelView);
        BasePage profiles = top();
        assertEquals(20, profiles.getPageId());
        assertEquals("P1", text(profiles, R.id.textCurrentProf));
        // The first entry in the profile layout is P2, the profile not yet current.
        TextView first = (TextView) ((ViewGroup) find(profiles, R.id.layoutProfiles)).getChildAt(0);
        assertEquals("P2", first.getText().toString());
        first.performClick();
        assertEquals("P2", text(profiles, R.id.textCurrentProf));
        assertEquals("P2", prefs().getString("pref_user_selected_profile", ""));
        assertEquals("P2", PbgmApp.meterManager.getCurrentProfile().name);
        // The app's next start keeps the choice.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("P2", PbgmApp.meterManager.getCurrentProfile().name);
    }

    @Test
    public void aProfileFileWithoutTheMetersProfileLeavesNoneActive() throws Exception {
        main = AppDriver.start();
        File file = new File(main.getCacheDir(), "profiles.json");
        // A profile file that lists only P2 and has an empty match table.
        java.nio.file.Files.write(file.toPath(), "{\"profile_list\": [{\"name\": \"P2\"}], \"match_table\": []}".getBytes());
        // Loading the file itself succeeds; the missing active profile shows only after
        // reloadProfiles.
        assertTrue(PbgmApp.meterManager.loadExternalProfile(file));
        PbgmApp.meterManager.reloadProfiles();
        assertFalse(PbgmApp.meterManager.hasActiveProfile());
        // The profile list still opens, to choose one.
        prefs().edit().putBoolean(main.getString(R.string.pref_debug_record_log), true).commit();
        click(openSettings(2), R.id.phoneModelView);
        assertEquals(20, top().getPageId());
    }

    @Test
    public void doctorsAreKeptCalledAndMailed() throws Exception {
        main = AppDriver.start();
        BasePage list = openSettings(3);
        // Row 3 opens the doctor list, id 15; the second doctor's button opens that doctor's page,
        // id 18.
        assertEquals(15, list.getPageId());
        click(list, R.id.btnDr2);
        BasePage doctor = top();
        assertEquals(18, doctor.getPageId());
        // An empty field shows its hint, here str_doctor_name.
        assertEquals(main.getString(R.string.str_doctor_name), ((TextView) find(doctor, R.id.edDrName)).getHint().toString());
        type(doctor, R.id.EdHospital, "City Hospital");
        type(doctor, R.id.edDrName, "Dr Wu");
        type(doctor, R.id.edTelNumber, "5550101");
        type(doctor, R.id.edMobileNumber, "5550202");
        type(doctor, R.id.edEmail, "wu@example.org");

        click(doctor, R.id.btnCallMob);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the mobile number, not the telephone one.
        assertEquals(Uri.parse("tel:5550202"), call.getData());

        click(doctor, R.id.btnSendMail);
        // The mail intent comes wrapped in a chooser and is read back from EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("wu@example.org", mail.getData().getSchemeSpecificPart());

        ContentValues row = new ContentValues();
        row.put("type", 0x7708);
        row.put("time", "20261201080000");
        row.put("blood_sugar", 123);
        // One reading, so the history mail has data to attach.
        main.getContentResolver().insert(InformationContract.CONTENT_URI, row);
        click(doctor, R.id.btnSendGlucoseInfo);
        // The licence screen asked for at the start is still in the list of started activities.
        Intent chooser = null;
        // Up to 200 tries with 50 ms sleeps, about 10 seconds, skipping every started activity
        // that is not a chooser.
        for (int i = 0; i < 200 && (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(main).getNextStartedActivity();
        }
        Intent history = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, history.getAction());
        assertEquals("wu@example.org", history.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = history.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // More than one attachment, the first a CSV file that is not empty.
        assertTrue(files.size() > 1);
        assertTrue(files.get(0).getPath().endsWith(".csv"));
        assertTrue(new java.io.File(files.get(0).getPath()).length() > 0);

        click(doctor, R.id.btnBack);
        assertEquals("Dr Wu", text(list, R.id.btnDr2Name));
        // The five fields are kept in one preference, joined by ,@,.
        assertEquals("City Hospital,@,Dr Wu,@,5550101,@,5550202,@,wu@example.org",
                prefs().getString("pref_doctor_2_info", ""));
        // A field holding the separator still lets the page open again.
        click(list, R.id.btnDr2);
        type(top(), R.id.EdHospital, "City,@,North");
        click(top(), R.id.btnBack);
        click(list, R.id.btnDr2);
        // A hospital typed with the separator reads back only as the part before it.
        assertEquals("City", text(top(), R.id.EdHospital));
    }

    @Test
    public void downloadStoresTheMeterRecordsAndErasesThem() {
        // Three readings at 07:05, 12:05 and 19:05, with values 110, 150 and 200.
        linked(7, 110, 12, 150, 19, 200);
        DownloadRecordsPage page = (DownloadRecordsPage) openConfig(3);
        assertEquals(11, page.getPageId());
        // Waits for the success icon; by then all three records are in the table.
        waitFor(page.statusIcon, R.drawable.ic_dl_records_success);
        assertEquals(3, rows());
        Cursor c = main.getContentResolver().query(InformationContract.CONTENT_URI, null,
                "time = 20261130120500", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(150, c.getInt(c.getColumnIndex("blood_sugar")));
        c.close();
        // The meter received this command value, and its records are gone: the download also
        // erases them from the meter.
        assertTrue(meter.heard.contains(0x52DDFFFF));
        assertTrue(meter.records.isEmpty());
        click(page, R.id.btnBack);
        // Back from the download page, the pager stands at item 5.
        assertEquals(5, page.pager.getCurrentItem());

        // The meter is empty now: "no data".
        page = (DownloadRecordsPage) openConfig(3);
        // With no records left the page shows the no-data icon, and the table keeps its three
        // rows.
        waitFor(page.statusIcon, R.drawable.ic_dl_records_nodata);
        assertEquals(3, rows());
    }

    @Test
    public void downloadCutShortByUnpluggingKeepsTheMeterRecords() {
        // 100 readings with hours 0 to 23 repeating and values 100 to 199, enough records for the
        // download to be cut short part way.
        int[] readings = new int[200];
        for (int i = 0; i < 100; i++) {
            readings[2 * i] = i % 24;
            readings[2 * i + 1] = 100 + i;
        }
        linked(readings);
        DownloadRecordsPage page = (DownloadRecordsPage) openConfig(3);
        // Unplugs only once at least one record has been counted.
        assertTrue(StandInMeter.runUntil(() -> page.downloadCount > 0, 20000));
        meter.unplug();
        // The failure leaves the page (records already heard may still update its progress icon).
        StandInMeter.runUntil(() -> page.pager.getCurrentItem() == 5, 20000);
        assertEquals(5, page.pager.getCurrentItem());
        // Not every reading was stored, and the meter keeps all 100, since it was never erased.
        assertTrue(rows() < 100);
        assertEquals(100, meter.records.size());
        // Set to null so @After does not unplug again; the activity is paused here instead.
        meter = null;
        AppDriver.controller.pause();
    }

    @Test
    public void deleteMeterRecordsAndARefusedDelete() {
        linked(8, 120);
        DeleteRecordsPage page = (DeleteRecordsPage) openConfig(4);
        assertEquals(12, page.getPageId());
        // The meter refuses the delete: the fail image shows and its one record remains.
        meter.refusing = true;
        click(page, R.id.yesBtn);
        waitFor(page.mainView, R.drawable.ic_del_records_fail);
        assertEquals(1, meter.records.size());
        click(page, R.id.btnBack);

        // A second try on a freshly opened page, with the meter accepting this time.
        meter.refusing = false;
        page = (DeleteRecordsPage) openConfig(4);
        click(page, R.id.yesBtn);
        waitFor(page.mainView, R.drawable.ic_del_records_success);
        assertTrue(meter.records.isEmpty());
        assertEquals(0, rows());
    }
}
