/*
 * Cancelling the login dialog, for example with the back key, leaves the upload page through its
 * goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.DialogInterface;

class CredentialCancelListener implements DialogInterface.OnCancelListener {
	final ServerUploadPage page;

	CredentialCancelListener(ServerUploadPage syncPage) {
		page = syncPage;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		page.goBack();
	}
}
