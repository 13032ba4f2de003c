/*
 * Hides the config list and shows the no-meter image; ConfigPage.showImageThenList runs it on the
 * UI thread before scheduling ShowConfigListTask.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

final class ShowNoMeterImageTask implements Runnable {
	final ConfigPage page;
	ShowNoMeterImageTask(ConfigPage myPage) {
		page = myPage;
	}
	
	@Override
	public void run() {
		page.configList.setVisibility(View.GONE);
		page.mNoMeterImage.setVisibility(View.VISIBLE);
	}
}
