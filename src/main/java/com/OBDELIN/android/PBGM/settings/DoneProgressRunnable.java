/*
 * Runs on the UI thread to show the final upload progress, as a whole percent of the number of CSV
 * files.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

class DoneProgressRunnable implements Runnable
{
	final UploadDoneCallback owner;
	final int progress;
	
	DoneProgressRunnable(UploadDoneCallback owner, int progress)
	{
		this.owner = owner;
		this.progress = progress;
	}
	
	@Override
	public void run()
	{
		// The float cast avoids integer division, so 3 of 4 files gives 0.75 * 100 = 75. With no
		// files, 0f/0 is NaN and the int cast yields 0.
		int percent = (int)(((float)progress / owner.owner.fileUris.size()) * 100);
		
		String text = String.format(owner.owner.activity.getString(R.string.str_update_progress), percent);
		owner.owner.statusText.setText(text);
		owner.owner.progressBar.setProgress(progress);
	}
}
