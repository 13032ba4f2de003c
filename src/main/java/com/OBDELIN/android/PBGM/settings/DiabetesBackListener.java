/*
 * Back-button click handler for the diabetes type page that forwards every click to the page's
 * goBack.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class DiabetesBackListener implements View.OnClickListener {
    final DiabetesTypePage page;

    DiabetesBackListener(DiabetesTypePage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.goBack();
    }
}
