/*
 * Back-button click handler for the settings page that forwards every click to the page's goBack
 * method.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class SettingsBackListener implements View.OnClickListener {
    final SettingsPage page;

    SettingsBackListener(SettingsPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.goBack();
    }
}
