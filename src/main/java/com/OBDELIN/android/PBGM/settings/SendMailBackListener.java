package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Sends a click on the back button of a WebPage to goBack.
 */
class SendMailBackListener implements OnClickListener {
    final WebPage owner;

    SendMailBackListener(WebPage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.goBack();
    }
}
