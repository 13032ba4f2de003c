/*
 * Refreshes the graph page's date line and four value lines from one points-changed event posted
 * by GraphDataListener. It first sets the title and blanks all four lines, then fills them in one
 * of two ways. When the event carries a value list, the lines show up to four values of a single
 * series. Otherwise each meal label found in the map is written into a fixed line. Labels, series
 * colors and value formatting all come from the graph page's fields, its series registry and its
 * formatter.
 */
package com.OBDELIN.android.PBGM.settings;

import android.util.Log;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.ui.ChartView.Series;

import java.util.ArrayList;
import java.util.Map;

class GraphUpdateRunnable implements Runnable {

    /**
     * Listener whose graph page supplies the views, labels, registry and formatter used in run.
     */
    final GraphDataListener parent;

    final String title;

    /**
     * Values listed for one series; when this list is empty the per-label map is used instead.
     */
    final ArrayList<Long> values;

    /**
     * Map from a meal label, as set up by the graph page, to one value in mg/dL, which the page's
     * formatter converts for display.
     */
    final Map<String, Long> valuesByLabel;

    @Override
    public void run() {
        // update all text fields
        if (parent.graphPage.dateView != null) {
            parent.graphPage.dateView.setText(title);
        }

        // Blanking first stops lines from an earlier event from staying visible when the new event
        // fills fewer of them.
        for (TextView tv : parent.graphPage.valueViews) {
            tv.setText("");
        }

        if (values.size() > 0) {
            // up to four values of the first series in the map
            Log.i("HistoryGraphPage", "points.keySet().size() = "
                    + valuesByLabel.keySet().size());
            // The first key the map's iterator returns gives both the line prefix and the series
            // whose color is used.
            String name = valuesByLabel.keySet().iterator().next();
            Series series = parent.graphPage.seriesRegistry.getSeries(name);
                
            int max = Math.min(4, values.size()); 
            for(int i=0; i<max; i++) {
                parent.graphPage.valueViews[i].setText(name + ": " + HistoryGraphPage.formatValueOf(parent.graphPage, values.get(i)));
                parent.graphPage.valueViews[i].setTextColor(series.color);
            }

        } else {
            // one value per meal type
            Long fValue = valuesByLabel.get(parent.graphPage.beforeBreakfast);
            String value;
            if (fValue != null) {
                value = HistoryGraphPage.formatValueOf(parent.graphPage, fValue);
                // Values go through the page's formatter, so they appear in the user's chosen
                // unit.
                parent.graphPage.valueViews[0].setText(parent.graphPage.beforeBreakfast + ": " + value);
                parent.graphPage.valueViews[0].setTextColor(parent.graphPage.seriesRegistry.getSeries(parent.graphPage.beforeBreakfast).color);
            }

            fValue = valuesByLabel.get(parent.graphPage.afterBreakfast);
            if (fValue != null) {
                value = HistoryGraphPage.formatValueOf(parent.graphPage, fValue);
                parent.graphPage.valueViews[0].setText(parent.graphPage.afterBreakfast + ": " + value);
                parent.graphPage.valueViews[0].setTextColor(parent.graphPage.seriesRegistry.getSeries(parent.graphPage.afterBreakfast).color);
            }

            fValue = valuesByLabel.get(parent.graphPage.beforeLunch);
            if (fValue != null) {
                value = HistoryGraphPage.formatValueOf(parent.graphPage, fValue);
                parent.graphPage.valueViews[1].setText(parent.graphPage.beforeLunch + ": " + value);
                parent.graphPage.valueViews[1].setTextColor(parent.graphPage.seriesRegistry.getSeries(parent.graphPage.beforeLunch).color);
            }
            
            fValue = valuesByLabel.get(parent.graphPage.afterLunch);
            if (fValue != null) {
                value = HistoryGraphPage.formatValueOf(parent.graphPage, fValue);
                parent.graphPage.valueViews[1].setText(parent.graphPage.afterLunch + ": " + value);
                parent.graphPage.valueViews[1].setTextColor(parent.graphPage.seriesRegistry.getSeries(parent.graphPage.afterLunch).color);
            }
            
            fValue = valuesByLabel.get(parent.graphPage.beforeDinner);
            if (fValue != null) {
                value = HistoryGraphPage.formatValueOf(parent.graphPage, fValue);
                parent.graphPage.valueViews[2].setText(parent.graphPage.beforeDinner + ": " + value);
                parent.graphPage.valueViews[2].setTextColor(parent.graphPage.seriesRegistry.getSeries(parent.graphPage.beforeDinner).color);
            }
            
            fValue = valuesByLabel.get(parent.graphPage.afterDinner);
            if (fValue != null) {
                value = HistoryGraphPage.formatValueOf(parent.graphPage, fValue);
                parent.graphPage.valueViews[2].setText(parent.graphPage.afterDinner + ": " + value);
                parent.graphPage.valueViews[2].setTextColor(parent.graphPage.seriesRegistry.getSeries(parent.graphPage.afterDinner).color);
            }
            
            fValue = valuesByLabel.get(parent.graphPage.midnightSnacks);
            if (fValue != null) {
                value = HistoryGraphPage.formatValueOf(parent.graphPage, fValue);
                parent.graphPage.valueViews[3].setText(parent.graphPage.midnightSnacks + ": " + value);
                parent.graphPage.valueViews[3].setTextColor(parent.graphPage.seriesRegistry.getSeries(parent.graphPage.midnightSnacks).color);
            }
            
            fValue = valuesByLabel.get(parent.graphPage.mixedMeal);
            if (fValue != null) {
                value = HistoryGraphPage.formatValueOf(parent.graphPage, fValue);
                parent.graphPage.valueViews[0].setText(parent.graphPage.mixedMeal + ": " + value);
                parent.graphPage.valueViews[0].setTextColor(parent.graphPage.seriesRegistry.getSeries(parent.graphPage.mixedMeal).color);
            }

        }
    }

    /**
     * Captures the event data; the listener passes the map it received as valuesByLabel.
     */
    GraphUpdateRunnable(GraphDataListener parent, String title, ArrayList<Long> values, Map<String, Long> valuesByLabel) {
        this.parent = parent;
        this.title = title;
        this.values = values;
        this.valuesByLabel = valuesByLabel;
    }
}
