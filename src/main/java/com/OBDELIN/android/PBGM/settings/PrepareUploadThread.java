/*
 * First step of a backup. It exports the readings as CSV files, sizes the progress bar to their
 * count and registers the page for activity results. It then asks Drive to create a folder named
 * from the current time, whose result reaches BackupFolderCallback.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.PBGM.GlucoseChartExporter;

import java.text.SimpleDateFormat;
import java.util.Date;

class PrepareUploadThread extends Thread
{
	final DriveBackupPage owner;
	
	PrepareUploadThread(DriveBackupPage owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		owner.uploading = true;
		
		GlucoseChartExporter exporter = new GlucoseChartExporter(owner.activity);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
		Date date = new Date();
		String time = formatter.format(date);
		owner.backupName = nameFormat.format(date) + "_BGHD";
		// The current time as yyyyMMddHHmmss digits, parsed to a long, is passed to the exporter.
		owner.fileUris = exporter.exportCsv(owner.activity, Long.parseLong(time), true);
		
		//設定進度條上限
		owner.progressBar.setMax(owner.fileUris.size());
		
		owner.activity.setActivityResultListener(owner);
		owner.activity.setSyncSession(owner);
		//在雲端硬碟建立新資料夾後開始上傳
		owner.uploader.createDirectory(owner.backupName, owner.backupFolderListener);
	}
}
