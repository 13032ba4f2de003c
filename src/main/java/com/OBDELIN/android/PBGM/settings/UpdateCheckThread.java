/*
 * Runs the data update check off the UI thread. It downloads an info index and compares its
 * version with the stored one. When the new version is higher, it loads the package file into the
 * meter manager, reloads profiles, imports an optional helper file and stores the new version,
 * showing 0, 33, 66 and 100 percent along the way. Each failure shows the failure message and
 * schedules the exit; success and no update also end with scheduleExit.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.SharedPreferences;

import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.SmartPBGM.R;

import java.io.File;

class UpdateCheckThread extends Thread
{
	final ConfirmClickListener owner;
	
	UpdateCheckThread(ConfirmClickListener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run()
	{
		//取得更新資訊
		if(!owner.owner.updater.downloadInfoIndex())
		{
			owner.owner.showFailure();
			owner.owner.scheduleExit();
			return;
		}

		long newVer = owner.owner.updater.getLatestVersion();
		SharedPreferences prefs = owner.owner.activity.getPrefs();
		// A missing preference counts as version 0, so any positive version triggers the first
		// update.
		long oldVer = prefs.getLong("pref_compatible_info_ver", 0);
		
		// An equal or lower version counts as no update.
		if(newVer > oldVer)
		{
			String status = String.format(owner.owner.downloadingText, 0);
			owner.owner.showStatus(status);
			
			File packFile = owner.owner.updater.getPackageFile();
			
			if(packFile != null)
			{
				//開啟資料檔案
				status = String.format(owner.owner.downloadingText, 33);
				owner.owner.showStatus(status);
			}
			else
			{
				owner.owner.showFailure();
				owner.owner.scheduleExit();
				return;
			}
			
			boolean success = PbgmApp.meterManager.loadExternalProfile(packFile);
			
			if(success)
			{
				status = String.format(owner.owner.downloadingText, 66);
				owner.owner.showStatus(status);
			}
			else
			{
				owner.owner.showFailure();
				owner.owner.scheduleExit();
				return;
			}

			PbgmApp.meterManager.reloadProfiles();
			String name = prefs.getString("pref_user_selected_profile", "none");
			
			// If no profile is active after the reload and the saved name no longer matches a
			// profile, the selection is reset to none.
			if(!PbgmApp.meterManager.hasActiveProfile())
			{
				if(!name.equals("none") && PbgmApp.meterManager.findProfile(name) == null)
				{
					prefs.edit().putString("pref_user_selected_profile", "none").commit();
				}
			}
			
			//匯入輔助檔案
			packFile = owner.owner.updater.getHelperFile();
			
			// The helper file is optional and a null one is skipped, but a failed import aborts
			// before the version is saved.
			if(packFile != null)
			{
				if(!PbgmApp.meterManager.importHelperFile(packFile))
				{
					owner.owner.showFailure();
					owner.owner.scheduleExit();
					return;
				}
			}
			
			// The version is stored only after every step succeeds, so a failed update is tried
			// again next time.
			status = String.format(owner.owner.downloadingText, 100);
			owner.owner.showStatus(status);
			// 儲存檔案版本
			prefs.edit().putLong("pref_compatible_info_ver", newVer).commit();
			owner.owner.showSuccess();
			owner.owner.scheduleExit();
		}
		else
		{
			//無更新
			owner.owner.showStatus(owner.owner.activity.getResources().getString(R.string.str_latest_version_now));
			// 設定離開頁面任務
			owner.owner.scheduleExit();
		}
	}
}
