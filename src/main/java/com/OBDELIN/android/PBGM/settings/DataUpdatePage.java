/*
 * Asks the user to confirm a meter data update. Confirm starts UpdateCheckThread, which reports
 * back through showStatus, showSuccess and showFailure; each posts a runnable to the UI thread
 * because they are called from that worker thread. Every outcome of the check ends with
 * scheduleExit, which leaves the page two seconds later unless onPause2 removes the pending task
 * first.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import android.support.v4.view.ViewPager;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.ResourceDownloader;
import com.OBDELIN.android.SmartPBGM.R;

/**
 * 資料更新頁面
 */
public class DataUpdatePage extends BasePage
{
	ResourceDownloader updater;
	ViewSwitcher statusSwitcher;
	TextView  statusText;
	View statusLayout;
	String downloadingText;
	
	/**
	 * A single shared instance, so removeCallbacks in onPause2 and scheduleExit can find the task
	 * that was posted.
	 */
	private Runnable exitTask  = new DataUpdateExitRunnable(this);
	
	/**
	 * 頁面組態自訂
	 * @param activity
	 * @param pager
	 * @param pageID
	 * @param parentID 父頁面的 ID
	 */
	public DataUpdatePage(PbgmActivity activity, ViewPager pager, int pageID, int parentID)
	{
		super(activity, pager, pageID, parentID);
		
		updater = new ResourceDownloader(activity);
		downloadingText = activity.getResources().getString(R.string.str_downloading);
		initViews();
	}

	@Override
	public void onResume2()
	{

	}
	
	@Override
	public void onPause2()
	{
		// 取消結束頁面的 handler
		activity.handler.removeCallbacks(exitTask);
	}

	private void initViews()
	{
		// caches
		statusSwitcher = (ViewSwitcher) getContentView().findViewById(R.id.frameSwitcher);
		statusText = (TextView) getContentView().findViewById(R.id.txtStatus);
		statusLayout = getContentView().findViewById(R.id.statusLayout);

		// Resets the switcher to its first child, the button row, so the prompt shows when the
		// page is built.
		if(statusSwitcher.getDisplayedChild() != 0)
		{
			statusSwitcher.showNext();
		}

		View confirmBtn = getContentView().findViewById(R.id.yesBtn);
		View cancelBtn = getContentView().findViewById(R.id.noBtn);

		cancelBtn.setOnClickListener(new DataUpdateCancelListener(this));
		confirmBtn.setOnClickListener(new ConfirmClickListener(this));
	}

	final void scheduleExit()
	{
		// Removing first keeps only one exit pending if scheduleExit is called more than once.
		activity.handler.removeCallbacks(exitTask);
		
		// 於兩秒後離開頁面
		activity.handler.postDelayed(exitTask, 2000);
	}
	
	final void showStatus(String status)
	{
		activity.runOnUiThread(new ProgressTextUpdate(this, status));
	}
	
	final void showSuccess()
	{
		activity.runOnUiThread(new DownloadDoneUpdate(this));
	}
	
	final void showFailure()
	{
		activity.runOnUiThread(new DownloadFailUpdate(this));
	}
}
