/*
 * Cancelling the register dialog, for example with the back key, closes the upload page through
 * goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.DialogInterface;

class RegisterCancelListener implements DialogInterface.OnCancelListener {
	final ServerUploadPage page;

	RegisterCancelListener(ServerUploadPage syncPage) {
		page = syncPage;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		page.goBack();
	}
}
