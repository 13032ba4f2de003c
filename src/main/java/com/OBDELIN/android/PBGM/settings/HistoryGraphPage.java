/*
 * Chart page that loads every stored glucose reading once, sorts each one into a meal-time series
 * plus a combined series, and lets three buttons switch which series are drawn and which target
 * band the chart shows. The constructor binds the views and builds the series (bindViews calls
 * setupSeries), reads the unit preference, loads the data and creates the chart, then selects the
 * combined view. That order matters: loadData needs the series, and showMixedMeals needs the chart
 * view that loadData creates. The series factory reports point changes through dataListener, whose
 * runnable reads the meal labels, valueViews and dateView held on this page.
 */
package com.OBDELIN.android.PBGM.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.ColorMatrixColorFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.SeriesFactory;
import com.OBDELIN.android.PBGM.FileUtils;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM.ui.ChartView;
import com.OBDELIN.android.PBGM.ui.ChartView.DataPoint;
import com.OBDELIN.android.PBGM.ui.ChartView.PointsChangedListener;
import com.OBDELIN.android.PBGM.ui.ChartView.Series;
import com.OBDELIN.android.SmartPBGM.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.SortedSet;

public class HistoryGraphPage extends BasePage implements View.OnClickListener {
    private SharedPreferences prefs;
    /**
     * Package-visible so the data listener can post to this activity's UI thread.
     */
    Activity hostActivity;

    /**
     * Localized meal labels; each one serves both as a series name in the registry and as a key in
     * point-change maps.
     */
    String beforeBreakfast, afterBreakfast, beforeLunch, afterLunch, beforeDinner, afterDinner;
    String midnightSnacks, mixedMeal;
    
    SeriesFactory seriesRegistry;

    private FrameLayout chartLayout;
    private View chartView;

    /**
     * Before-meal and after-meal series groups, shown or hidden together by the buttons; the
     * midnight-snacks series belongs to the after-meal group.
     */
    ArrayList<Series> beforeMealSeries = new ArrayList<Series>();
    ArrayList<Series> afterMealSeries = new ArrayList<Series>();
    /**
     * Combined series that receives every reading, whatever its type code, and drives the
     * mixed-meal view.
     */
    Series allSeries;

    private ImageView beforeMealButton, afterMealButton, mixedMealButton;
    /**
     * Four lines filled by GraphUpdateRunnable; indexes 0 to 3 match the layout's textLine1 to
     * textLine4.
     */
    TextView[] valueViews;
    TextView dateView;

    
    private ContentResolver resolver;
    /**
     * Initialized at declaration, so it already exists when setupSeries registers it with the
     * factory during the constructor.
     */
    PointsChangedListener dataListener = new GraphDataListener(this);

    /**
     * Any value other than "mgdl" makes formatValue convert readings through FileUtils.mgdlToMmol.
     */
    private String glucoseUnit;

    public HistoryGraphPage(PbgmActivity activity, ViewPager pager, int pageId,
            int backPageId) {
        super(activity, pager, pageId, backPageId);

        hostActivity = activity;
        bindViews();

        prefs = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        // Falls back to "mgdl" when the preference has never been set.
        glucoseUnit = prefs.getString("pref_glucose_unit",
                "mgdl");
        resolver = hostActivity.getContentResolver();

        // When the pager uses the activity's own PageAdapter, this page's id is passed to its
        // setKeepPosition.
        PagerAdapter pageAdapter = pager.getAdapter();
        if (pageAdapter instanceof PbgmActivity.PageAdapter) {
            PbgmActivity.PageAdapter pbgmAdapter = (PbgmActivity.PageAdapter) pageAdapter;
            pbgmAdapter.setKeepPosition(pageId);
        }

        // The order of these four matters, because GraphUpdateRunnable writes each meal label to a
        // fixed index, and midnight snacks uses index 3.
        valueViews = new TextView[] {
                (TextView) getContentView().findViewById(R.id.textLine1),
                (TextView) getContentView().findViewById(R.id.textLine2),
                (TextView) getContentView().findViewById(R.id.textLine3),
                (TextView) getContentView().findViewById(R.id.textLine4) };
        dateView = (TextView) getContentView().findViewById(R.id.textDate);

        // loadData must run before showMixedMeals, which calls postInvalidate on the chart view
        // that loadData creates.
        loadData();
        showMixedMeals();
    }

