package com.OBDELIN.android.PBGM.settings;

import android.net.Uri;

/**
 * Uploads the exported CSV files one at a time, blocking until each callback fires, then moves on
 * to the JSON sync step; a failed file ends the upload.
 */
class UploadThread extends Thread
{
	final BackupFolderCallback owner;
	
	UploadThread(BackupFolderCallback owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		Object wait = new Object();
		
		for(int i = 0 ; i < owner.owner.fileUris.size() ; i++)
		{
			//上傳新 Uri 指向的資料
			Uri uri = owner.owner.fileUris.get(i);
			UploadWaitCallback callback = new UploadWaitCallback(this, wait);
			owner.owner.uploader.uploadFile(uri, callback);

			//等待上傳完成
			try
			{
				synchronized (wait)
				{
					// The flag keeps a callback that fires before wait() is reached.
					while (!callback.done)
						wait.wait();
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			if (!callback.result)
			{
				owner.owner.endUpload(DriveBackupPage.UploadState.fail);
				return;
			}
			
			owner.owner.activity.runOnUiThread(new UploadProgressRunnable(this, i + 1));
		}
		
		owner.owner.fileManager.createDirectory("pbgmdata", owner.owner.dataFolderListener);
	}
}
