/*
 * Edits the before-meal and after-meal glucose ranges: four limits kept in fieldValues as mg/dL
 * integers and shown in mg/dL or mmol/L depending on pref_glucose_unit. setUpViews loads the
 * limits from preferences with defaults, fills the fields and alert views, and chooses an input
 * path by platform level. Below Honeycomb, typed text is checked by validateAndStore on Done or
 * Enter. From Honeycomb on, a touch opens a GlucoseValuePicker whose choice returns through
 * GlucoseRangeCallback and updateRange. refreshAlerts pushes the map into both alert views, and
 * onPause2 saves the map back to preferences.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.OBDELIN.android.PBGM.FileUtils;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.settings.GlucoseValuePicker.GlucoseBound;
import com.OBDELIN.android.PBGM.ui.GlucoseAlertView;
import com.OBDELIN.android.SmartPBGM.R;

import android.support.v4.view.ViewPager;

import java.util.HashMap;

public class GlucoseRangePage extends BasePage implements OnKeyListener,
        OnTouchListener, OnEditorActionListener {

    SharedPreferences prefs;
    private GlucoseAlertView beforeAlertView, afterAlertView;

    EditText beforeLowEdit, beforeHighEdit, afterLowEdit, afterHighEdit;

    /**
     * Read once in setUpViews; any value other than "mgdl" is treated as mmol/L throughout this
     * page.
     */
    String unit;

    /**
     * Keyed by the EditText itself; values are held in mg/dL whatever unit is shown, and they are
     * what saveValues writes and refreshAlerts draws.
     */
    HashMap<EditText, Integer> fieldValues = new HashMap<EditText, Integer>();

    public GlucoseRangePage(PbgmActivity act, ViewPager pager, int pageId,
            int parent) {
        super(act, pager, pageId, parent);
        setUpViews();
    }

    public void setUpViews() {

        // Get the back button
        View btnBack = getContentView().findViewById(R.id.btnBack);

        if (btnBack != null) {
            btnBack.setOnClickListener(new GlucoseRangeBackListener(this));
        }

        prefs = activity.getPrefs();

        beforeLowEdit = (EditText) getContentView().findViewById(
                R.id.beforeGlucoseStart);
        beforeHighEdit = (EditText) getContentView().findViewById(
                R.id.beforeGlucoseEnd);
        afterLowEdit = (EditText) getContentView().findViewById(
                R.id.afterGlucoseStart);
        afterHighEdit = (EditText) getContentView().findViewById(
                R.id.afterGlucoseEnd);

        beforeAlertView = (GlucoseAlertView) getContentView().findViewById(
                R.id.glucoseAlertBefore);
        afterAlertView = (GlucoseAlertView) getContentView().findViewById(
                R.id.glucoseAlertAfter);

        // Defaults when nothing is stored: 70 to 130 before meals and 90 to 180 after meals, in
        // mg/dL.
        fieldValues.put(beforeLowEdit,
                prefs.getInt("pref_glucose_before_meal_low", 70));
        fieldValues.put(beforeHighEdit,
                prefs.getInt("pref_glucose_before_meal_high", 130));
        fieldValues.put(afterLowEdit,
                prefs.getInt("pref_glucose_after_meal_low", 90));
        fieldValues.put(afterHighEdit,
                prefs.getInt("pref_glucose_after_meal_high", 180));

        final TextView beforeUnit = (TextView) getContentView().findViewById(
                R.id.unit1);
        final TextView afterUnit = (TextView) getContentView().findViewById(
                R.id.unit2);
        unit = prefs.getString("pref_glucose_unit", "mgdl");
        // In mg/dL the ints are shown as they are. Otherwise each one is converted with
        // FileUtils.mgdlToMmol and shown with Float.toString, while the map keeps mg/dL.
        if (unit.equals("mgdl")) {
            beforeLowEdit
                    .setText(Integer.toString(fieldValues.get(beforeLowEdit)));
            beforeHighEdit.setText(Integer
                    .toString(fieldValues.get(beforeHighEdit)));
            afterLowEdit
                    .setText(Integer.toString(fieldValues.get(afterLowEdit)));
            afterHighEdit.setText(Integer
                    .toString(fieldValues.get(afterHighEdit)));
            beforeAlertView.setType(GlucoseAlertView.GlucoseUnit.mgdl);
            afterAlertView.setType(GlucoseAlertView.GlucoseUnit.mgdl);
            beforeUnit.setText(R.string.str_unit_mgdl);
            afterUnit.setText(R.string.str_unit_mgdl);
        } else {
            beforeLowEdit.setText(Float.toString(FileUtils
                    .mgdlToMmol(fieldValues.get(beforeLowEdit))));
            beforeHighEdit.setText(Float.toString(FileUtils
                    .mgdlToMmol(fieldValues.get(beforeHighEdit))));
            afterLowEdit.setText(Float.toString(FileUtils
                    .mgdlToMmol(fieldValues.get(afterLowEdit))));
            afterHighEdit.setText(Float.toString(FileUtils
                    .mgdlToMmol(fieldValues.get(afterHighEdit))));
            beforeAlertView.setType(GlucoseAlertView.GlucoseUnit.mmoll);
            afterAlertView.setType(GlucoseAlertView.GlucoseUnit.mmoll);
            beforeUnit.setText(R.string.str_unit_mmoll);
            afterUnit.setText(R.string.str_unit_mmoll);
        }

        // The alerts are drawn from the map, so this must run after the map is filled.
        refreshAlerts();

        // NumberPicker, which GlucoseValuePicker uses, exists only from Honeycomb on. Older
        // platforms therefore type into the fields and validate on Done or Enter, while newer ones
        // use touch listeners that open the picker page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            beforeLowEdit.setOnEditorActionListener(this);
            beforeHighEdit.setOnEditorActionListener(this);
            afterLowEdit.setOnEditorActionListener(this);
            afterHighEdit.setOnEditorActionListener(this);

            beforeLowEdit.setOnKeyListener(this);
            beforeHighEdit.setOnKeyListener(this);
            afterLowEdit.setOnKeyListener(this);
            afterHighEdit.setOnKeyListener(this);
        } else {
            beforeLowEdit.setOnTouchListener(this);
            beforeHighEdit.setOnTouchListener(this);
            afterLowEdit.setOnTouchListener(this);
            afterHighEdit.setOnTouchListener(this);
        }
    }

    @Override
    public void onPause2() {
        saveValues();
    }

    /**
     * Writes all four limits in mg/dL under the same keys setUpViews reads; commit writes
     * synchronously.
     */
    public void saveValues() {
        Editor edit = prefs.edit();
        edit.putInt("pref_glucose_before_meal_low",
                fieldValues.get(beforeLowEdit));
        edit.putInt("pref_glucose_before_meal_high",
                fieldValues.get(beforeHighEdit));
        edit.putInt("pref_glucose_after_meal_low", fieldValues.get(afterLowEdit));
        edit.putInt("pref_glucose_after_meal_high",
                fieldValues.get(afterHighEdit));
        edit.commit();
    }

    /**
     * Passes each low/high pair from the map to its alert view, then requests a redraw with
     * postInvalidate.
     */
    public void refreshAlerts() {
        beforeAlertView.setGlucoseRange(fieldValues.get(beforeLowEdit),
                fieldValues.get(beforeHighEdit));
        beforeAlertView.postInvalidate();
        afterAlertView.setGlucoseRange(fieldValues.get(afterLowEdit),
                fieldValues.get(afterHighEdit));
        afterAlertView.postInvalidate();
    }

    @Override
    public void onResume2() {
        // Redraws the alerts from whatever the map holds when the page comes back, for example
        // after the picker page.
        refreshAlerts();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only the down event opens the picker, so one tap opens one page rather than one page per
        // touch event.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Low fields use the low bound set (40 to 100 in the picker); every other field uses
            // the high set (71 to 210).
            GlucoseBound bound = GlucoseBound.high;
            if (v.equals(beforeLowEdit) || v.equals(afterLowEdit)) {
                bound = GlucoseBound.low;
            }

            // The field's current mg/dL value from the map seeds the picker, and the callback
            // carries v's id so the choice reaches the right field.
            new GlucoseValuePicker(activity, pager,
                    8, pager.getCurrentItem(),
                    fieldValues.get(v), bound,
                    new GlucoseRangeCallback(this, v.getId()));
            // Returning true consumes the touch, so the EditText's own touch handling does not run
            // and it does not start editing.
            return true;
        }
        return false;
    }

    /**
     * Wraps the id and value in an UpdateRangeTask and runs it through runOnUiThread;
     * GlucoseRangeCallback calls this for each picked value.
     */
    final void updateRange(int viewId, int value) {
        activity.runOnUiThread(new UpdateRangeTask(this, viewId, value));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only the Done action validates; returning false lets the default handling of the action
        // continue.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            validateAndStore(v);
            refreshAlerts();
        }

        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        TextView tv = (TextView) v;
        // onKey fires for both key-down and key-up, so Enter validates twice; the second run sees
        // the same text and reaches the same result.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            validateAndStore(tv);
            refreshAlerts();
        }
        // Returning false lets the key event reach the EditText as usual.
        return false;
    }

    /**
     * Parses the field in the shown unit, converts it to mg/dL and checks it against the bounds
     * GlucoseValuePicker uses: 40 to 100 for low fields and 71 to 210 for high fields. For
     * example, 35 typed into a low field fails and the text is reset from the map, say to 70,
     * while 150 typed into a high field is stored as 150.
     */
    private void validateAndStore(TextView v) {
        int value;
        try {
            if (unit.equals("mgdl")) {
                value = Integer.parseInt(v.getText().toString());
            } else {
                // In mmol/L mode the check below runs on the converted mg/dL value, so the limits
                // are in mg/dL for both units.
                value = FileUtils.toMgdl(Float.parseFloat(v.getText().toString()));
            }
        } catch (NumberFormatException e) {
            // Empty or non-numeric text is out of range, so the last valid value comes back.
            value = -1;
        }

        boolean isValid = true;

        if (v.equals(afterLowEdit) || v.equals(beforeLowEdit)) {
            if (value < 40 || value > 100) {
                isValid = false;
            }
        } else {
            if (value < 71 || value > 210) {
                isValid = false;
            }
        }

        if (!isValid) {
            // The map still holds the last accepted value, so the field text is rewritten from it
            // in the current unit.
            value = fieldValues.get(v);
            if (unit.equals("mgdl")) {
                v.setText(Integer.toString(value));
            } else {
                v.setText(Float.toString(FileUtils.mgdlToMmol(value)));
            }

        } else {
            // A rejected value never reaches the map; an accepted one is what onPause2 saves and
            // refreshAlerts draws.
            fieldValues.put((EditText) v, value);
        }
    }
}