    /**
     * Static bridge so helpers in the same package, such as GraphUpdateRunnable, can reach the
     * private formatter.
     */
    static String formatValueOf(HistoryGraphPage page, Long l) {
        return page.formatValue(l);
    }

    /**
     * Wires the optional back button, routes the three meal buttons to this page's onClick, then
     * builds the series, so the labels and registry exist once this method returns.
     */
    public void bindViews() {
        View btn = getContentView().findViewById(R.id.btnBack);
        if (btn != null)
            btn.setOnClickListener(new GraphBackListener(this));

        beforeMealButton = (ImageView) getContentView().findViewById(
                R.id.btn_before_meal);
        afterMealButton = (ImageView) getContentView().findViewById(
                R.id.btn_after_meal);
        mixedMealButton = (ImageView) getContentView().findViewById(
                R.id.btn_mixed_meal);

        beforeMealButton.setOnClickListener(this);
        afterMealButton.setOnClickListener(this);
        mixedMealButton.setOnClickListener(this);
        
        setupSeries();
    }

    @Override
    public void onResume2() {
    }

    @Override
    public void onPause2() {
    }

    /**
     * Each meal button highlights itself with a color filter built from the activity's
     * curveParams, clears the filter on the other two, shows only its own series group, and sets
     * the chart's target band from preferences.
     */
    @Override
    public void onClick(View v) {
        int targetHigh;
        int targetLow;

        if (v.equals(beforeMealButton)) {
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(PbgmActivity.curveParams);
            beforeMealButton.getDrawable().setColorFilter(colorFilter);
            afterMealButton.getDrawable().setColorFilter(null);
            mixedMealButton.getDrawable().setColorFilter(null);
   
            for (Series series : beforeMealSeries)
                series.visible = true;
            for (Series series : afterMealSeries)
                series.visible = false;
            allSeries.visible = false;
            // Before-meal band defaults to 70–130 when the preferences are unset.
            targetHigh = prefs.getInt("pref_glucose_before_meal_high",
                    130);
            targetLow = prefs.getInt("pref_glucose_before_meal_low",
                    70);
            if (chartView instanceof ChartView) {
                ((ChartView) chartView).setTargetRange(targetHigh, targetLow);
            }
            // postInvalidate requests a redraw so the new visibility flags and band take effect.
            chartView.postInvalidate();
        } else if (v.equals(afterMealButton)) {
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(PbgmActivity.curveParams);
            beforeMealButton.getDrawable().setColorFilter(null);
            afterMealButton.getDrawable().setColorFilter(colorFilter);
            mixedMealButton.getDrawable().setColorFilter(null);
            
            for (Series series : beforeMealSeries)
                series.visible = false;
            for (Series series : afterMealSeries)
                series.visible = true;
            allSeries.visible = false;
            // After-meal band defaults to 90–180 when the preferences are unset.
            targetHigh = prefs.getInt("pref_glucose_after_meal_high",
                    180);
            targetLow = prefs.getInt("pref_glucose_after_meal_low",
                    90);
            if (chartView instanceof ChartView) {
                ((ChartView) chartView).setTargetRange(targetHigh, targetLow);
            }
            chartView.postInvalidate();
        } else if (v.equals(mixedMealButton)) {
            showMixedMeals();
        }
    }

