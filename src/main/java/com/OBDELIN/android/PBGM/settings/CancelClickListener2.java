package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class CancelClickListener2 implements View.OnClickListener
{
	final DataUpdatePage owner;
	
	CancelClickListener2(DataUpdatePage owner)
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
