/*
 * Full-page picker for one glucose limit. setUpPicker builds a NumberPicker in pickersLayout whose
 * entries cover the limit's mg/dL range, shown as integers or as one-decimal mmol/L strings
 * depending on pref_glucose_unit. Each value change runs onValueChange, which shows the entry and
 * passes the mg/dL result of getCurrentValue to the ValueCallback given to the constructor.
 * onPause2 removes the picker from the layout again.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.FileUtils;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.SmartPBGM.R;

import android.support.v4.view.ViewPager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class GlucoseValuePicker extends BasePage implements
        OnValueChangeListener {

    /**
     * In setUpPicker, high selects 71 to 210 mg/dL and low selects 40 to 100 mg/dL.
     */
    public static enum GlucoseBound {
        high, low
    };

    /**
     * Receives each newly picked value in mg/dL.
     */
    public interface ValueCallback {
        public void onValueSelected(int value);
    }

    private NumberPicker picker;
    private TextView valueText;
    private TextView unitText;
    private int upperBound = 130;
    private int lowerBound = 70;
    String unit;
    /**
     * Maps picker index to display text. In mg/dL mode index i stands for lowerBound + i; in
     * mmol/L mode the mapping back goes through the text.
     */
    private ArrayList<String> displayValues = new ArrayList<String>();
    private ValueCallback callback;

    public GlucoseValuePicker(PbgmActivity act, ViewPager pager, int pageId,
            int parent, int currentValue, GlucoseBound range,
            ValueCallback callback) {
        super(act, pager, pageId, parent);
        this.callback = callback;
        setUpPicker(currentValue, range);
    }

    @Override
    public void onResume2() {
    }

    @Override
    public void onPause2() {
        if (picker != null) {
            LinearLayout layout = (LinearLayout) getContentView().findViewById(
                    R.id.pickersLayout);
            // The picker was added in code rather than from the layout, so it is removed by hand
            // here.
            layout.removeView(picker);
        }
    }

    public void setUpPicker(int value, GlucoseBound range) {

        // Get the back button
        View btnBack = getContentView().findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(new GlucosePickerBackListener(this));
        }

        LinearLayout layout = (LinearLayout) getContentView().findViewById(
                R.id.pickersLayout);
        picker = new NumberPicker(activity);
        layout.addView(picker);
        valueText = (TextView) getContentView().findViewById(R.id.valueDisplay);
        unitText = (TextView) getContentView().findViewById(R.id.unitDisplay);

        picker.setOnValueChangedListener(this);

        // Set upper and lower bounds
        if (range.equals(GlucoseBound.high)) {
            upperBound = 210;
            lowerBound = 71;
        } else {
            upperBound = 100;
            lowerBound = 40;
        }

        // Set up displayed values
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        unit = prefs.getString("pref_glucose_unit", "mgdl");

        // A dot decimal in every locale, so getCurrentValue can read the text back.
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(1);

        // Cleared so that a second setUpPicker call does not append to an old list.
        displayValues.clear();
        String last = "";
        // mg/dL gives one entry per integer, for example 61 entries for 40 to 100. mmol/L skips a
        // formatted value equal to the previous one, so several mg/dL steps can share one entry.
        for (int i = lowerBound; i <= upperBound; i++) {
            if (unit.equals("mgdl")) {
                displayValues.add(Integer.toString(i));
            } else {
                String newValue = formatter.format(FileUtils.mgdlToMmol(i));
                if (!newValue.equals(last)) {
                    displayValues.add(newValue);
                }
                last = newValue;
            }
        }
        String[] displayValuesArray = new String[displayValues.size()];
        displayValuesArray = displayValues.toArray(displayValuesArray);

        picker.setMinValue(0);
        picker.setValue(1);
        // NumberPicker needs the displayed values to cover max - min + 1 entries, so the max is
        // set from the array length before the array is applied.
        picker.setMaxValue(displayValuesArray.length - 1);
        picker.setDisplayedValues(displayValuesArray);

        unitText.setText(unit.equals("mgdl") ? R.string.str_unit_mgdl : R.string.str_unit_mmoll);
        if (unit.equals("mgdl")) {
            valueText.setText(Integer.toString(value));
            // In mg/dL the index is value - lowerBound; for example, 70 in the low set is index
            // 30.
            picker.setValue(value - lowerBound);
        } else {
            String text = formatter.format(FileUtils.mgdlToMmol(value));
            valueText.setText(text);
            // In mmol/L the index is found by formatting the value the same way the list was built
            // and looking up that text.
            picker.setValue(displayValues.indexOf(text));
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Runs on every step of a scroll, so the callback sees each intermediate value, not only
        // the final one.
        valueText.setText(displayValues.get(this.picker.getValue()));
        callback.onValueSelected(getCurrentValue());
    }

    private int getCurrentValue() {
        int newValue;
        if (unit.equals("mgdl")) {
            newValue = picker.getValue() + lowerBound;
        } else {
            // The text has a dot decimal (see setUpPicker), as Float.parseFloat needs.
            newValue = FileUtils.toMgdl(Float.parseFloat(displayValues
                    .get(picker.getValue())));
        }
        // Clamping keeps the result inside the bound set even when the mmol/L text converts back
        // to a mg/dL value just outside it.
        if (newValue > upperBound) {
            newValue = upperBound;
        }
        if (newValue < lowerBound) {
            newValue = lowerBound;
        }

        return newValue;
    }

}
