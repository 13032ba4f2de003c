/*
 * Routes a tap on the option picker's back button to the page's goBack, which pops it off the
 * stack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class OptionPickerBackListener implements View.OnClickListener {
	final OptionPickerPage page;

	OptionPickerBackListener(OptionPickerPage optionPickerPage) {
		page = optionPickerPage;
	}

	@Override
	public void onClick(View v) {
		page.goBack();
	}

}
