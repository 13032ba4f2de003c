/*
 * Click handler for the web page's back button; each click calls goBack on the WebPage passed to
 * the constructor.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.view.View.OnClickListener;

class WebPageBackListener implements OnClickListener {
    final WebPage owner;

    WebPageBackListener(WebPage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.goBack();
    }
}
