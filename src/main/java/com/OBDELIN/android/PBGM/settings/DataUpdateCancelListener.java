/*
 * Leaves the data update page when cancel is clicked, without starting any check.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class DataUpdateCancelListener implements View.OnClickListener
{
	final DataUpdatePage owner;
	
	DataUpdateCancelListener(DataUpdatePage owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v)
	{
		//離開頁面
		owner.goBack();
	}
}
