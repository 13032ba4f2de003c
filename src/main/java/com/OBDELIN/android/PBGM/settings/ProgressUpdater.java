/*
 * Shows a percentage as the progress dialog's message; a percent of 10 displays as 10%, because
 * the doubled % is a literal.
 */
package com.OBDELIN.android.PBGM.settings;

class ProgressUpdater implements Runnable {
	final ServerUploadPage page;
	final int percent;

	ProgressUpdater(ServerUploadPage syncPage, int percentage) {
		this.page = syncPage;
		percent = percentage;
	}

	@Override
	public void run() {
		page.progressDialog.setMessage(String.format("%d%%", percent));
	}
}
