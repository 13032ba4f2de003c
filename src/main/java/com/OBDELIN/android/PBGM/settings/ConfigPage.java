/*
 * Builds the settings list, whose rows ConfigItemClickListener maps to sub-pages; row text and
 * icons are chosen by the build flag so positions line up with that listener. When a meter action
 * is tapped without the meter in WAIT_STRIP state, showImageThenList hides the list behind a
 * no-meter image. It then schedules ShowConfigListTask on the activity handler to swap back after
 * 1000 ms. Pausing removes that pending task and runs it at once, so leaving the page restores the
 * list.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.widget.ListView;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.OBDELIN.android.PBGM.IconListAdapter;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.SmartPBGM.R;

public class ConfigPage extends BasePage {

	View mNoMeterImage;
	ListView configList;
	/**
	 * One shared instance, so that onPause2 can remove exactly the callback that showImageThenList
	 * posted.
	 */
	Runnable showConfigListTask = new ShowConfigListTask(this);

	public ConfigPage(PbgmActivity activity, ViewPager pager, int viewId, int backId) {
		super(activity, pager, viewId, backId);
		loadConfigList();

		// if the pager uses the activity's page adapter, remember the viewId (which page has opened)
		PagerAdapter pagerAdapter = pager.getAdapter();
		if (pagerAdapter instanceof PbgmActivity.PageAdapter) {
			PbgmActivity.PageAdapter adapter = (PbgmActivity.PageAdapter) pagerAdapter;
			adapter.setKeepPosition(viewId);
		}
	}

	public void loadConfigList() {
		View backBtn = getContentView().findViewById(R.id.btnBack);
		if (backBtn != null) {
			backBtn.setOnClickListener(new ConfigBackListener(this));
		}
		mNoMeterImage = getContentView().findViewById(R.id.imageNotifyNoMeter);
		// The list is looked up on the activity, not on this page's content view like the other
		// views.
		configList = (ListView) activity.findViewById(R.id.lv_configpage);
		// Parallel arrays: a row's position indexes both the text and the icon, and it must match
		// the cases in ConfigItemClickListener.
		final int[] images;
		final CharSequence[] items;

		if (PbgmApp.smartBgmBuild) {
			items = new CharSequence[] { activity.getString(R.string.str_config_unit),
					activity.getString(R.string.str_config_glucose_level_judgment),
					activity.getString(R.string.str_config_schedule_setting),
					activity.getString(R.string.str_config_settings_download),
					activity.getString(R.string.str_config_settings_del_meter_records),
					activity.getString(R.string.str_config_settings_erase_database)};
			images = new int[] { R.drawable.ic_config_settings_unit,
					R.drawable.ic_config_settings_glucose,
					R.drawable.ic_config_settings_schedule,
					R.drawable.ic_config_settings_download,
					R.drawable.ic_config_settings_delete,
					R.drawable.ic_config_settings_delete_all };
		} else {
			items = new CharSequence[] { activity.getString(R.string.str_config_unit),
					activity.getString(R.string.str_config_glucose_level_judgment),
					activity.getString(R.string.str_config_schedule_setting),
					activity.getString(R.string.str_config_settings_erase_database)};
			images = new int[] { R.drawable.ic_config_settings_unit,
					R.drawable.ic_config_settings_glucose,
					R.drawable.ic_config_settings_schedule,
					R.drawable.ic_config_settings_delete_all };
		}

		IconListAdapter adapter = new IconListAdapter(activity, R.layout.settings_list, items, images);
		configList.setAdapter(adapter);
		configList.setOnItemClickListener(new ConfigItemClickListener(this));
	}

	@Override
	public void onResume2() {
		
	}

	@Override
	public void onPause2() {
		activity.handler.removeCallbacks(showConfigListTask);
		// Runs the restore directly, whether or not the delayed post was still pending.
		showConfigListTask.run();
	}

	void showImageThenList() {
		// runOnUiThread runs the task at once when already on the UI thread, and posts it
		// otherwise.
		activity.runOnUiThread(new ShowNoMeterImageTask(this));
		activity.handler.postDelayed(showConfigListTask, 1000);
	}
}
