/*
 * Downloads the remote JSON off the callback thread once the data folder exists; FetchCallback
 * merges it and continues the chain.
 */
package com.OBDELIN.android.PBGM.settings;

class FetchThread extends Thread
{
	final DataFolderCallback owner;
	
	FetchThread(DataFolderCallback owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		//檢查完成後下載json
		owner.owner.fileManager.downloadData(new FetchCallback(this));
	}
}
