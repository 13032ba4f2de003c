package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.cloud.drive.DriveUploader;

/**
 * Wakes UploadThread when one file upload finishes and hands it the outcome.
 */
class UploadWaitCallback implements DriveUploader.UploadListener
{
	final Object wait;
	final UploadThread owner;
	boolean done, result;
	
	UploadWaitCallback(UploadThread owner, Object wait)
	{
		this.owner = owner;
		this.wait = wait;
	}
	
	@Override
	public void onComplete(boolean result)
	{
		//上傳完成並回傳結果
		synchronized (wait)
		{
			this.result = result;
			done = true;
			wait.notify();
		}
	}
}
