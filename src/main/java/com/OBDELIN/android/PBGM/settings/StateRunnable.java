/*
 * Applies an upload state to the backup page on the UI thread. It stores the state in the page,
 * disables the logout and upload buttons only while uploading, and sets the status text and
 * progress bar to match.
 */
package com.OBDELIN.android.PBGM.settings;

import android.graphics.Color;
import android.view.View;

import com.OBDELIN.android.PBGM.settings.DriveBackupPage.UploadState;
import com.OBDELIN.android.SmartPBGM.R;

class StateRunnable implements Runnable
{
	final DriveBackupPage owner;
	final UploadState state;
	
	StateRunnable(DriveBackupPage owner, UploadState state)
	{
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void run()
	{
		owner.state = state;
		
		if(state.equals(UploadState.uploading))
		{
			owner.logoutButton.setEnabled(false);
			owner.uploadButton.setEnabled(false);
		}
		else
		{
			owner.logoutButton.setEnabled(true);
			owner.uploadButton.setEnabled(true);
		}
		
		switch(state)
		{
			// none hides both views, which is how the page looks before any upload.
			case none :
				owner.statusText.setVisibility(View.GONE);
				owner.progressBar.setVisibility(View.GONE);
				break;
				
			case uploading:
				// The upload starts at 0 percent; UploadProgressRunnable raises it after each
				// file.
				String text = String.format(owner.activity.getString(R.string.str_update_progress), 0);
				owner.statusText.setText(text);
				owner.statusText.setTextColor(Color.BLUE);
				owner.progressBar.setProgress(0);
				owner.statusText.setVisibility(View.VISIBLE);
				owner.progressBar.setVisibility(View.VISIBLE);
				
				break;
				
			case success:
				owner.statusText.setText(R.string.str_update_finish);
				owner.statusText.setTextColor(Color.BLUE);
				owner.statusText.setVisibility(View.VISIBLE);
				owner.progressBar.setVisibility(View.GONE);
				break;

			case fail:
			// fail shows a red message; login_fail hides the status instead, since onResume2
			// leaves the page for it.
			case login_fail:

				if(state.equals(UploadState.fail))
				{	
					owner.statusText.setText(R.string.str_update_fail);
					owner.statusText.setTextColor(Color.RED);
					owner.statusText.setVisibility(View.VISIBLE);
					owner.progressBar.setVisibility(View.GONE);
				}
				else
				{
					owner.statusText.setVisibility(View.GONE);
					owner.progressBar.setVisibility(View.GONE);
				}
				
				break;
		}
	}
}
