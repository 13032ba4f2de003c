/*
 * Click handler for the unit page's back button; it only asks the page to go back through goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class UnitSelectBackListener implements View.OnClickListener {
    final UnitSelectPage page;

    UnitSelectBackListener(UnitSelectPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.goBack();
    }
}
