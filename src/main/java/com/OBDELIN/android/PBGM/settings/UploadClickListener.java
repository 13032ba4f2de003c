/*
 * Starts a backup on click. The button is disabled at once, and the posted uploading state then
 * disables both buttons until the upload ends.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

import com.OBDELIN.android.PBGM.settings.DriveBackupPage.UploadState;

class UploadClickListener implements View.OnClickListener
{
	final DriveBackupPage owner;
	
	UploadClickListener(DriveBackupPage owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v)
	{
		owner.startUpload();
		owner.uploadButton.setEnabled(false);
		owner.setState(UploadState.uploading);
	}
}
