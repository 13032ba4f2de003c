package com.OBDELIN.android.PBGM.settings;

import android.net.Uri;

/**
 * Uploads the exported CSV files one at a time, blocking until each callback fires, then moves on
 * to the JSON sync step.
 */
class UploadThread extends Thread
{
	final LoginCallback loginListener;
	
	UploadThread(LoginCallback loginListener)
	{
		this.loginListener = loginListener;
	}
	
	@Override
	public void run()
	{
		Object wait = new Object();
		
		for(int i = 0 ; i < loginListener.owner.fileUris.size() ; i++)
		{
			//上傳新 Uri 指向的資料
			Uri uri = loginListener.owner.fileUris.get(i);
			loginListener.owner.authManager.uploadFile(uri, new UploadWaitCallback(this, wait));

			//等待上傳完成
			try
			{
				synchronized (wait)
				{
					// This waits without a guard flag, so a callback that fires before wait() is
					// reached will be missed.
					wait.wait();
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			loginListener.owner.activity.runOnUiThread(new UploadProgressRunnable(this, i + 1));
		}
		
		// This runs even if some individual uploads failed, because UploadWaitCallback ignores the
		// result.
		loginListener.owner.fileManager.createDirectory("pbgmdata", loginListener.owner.uploadListener);
	}
}
