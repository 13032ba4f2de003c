/*
 * Sends the Drive backup page back to its parent page when the back button is clicked.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class DriveBackupBackListener implements View.OnClickListener
{
	final DriveBackupPage owner;
	
	DriveBackupBackListener(DriveBackupPage owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v)
	{
		owner.goBack();
	}
}
