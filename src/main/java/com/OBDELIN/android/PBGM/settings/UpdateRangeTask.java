/*
 * Applies a new mg/dL value to one of the glucose range page's four limit fields, pushing the
 * paired limit one step away so low stays below high. It then writes the field's text in the
 * page's unit and records the value in fieldValues. Only after that does it refresh the alerts and
 * save, so both read the updated pair.
 */
package com.OBDELIN.android.PBGM.settings;

import android.widget.EditText;

import com.OBDELIN.android.PBGM.FileUtils;

class UpdateRangeTask implements Runnable {
	final GlucoseRangePage page;

	final int viewId;

	final int value;

	@Override
	public void run() {
		EditText editText;

		editText = (EditText) page.getContentView().findViewById(viewId);
		// keep the low limit below the high limit of the same range
		if (editText.equals(page.beforeLowEdit)) {
			// Example: low set to 120 while high holds 120 moves high to 121; the check reads the
			// stored mg/dL value, since the text is "6.7" in mmol/L.
			if (page.fieldValues.get(page.beforeHighEdit) <= value) {
		
				page.beforeHighEdit.setText(text(value + 1));
				page.fieldValues.put(page.beforeHighEdit, Integer.valueOf(value + 1));
			}
		} else if (editText.equals(page.beforeHighEdit)) {
			// Mirror rule: for example, high set to 70 while low holds 75 moves low to 69.
			if (page.fieldValues.get(page.beforeLowEdit) >= value) {
		
				page.beforeLowEdit.setText(text(value - 1));
				page.fieldValues.put(page.beforeLowEdit, Integer.valueOf(value - 1));
			}
		} else if (editText.equals(page.afterLowEdit)) {
			if (page.fieldValues.get(page.afterHighEdit) <= value) {
		
				page.afterHighEdit.setText(text(value + 1));
				page.fieldValues.put(page.afterHighEdit, Integer.valueOf(value + 1));
			}
		} else if (editText.equals(page.afterHighEdit)) {
			if (page.fieldValues.get(page.afterLowEdit) >= value) {
			
				page.afterLowEdit.setText(text(value - 1));
				page.fieldValues.put(page.afterLowEdit, Integer.valueOf(value - 1));
			}
		}
		editText.setText(text(value));
		page.fieldValues.put(editText, Integer.valueOf(value));
		page.refreshAlerts();
		page.saveValues();
	}

	/**
	 * Shows mg/dL as an integer, or, for any other unit, the result of FileUtils.mgdlToMmol as
	 * Float.toString prints it.
	 */
	private String text(int mgdl) {
		return page.unit.equals("mgdl") ? Integer.toString(mgdl)
				: Float.toString(FileUtils.mgdlToMmol(mgdl));
	}

	UpdateRangeTask(GlucoseRangePage page, int viewId, int value) {
		this.page = page;
		this.viewId = viewId;
		this.value = value;
	}
}
