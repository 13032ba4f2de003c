/*
 * Routes the upload page's back button to goBack, which leaves that page.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class SyncBackListener implements View.OnClickListener {
	final ServerUploadPage page;

	SyncBackListener(ServerUploadPage syncPage) {
		page = syncPage;
	}

	@Override
	public void onClick(View v) {
		page.goBack();
	}

}
