/*
 * Routes the cloud backup page's back button to that page's goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class ScreenBackListener implements View.OnClickListener {
	final CloudBackupPage owner;

	ScreenBackListener(CloudBackupPage owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.goBack();
	}

}
