package com.OBDELIN.android.PBGM.settings;

class RefreshRunnable implements Runnable
{
	final DataUpdatePage owner;

	RefreshRunnable(DataUpdatePage owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		owner.goBack();
	}
}
