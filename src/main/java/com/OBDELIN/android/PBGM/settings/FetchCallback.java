package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.cloud.drive.DriveFileOperator;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.model.File;

class FetchCallback implements DriveFileOperator.FileOperationListener
{
	final FetchThread owner;

	FetchCallback(FetchThread owner)
	{
		this.owner = owner;
	}

	@Override
	public void onFileResult(boolean result, File file, HttpResponse webFile)
	{
		// A failed fetch ends the upload, so the remote data is not overwritten without the merge.
		if(!result)
		{
			owner.owner.owner.endUpload(DriveBackupPage.UploadState.fail);
			return;
		}
		
		// A missing remote file just skips the merge, so a first backup still exports and uploads.
		if(webFile != null)
		{
			//匯入血糖資料
			owner.owner.owner.importRecords(webFile);
		}
		
		//匯出目前的血糖資料 (a file that could not be written is not uploaded)
		if(!owner.owner.owner.exportJson())
		{
			owner.owner.owner.endUpload(DriveBackupPage.UploadState.fail);
			return;
		}
		//上傳資料
		owner.owner.owner.uploadExportFile();
	}
}
