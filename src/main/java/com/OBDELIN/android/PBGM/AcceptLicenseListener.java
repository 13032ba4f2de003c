/*
 * Click handler for the license screen's accept control: it stores the accepted flag in
 * preferences, reports RESULT_OK to the caller and closes the screen.
 */
package com.OBDELIN.android.PBGM;

import android.app.Activity;
import android.view.View;

class AcceptLicenseListener implements View.OnClickListener {

    final LicenseActivity activity;

    AcceptLicenseListener(LicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AppPrefs.setLicenseAccepted(this.activity, true);
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }
}
