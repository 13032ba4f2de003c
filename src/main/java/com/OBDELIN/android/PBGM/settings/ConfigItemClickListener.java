/*
 * Maps a tap on the config list to the sub-page it opens, choosing by list position. The two
 * branches must match the row order that ConfigPage.loadConfigList builds for each build flag. The
 * smart build has six rows, including download and delete-meter-records, so erase-database is
 * position 5 there; the other build has four rows, so it is position 3. Each new page gets a fixed
 * page id, the pager's current item as its back target, the config back label and its own title
 * resource.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.widget.AdapterView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.SmartPBGM.R;

final class ConfigItemClickListener implements AdapterView.OnItemClickListener {
	final ConfigPage page;

	ConfigItemClickListener(ConfigPage myPage) {
		page = myPage;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (PbgmApp.smartBgmBuild) {
			switch (position) {
			case 0:
				new UnitSelectPage(page.activity, page.pager, 6, page.pager.getCurrentItem())
						.setBackLabelRes(R.string.str_config).setTitleRes(R.string.str_config_unit).applyLabels();
				break;
			case 1:
				new GlucoseRangePage(page.activity, page.pager, 7, page.pager
						.getCurrentItem()).setBackLabelRes(R.string.str_config).setTitleRes(R.string.str_config_glucose_level_judgment)
						.applyLabels();
				break;
			case 2:
				new SchedulePage(page.activity, page.pager, 9, page.pager.getCurrentItem())
						.setBackLabelRes(R.string.str_config).setTitleRes(R.string.str_config_schedule_setting)
						.applyLabels();
				break;
			case 3: /* download data from device */
				// The meter actions open only while the meter state is WAIT_STRIP. In any other
				// state the page swaps to the no-meter image and returns to the list about a
				// second later.
				if (PbgmActivity.sCurrentState.equals(PbgmActivity.MeterState.WAIT_STRIP)) {
					new DownloadRecordsPage(page.activity, page.pager, 11, page.pager.getCurrentItem())
							.setBackLabelRes(R.string.str_config).setTitleRes(R.string.str_config_settings_download).applyLabels();
				} else {
					page.showImageThenList();
				}
				break;
			case 4: /* delete meter records */
				if (PbgmActivity.sCurrentState.equals(PbgmActivity.MeterState.WAIT_STRIP)) {
					new DeleteRecordsPage(page.activity, page.pager, 12, page.pager.getCurrentItem())
							.setBackLabelRes(R.string.str_config).setTitleRes(R.string.str_config_settings_del_meter_records)
							.applyLabels();
				} else {
					page.showImageThenList();
				}
				break;
			case 5: /* erase database (application internal database) */
				new EraseDatabasePage(page.activity, page.pager, 13, page.pager.getCurrentItem())
						.setBackLabelRes(R.string.str_config).setTitleRes(R.string.str_config_settings_erase_database)
						.applyLabels();
				break;
			// Positions outside the built list fall through without opening anything.
			default:
				break;
			}
		} else {
			switch (position) {
			case 0:
				new UnitSelectPage(page.activity, page.pager, 6, page.pager.getCurrentItem())
						.setBackLabelRes(R.string.str_config).setTitleRes(R.string.str_config_unit).applyLabels();
				break;
			case 1:
				new GlucoseRangePage(page.activity, page.pager, 7, page.pager
						.getCurrentItem()).setBackLabelRes(R.string.str_config).setTitleRes(R.string.str_config_glucose_level_judgment)
						.applyLabels();
				break;
			case 2:
				new SchedulePage(page.activity, page.pager, 9, page.pager.getCurrentItem())
						.setBackLabelRes(R.string.str_config).setTitleRes(R.string.str_config_schedule_setting)
						.applyLabels();
				break;
			// Without the two meter rows, the erase row moves up to position 3.
			case 3: /* erase database (application internal database) */
				new EraseDatabasePage(page.activity, page.pager, 13, page.pager.getCurrentItem())
						.setBackLabelRes(R.string.str_config).setTitleRes(R.string.str_config_settings_erase_database)
						.applyLabels();
				break;
			default:
				break;
			}
		}
		
	}
}
