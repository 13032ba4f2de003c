/*
 * Routes a tap on the profile page's back button to goBack, returning to the previous page.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class ProfileBackListener implements View.OnClickListener {
	final ProfileSelectPage page;

	ProfileBackListener(ProfileSelectPage profileSelectPage) {
		page = profileSelectPage;
	}

	@Override
	public void onClick(View v) {
		page.goBack();
	}

}
