/*
 * Cancelling the sync dialog, for example with the back key, closes the upload page through
 * goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.DialogInterface;

class SyncCancelListener implements DialogInterface.OnCancelListener {
	final ServerUploadPage page;

	SyncCancelListener(ServerUploadPage syncPage) {
		page = syncPage;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		page.goBack();
	}
}
