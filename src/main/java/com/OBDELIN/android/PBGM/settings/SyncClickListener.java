/*
 * Starts the upload page's sync by calling startUpload when its button is tapped.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class SyncClickListener implements View.OnClickListener {
	final ServerUploadPage page;

	SyncClickListener(ServerUploadPage syncPage) {
		page = syncPage;
	}

	@Override
	public void onClick(View v) {
		page.startUpload();
	}

}
