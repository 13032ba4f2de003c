/*
 * Fills a read-only device info page once, at construction, from stored preferences, the package
 * manager, the app's meter id and the Build constants. The resume and pause hooks do nothing, so
 * the values are not refreshed while the page object lives. Tapping the phone model row opens a
 * ProfileSelectPage, but only when no meter is connected and either debug record logging is on or
 * the meter manager reports itself unavailable.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.OBDELIN.android.PBGM.AppPrefs;
import com.OBDELIN.android.PBGM.MeterModelTable;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.SmartPBGM.R;

import java.text.NumberFormat;

public class DeviceInfoPage extends BasePage implements View.OnClickListener {
	
	TextView firmwareView;
	TextView softwareView;
	TextView modelView;
	TextView stripView;
	TextView serialView;
	TextView phoneModelView;
	
	public DeviceInfoPage(PbgmActivity activity, ViewPager pager, int viewId, int backId) {
		super(activity, pager, viewId, backId);
		loadDeviceInfo();
	}

	@Override
	public void onResume2() {

	}

	@Override
	public void onPause2() {

	}
	
	private void loadDeviceInfo() {
		SharedPreferences prefs = activity.getPrefs();
		View backBtn = getContentView().findViewById(R.id.btnBack);
		if (backBtn != null) {
			backBtn.setOnClickListener(new DeviceInfoBackListener(this));
		}
		
		firmwareView = (TextView) getContentView().findViewById(R.id.fwVerView);
		softwareView = (TextView) getContentView().findViewById(R.id.swVerView);
		modelView = (TextView) getContentView().findViewById(R.id.modelView);
		stripView = (TextView) getContentView().findViewById(R.id.stripView);
		serialView = (TextView) getContentView().findViewById(R.id.serialNumView);
		phoneModelView = (TextView) getContentView().findViewById(R.id.phoneModelView);
		TextView platformView = (TextView) getContentView().findViewById(R.id.txtPlatform);
		
		String fwVer = prefs.getString("pref_meter_fw_ver", "NA");
		// The code card is appended only when a firmware version is stored, giving the version, a
		// space, then the card, or NA if no card is stored.
		if (!fwVer.equals("NA"))
			fwVer += " " + prefs.getString("pref_meter_code_card", "NA");
		firmwareView.setText(fwVer);
		
		String swVer = "NA";
		try {
			// Reads this app's own versionName; if the lookup fails, the text stays NA.
			swVer = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		softwareView.setText(swVer);
		
		String model = "NA";
		String strip = "NA";
		int code = PbgmApp.appSettings.getMeterId();
		// A meter id of 255 leaves both model and strip as NA.
		if (code != 255) {
			NumberFormat nf = NumberFormat.getInstance();
			// Pads the id to at least three digits, so id 7 gives the strip text "#007".
			nf.setMinimumIntegerDigits(3);
			strip = "#" + nf.format(code);
			MeterModelTable.MeterModel m = MeterModelTable.models.get(code);
			// Model text priority: the stored model name, then the table entry's name, then the
			// padded id string.
			model = AppPrefs.getMeterModel(activity);
			if (model.isEmpty()) {
				if (m != null)
					model = m.name;
				else
					model = strip;
			}
			String stripModel = AppPrefs.getStripModel(activity);
			// Strip text priority: the stored strip model, then the table description, else the
			// padded id set above.
			if (stripModel.isEmpty()) {
				if (m != null)
					strip = m.description;
			} else
				strip = stripModel;
		}
		
		modelView.setText(model);
		stripView.setText(strip);
		
		String serialNum = prefs.getString("pref_meter_sn","NA");
		serialView.setText(serialNum);
		
		phoneModelView.setText(Build.MANUFACTURER + " / " + Build.MODEL);
		phoneModelView.setOnClickListener(this);
		
		platformView.setText(activity.getString(R.string.str_android) + " " + Build.VERSION.RELEASE);
	}
	
	
	@Override
	public void onClick(View v) {
		if (PbgmActivity.sCurrentState.equals(PbgmActivity.MeterState.NO_METER)) {
			// Both conditions must hold for anything to happen; the page opened here is not given
			// labels.
			if (AppPrefs.isDebugRecordLog(activity) || !PbgmApp.meterManager.isAvailable())
				new ProfileSelectPage(activity, pager, 20, pager.getCurrentItem());
		}
		
	}
}
