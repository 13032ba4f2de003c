/*
 * Handles the result of creating the dated Drive folder for a backup. On success it starts
 * UploadThread to send the CSV files. On failure it marks the page failed, detaches the result
 * listener and clears the uploading flag, so the page can be left again.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.PBGM.settings.DriveBackupPage.UploadState;
import com.OBDELIN.android.cloud.drive.DriveUploader;

class BackupFolderCallback implements DriveUploader.UploadListener
{
	final DriveBackupPage owner;
	
	BackupFolderCallback(DriveBackupPage owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onComplete(boolean result)
	{
		if(result)
		{
			Thread thread = new UploadThread(this);
			thread.start();
		}
		else
		{
			owner.setState(UploadState.fail);
			owner.activity.setActivityResultListener(null);
			owner.uploading = false;
		}
	}
}
