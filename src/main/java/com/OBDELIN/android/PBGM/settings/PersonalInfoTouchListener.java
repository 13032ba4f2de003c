package com.OBDELIN.android.PBGM.settings;

import android.view.MotionEvent;
import android.view.View;

import com.OBDELIN.android.PBGM.FileUtils;

/**
 * Calls FileUtils.hideKeyboard on each touch of a non-EditText view. Returns false so the touch is
 * not consumed.
 */
final class PersonalInfoTouchListener implements View.OnTouchListener {
	final PersonalInfoPage page;
	PersonalInfoTouchListener(PersonalInfoPage myPage) {
		page = myPage;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		FileUtils.hideKeyboard(page.activity);
		return false;
	}
}
