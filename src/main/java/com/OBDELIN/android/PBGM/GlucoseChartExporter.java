/*
 * Exports stored glucose readings for sharing. exportCsv reads every reading from the content
 * provider, newest first. It writes a CSV that starts with a personal-information header and then
 * has one row per reading, and it sorts the readings into three groups of chart series by meal
 * type. When images are requested, each group is drawn once per time scale onto a 768 by 1024
 * bitmap and saved as a JPEG in the same temporary folder. buildLayout measures the header and
 * legend once per scale, and drawChart uses that layout together with the shared Paint, Rect, Path
 * and viewStart/viewEnd fields, so one instance draws one chart at a time.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM.ui.ChartView.DataPoint;
import com.OBDELIN.android.PBGM.ui.ChartView.Series;
import com.OBDELIN.android.SmartPBGM.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;

/**
 * Holds drawing tools, date formats and scale objects that every export made through one instance
 * reuses. The date formats get their time zone set to UTC at the start of each export.
 */
public class GlucoseChartExporter {

    private final String TAG = "AttachmentMaker";
    /**
     * Size in pixels of each chart image. buildLayout derives every margin from the canvas made at
     * this size.
     */
    private static int bitmapWidth = 768;
    private static int bitmapHeight = 1024;
    private Paint textPaint;
    private Paint pointPaint;
    private Paint linePaint;
    private Paint labelPaint;
    private Rect clipBounds;
    private Rect textBounds;
    private Rect labelBounds;
    /**
     * Text sizes in pixels: textSize is used for legend entries, and labelTextSize for the header
     * line and axis labels.
     */
    private final int textSize = 30;
    private final int labelTextSize = 26;
    private float insetTop = 5;
    private float margin = 10;
    private float gap = 10;
    /**
     * Extra height below the two legend rows. buildLayout adds it to twice the row height to
     * reserve the legend block under the plot.
     */
    private float legendHeight = 70;
    /**
     * Each legend marker starts markerStartX pixels right of its column edge and spans markerWidth
     * pixels as a three-segment zigzag.
     */
    private float markerStartX = 15;
    private float markerWidth = 40;
    private float labelGap = 10;
    private int accentColor;
    private Path linePath;
    private Path markerPath;
    /**
     * Stored reading times are numbers with digits in this pattern. Parsing them here and
     * formatting them with minuteFormat in the same UTC zone reproduces the stored digits without
     * any zone shift.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Display form of a time. Its first 10 characters are the date, and the characters from index
     * 11 are the hour and minute, which the CSV rows split apart.
     */
    private SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmm");

    public enum GlucoseUnit {
        mgdl, mmoll
    }

    /**
     * Each scale chooses its own window, buckets and axis labels. drawChart reads startKey and
     * endKey from the scale right after it calls buildTrailing on it.
     */
    public final TimeScales.TimeScale dayScale = new TimeScales.DayScale();
    public final TimeScales.TimeScale weekScale = new TimeScales.WeekScale();
    public final TimeScales.TimeScale monthScale = new TimeScales.MonthScale();
    public final TimeScales.TimeScale threeMonthScale = new TimeScales.FiveDayScale();
    public final TimeScales.TimeScale sixMonthScale = new TimeScales.SixMonthScale();
    public final TimeScales.TimeScale yearScale = new TimeScales.YearScale();

    /**
     * This order is the order in which chart images are rendered and added to the result list.
     */
    public final TimeScales.TimeScale[] scales = {
            dayScale,
            weekScale,
            monthScale,
            threeMonthScale,
            sixMonthScale,
            yearScale
    };

    /**
     * Creates every reusable object up front, so drawing allocates only per-chart data. The accent
     * color fills the background around each chart.
     */
    public GlucoseChartExporter(Context context) {

        textPaint = new Paint();
        pointPaint = new Paint();
        linePaint = new Paint();
        labelPaint = new Paint();
        clipBounds = new Rect();
        textBounds = new Rect();
        labelBounds = new Rect();
        viewStart = new DataPoint(0, 0);
        viewEnd = new DataPoint(0, 0);
        linePath = new Path();
        markerPath = new Path();
        initPaints();
        accentColor = context.getResources().getColor(R.color.bg_blue);
    }

    /**
     * Runs once. drawChart later changes the color, style, alignment and stroke width of these
     * same paints, so each drawing step sets what it needs before it draws.
     */
    private void initPaints() {
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);

        labelPaint.setTextSize(labelTextSize);
        labelPaint.setAntiAlias(true);
        labelPaint.setFlags(Paint.LINEAR_TEXT_FLAG);

