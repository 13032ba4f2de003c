package com.OBDELIN.android.PBGM.settings;

import android.widget.EditText;

import com.OBDELIN.android.PBGM.FileUtils;

/**
 * Applies one stepped value to a glucose range field, pushing the paired limit of the same range
 * out so low stays strictly below high.
 */
class StepRunnable implements Runnable {
	final GlucoseRangePage page;

	final int viewId;

	final int value;

	@Override
	public void run() {
		EditText editText;

		editText = (EditText) page.getContentView().findViewById(viewId);
		// keep the low limit below the high limit of the same range
		if (editText.equals(page.beforeLowEdit)) {
			// Example: low set to 120 while high shows 120 moves high to 121; the check reads the
			// displayed text, so that text must be a parsable integer.
			if (Integer.parseInt(page.beforeHighEdit.getText().toString()) <= value) {
		
				page.beforeHighEdit.setText(Integer.toString(value + 1));
				page.fieldValues.put(page.beforeHighEdit, Integer.valueOf(value + 1));
			}
		} else if (editText.equals(page.beforeHighEdit)) {
			if (Integer.parseInt(page.beforeLowEdit.getText().toString()) >= value) {
		
				page.beforeLowEdit.setText(Integer.toString(value - 1));
				page.fieldValues.put(page.beforeLowEdit, Integer.valueOf(value - 1));
			}
		} else if (editText.equals(page.afterLowEdit)) {
			if (Integer.parseInt(page.afterHighEdit.getText().toString()) <= value) {
		
				page.afterHighEdit.setText(Integer.toString(value + 1));
				page.fieldValues.put(page.afterHighEdit, Integer.valueOf(value + 1));
			}
		} else if (editText.equals(page.afterHighEdit)) {
			if (Integer.parseInt(page.afterLowEdit.getText().toString()) >= value) {
			
				page.afterLowEdit.setText(Integer.toString(value - 1));
				page.fieldValues.put(page.afterLowEdit, Integer.valueOf(value - 1));
			}
		}
		// The stored value is always mg/dL; only the displayed text is converted when the unit is
		// not "mgdl".
		if (page.unit.equals("mgdl"))
			editText.setText(Integer.toString(value));
		else
			editText.setText(Float.toString(FileUtils.mgdlToMmol(value)));
		// Alerts and saving read fieldValues, so it must be updated before those two calls.
		page.fieldValues.put(editText, Integer.valueOf(value));
		page.refreshAlerts();
		page.saveValues();
	}

	StepRunnable(GlucoseRangePage glucoserangepage, int i, int j) {
		page = glucoserangepage;
		viewId = i;
		value = j;
	}
}
