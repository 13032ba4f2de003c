/*
 * Edits one schedule sector's start and end times, stored as minutes after midnight under the
 * entry's preference keys. Tapping a time opens a 24-hour picker. onTimeSet then clamps the pick
 * so the start stays at least an hour after the anchor and an hour before the end, and the end at
 * least an hour after the start and an hour before the limit, and saves and displays the result.
 */
package com.OBDELIN.android.PBGM.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.SmartPBGM.R;

import android.support.v4.view.ViewPager;

public class TimeRangePage extends BasePage implements TimePickerDialog.OnTimeSetListener, View.OnClickListener {
	TextView startTimeView;
	TextView endTimeView;
	TextView titleView;
	TextView selectedView = null;
	SharedPreferences prefs;
	String startKey;
	String endKey;
	String anchorKey;
	String limitKey;
	int startMinutes;
	int endMinutes;
	int anchorMinutes;
	int limitMinutes;
	
	TimePickerDialog timeDialog;
	
	public TimeRangePage(PbgmActivity activity, ViewPager pager, int viewId,
            int backId, SchedulePage.ScheduleEntry se) {
		super(activity, pager, viewId, backId);
		loadEntry(se);
	}

	@Override
	public void onResume2() {
	}

	@Override
	public void onPause2() {
	}
	
	public void loadEntry(SchedulePage.ScheduleEntry se) {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		View btnBack = getContentView().findViewById(R.id.btnBack);
		if (btnBack != null) {
			btnBack.setOnClickListener(new TimeRangeBackListener(this));
		}
		titleView = (TextView) getContentView().findViewById(R.id.pickerTitle);
		startTimeView = (TextView) getContentView().findViewById(R.id.startTimeDisplay);
		endTimeView = (TextView) getContentView().findViewById(R.id.endTimeDisplay);
		startTimeView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);
		if (se.label != null) {
			titleView.setText(se.label);
		}
		startKey = se.startKey;
		endKey = se.endKey;
		anchorKey = se.anchorKey;
		limitKey = se.limitKey;
		if (startKey == null || endKey == null)
			goBack();
		
		startMinutes = prefs.getInt(startKey, 0);
		// Anchor and limit are read once here, while start and end are reread in onTimeSet because
		// either may have changed since loading.
		anchorMinutes = prefs.getInt(anchorKey, 0);
		limitMinutes = prefs.getInt(limitKey, 0);
		refreshTimes();
	}

	@Override
	public void onClick(View v) {
		String prefKey;
		if (v.equals(startTimeView)) {
			prefKey = startKey;
		} else {
			prefKey = endKey;
		}
		int minutes = prefs.getInt(prefKey, 0);
 		// The picker opens at the stored time, so a stored 660 shows as 11:00.
 		timeDialog = new TimePickerDialog(activity,
				 this, minutes / 60, minutes % 60, true);
		timeDialog.show();

		// Dialog buttons exist only after show, so the cancel button is hidden afterwards;
		// selectedView records which time onTimeSet will update.
		Button cancelButton = timeDialog.getButton(Dialog.BUTTON_NEGATIVE);
		if (cancelButton != null) {
			cancelButton.setVisibility(View.GONE);
		}
		selectedView = (TextView)v;
	}
	
	private void refreshTimes() {
	    activity.runOnUiThread(new TimeRangeRefresher(this));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		int minutes = hourOfDay * 60 + minute;
		String prefKey;
		startMinutes = prefs.getInt(startKey, 0);
		endMinutes = prefs.getInt(endKey, 0);
		// 区间跨过午夜时整体平移时间轴，使比较不受24点回绕影响
		int timeOffset;
		// An anchor above the limit means the range crosses midnight; the offset moves the anchor
		// to 02:00 (120) so that all values compare in order.
		if (anchorMinutes > limitMinutes)
			timeOffset = 1440 - anchorMinutes + 2 * 60;
		else
			timeOffset = 0;
		
		int shiftedStart = (startMinutes + timeOffset) % 1440;
		int shiftedEnd = (endMinutes + timeOffset) % 1440;
		int shiftedAnchor = (anchorMinutes + timeOffset) % 1440;
		int shiftedLimit = (limitMinutes + timeOffset) % 1440;
		minutes = (minutes + timeOffset) % 1440;

		if (selectedView.equals(startTimeView)) {
			prefKey = startKey;
			// Example, after dinner (anchor 1020, start 1140, end 1320, limit 300): the offset is
			// 540, which shifts the anchor to 120 and the end to 420, so a start of 16:00 becomes
			// 60, is raised to 180 and saves as 18:00.
			if (minutes > shiftedEnd - 60)
				minutes = shiftedEnd - 60;
			// The lower bound is applied last, so if the bounds cross, anchor + 60 wins; for the
			// end below, the limit bound wins.
			if (minutes < shiftedAnchor + 60)
				minutes = shiftedAnchor + 60;
		} else if (selectedView.equals(endTimeView)) {
			prefKey = endKey;
			if (minutes < shiftedStart + 60)
				minutes = shiftedStart + 60;
			if (minutes > shiftedLimit - 60)
				minutes = shiftedLimit - 60; 
		} else {
			return;
		}
		// Adding 1440 before the modulo keeps the unshifted value non-negative.
		minutes = (minutes - timeOffset + 1440) % 1440;
		selectedView.setText(String.format("%02d:%02d", minutes/60, minutes % 60));
		prefs.edit().putInt(prefKey, minutes).commit();
		InputMethodManager inputMgr = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
