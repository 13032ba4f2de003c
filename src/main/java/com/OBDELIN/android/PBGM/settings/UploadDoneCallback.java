package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.PBGM.settings.DriveBackupPage.UploadState;
import com.OBDELIN.android.cloud.drive.DriveFileOperator;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.model.File;

/**
 * The final step, reached after the JSON upload reports back. On success it shows 100%, marks
 * success, clears the flag, and leaves the page; a failure ends the upload.
 */
class UploadDoneCallback implements DriveFileOperator.FileOperationListener
{
	final DriveBackupPage owner;
	
	UploadDoneCallback(DriveBackupPage owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onFileResult(boolean result, File file, HttpResponse webFile)
	{
		if(!result)
		{
			owner.endUpload(UploadState.fail);
			return;
		}
		
		owner.activity.runOnUiThread(new DoneProgressRunnable(this, owner.fileUris.size()));
		
		owner.setState(UploadState.success);
		owner.activity.setActivityResultListener(null);
		owner.uploading = false;
		//執行上一頁動作
		owner.activity.runOnUiThread(new BackupExitRunnable(this));
	}
}