    /**
     * Reads the eight meal labels, builds a new factory, registers the data listener and creates
     * one series per label. Each before-meal series shares its color with the after-meal series of
     * the same meal, and midnight snacks shares its color with the combined series.
     */
    void setupSeries() {

        
        beforeBreakfast = hostActivity.getString(R.string.str_before_breakfast);
        afterBreakfast = hostActivity.getString(R.string.str_after_breakfast);
        beforeLunch = hostActivity.getString(R.string.str_before_lunch);
        afterLunch = hostActivity.getString(R.string.str_after_lunch);
        beforeDinner = hostActivity.getString(R.string.str_before_dinner);
        afterDinner = hostActivity.getString(R.string.str_after_dinner);
        midnightSnacks = hostActivity.getString(R.string.str_midnight_snacks);
        mixedMeal = hostActivity.getString(R.string.str_mixed_meal);
        
        seriesRegistry = new SeriesFactory();

        // register for points changed events
        seriesRegistry.setPointsChangedListener(dataListener);

        Series series = seriesRegistry.createSeries(beforeBreakfast);
        series.color = 0xff00742b;
        beforeMealSeries.add(series);

        series = seriesRegistry.createSeries(beforeLunch);
        series.color = 0xffdf358d;
        beforeMealSeries.add(series);

        series = seriesRegistry.createSeries(beforeDinner);
        series.color = 0xff2c4da0;
        beforeMealSeries.add(series);

        series = seriesRegistry.createSeries(afterBreakfast);
        series.color = 0xff00742b;
        afterMealSeries.add(series);

        series = seriesRegistry.createSeries(afterLunch);
        series.color = 0xffdf358d;
        afterMealSeries.add(series);

        series = seriesRegistry.createSeries(afterDinner);
        series.color = 0xff2c4da0;
        afterMealSeries.add(series);

        series = seriesRegistry.createSeries(midnightSnacks);
        series.color = 0xff6828c9;
        afterMealSeries.add(series);

        allSeries = seriesRegistry.createSeries(mixedMeal);
        allSeries.color = 0xff6828c9;

        // Starts with only the combined series visible, which matches the mixed-meal view the
        // constructor selects.
        for (Series s : beforeMealSeries)
            s.visible = false;
        for (Series s : afterMealSeries)
            s.visible = false;
        allSeries.visible = true;

    }

    /**
     * Empties every series, then reads all rows of the information provider, oldest first, into
     * the series.
     */
    private void loadData() {
        clearSeries(beforeMealSeries);
        clearSeries(afterMealSeries);
        allSeries.points.clear();

        // load points directly into our series
        Cursor data = resolver.query(InformationContract.CONTENT_URI, null,
                null, null, "CAST( time AS INTEGER) ASC");
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();

            do {
                int bloodSugar = 0;
                String time = "";
                int type = 0;
                Series series = null;

                // Column indexes are looked up again on each row; only blood_sugar, time and type
                // are read.
                int bloodSugarCol = data
                        .getColumnIndex("blood_sugar");
                int timeCol = data
                        .getColumnIndex("time");
                int typeCol = data
                        .getColumnIndex("type");
                bloodSugar = data.getInt(bloodSugarCol);
                time = data.getString(timeCol);

                type = data.getInt(typeCol);

                // Each of seven type codes selects one meal series; any other code leaves series
                // null, so that reading goes only into the combined series.
                if (type == 65281) {
                    series = seriesRegistry.getSeries(beforeBreakfast);
                } else if (type == 30465) {
                    series = seriesRegistry.getSeries(afterBreakfast);
                } else if (type == 65282) {
                    series = seriesRegistry.getSeries(beforeLunch);
                } else if (type == 30466) {
                    series = seriesRegistry.getSeries(afterLunch);
                } else if (type == 65284) {
                    series = seriesRegistry.getSeries(beforeDinner);
                } else if (type == 30468) {
                    series = seriesRegistry.getSeries(afterDinner);
                } else if (type == 30472) {
                    series = seriesRegistry.getSeries(midnightSnacks);
                } 

                if (series != null) {
                    addPoints(series.points, time, bloodSugar);
                }

                // Every reading, matched or not, goes into the combined series, which also sets
                // the chart's initial window below.
                addPoints(allSeries.points, time, bloodSugar);

            } while (data.moveToNext());
        }
        if (data != null) {
            data.close();
        }

        chartLayout = (FrameLayout) getContentView().findViewById(R.id.chart_layout);

