/*
 * Opens one page for each of six rows in the settings menu list. Each page is built on the
 * activity's pager from the current page, gets a back label that points at the settings menu, gets
 * a title, and then has applyLabels called. Positions outside 0 to 5 do nothing.
 */
package com.OBDELIN.android.PBGM;

import android.view.View;
import android.widget.AdapterView;

import com.OBDELIN.android.PBGM.settings.CloudBackupPage;
import com.OBDELIN.android.PBGM.settings.ConfigPage;
import com.OBDELIN.android.PBGM.settings.DeviceInfoPage;
import com.OBDELIN.android.PBGM.settings.DoctorListPage;
import com.OBDELIN.android.PBGM.settings.PersonalInfoPage;
import com.OBDELIN.android.PBGM.settings.SettingsPage;
import com.OBDELIN.android.SmartPBGM.R;

class SettingsMenuClickListener implements AdapterView.OnItemClickListener {

    final PbgmActivity.PageChangeListener menu;

    SettingsMenuClickListener(PbgmActivity.PageChangeListener m) {
        menu = m;
    }

    @Override
    public void onItemClick(AdapterView<?> p, View v, int position, long id) {
        // Positions are row indexes in the list, so reordering the menu rows means reordering
        // these cases. Each case passes its own number as the third constructor argument (4, 5,
        // 14, 15, 21, 29).
        switch (position) {
            case 0:
                // Row 0 opens the personal information page, titled with str_personal.
                new PersonalInfoPage(menu.activity, menu.activity.pager,
                                     4, menu.activity.currentPage)
                    .setBackLabelRes(R.string.menu_settings)
                    .setTitleRes(R.string.str_personal)
                    .applyLabels();
                break;

            case 1:
                // Row 1 opens the configuration page, titled with str_config.
                new ConfigPage(menu.activity, menu.activity.pager,
                               5, menu.activity.currentPage)
                    .setBackLabelRes(R.string.menu_settings)
                    .setTitleRes(R.string.str_config)
                    .applyLabels();
                break;

            case 2:
                // Row 2 opens the device information page, titled with str_information.
                new DeviceInfoPage(menu.activity, menu.activity.pager,
                                   14, menu.activity.currentPage)
                    .setBackLabelRes(R.string.menu_settings)
                    .setTitleRes(R.string.str_information)
                    .applyLabels();
                break;

            case 3:
                // Row 3 opens the doctor list page, titled with str_family_doctor.
                new DoctorListPage(menu.activity, menu.activity.pager,
                                   15, menu.activity.currentPage)
                    .setBackLabelRes(R.string.menu_settings)
                    .setTitleRes(R.string.str_family_doctor)
                    .applyLabels();
                break;

            case 4:
                // Row 4 opens the cloud backup page, titled with str_health_cloud.
                new CloudBackupPage(menu.activity, menu.activity.pager,
                                    21, menu.activity.currentPage)
                    .setBackLabelRes(R.string.menu_settings)
                    .setTitleRes(R.string.str_health_cloud)
                    .applyLabels();
                break;

            case 5:
                // Row 5 sets an empty title string instead of a title resource, while keeping the
                // same settings back label.
                new SettingsPage(menu.activity, menu.activity.pager,
                                 29, menu.activity.currentPage)
                    .setBackLabelRes(R.string.menu_settings)
                    .setTitle("")
                    .applyLabels();
                break;
        }
    }
}
