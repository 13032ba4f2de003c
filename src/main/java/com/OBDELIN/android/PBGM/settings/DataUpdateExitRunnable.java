/*
 * Posted by scheduleExit with a delay; when it runs, it leaves the data update page.
 */
package com.OBDELIN.android.PBGM.settings;

class DataUpdateExitRunnable implements Runnable
{
	final DataUpdatePage owner;

	DataUpdateExitRunnable(DataUpdatePage owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		owner.goBack();
	}
}
