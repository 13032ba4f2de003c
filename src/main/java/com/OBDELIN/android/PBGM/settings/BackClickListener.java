package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final UnitSelectPage page;

    BackClickListener(UnitSelectPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.goBack();
    }
}
