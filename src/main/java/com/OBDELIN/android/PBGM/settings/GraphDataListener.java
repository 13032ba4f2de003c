/*
 * Receives chart point changes and hands them to a runnable on the host activity's UI thread,
 * where the graph page's text lines are refilled.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.PBGM.ui.ChartView.PointsChangedListener;

import java.util.ArrayList;
import java.util.Map;

class GraphDataListener implements PointsChangedListener {

    final HistoryGraphPage graphPage;

    @Override
    public void onPointsChanged(String title, Map<String, Long> points, ArrayList<Long> values) {
        // Posting is needed because the runnable writes TextViews, which Android only allows on
        // the UI thread.
        graphPage.hostActivity.runOnUiThread(new GraphUpdateRunnable(this, title, values, points));
    }

    GraphDataListener(HistoryGraphPage graphPage) {
        this.graphPage = graphPage;
    }
}
