/*
 * Runs on the UI thread to apply a finished sync's result to the page, then dismisses the progress
 * dialog.
 */
package com.OBDELIN.android.PBGM.settings;

class SyncResultPoster implements Runnable {
	final SyncTask task;
	final ServerUploadPage.UploadState result;

	SyncResultPoster(SyncTask syncTask, ServerUploadPage.UploadState result) {
		task = syncTask;
		this.result = result;
	}

	@Override
	public void run() {
		task.page.setState(result);
		task.page.progressDialog.dismiss();
	}
}
