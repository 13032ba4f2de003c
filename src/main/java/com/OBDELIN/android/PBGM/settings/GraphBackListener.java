/*
 * Click listener for the graph page's back button; each tap calls goBack on the graph page it was
 * built with.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;

class GraphBackListener implements View.OnClickListener {
    final HistoryGraphPage graphPage;

    @Override
    public void onClick(View view) {
        graphPage.goBack();
    }

    GraphBackListener(HistoryGraphPage graphPage) {
        this.graphPage = graphPage;
    }
}
