/*
 * Click listener that forwards the device info page's back button to DeviceInfoPage.goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

final class DeviceInfoBackListener implements View.OnClickListener {
	final DeviceInfoPage page;

	DeviceInfoBackListener(DeviceInfoPage myPage) {
		page = myPage;
	}

	@Override
	public void onClick(View v) {
		page.goBack();
	}
}
