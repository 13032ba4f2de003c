/*
 * Lists every profile from the meter manager as a tappable row and applies the one that is tapped.
 * A tap shows that name as current, stores it under pref_user_selected_profile and tells the meter
 * manager to select it by that name.
 */
package com.OBDELIN.android.PBGM.settings;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.PBGM.ProfileManager;
import com.OBDELIN.android.SmartPBGM.R;

import android.support.v4.view.ViewPager;

public class ProfileSelectPage extends BasePage implements
		View.OnClickListener {
	private LinearLayout profileLayout;
	private TextView currentProfileText;

	@Override
	public void onResume2() {

	}

	@Override
	public void onPause2() {

	}

	public ProfileSelectPage(PbgmActivity activity, ViewPager pager, int viewId, int backId) {
		super(activity, pager, viewId, backId);
		setupViews();
	}

	public void setupViews() {
		View btnBack = getContentView().findViewById(R.id.btnBack);
		if (btnBack != null) {
			btnBack.setOnClickListener(new ProfileBackListener(this));
		}

		profileLayout = (LinearLayout) getContentView().findViewById(
				R.id.layoutProfiles);
		currentProfileText = (TextView) getContentView().findViewById(
				R.id.textCurrentProf);
		// Every row gets the same minimum height, text colour and white background.
		int minHeight = activity.getResources().getDimensionPixelSize(
				R.dimen.item_min_height);
		int textColor = activity.getResources().getColor(
				R.color.title_dark_blue);

		// Clearing first lets setupViews run again without duplicating rows.
		profileLayout.removeAllViews();

		// 初始化各个profiel的布局参数
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels, and this one params object is shared by all rows.
		lp.setMargins(0, 10, 0, 10);

		for (ProfileManager.Profile profile : PbgmApp.meterManager.getProfileList()) {
			TextView tv = new TextView(activity);
			tv.setGravity(Gravity.CENTER);
			tv.setMinHeight(minHeight);
			tv.setTextColor(textColor);
			// The row text is the profile name, which onClick later reads back as the key for
			// selection.
			tv.setText(profile.name);
			tv.setBackgroundColor(Color.WHITE);
			profileLayout.addView(tv, lp);
			tv.setOnClickListener(this);
		}
		// With no active profile (none in the loaded file fits the meter) the text stays as it is.
		if (PbgmApp.meterManager.hasActiveProfile())
			currentProfileText.setText(PbgmApp.meterManager.getCurrentProfile().name);
	}

	@Override
	public void onClick(View v) {
		TextView textView = (TextView) v;
		String selectedName = textView.getText().toString();
		currentProfileText.setText(selectedName);
		// The name is committed to preferences before the meter manager switches, and the
		// current-profile text has already changed by then.
		activity.getPrefs().edit()
		.putString("pref_user_selected_profile", selectedName).commit();
		PbgmApp.meterManager.selectProfile(selectedName);
	}

}
