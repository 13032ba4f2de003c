/*
 * Maps taps in the history menu list to new pages on the activity's pager. Row 0 opens a history
 * graph page and row 1 a history list page; each is built from the current page and given a back
 * label that points at the history menu. Any other position does nothing.
 */
package com.OBDELIN.android.PBGM;

import android.view.View;
import android.widget.AdapterView;

import com.OBDELIN.android.PBGM.settings.HistoryGraphPage;
import com.OBDELIN.android.PBGM.settings.HistoryPage;
import com.OBDELIN.android.SmartPBGM.R;

class HistoryMenuClickListener implements AdapterView.OnItemClickListener {
    final PbgmActivity.PageChangeListener menu;

    HistoryMenuClickListener(PbgmActivity.PageChangeListener m) {
        menu = m;
    }

    @Override
    public void onItemClick(AdapterView<?> p, View v, int position, long id) {
        // Positions are row indexes in the list, so reordering the menu rows requires changing
        // these cases.
        switch (position) {
            case 0:
                new HistoryGraphPage(menu.activity, menu.activity.pager,
                                     27, menu.activity.currentPage)
                    .setBackLabelRes(R.string.menu_history)
                    .setTitleRes(R.string.str_history_graph)
                    .applyLabels();
                break;

            case 1:
                // Unlike row 0, no title resource is set before applyLabels.
                new HistoryPage(menu.activity, menu.activity.pager,
                                28, menu.activity.currentPage)
                    .setBackLabelRes(R.string.menu_history)
                    .applyLabels();
                break;
        }
    }
}
