/*
 * Handles the confirm button on the data update page. It swaps the switcher away from the buttons,
 * sets the status background to level 1 and starts UpdateCheckThread so the network check runs off
 * the UI thread.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener
{
	final DataUpdatePage owner;
	
	ConfirmClickListener(DataUpdatePage owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v)
	{
		//隱藏按鈕
		owner.statusSwitcher.showNext();
		owner.statusLayout.getBackground().setLevel(1);
		//開始下載並比對資料
		UpdateCheckThread thread = new UpdateCheckThread(this);
		thread.start();
	}
}
