/*
 * Logs out by forgetting the chosen account in memory, in preferences and on screen, then leaves
 * the page; the next visit finds no account and launches the picker again.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class DriveLogoutClickListener implements View.OnClickListener
{
	final DriveBackupPage owner;
	
	DriveLogoutClickListener(DriveBackupPage owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v)
	{
		owner.account = null;
		//刪除使用者資料
		owner.activity.getPrefs().edit().remove("pref_google_drive_account").commit();
		owner.accountText.setText("");
		owner.goBack();
	}
}
