/*
 * Each path through run posts exactly one result: the first failing step posts fail and returns,
 * and success needs all three steps to pass.
 */
package com.OBDELIN.android.PBGM.settings;

/**
 * 后台依次同步用户、下载报告、上传记录，结果交给界面线程处理。
 */
class SyncTask implements Runnable {
	final ServerUploadPage page;

	SyncTask(ServerUploadPage page) {
		this.page = page;
	}

	private void postResult(ServerUploadPage.UploadState result) {
		page.activity.runOnUiThread(new SyncResultPoster(this, result));
	}

	@Override
	public void run() {
		if (!page.syncUser()) {
			postResult(ServerUploadPage.UploadState.fail);
			return;
		}

		// 10% is reported only after the user step succeeds.
		page.setProgress(10);
		if (!page.downloadReport()) {
			postResult(ServerUploadPage.UploadState.fail);
			return;
		}
		
		if (page.uploadRecords()) {
			postResult(ServerUploadPage.UploadState.success);
			return;
		}

		postResult(ServerUploadPage.UploadState.fail);
	}
}
