/*
 * Adapts a page to the activity's back-key hook, so a hardware back press calls that page's
 * goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.PBGM.PbgmActivity;

class BackStackListener implements PbgmActivity.BackKeyListener {
    final BasePage page;

    BackStackListener(BasePage basePage) {
        page = basePage;
    }

    @Override
    public void onBackPressed() {
        page.goBack();
    }
}
