/*
 * Stores the weight unit chosen in the option picker as a string resource id. Position 1 saves kg
 * and position 2 saves lbs; any other position leaves the preference unchanged. PersonalInfoLoader
 * later resolves this id to show the unit.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.SmartPBGM.R;

final class WeightUnitSelectListener implements OptionPickerPage.OptionListener {
	final PersonalInfoPage page;
	WeightUnitSelectListener(PersonalInfoPage myPage) {
		page = myPage;
	}
	
	@Override
	public void select(int position) {
		if (position == 1) {
			page.prefs.edit().putInt("pref_weight_unit", R.string.str_weight_unit_kg).commit();
		} else if (position == 2) {
			page.prefs.edit().putInt("pref_weight_unit", R.string.str_weight_unit_lbs).commit();
		}
		
	}
}
