/*
 * Stores the height unit chosen in the option picker as a string resource id. Position 1 saves the
 * fit/in unit and position 2 saves cm; any other position leaves the preference unchanged.
 * PersonalInfoLoader later resolves this id to show the unit.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

final class HeightUnitSelectListener implements OptionPickerPage.OptionListener {
	final PersonalInfoPage page;
	HeightUnitSelectListener(PersonalInfoPage myPage) {
		page = myPage;
	}
	
	@Override
	public void select(int position) {
		if (position == 1) {
			page.prefs.edit().putInt("pref_height_unit", R.string.str_height_unit_fitin).commit();
		} else if (position == 2) {
			page.prefs.edit().putInt("pref_height_unit", R.string.str_height_unit_cm).commit();
		}
	}
}
