package com.OBDELIN.android.PBGM.settings;

class RetryRunnable implements Runnable
{
	final UploadDoneCallback owner;
	
	RetryRunnable(UploadDoneCallback owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		// Navigates back once the upload has ended.
		owner.owner.goBack();
		
	}
}
