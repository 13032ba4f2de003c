/*
 * Opens a page for the tapped row of an about list. Rows 0 to 3 each open a web page whose address
 * comes from PbgmApp.appSettings. Row 4 opens an update page when PbgmApp.smartBgmBuild is set,
 * and a web page otherwise. Every page gets the activity and pager held by the stored page-change
 * listener, and any other position does nothing.
 */
package com.OBDELIN.android.PBGM;

import android.view.View;
import android.widget.AdapterView;

import com.OBDELIN.android.PBGM.settings.UpdatePage;
import com.OBDELIN.android.PBGM.settings.WebPage;

class AboutMenuClickListener implements AdapterView.OnItemClickListener {
	
	final PbgmActivity.PageChangeListener listener;
	
	AboutMenuClickListener(PbgmActivity.PageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		switch(position) {
			case 0: {
				new WebPage(listener.activity, listener.activity.pager, 19, 3, PbgmApp.appSettings.getMeterManualUri());
			}
			break;
			
			case 1: {
				new WebPage(listener.activity, listener.activity.pager, 19, 3, PbgmApp.appSettings.getAppManualUri());
			}
			break;
			
			case 2: {
				new WebPage(listener.activity, listener.activity.pager, 19, 3, PbgmApp.appSettings.getCompanyAboutUri());
			}
			break;
			
			case 3: {
				new WebPage(listener.activity, listener.activity.pager, 19, 3, PbgmApp.appSettings.getAgreementUri());
			}
			break;

			case 4: {
				if(PbgmApp.smartBgmBuild)
					new UpdatePage(listener.activity, listener.activity.pager, 25, 3);
				else
					new WebPage(listener.activity, listener.activity.pager, 19, 3, PbgmApp.appSettings.getInstructionUri());

			}
			break;
		}
	}
}
