/*
 * Logs out by removing the saved server password with a synchronous commit, then leaves the page
 * through goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class LogoutClickListener implements View.OnClickListener {
	final ServerUploadPage page;

	LogoutClickListener(ServerUploadPage syncPage) {
		page = syncPage;
	}

	@Override
	public void onClick(View v) {
		page.activity.getPrefs().edit().remove("pref_server_password").commit();
		page.goBack();
	}

}
