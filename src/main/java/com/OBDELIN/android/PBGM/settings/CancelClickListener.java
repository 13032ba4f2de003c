/*
 * Click handler for an update page's cancel button: re-enables the activity's buttons, then calls
 * the page's goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final UpdatePage page;

    CancelClickListener(UpdatePage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.activity.setButtonsEnabled(true);
        page.goBack();
    }
}
