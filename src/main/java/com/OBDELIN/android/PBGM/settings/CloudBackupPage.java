/*
 * Settings page that offers two backup destinations. The Drive button opens a DriveBackupPage and
 * the second server button opens a ServerUploadPage; each is created with page id 23, the pager's
 * current item as its back target, and this page's title as its back label. The constructor wires
 * the buttons once through loadButtons, and the resume and pause hooks do nothing. A nested
 * listener sends the back button to goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

import android.support.v4.view.ViewPager;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.SmartPBGM.R;

public class CloudBackupPage extends BasePage implements View.OnClickListener {
	View googleDriveButton;
	View server2Button;
	String[] serverInfoPrefKeys = new String[] { "pref_server_1_info", "pref_server_2_info", "pref_server_3_info", "pref_server_4_info",
			"pref_server_5_info" };

	public CloudBackupPage(PbgmActivity activity, ViewPager pager, int pageId, int backPageId) {
		super(activity, pager, pageId, backPageId);
		loadButtons();
	}

	@Override
	public void onResume2() {

	}

	@Override
	public void onPause2() {

	}

	private void loadButtons() {
		View backBtn = getContentView().findViewById(R.id.btnBack);
		if (backBtn != null) {
			backBtn.setOnClickListener(new BackListener(this));
		}
		
		googleDriveButton = getContentView().findViewById(R.id.btnGoogleDrive);
		server2Button = getContentView().findViewById(R.id.btnServer2);
		
		// In these two build variants the whole second-server row is hidden, but its button is
		// still found and given a listener below.
		if (PbgmApp.glucomailBuild || PbgmApp.smartBgmBuild)
			getContentView().findViewById(R.id.server2).setVisibility(View.GONE);

		googleDriveButton.setOnClickListener(this);
		server2Button.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v == googleDriveButton) {
			new DriveBackupPage(activity, pager, 23, pager.getCurrentItem()).setBackLabel(title).applyLabels();
		} else {
			new ServerUploadPage(activity, pager, 23, pager.getCurrentItem()).setBackLabel(title).applyLabels();
		}
	}

	/**
	 * Static nested class that holds an explicit page reference to forward back-button taps.
	 */
	private static class BackListener implements View.OnClickListener {
		final CloudBackupPage page;

		BackListener(CloudBackupPage myPage) {
			page = myPage;
		}

		@Override
		public void onClick(View v) {
			page.goBack();
		}
	}

}
