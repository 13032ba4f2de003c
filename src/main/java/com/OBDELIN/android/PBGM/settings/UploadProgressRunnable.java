/*
 * Shows upload progress on the UI thread after each CSV file.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

class UploadProgressRunnable implements Runnable
{
	final UploadThread owner;
	final int progress;
	
	UploadProgressRunnable(UploadThread owner, int progress)
	{
		this.owner = owner;
		this.progress = progress;
	}
	
	@Override
	public void run()
	{
		int percent = (int)(((float)progress / owner.owner.owner.fileUris.size()) * 100);
		
		// 100 is capped at 99 because the JSON sync still follows; with 4 of 4 files it shows 99
		// until DoneProgressRunnable shows 100.
		if(percent == 100)
		{
			percent = 99;
		}
		
		String text = String.format(owner.owner.owner.activity.getString(R.string.str_update_progress), percent);
		owner.owner.owner.statusText.setText(text);
		owner.owner.owner.progressBar.setProgress(progress);
	}
}
