/*
 * Routes the schedule page's back button to goBack, returning to the page it was opened from.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class ScheduleBackListener implements View.OnClickListener {
	final SchedulePage page;

	ScheduleBackListener(SchedulePage schedulePage) {
		page = schedulePage;
	}

	@Override
	public void onClick(View v) {
		page.goBack();
	}

}
