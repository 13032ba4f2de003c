package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.view.View;

import com.OBDELIN.android.PBGM.ui.ChartView;

import java.util.LinkedHashMap;

/**
 * Keeps the chart series by name, in the order they were created (the legend's order), and builds
 * the ChartView that draws them.
 */
public class SeriesFactory {

    private final LinkedHashMap<String, ChartView.Series> seriesByName = new LinkedHashMap<String, ChartView.Series>();
    private ChartView.PointsChangedListener pointsChangedListener;

    public ChartView.Series createSeries(String name) {
        ChartView.Series series = new ChartView.Series();
        // A repeated name replaces the earlier series but keeps that name's first place in the
        // order.
        seriesByName.put(name, series);
        return series;
    }

    public ChartView.Series getSeries(String name) {
        // Null for a name that was never created.
        return seriesByName.get(name);
    }

    /**
     * Kept until createChartView, which hands it to the view.
     */
    public void setPointsChangedListener(ChartView.PointsChangedListener listener) {
        pointsChangedListener = listener;
    }

    /**
     * @param glucoseUnit the unit preference, "mgdl" or "mmoll"
     */
    public View createChartView(Context context, String glucoseUnit) {
        ChartView view = new ChartView(context);
        // Any unit other than "mgdl", including null, shows mmol/L.
        view.setType("mgdl".equals(glucoseUnit) ? ChartView.GlucoseUnit.mgdl : ChartView.GlucoseUnit.mmoll);
        for (String name : seriesByName.keySet()) {
            view.addSeries(name, seriesByName.get(name));
        }
        // A listener set after this call does not reach a view already built.
        view.setPointsChangedListener(pointsChangedListener);
        return view;
    }
}
