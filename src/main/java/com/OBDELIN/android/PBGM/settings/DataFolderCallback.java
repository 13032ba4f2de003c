package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.cloud.drive.DriveFileOperator;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.model.File;

/**
 * After the data folder check succeeds, a fetch of the remote JSON starts; a failure ends the
 * upload.
 */
class DataFolderCallback implements DriveFileOperator.FileOperationListener
{
	final DriveBackupPage owner;
	
	DataFolderCallback(DriveBackupPage owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onFileResult(boolean result, File file, HttpResponse webFile)
	{
		if(result)
		{
			// The fetch runs on a new thread; file and webFile are not used here.
			Thread thread = new FetchThread(this);
			thread.start();
		}
		else
		{
			// Here endUpload sets the fail state, where BackupFolderCallback sets each step
			// itself.
			owner.endUpload(DriveBackupPage.UploadState.fail);
		}
	}
}
