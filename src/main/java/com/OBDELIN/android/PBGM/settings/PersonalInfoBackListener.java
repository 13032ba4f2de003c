/*
 * Click listener that forwards the personal info page's back button to PersonalInfoPage.goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

final class PersonalInfoBackListener implements View.OnClickListener {
	final PersonalInfoPage page;
	PersonalInfoBackListener(PersonalInfoPage myPage) {
		page = myPage;
	}
	
	@Override
	public void onClick(View v) {
		page.goBack();
	}
}
