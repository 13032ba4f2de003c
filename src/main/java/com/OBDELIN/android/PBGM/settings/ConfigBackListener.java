/*
 * Click listener that holds the config page it was built for and forwards back-button taps to
 * ConfigPage.goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

final class ConfigBackListener implements View.OnClickListener {
	final ConfigPage page;

	ConfigBackListener(ConfigPage myPage) {
		page = myPage;
	}

	@Override
	public void onClick(View v) {
		page.goBack();
	}
}