        // The factory builds the chart view from the registered series and the unit; it is cast to
        // ChartView only after an instanceof check.
        chartView = seriesRegistry.createChartView(hostActivity, glucoseUnit);
        if (!allSeries.points.isEmpty() && chartView instanceof ChartView) {
            // make sure window moved to end of last data
            ((ChartView) chartView).setCurrentTime(allSeries.points.last().time);
            // and rescale to fit data
            long maxvalue = ((ChartView) chartView).maxVisibleValue();
            // For example, a highest visible value of 250 gives a y-axis of 300, while a highest
            // value of 180 keeps 180.
            if (maxvalue > 200)
                maxvalue = 300;
            ((ChartView) chartView).setYaxisScale((int)maxvalue);
        }
        chartLayout.setVisibility(View.VISIBLE);
        // Clearing first means a repeated load replaces the old chart instead of adding a second
        // one.
        chartLayout.removeAllViews();
        chartLayout.addView(chartView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * Highlights the mixed-meal button, shows only the combined series and applies the widest band
     * formed from both preference pairs.
     */
    public void showMixedMeals() {
        
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(PbgmActivity.curveParams);
        beforeMealButton.getDrawable().setColorFilter(null);
        afterMealButton.getDrawable().setColorFilter(null);
        mixedMealButton.getDrawable().setColorFilter(colorFilter);
        
        for (Series series : beforeMealSeries)
            series.visible = false;
        for (Series series : afterMealSeries)
            series.visible = false;
        allSeries.visible = true;

        int targetBeforeHigh;
        int targetBeforeLow;
        int targetAfterHigh;
        int targetAfterLow;
        int targetHigh;
        int targetLow;

        targetBeforeHigh = prefs.getInt("pref_glucose_before_meal_high",
                130);
        targetBeforeLow = prefs.getInt("pref_glucose_before_meal_low",
                70);
        targetAfterHigh = prefs.getInt("pref_glucose_after_meal_high",
                180);
        targetAfterLow = prefs.getInt("pref_glucose_after_meal_low",
                90);
        // With the defaults, high is max(130, 180) = 180 and low is min(70, 90) = 70, so the band
        // covers both meal ranges.
        targetHigh = Math.max(targetBeforeHigh, targetAfterHigh);
        targetLow = Math.min(targetBeforeLow, targetAfterLow);
        if (chartView instanceof ChartView) {
            ((ChartView) chartView).setTargetRange(targetHigh, targetLow);
        }
        chartView.postInvalidate();
    }

    /**
     * Takes a value in mg/dL. In mg/dL it prints the whole number; otherwise it converts through
     * FileUtils.mgdlToMmol and formats with at most one decimal in the default locale, so the
     * decimal separator can be a comma.
     */
    private String formatValue(Long l) {
        if (glucoseUnit.equals("mgdl")) {
            return Long.toString(l);
        } else {
            float f = FileUtils.mgdlToMmol(l.intValue());
            NumberFormat numberformat = NumberFormat.getInstance();
            numberformat.setMaximumFractionDigits(1);
            return numberformat.format(f);
        }
    }

    // Adds the point, moving its time forward until it no longer collides
    // with an existing one (at most 100 steps).
    private void addPoints(SortedSet<DataPoint> values, String time, int data) {
        int increment = 0;
        boolean added = false;
        // The time string must parse as a long, or a NumberFormatException ends the load; it
        // becomes the point's time directly.
        long offset = Long.parseLong(time);
        // Tries offsets 0 through 100, which is 101 attempts. For example, a second reading at
        // time t is stored at t+1 when t is taken; if all 101 slots are taken, the reading is not
        // stored.
        while (increment <= 100 && !added) {
            added = values.add(new DataPoint(offset + increment, data));
            increment++;
        }
    }

    /**
     * Empties each series' points but keeps the series objects, so the registry and group lists
     * stay valid.
     */
    public void clearSeries(ArrayList<Series> seriesList) {
        for (Series s : seriesList) {
            s.points.clear();
        }
    }
}
