/*
 * Daily schedule page of seven meal-related sectors whose start times, in minutes after midnight,
 * are kept in preferences under pref_schedule_a to pref_schedule_g. Tapping a sector opens a
 * TimeRangePage for it at pager position 10. When that page goes back, the stack resumes this one
 * and onResume2 redraws the ScheduleView from the saved values. Each sector ends where the next
 * one starts, and the last wraps around to the first.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.ui.ScheduleView;
import com.OBDELIN.android.SmartPBGM.R;

import android.support.v4.view.ViewPager;

import java.util.HashMap;

public class SchedulePage extends BasePage implements View.OnClickListener {
	private ImageView beforeBreakfastView;
	private ImageView afterBreakfastView;
	private ImageView beforeLunchView;
	private ImageView afterLunchView;
	private ImageView beforeDinnerView;
	private ImageView afterDinnerView;
	private ImageView midnightSnacksView;

	private ScheduleView scheduleView;

	SharedPreferences prefs;
	/**
	 * Keyed by the seven sector views so a click can find its entry; lookups use the same view
	 * objects that setupViews registers.
	 */
	HashMap<ImageView, ScheduleEntry> viewEntries = new HashMap<ImageView, ScheduleEntry>();

	public SchedulePage(PbgmActivity activity, ViewPager pager, int viewId,
            int backId) {
		super(activity, pager, viewId, backId);
		setupViews();
		refreshSchedule();
	}

	@Override
	public void onResume2() {
		// Called when a page above this one goes back, so that times saved there appear here.
		refreshSchedule();
	}

	@Override
	public void onPause2() {
	}

	public void setupViews() {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		View btnBack = getContentView().findViewById(R.id.btnBack);
		if (btnBack != null) {
			btnBack.setOnClickListener(new ScheduleBackListener(this));
		}
		beforeBreakfastView = (ImageView) getContentView().findViewById(
				R.id.before_breakfast);
		afterBreakfastView = (ImageView) getContentView().findViewById(
				R.id.after_breakfast);
		beforeLunchView = (ImageView) getContentView().findViewById(
				R.id.before_lunch);
		afterLunchView = (ImageView) getContentView()
				.findViewById(R.id.after_lunch);
		beforeDinnerView = (ImageView) getContentView().findViewById(
				R.id.before_dinner);
		afterDinnerView = (ImageView) getContentView().findViewById(
				R.id.after_dinner);
		midnightSnacksView = (ImageView) getContentView().findViewById(
				R.id.midnight_snacks);

		// Each entry takes its own key as start, the next key as end, the previous key as anchor
		// and the key after next as limit, wrapping from g to a; for before lunch these are c, d,
		// b and e.
		viewEntries.put(beforeBreakfastView, new ScheduleEntry(activity.getString(R.string.str_before_breakfast), "pref_schedule_a", "pref_schedule_b", "pref_schedule_g", "pref_schedule_c"));
		viewEntries.put(afterBreakfastView, new ScheduleEntry(activity.getString(R.string.str_after_breakfast), "pref_schedule_b", "pref_schedule_c", "pref_schedule_a", "pref_schedule_d"));
		viewEntries.put(beforeLunchView, new ScheduleEntry(activity.getString(R.string.str_before_lunch), "pref_schedule_c", "pref_schedule_d", "pref_schedule_b", "pref_schedule_e"));
		viewEntries.put(afterLunchView, new ScheduleEntry(activity.getString(R.string.str_after_lunch), "pref_schedule_d", "pref_schedule_e", "pref_schedule_c", "pref_schedule_f"));
		viewEntries.put(beforeDinnerView, new ScheduleEntry(activity.getString(R.string.str_before_dinner), "pref_schedule_e", "pref_schedule_f", "pref_schedule_d", "pref_schedule_g"));
		viewEntries.put(afterDinnerView, new ScheduleEntry(activity.getString(R.string.str_after_dinner), "pref_schedule_f", "pref_schedule_g", "pref_schedule_e", "pref_schedule_a"));
		viewEntries.put(midnightSnacksView, new ScheduleEntry(activity.getString(R.string.str_midnight_snacks), "pref_schedule_g", "pref_schedule_a", "pref_schedule_f", "pref_schedule_b"));

		beforeBreakfastView.setOnClickListener(this);
		afterBreakfastView.setOnClickListener(this);
		beforeLunchView.setOnClickListener(this);
		afterLunchView.setOnClickListener(this);
		beforeDinnerView.setOnClickListener(this);
		afterDinnerView.setOnClickListener(this);
		midnightSnacksView.setOnClickListener(this);

		scheduleView = (ScheduleView) getContentView().findViewById(
				R.id.scheduleView);
	}

	@Override
	public void onClick(View v) {
		ScheduleEntry se = viewEntries.get(v);
		// The current pager item becomes the new page's return position, so its goBack lands here.
		new TimeRangePage(activity, pager, 10,
				pager.getCurrentItem(), se);
	}
	
	private void refreshSchedule() {
		// Defaults are minutes after midnight: a is 5 * 60 = 300, which is 05:00, and g is 22 * 60
		// = 1320, which is 22:00; a saved value replaces each default.
		int startA = prefs.getInt("pref_schedule_a", 5 * 60);
		int startB = prefs.getInt("pref_schedule_b", 7 * 60);
		int startC = prefs.getInt("pref_schedule_c", 11 * 60);
		int startD = prefs.getInt("pref_schedule_d", 13 * 60);
		int startE = prefs.getInt("pref_schedule_e", 17 * 60);
		int startF = prefs.getInt("pref_schedule_f", 19 * 60);
		int startG = prefs.getInt("pref_schedule_g", 22 * 60);
		scheduleView.setSectorStarts(startA, startB, startC, startD, startE, startF, startG);
	}
	
	/**
	 * Preference keys for one sector: start and end bound it, while anchor and limit are the
	 * neighbouring bounds that TimeRangePage keeps it within.
	 */
	class ScheduleEntry {
		String label;
		String startKey;
		String endKey;
		String anchorKey;
		String limitKey;
		
		ScheduleEntry(String labelTxt, String startKey, String endKey, String anchorKey, String limitKey) {
			label = labelTxt;
			this.startKey = startKey;
			this.endKey = endKey;
			this.anchorKey = anchorKey;
			this.limitKey = limitKey;
		}
	}
}