        pointPaint.setAntiAlias(true);
        pointPaint.setStrokeWidth(10);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
    }


    /**
     * Returns file Uris: the CSV first, then, when createImages is set, three images per scale.
     * timeKey, given as digits in timeFormat's pattern, names the files and becomes each layout's
     * startTime. If it cannot be parsed, the current time is used only for the file names and for
     * the end of the date range. If the CSV cannot be opened, the method returns an empty list.
     */
    public ArrayList<Uri> exportCsv(Context context, long timeKey, boolean createImages) {
        ArrayList<Uri> result = new ArrayList<Uri>();

        CharsetEncoder charsetEncoder;
        GlucoseUnit gUnit = GlucoseUnit.mgdl;

        // Set on every call, so all three formats use UTC before any timestamp is parsed or
        // printed.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        minuteFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        fileNameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date recordTime = null;
        try{
            recordTime = timeFormat.parse(Long.toString(timeKey));
        }catch (ParseException e)
        {
            e.printStackTrace();
            recordTime = new Date();
        }
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Any stored value other than "mgdl" selects mmoll for the charts. The raw string itself
        // is passed to formatValue and to the unit title row.
        String gUnitString = sharedPref.getString("pref_glucose_unit", "mgdl");
        if("mgdl".equals(gUnitString))
            gUnit = GlucoseUnit.mgdl;
        else
            gUnit = GlucoseUnit.mmoll;


        // Sorted by numeric time with the newest first, so the last row is the oldest reading; the
        // date range row below relies on this.
        Cursor c = context.getContentResolver().query(
                InformationContract.CONTENT_URI, null, null, null,
                "CAST( time AS INTEGER) DESC");

        File tmpDirForCsv = null;

        tmpDirForCsv = new File(Environment
                .getExternalStorageDirectory().toString()
                + "/pbgm_tmp");

        // Every export shares this folder. Files left from an earlier export are deleted before
        // new ones are written, and the folder is created when it is absent.
        if(tmpDirForCsv.exists())
        {
            File[] chartPreImgs = tmpDirForCsv.listFiles();
            for (File delImg : chartPreImgs) {
                delImg.delete();
            }
        }
        else
        {
            tmpDirForCsv.mkdirs();
        }

        // The prefix follows the yyyyMMdd_HHmm pattern in UTC. The CSV and every image share it,
        // so the files of one export group together.
        String timeStampString = fileNameFormat.format(recordTime);

        String fileName = timeStampString + "_data.csv";

        File csvFile = new File(tmpDirForCsv, fileName);

        if (csvFile.exists())
            csvFile.delete();

        OutputStreamWriter osw = null;
        try {
            // Big5 is used only when the device's default locale equals Locale.TAIWAN; every other
            // locale gets UTF-8.
            if (Locale.getDefault().equals(Locale.TAIWAN))
                charsetEncoder = Charset.forName("Big5").newEncoder();
            else
                charsetEncoder = Charset.forName("UTF-8").newEncoder();


            csvFile.createNewFile();
            osw = new OutputStreamWriter(new FileOutputStream(csvFile), charsetEncoder);
            if (osw != null) {
                String gUnitTitleMsg = String.format(context.getString(R.string.str_glucose_unit), gUnitString);

                // The personal fields are stored as one string joined by ",@,": index 0 is the
                // first name, 1 the last name, 2 the age, 3 the weight and 4 the height. An empty
                // preference splits into one empty string, so the first-name row still gets a
                // comma with no value. Later rows get a value only when their index exists.
                String[] personalInfo = sharedPref.getString("personal_info_textview_pref", "").split(",@,");
                // A gender of 0 leaves the row blank, 1 writes male, and any other positive value
                // writes female.
                int gender = sharedPref.getInt("personal_info_gender_pref", 0);
                // The preference holds a string resource id that is read back through getString;
                // the default is str_none.
                String diabetesItem = context.getString(sharedPref.getInt("pref_diabetes_type", R.string.str_none));
                // Follows the same rule as gender: 1 writes yes, any other positive value writes
                // no, and 0 leaves the row blank.
                int isSomkeIdx = sharedPref.getInt("personal_info_smoke_pref", 0);

                // Each header row is a label, followed by a comma and a value only when one is
                // present.
                osw.append(context.getString(R.string.str_personal));
                osw.append('\n');
                osw.append(context.getString(R.string.str_first_name));
                if(personalInfo.length > 0) {
                    osw.append(',');
                    osw.append(personalInfo[0]);
                }
                    osw.append('\n');
                osw.append(context.getString(R.string.str_last_name));
                if(personalInfo.length > 1) {
                    osw.append(',');
                    osw.append(personalInfo[1]);
                }
                osw.append('\n');
                osw.append(context.getString(R.string.str_age));
                if(personalInfo.length > 2) {
                    osw.append(',');
                    osw.append(personalInfo[2]);
                }
                osw.append('\n');
                osw.append(context.getString(R.string.str_gender));
                if(gender > 0) {
                    osw.append(',');
                    osw.append(context.getString((gender==1) ? R.string.str_male : R.string.str_female ));
                }
                osw.append('\n');
                osw.append(context.getString(R.string.str_weight));
                if(personalInfo.length > 3) {
                    String wu = context.getString(sharedPref
                            .getInt("pref_weight_unit", R.string.str_weight_unit_kg));
                    osw.append(',');
                    osw.append(personalInfo[3] + wu);
                }
                osw.append('\n');
                osw.append(context.getString(R.string.str_height));
                if(personalInfo.length > 4) {
                    String hu = context.getString(sharedPref
                            .getInt("pref_height_unit", R.string.str_height_unit_fitin));
                    osw.append(',');
                    osw.append(personalInfo[4] + hu);
                }
                osw.append('\n');
                osw.append(context.getString(R.string.str_diabetes_type));
                if(!diabetesItem.isEmpty()) {
                    osw.append(',');
                    osw.append(diabetesItem);
                }
                osw.append('\n');
                osw.append(context.getString(R.string.str_smoke));
                if(isSomkeIdx > 0) {
                    osw.append(',');
                    osw.append(context.getString((isSomkeIdx==1)? R.string.str_yes : R.string.str_no));
                }
                osw.append('\n');
                // The data range row is written only when there is at least one reading.
                if (c.getCount() > 0) {
                    int timeIdx = c
                            .getColumnIndex("time");
                    // The last row of the descending cursor is the oldest reading. The range runs
                    // from its date to the date of recordTime, each taken as the first 10
                    // characters of minuteFormat.
                    c.moveToLast();
                    String startTimeString = minuteFormat.format(timeFormat.parse(c.getString(timeIdx)));


                    String dateRangeTitleMsg = startTimeString.substring(0,10) + "~"
                            + minuteFormat.format(recordTime).substring(0,10);
                    osw.append(context.getString(R.string.str_data_range));
                    osw.append(',');
                    osw.append(dateRangeTitleMsg);
                    osw.append('\n');
                }
                osw.append(gUnitTitleMsg);
                osw.append('\n');
                // The column titles come just before the data rows, which the reading loop below
                // writes.
                osw.append(context.getString(R.string.str_table_title));
                osw.append('\n');

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // the CSV file could not be created: nothing is exported
        if (osw == null) {
            c.close();
            return result;
        }

        // There are three groups, one per image set: the before-meal series; the after-meal series
        // plus midnight snacks; and one mixed series holding every reading. LinkedHashMap keeps
        // insertion order, and that order is the legend order.
        LinkedHashMap<String, Series> graphSeries =
                new LinkedHashMap<String, Series>();

        LinkedHashMap<String, Series> graphAfterSeries =
                new LinkedHashMap<String, Series>();

        LinkedHashMap<String, Series> graphAllSeries =
                new LinkedHashMap<String, Series>();

        String seriesBeforeTitle1 = context.getString(R.string.str_before_breakfast);
        String seriesAfterTitle1 = context.getString(R.string.str_after_breakfast);
        String seriesBeforeTitle2 = context.getString(R.string.str_before_lunch);
        String seriesAfterTitle2 = context.getString(R.string.str_after_lunch);
        String seriesBeforeTitle3 = context.getString(R.string.str_before_dinner);
        String seriesAfterTitle3 = context.getString(R.string.str_after_dinner);
        String seriesAfterTitle4 = context.getString(R.string.str_midnight_snacks);
        String seriesAllTitle = context.getString(R.string.str_mixed_meal);
        // The loop below finds these same series again by title through seriesFactory.getSeries.
        SeriesFactory seriesFactory = new SeriesFactory();
        Series newSeries = seriesFactory.createSeries(seriesBeforeTitle1);
        // Each before-meal series has the same color value as its after-meal counterpart, so the
        // two charts match series for series.
        newSeries.color = 0xff00742b;
        graphSeries.put(seriesBeforeTitle1, newSeries);

        newSeries = seriesFactory.createSeries(seriesBeforeTitle2);
        newSeries.color = 0xffdf358d;
        graphSeries.put(seriesBeforeTitle2, newSeries);

        newSeries = seriesFactory.createSeries(seriesBeforeTitle3);
        newSeries.color = 0xff2c4da0;
        graphSeries.put(seriesBeforeTitle3, newSeries);

        newSeries = seriesFactory.createSeries(seriesAfterTitle1);
        newSeries.color = 0xff00742b;
        graphAfterSeries.put(seriesAfterTitle1, newSeries);

        newSeries = seriesFactory.createSeries(seriesAfterTitle2);
        newSeries.color = 0xffdf358d;
        graphAfterSeries.put(seriesAfterTitle2, newSeries);

        newSeries = seriesFactory.createSeries(seriesAfterTitle3);
        newSeries.color = 0xff2c4da0;
        graphAfterSeries.put(seriesAfterTitle3, newSeries);

        newSeries = seriesFactory.createSeries(seriesAfterTitle4);
        newSeries.color = 0xff6828c9;
        graphAfterSeries.put(seriesAfterTitle4, newSeries);

        Series allSeries = seriesFactory.createSeries(seriesAllTitle);
        allSeries.color = 0xff6828c9;
        graphAllSeries.put(seriesAllTitle, allSeries);

        // Walks the cursor from the newest reading to the oldest.
        if(c!=null && c.getCount() > 0)
        {
            c.moveToFirst();
            do {
                int bsIdx;
                int timeIdx;
                int typeIdx;
                bsIdx = c
                        .getColumnIndex("blood_sugar");
                timeIdx = c
                        .getColumnIndex("time");
                typeIdx=c.getColumnIndex("type");
                int bs = c.getInt(bsIdx);
                String cTime = c.getString(timeIdx);
                int type=c.getInt(typeIdx);

                String dispTime="";
                try{
                    dispTime=minuteFormat.format(timeFormat.parse(cTime));
                }catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // Splits the yyyy/MM/dd HH:mm text into a date column and an HH:mm column.
                String dispDate=dispTime.substring(0,10);
                String dispHHMM=dispTime.substring(11);

                String dispType="";
                // a reading of no meal goes to the mixed series only
                Series s = null;

                // Each listed type code selects one meal series and its label. Any other code
                // leaves s null and the label empty, so that row has an empty last column and the
                // reading appears only in the mixed chart.
                if (type == 0xff01) {
                    s = seriesFactory.getSeries(seriesBeforeTitle1);
                    dispType=context.getString(R.string.str_before_breakfast);
                } else if (type == 0x7701) {
                    s = seriesFactory.getSeries(seriesAfterTitle1);
                    dispType=context.getString(R.string.str_after_breakfast);
                } else if (type == 0xff02) {
                    s = seriesFactory.getSeries(seriesBeforeTitle2);
                    dispType=context.getString(R.string.str_before_lunch);
                } else if (type == 0x7702) {
                    s = seriesFactory.getSeries(seriesAfterTitle2);
                    dispType=context.getString(R.string.str_after_lunch);
                } else if (type == 0xff04) {
                    s = seriesFactory.getSeries(seriesBeforeTitle3);
                    dispType=context.getString(R.string.str_before_dinner);
                } else if (type == 0x7704) {
                    s = seriesFactory.getSeries(seriesAfterTitle3);
                    dispType=context.getString(R.string.str_after_dinner);
                } else if (type == 0x7708) {
                    s = seriesFactory.getSeries(seriesAfterTitle4);
                    dispType=context.getString(R.string.str_midnight_snacks);
                }

                // A failed row write is printed and the loop goes on, so one failed write does not
                // end the export.
                try {
                    osw.append(dispDate);
                    osw.append(',');
                    osw.append(dispHHMM);
                    osw.append(',');
                    osw.append(formatValue(bs, gUnitString));
                    osw.append(',');
                    osw.append(dispType);
                    osw.append('\n');
                }catch (IOException e)
                {
                    e.printStackTrace();
                }

                if (s != null) {
                    // The DataPoint time is the stored timestamp digits read as a long, which the
                    // scale methods normalize into buckets.
                    s.points.add(new DataPoint(Long.parseLong(cTime), bs));
                }

                // Every reading goes into the mixed series, whatever its type.
                allSeries.points.add(new DataPoint(Long.parseLong(cTime), bs));

            } while (c.moveToNext());
        }
        // The cursor is closed before any drawing starts, because the series already hold every
        // reading the charts need.
        c.close();

        try {
            osw.flush();
            osw.close();
        }catch (IOException e)
        {
            e.printStackTrace();
        }
        // The CSV Uri is always the first entry of the result.
        result.add(Uri.fromFile(csvFile));

        if (createImages) {
            // A format string with three slots (start, end and unit name) that drawChart fills for
            // the header line.
            String formatDate = context.getString(R.string.format_date);
            // Unit names for the file names come from a Resources object built with the English
            // locale, so file names do not change with the device language. cfg is the app's own
            // configuration object, and its locale is set back after the loop.
            Configuration cfg = context.getResources().getConfiguration();
            Locale oldLocale = cfg.locale;
            cfg.locale = new Locale("en");
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            Resources res = new Resources(context.getAssets(), displayMetrics, cfg);


            for (TimeScales.TimeScale metricType : scales) {
                String imgFileName;

                String mt = res.getString(metricType.getUnitResId());

                imgFileName = timeStampString + "_" + mt;


                // One bitmap per scale is reused for three charts. Each drawChart call first fills
                // the whole canvas with the accent color, which covers the previous chart before
                // the next one is drawn.
                Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // The layout is built once per scale and shared by all three charts. All eight
                // titles are measured, so the legend rows fit the tallest label of any group.
                Layout layout = buildLayout(canvas, timeKey, formatDate,
                        new String[] { seriesBeforeTitle1, seriesAfterTitle1,
                                seriesBeforeTitle2, seriesAfterTitle2,
                                seriesBeforeTitle3, seriesAfterTitle3,
                                seriesAfterTitle4, seriesAllTitle});

                drawChart(context, canvas, graphSeries, metricType, layout, gUnit);

                // Files are named prefix_unit_before.jpg, prefix_unit_after.jpg and
                // prefix_unit_ALL.jpg.
                File chartPreImg = new File(tmpDirForCsv, imgFileName + "_before.jpg");

                if(chartPreImg.exists())
                    chartPreImg.delete();

                try {

                    FileOutputStream out = null;
                    out = new FileOutputStream(chartPreImg);

                    // Saved as JPEG at quality 90. The Uri is added only when compress, flush and
                    // close all finish; if any of them throws, the exception is printed and that
                    // image is left out of the result.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();

                    result.add(Uri.fromFile(chartPreImg));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                drawChart(context, canvas, graphAfterSeries, metricType, layout, gUnit);

                File chartAfterImg = new File(tmpDirForCsv, imgFileName + "_after.jpg");

                if(chartAfterImg.exists())
                    chartAfterImg.delete();

                try {

                    FileOutputStream out = null;
                    out = new FileOutputStream(chartAfterImg);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();

                    result.add(Uri.fromFile(chartAfterImg));

                } catch (Exception e) {
                    e.printStackTrace();
                }


                drawChart(context, canvas, graphAllSeries, metricType, layout, gUnit);

                File chartAllImg = new File(tmpDirForCsv, imgFileName + "_ALL.jpg");

                if(chartAllImg.exists())
                    chartAllImg.delete();

                try {

                    FileOutputStream out = null;
                    out = new FileOutputStream(chartAllImg);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();

                    result.add(Uri.fromFile(chartAllImg));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Puts the device locale back into the shared configuration after all the images are
            // drawn.
            cfg.locale = oldLocale;
            new Resources(context.getAssets(), context.getResources().getDisplayMetrics(), cfg);
        }
        return result;
    }

    /**
     * Pixel geometry that buildLayout measures and drawChart reuses. layoutTop through
     * layoutBottom describe the canvas inset by 10 pixels on each side, and startTime is the
     * export time key that is passed to the scale.
     */
    class Layout {
        int layoutTop;
        int layoutLeft;
        int layoutRight;
        int layoutBottom;

        int headerHeight;
        String rangeLabel;
        protected long startTime;
        int halfWidth;
        int rowHeight;
        int legendBlockHeight;
    }

    /**
     * On the 768 by 1024 canvas with its clip at the origin, this gives layoutLeft 10, layoutRight
     * 758, layoutBottom 1014 and halfWidth (758 - 10) / 2 = 374.
     */
    private Layout buildLayout(Canvas canvas, long centerTime, String formatDate, String[] seriesLabels) {

        Layout layout = new Layout();

        canvas.getClipBounds(clipBounds);

        layout.layoutTop = clipBounds.top + 10;
        layout.layoutLeft = clipBounds.left + 10;
        layout.layoutRight = clipBounds.left + clipBounds.width() - 10;
        layout.layoutBottom = clipBounds.top + clipBounds.height() - 10;

        layout.startTime = centerTime;

        labelPaint.getTextBounds(formatDate, 0, formatDate.length(), textBounds);
        int height = textBounds.height();

        layout.rangeLabel = formatDate;
        // The header holds two text lines at the height of the format string, measured before
        // formatting, plus a margin above and below.
        layout.headerHeight = (int) (2 * height + margin * 2);

        int h = 0;
        int w = 0;

        for (String str : seriesLabels) {
            textPaint.getTextBounds(str, 0, str.length(), textBounds);
            h = Math.max(textBounds.height(), h);
            w = Math.max(textBounds.width(), w);
        }

        layout.halfWidth = (layout.layoutRight
                - layout.layoutLeft) / 2;
        // Each legend row is the tallest series title plus 8 pixels of padding.
        layout.rowHeight = h + 8;

        // For example, a tallest title of 22 pixels gives rowHeight 30 and legendBlockHeight 2 *
        // 30 + 70 = 130.
        layout.legendBlockHeight = 2 * layout.rowHeight + (int) legendHeight;

        return layout;
    }

    /**
     * Draws one chart of the given series group onto the canvas. It fills the background and
     * header, draws the legend, grid, axis labels and reference lines, and then draws each visible
     * series, averaged per scale bucket and clipped to the plot.
     */
    private void drawChart(Context context, Canvas canvas, LinkedHashMap<String, Series> seriesMap,
                           TimeScales.TimeScale scale, Layout layout, GlucoseUnit gUnit) {

        // clipBounds is refreshed here because the background fill covers its whole area.
        canvas.getClipBounds(clipBounds);
        int top = layout.layoutTop;
        int left = layout.layoutLeft;
        int right = layout.layoutRight;
        int bottom = layout.layoutBottom;
        int startHeaderTop = (int) (top + insetTop);
        int startHeaderBottom = (int) (top + insetTop + layout.headerHeight);

        // The number of labels divides the plot width into xStep. startKey and endKey are read
        // from the scale after this call.
        Map<Long, String> labels = scale.buildTrailing(layout.startTime);
        // The window runs from one below startKey to one unit past endKey. subSet below includes
        // viewStart and excludes viewEnd.
        viewEnd.time = scale.shiftBy(scale.endKey, +1);
        viewStart.time = scale.startKey - 1;

        ArrayList<SeriesSlice> series = new ArrayList<SeriesSlice>();
        long maxVal = 0;
        for (String title : seriesMap.keySet()) {
            com.OBDELIN.android.PBGM.ui.ChartView.Series source = seriesMap.get(title);

            // A hidden series is neither drawn nor counted in maxVal, but the legend, which walks
            // every key, still lists it.
            if (!source.visible)
            {
                continue;
            }

            SeriesSlice tmp = new SeriesSlice();
            tmp.series = source;

            // previous is the last point ordered before the window and next is the first point at
            // or after its end. They let lines run to the plot edges toward readings outside the
            // window.
            SortedSet<DataPoint> headSet = source.points.headSet(viewStart);
            if (!headSet.isEmpty()) {
                tmp.previous = headSet.last();
            }
            SortedSet<DataPoint> tailSet = source.points.tailSet(viewEnd);
            if (!tailSet.isEmpty()) {
                tmp.next = tailSet.first();
            }
            tmp.points = source.points.subSet(viewStart, viewEnd);
            series.add(tmp);

            // maxVal covers only the in-window points of the visible series.
            for(DataPoint it : tmp.points) {
                if(it.value > maxVal){
                    maxVal = it.value;
                }
            }
        }

        // The top of the value axis is 200 unless the largest value is above 200. In that case the
        // value is rounded up to the next hundred and capped at 600. Examples: 250 gives (2 + 1) *
        // 100 = 300, 300 gives 400, and 650 gives 700, which is then capped to 600.
        int maxRange = 200;

        if(maxVal > 200)
        {
            maxRange = (int)((maxVal / 100 + 1)*100);
        }

        if(maxRange > 600)
            maxRange = 600;

        String drawMaxVal = Integer.toString(maxRange);
        labelPaint.getTextBounds(drawMaxVal, 0, drawMaxVal.length(), labelBounds);

        // The width of the top label's text sets the left inset, so the value labels fit to the
        // left of the plot.
        int graphLeftInset = labelBounds.width() + left + 8;
        int graphRightInset = right - 6;

        // graphTopInset is the pixel row of the zero line, just above the legend block.
        // graphBottomInset is the upper edge of the plot, below the header and gap. Since y grows
        // downward, graphTopInset is the larger number.
        int graphTopInset = bottom - layout.legendBlockHeight;
        int graphBottomInset = (int) (startHeaderBottom + gap + labelBounds.height() / 2 + 2.0f);

        // A value v is drawn at graphTopInset - v * yStep. For example, with a 600-pixel plot and
        // maxRange 300, yStep is 2, so a value of 150 sits 300 pixels above the zero line.
        double xStep = (double) (graphRightInset - graphLeftInset) / labels.size();
        double yStep = (double) (graphTopInset - graphBottomInset) / maxRange;

        textPaint.setColor(accentColor);
        textPaint.setStyle(Paint.Style.FILL);
        // Paints the whole canvas in the accent color, then a white header box and a white body
        // box, so a strip of accent color stays visible between the two boxes.
        canvas.drawRect(clipBounds, textPaint);

        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, startHeaderTop, right, startHeaderBottom, textPaint);

        String dateRangeString = "";

        try {
            // The start is startKey and the end is the normalized window end. The unit name comes
            // from context in the device language, unlike the file names. On a parse failure the
            // header text stays empty.
            dateRangeString = String.format(layout.rangeLabel, minuteFormat.format(timeFormat.parse(Long.toString(scale.startKey))), minuteFormat.format(timeFormat.parse(Long.toString(scale.normalize(viewEnd.time)))), context.getString(scale.getUnitResId()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.getTextBounds(dateRangeString, 0, dateRangeString.length(), textBounds);
        drawRotatedText(canvas, dateRangeString, left + margin,
                startHeaderTop + margin + textBounds.height() / 2, labelPaint, 0);

        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, gap + startHeaderBottom, right, bottom, textPaint);

        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(5f);

        // legend: two rows with up to two entries each, upper row first
        Iterator<String> iterator = seriesMap.keySet().iterator();
        // The legend has two rows with two columns each: the left column starts at left and the
        // right column at left plus halfWidth. Keys in map order fill the upper left, upper right,
        // lower left and lower right slots, and any key past the fourth is not drawn. For example,
        // the three before-meal series leave the lower right slot empty.
        for (int row = 2; row > 0 && iterator.hasNext(); row--) {
            String key = iterator.next();

            textPaint.setColor(seriesMap.get(key).color);
            linePaint.setColor(seriesMap.get(key).color);

            markerPath.reset();
            // The zigzag is centered vertically on its row. It rises by rowHeight / 2 - 5 at one
            // third of the width, falls the same amount below center at two thirds, and returns to
            // center at the full width.
            markerPath.moveTo(left + markerStartX,
                    (float) (bottom - (row - 1) * layout.rowHeight - layout.rowHeight / 2));
            markerPath.lineTo(left + markerStartX + markerWidth / 3,
                    (float) (bottom - (row - 1) * layout.rowHeight - layout.rowHeight / 2 - (layout.rowHeight / 2 - 5)));
            markerPath.lineTo(left + markerStartX + markerWidth / 3 * 2, (float) (bottom
                    - (row - 1) * layout.rowHeight - layout.rowHeight / 2 + (layout.rowHeight / 2 - 5)));
            markerPath.lineTo(left + markerStartX + markerWidth,
                    (float) (bottom - (row - 1) * layout.rowHeight - layout.rowHeight / 2));

            canvas.drawPath(markerPath, linePaint);

            // The title's baseline sits 10 pixels above the bottom of its row.
            drawRotatedText(canvas, key, left + markerStartX + markerWidth + 10, bottom
                    - (row - 1) * layout.rowHeight - 10.0f, textPaint, 0);

            if (!iterator.hasNext())
                break;

            key = iterator.next();

            textPaint.setColor(seriesMap.get(key).color);
            linePaint.setColor(seriesMap.get(key).color);

            markerPath.reset();
            markerPath.moveTo(layout.halfWidth + left + markerStartX, bottom - (row - 1) * layout.rowHeight - layout.rowHeight / 2);
            markerPath.lineTo(layout.halfWidth + left + markerStartX + markerWidth / 3,
                    (float) (bottom - (row - 1) * layout.rowHeight - layout.rowHeight / 2 - (layout.rowHeight / 2 - 5)));
            markerPath.lineTo(layout.halfWidth + left + markerStartX + markerWidth / 3 * 2, (float) (bottom
                    - (row - 1) * layout.rowHeight - layout.rowHeight / 2 + (layout.rowHeight / 2 - 5)));
            markerPath.lineTo(layout.halfWidth + left + markerStartX + markerWidth, bottom - (row - 1)
                    * layout.rowHeight - layout.rowHeight / 2);
            canvas.drawPath(markerPath, linePaint);
            drawRotatedText(canvas, key,
                    layout.halfWidth + left + markerStartX + markerWidth + 10, bottom - (row - 1)
                            * layout.rowHeight - 10.0f, textPaint, 0);
        }

        textPaint.setColor(Color.DKGRAY);
        textPaint.setStrokeWidth(3);

        labelPaint.setTextAlign(Paint.Align.RIGHT);
        // A grid line and label every 20 value units from 20 up to maxRange. mmoll labels show the
        // value divided by 18 with one decimal in the default locale, so the line at 180 reads
        // 10.0, while the line positions stay on the stored values.
        for (int i = 20; i <= maxRange; i += 20) {
            float position = (float) (graphTopInset - i * yStep);

            canvas.drawLine(graphLeftInset, position, graphRightInset, position, textPaint);

            String tmp = "";
            if (gUnit.equals(GlucoseUnit.mgdl))
                tmp = Integer.toString(i);
            else {
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(1);
                nf.setMaximumFractionDigits(1);
                tmp = nf.format((float) i / 18.0f);
            }
            canvas.drawText(tmp, graphLeftInset - 3, position
                    + labelBounds.height() / 2, labelPaint);
        }


        labelPaint.setTextAlign(Paint.Align.CENTER);
        // The first entry is skipped, so the n-th label after it sits at graphLeftInset + n *
        // xStep. Labels longer than two characters are drawn one label height lower than the short
        // ones.
        Collection<String> vals = scale.getEntries().values();
        int i = 0;
        float xPos = graphLeftInset;
        for (String label : vals) {
            if(i == 0)
            {
                i++;
                continue;
            }

            xPos += xStep;

            canvas.drawLine(xPos, graphTopInset,
                    xPos, graphBottomInset, textPaint);

            if(label.length() > 2) {
                canvas.drawText(label, xPos,
                        graphTopInset + labelBounds.height() + labelGap + labelBounds.height() + 2,
                        labelPaint);
            }
            else
            {
                canvas.drawText(label, xPos,
                        graphTopInset + labelBounds.height() + labelGap,
                        labelPaint);
            }
            i++;
        }

        textPaint.setColor(Color.RED);
        textPaint.setStrokeWidth(5);

        // Red lines are drawn at 180 and 90 on the stored value scale, scaled by the same yStep as
        // the data. They are drawn at the same positions for either unit.
        float position = (float) graphTopInset - (float) (180 * yStep);
        canvas.drawLine(graphLeftInset, position, graphRightInset,
                position, textPaint);
        position = (float) graphTopInset - (float) (90 * yStep);
        canvas.drawLine(graphLeftInset, position, graphRightInset,
                position, textPaint);

        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(3);

        // Draws the zero line and the left axis over the grid.
        canvas.drawLine(graphLeftInset, graphTopInset, graphRightInset,
                graphTopInset, textPaint);
        canvas.drawLine(graphLeftInset, graphBottomInset,
                graphLeftInset, graphTopInset, textPaint);

        // Clips to the plot, so edge-extended lines and points are cut at its border.
        // restoreToCount removes the clip before the next chart is drawn on the same canvas.
        int before = canvas.save();
        canvas.clipRect(graphLeftInset, graphBottomInset, graphRightInset,
                graphTopInset);
        for (SeriesSlice s : series) {

            linePaint.setColor(s.series.color);
            pointPaint.setColor(s.series.color);
            DataPoint previous = s.previous;
            DataPoint next = s.next;

            linePath.reset();

            // When no points fall inside the window, a straight line is drawn from the left edge
            // to the right edge only if readings exist on both sides. Each end's height is
            // interpolated between previous and next; otherwise the series draws nothing.
            if (s.points.isEmpty()) {

                if (previous != null && next != null) {
                    long referenceX = scale.normalize(next.time);
                    long referenceY = next.value;
                    float initialY = computeYStart(scale, previous,
                            referenceX, referenceY, graphTopInset, xStep, yStep);
                    referenceX = scale.normalize(previous.time);
                    referenceY = previous.value;
                    float endY = computeYEnd(scale, next,
                            referenceX, referenceY, graphTopInset, xStep, yStep);
                    linePath.moveTo(graphLeftInset, initialY);
                    linePath.lineTo(graphRightInset, endY);
                    canvas.drawPath(linePath, linePaint);
                }
                continue;
            }
            // Consecutive points with the same normalized time form one bucket: their values are
            // summed and counted, and when the bucket changes, the integer average is plotted. For
            // example, 100 and 131 in one bucket give 231 / 2 = 115.
            boolean drawStarted = false;

            long maxValue = 0;
            long count = 0;

            long timeIndex = scale.normalize(s.points.first().time);
            for (DataPoint dataPoint : s.points) {

                long stamp = scale.normalize(dataPoint.time);
                if (timeIndex == stamp) {
                    maxValue += dataPoint.value;
                    count += 1;
                } else {
                    long actualValue = maxValue / count;

                    // At the first plotted bucket, if a reading exists before the window, the path
                    // starts at the left edge at an interpolated height and then joins the first
                    // point. Clearing previous makes this happen only once.
                    if (previous != null) {
                        float initialY = computeYStart(scale, previous,
                                timeIndex, actualValue, graphTopInset, xStep, yStep);
                        drawStarted = true;
                        linePath.moveTo(graphLeftInset, initialY);
                        previous = null;
                    }

                    // x counts scale units from startKey, one xStep per unit.
                    float x = (float) (graphLeftInset + scale.countUnitsBetween(
                            scale.startKey, timeIndex)
                            * xStep);
                    float y = (float) (graphTopInset - actualValue * yStep);

                    canvas.drawPoint(x, y, pointPaint);
                    if (!drawStarted) {
                        linePath.moveTo(x, y);
                        drawStarted = true;
                    } else {
                        linePath.lineTo(x, y);
                    }
                    // Restarts the sums with the current point, which opens the next bucket.
                    count = 1;
                    maxValue = dataPoint.value;
                    timeIndex = stamp;
                }
            }

            // The last bucket is never plotted inside the loop, so it is plotted here. count is at
            // least 1 because the set is not empty.
            long actualValue = maxValue / count;
            // previous is still set here only when every point fell in a single bucket.
            if (previous != null) {
                float initialY = computeYStart(scale, previous, timeIndex,
                        actualValue, graphTopInset, xStep, yStep);
                drawStarted = true;
                linePath.moveTo(graphLeftInset, initialY);
            }
            float x = (float) (graphLeftInset + scale.countUnitsBetween(
                    scale.startKey, timeIndex)
                    * xStep);
            float y = (float) (graphTopInset - actualValue * yStep);
            canvas.drawPoint(x, y, pointPaint);
            if (!drawStarted) {
                linePath.moveTo(x, y);
            } else {
                linePath.lineTo(x, y);
            }
            // Extends the path to the right edge, toward the first reading after the window.
            if (next != null) {
                long referenceX = timeIndex;
                long referenceY = actualValue;
                float endY = computeYEnd(scale, next, referenceX,
                        referenceY, graphTopInset, xStep, yStep);
                linePath.lineTo(graphRightInset, endY);
            }
            canvas.drawPath(linePath, linePaint);
        }
        canvas.restoreToCount(before);
    }

    /**
     * Rotates the canvas about (x, y), draws the text, and rotates back by the same angle so later
     * drawing is unaffected. An angle of 0 skips both rotations, and every call in this class
     * passes 0.
     */
    protected void drawRotatedText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        if (angle != 0)
            canvas.rotate(angle, x, y);
        canvas.drawText(text, x, y, paint);
        if (angle != 0)
            canvas.rotate(-angle, x, y);
    }

    /**
     * One series' view for one chart: the points inside the window plus the nearest point on each
     * side, which stays null when there is none.
     */
    class SeriesSlice {
        public com.OBDELIN.android.PBGM.ui.ChartView.Series series;
        public SortedSet<DataPoint> points;
        public DataPoint previous = null;
        public DataPoint next = null;
    }

    /**
     * Window bounds reused by every chart. drawChart sets only their time, and their value stays 0
     * from the constructor.
     */
    private DataPoint viewStart;
    private DataPoint viewEnd;

    /**
     * Interpolates linearly at the window's end between the reference bucket and next. x is the
     * units from the reference to viewEnd, x2 the units from the reference to next, and the value
     * is y1 + (y2 - y1) * x / x2, turned into pixels above the baseline. For example, a reference
     * of 120 and a next of 200 four units later, with the end two units away, gives 120 + 80 * 2 /
     * 4 = 160.
     */
    private float computeYEnd(TimeScales.TimeScale scale, DataPoint next, long referenceX,
                              long referenceY, int baseline, double xStep, double yStep) {
        double x = scale.countUnitsBetween(referenceX, viewEnd.time) * xStep;
        double x2 = scale.countUnitsBetween(referenceX,
                scale.normalize(next.time)) * xStep;
        long y1 = referenceY;
        long y2 = next.value;
        return (float) (baseline - ((y2 - y1) * yStep * x / x2 + y1 * yStep));
    }

    /**
     * Interpolates linearly at startKey between previous and the reference bucket, with x the
     * units from startKey to the reference and x2 the units from previous to the reference. For
     * example, previous 100 four units before a reference of 140, with startKey one unit before
     * it, gives 140 + (100 - 140) * 1 / 4 = 130.
     */
    private float computeYStart(TimeScales.TimeScale type, DataPoint previous, long referenceX,
                                long referenceY, int baseline, double xStep, double yStep) {
        double x = type.countUnitsBetween(type.startKey, referenceX) * xStep;
        double x2 = type.countUnitsBetween(type.normalize(previous.time),
                referenceX) * xStep;
        long y1 = referenceY;
        long y2 = previous.value;
        return (float) (baseline - ((y2 - y1) * yStep * x / x2 + y1 * yStep));
    }

    /**
     * "mgdl" prints the integer as is. Any other unit string converts the value with
     * FileUtils.mgdlToMmol and prints at most one fraction digit, with the decimal separator of
     * the default locale.
     */
    private String formatValue(int value, String valStr) {
        String newValue;
        if (valStr.equals("mgdl"))
            newValue = Long.toString(value);
        else {
            float val = FileUtils.mgdlToMmol(value);
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            newValue = nf.format(val);
        }

        return newValue;
    }
}
