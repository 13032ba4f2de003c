/*
 * Copies stored personal settings into the views of PersonalInfoPage, which runs it through
 * runOnUiThread on construction and on each resume. Weight unit, height unit and diabetes type are
 * stored as string resource ids. Each is resolved with getString and falls back to a default id if
 * that lookup throws. The two unit strings are also kept on the page for the option pickers.
 * Reserved contact, numeric and string fields are filled only when debug is enabled; otherwise
 * their layout is hidden.
 */
package com.OBDELIN.android.PBGM.settings;

import android.util.Log;
import android.view.View;

import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.SmartPBGM.R;

final class PersonalInfoLoader implements Runnable {
	final PersonalInfoPage page;
	PersonalInfoLoader(PersonalInfoPage myPage) {
		page = myPage;
	}
	@Override
	public void run() {
		String tmp = "";
		int resId;
		resId = page.prefs.getInt("pref_weight_unit",R.string.str_weight_unit_kg);
		Log.i("personInfo", "resId:" + resId);
		try {
			// A stored id that no longer names a string makes getString throw, and the catch shows
			// the kg default instead.
			page.weightUnit = page.activity.getString(resId);

		} catch (Exception e) {
			e.printStackTrace();
			page.weightUnit = page.activity.getString(R.string.str_weight_unit_kg);
		} 
		page.weightUnitView.setText(page.weightUnit);
		Log.i("personInfo", "mStrWeightUnit:" + page.weightUnit);
		
		resId = page.prefs.getInt("pref_height_unit", R.string.str_height_unit_fitin);
		Log.i("personInfo", "resId:" + resId);
		try {
			page.heightUnit = page.activity.getString(resId);

		} catch (Exception e) {
			e.printStackTrace();
			page.heightUnit = page.activity.getString(R.string.str_height_unit_fitin);
		}
		page.heightUnitView.setText(page.heightUnit);		
		Log.i("personInfo",
				"mHeightUnit:"
						+ String.valueOf(page.heightUnit));

		resId = page.prefs.getInt("pref_diabetes_type", R.string.str_none);
		Log.i("personInfo", "resId:" + resId);
		try {
			tmp = page.activity.getString(resId);
		} catch (Exception e) {
			e.printStackTrace();
			tmp = page.activity.getString(R.string.str_none);
		}
		page.diabetesTypeView.setText(tmp);
		Log.i("personInfo", "tmp:" + tmp);
		
		if (!PbgmApp.debugEnabled) {
			page.reservedLayout.setVisibility(View.GONE);
		} else {
			tmp = page.prefs.getString("pref_server_account", "");
			// The mobile field is filled from pref_server_account, which onPause2 does not save
			// back.
			page.findTextView(R.id.edMobile).setText(tmp);
			
			tmp = page.prefs.getString("pref_personal_telphone", "");
			page.findTextView(R.id.edPhone).setText(tmp);
			
			tmp = page.prefs.getString("pref_personal_email", "");
			page.findTextView(R.id.edEmail).setText(tmp);
			
			
			// Indexes 1 to 20 match the reserved id arrays, whose slot 0 is a placeholder.
			for (int i = 1; i <= 20; i++) {
				int n = page.prefs.getInt("pref_personal_reserved_numerics" + i, 0);
				page.findTextView(page.numericFieldIds[i]).setText("" + n);
				
				tmp = page.prefs.getString("pref_personal_reserved_strings" + i, "");
				page.findTextView(page.stringFieldIds[i]).setText(tmp);
			}
		}
		
	}
}
