/*
 * Shows the config list again and hides the no-meter image; ConfigPage posts it after a delay and
 * also runs it directly on pause.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

final class ShowConfigListTask implements Runnable {
	final ConfigPage page;
	ShowConfigListTask(ConfigPage myPage) {
		page = myPage;
	}
	
	@Override
	public void run() {
		page.mNoMeterImage.setVisibility(View.GONE);
		page.configList.setVisibility(View.VISIBLE);
	}
}
