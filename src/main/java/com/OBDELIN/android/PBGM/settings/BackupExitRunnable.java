/*
 * Runs on the UI thread at the end of a successful backup and sends the Drive backup page back to
 * its parent page.
 */
package com.OBDELIN.android.PBGM.settings;

class BackupExitRunnable implements Runnable
{
	final UploadDoneCallback owner;
	
	BackupExitRunnable(UploadDoneCallback owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		owner.owner.goBack();
		
	}
}
