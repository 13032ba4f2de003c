/*
 * Draws a glucose chart in this order: a two-column legend along the bottom, a y grid labelled in
 * mg/dL or mmol/L, a time axis from the current TimeScale, target-range lines, and then each
 * visible series grouped into buckets of one scale step each. onDraw recomputes the plot
 * rectangle, the pixel ratios and the window bounds on every pass and stores them in fields. The
 * touch handlers, computeStartY and computeEndY read those fields, so their results follow the
 * latest draw. Scrolling shifts currentTime by whole steps or changes yAxisMax, and pinching moves
 * through the scales; each change is redrawn through invalidateLater. Every draw ends by handing
 * the listener a label, per-series bucket averages and, on the hour scale, the raw readings of the
 * current bucket.
 */
package com.OBDELIN.android.PBGM.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.OBDELIN.android.PBGM.TimeScales;
import com.OBDELIN.android.SmartPBGM.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class ChartView
        extends View
        implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
    private final String tag = "CharView";
    private Paint labelPaint = new Paint();
    private Paint pointPaint;
    private Paint linePaint;
    private Paint textPaint;
    private Rect clipRect = new Rect();
    private Rect textBounds = new Rect();
    private Rect labelBounds = new Rect();
    /**
     * Series keyed by legend label. LinkedHashMap iteration keeps insertion order, which fixes
     * both the legend order (left slot, then right slot, row by row) and the drawing order of the
     * series, with later series painted on top.
     */
    private LinkedHashMap<String, Series> seriesMap = new LinkedHashMap<>();
    /**
     * Reusable probe points whose time alone matters, since DataPoint ordering compares only time.
     * onDraw and maxVisibleValue overwrite their times before each subSet, headSet or tailSet
     * query.
     */
    private DataPoint startBound = new DataPoint(0, 0);
    private DataPoint endBound = new DataPoint(0, 0);
    private Path seriesPath = new Path();
    private Path legendPath = new Path();
    /**
     * Plot rectangle in view pixels. It is recomputed on every onDraw and read by onDown and
     * onScroll, so these values stay zero until the first draw.
     */
    int plotLeft;
    int plotRight;
    int plotBottom;
    int plotTop;
    /**
     * Vertical pixels per mg/dL unit and horizontal pixels per scale step, both taken from the
     * latest draw. Example: a plot 400 px tall with yAxisMax 200 gives 2 px per unit, so a value
     * of 100 sits 200 px above plotBottom.
     */
    double pixelsPerUnit;
    double pixelsPerStep;
    /**
     * Average of each visible series' bucket that starts at currentTime. Each draw builds a new
     * map and passes it to the listener, and zoomIn and zoomOut check its size to decide whether
     * to recenter on anchorTime.
     */
    private Map<String, Long> latestValues;
    /**
     * Raw readings from the currentTime bucket, collected only on the hour scale; each draw starts
     * a fresh list.
     */
    private ArrayList<Long> collectedValues = new ArrayList<>();
    private PointsChangedListener pointsChangedListener = null;
    private GlucoseUnit unit = GlucoseUnit.mgdl;
    /**
     * Fallback sizes in pixels; loadDimensions replaces them with resource values during
     * construction.
     */
    private float legendMarginTop = 42;
    private float legendMarginLeft = 10;
    private float legendIconWidth = 21;
    /**
     * Pixel text sizes, read from dimension resources in the constructor.
     */
    private int legendFontSize;
    private int unitFontSize;
    private float yAxisMarginTop = 5;
    /**
     * The array order sets what zoomIn and zoomOut step through.
     */
    public final TimeScales.TimeScale hourScale = new TimeScales.HourScale();
    public final TimeScales.TimeScale dayScale = new TimeScales.DayScale();
    public final TimeScales.TimeScale weekScale = new TimeScales.WeekScale();
    public final TimeScales.TimeScale monthScale = new TimeScales.MonthScale();
    public final TimeScales.TimeScale threeMonthScale = new TimeScales.FiveDayScale();
    public final TimeScales.TimeScale yearScale = new TimeScales.YearScale();
    /**
     * Index 0 (hourScale) gets special handling in onDraw, where only every fifth vertical grid
     * line is drawn.
     */
    public final TimeScales.TimeScale[] scales = {hourScale, dayScale, weekScale, monthScale, threeMonthScale, yearScale};
    /**
     * Kept in step with currentScale by zoomIn and zoomOut, and stays within 0 to scales.length -
     * 1.
     */
    private int scaleIndex = 0;
    /**
     * Top of the y axis in mg/dL. onScroll moves it in steps of 100 and clamps it to 200..600,
     * while setYaxisScale sets it directly.
     */
    private int yAxisMax = 200;
    private TimeScales.TimeScale currentScale = hourScale;
    /**
     * Formats a time as a long whose decimal digits read year, month, day, hour, minute and
     * second; the constructor feeds that long to normalize.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * True between onScaleBegin and onScaleEnd. While it or multiTouch is true, onTouchEvent stops
     * feeding the gesture detector, so a pinch doesn't also scroll.
     */
    Boolean scaling = false;
    Boolean multiTouch = false;

    /**
     * All geometry comes from the clip bounds minus the FrameLayout margins. The canvas is clipped
     * to the plot only after the legend, grid, labels and axes are drawn, so the series can never
     * paint over them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.v(tag, "onDraw()");

        canvas.getClipBounds(clipRect);

        // The cast assumes the parent is a FrameLayout; any other layout params throw
        // ClassCastException.
        FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) getLayoutParams();

        int top = clipRect.top + lparams.topMargin;
        int left = clipRect.left + lparams.leftMargin;
        int right = (clipRect.left + clipRect.width()) - lparams.rightMargin;
        int bottom = (clipRect.top + clipRect.height()) - lparams.bottomMargin;

        labelPaint.setColor(Color.WHITE);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextSize(legendFontSize);
        labelPaint.setStrokeWidth(2);

        int textMarginVertical = 4;
        int textHeightMax = 0;
        int textWidthMax = 0;
        int legendCount = 0;

        // 获取所有描述信息的最大高度和宽度，以及描述信息的总数量
        for (String key : seriesMap.keySet()) {
            labelPaint.getTextBounds(key, 0, key.length(), textBounds);
            textHeightMax = Math.max(textBounds.height(), textHeightMax);
            textWidthMax = Math.max(textBounds.width(), textWidthMax);

            if (seriesMap.get(key).visible) {
                ++legendCount;
            }
        }

        // 左右各有一半的宽度
        int lineWidth = (right - left) / 2;
        // Example: labels 20 px tall give rows 28 px high.
        int rowHeight = textHeightMax + textMarginVertical * 2;
        // 逻辑宽度判定：中间的符号会有固定的宽度，如果省下来的空间小于符号宽度，则不画中间的符号
        int deltaWidthSpace = lineWidth - textWidthMax;
        // 描述信息行数
        int legendNum = legendCount - legendCount / 2;
        // 描述信息区域总高度
        int legendHeight = (int) legendMarginTop + (rowHeight * legendNum);
        // 绘制信息，先左后右
        Iterator<String> it = seriesMap.keySet().iterator();
        // The row count is the visible count halved and rounded up, so five visible series give 5
        // - 2 = 3 rows. i counts rows upward from the bottom, so the first pair drawn lands on the
        // top legend row.
        for (int i = legendNum - 1; i >= 0; i--) {
            // 先左边
            String leftKey;
            // Skips hidden series. The rounded-up row count ensures that a visible key is always
            // left for every left slot.
            do {
                leftKey = it.next();
            } while (!seriesMap.get(leftKey).visible);

            labelPaint.setColor(seriesMap.get(leftKey).color);
            // The zigzag icon is drawn only when half the width minus the widest label exceeds the
            // icon width. The label is drawn at the same x either way.
            if (deltaWidthSpace > legendIconWidth) {
                // 描述信息前的折线图标，如果宽度容得下则绘制，否则跳过
                linePaint.setColor(seriesMap.get(leftKey).color);
                // The icon is three segments: it starts at the row centre, rises by
                // textHeightMax/2 - 3, drops to the same distance below the centre, and returns to
                // the centre line, spread over legendIconWidth.
                legendPath.reset();
                // 注意第i行，legend的中线位于左右border、最下一行基线向上以及行高基础上
                legendPath.moveTo(
                        left + legendMarginLeft,
                        bottom - i * rowHeight - rowHeight / 2);
                legendPath.lineTo(
                        left + legendMarginLeft + (legendIconWidth / 3),
                        bottom - i * rowHeight - rowHeight / 2 - (textHeightMax / 2-3));
                legendPath.lineTo(
                        left + legendMarginLeft + (legendIconWidth / 3 * 2),
                        bottom - i * rowHeight - rowHeight / 2 + (textHeightMax / 2-3));
                legendPath.lineTo(
                        left + legendMarginLeft + legendIconWidth,
                        bottom - i * rowHeight - rowHeight / 2);
                canvas.drawPath(legendPath, linePaint);
            }
            // The baseline sits 10 px above the row's lower edge; an angle of 0 draws the text
            // unrotated.
            drawRotatedText(canvas,
                    leftKey,
                    left + legendMarginLeft + legendIconWidth + 10,
                    bottom - i * rowHeight - 10,
                    labelPaint, 0f
            );

            // 再右边
            String rightKey;
            // Ends with null when no visible key remains, which leaves the right slot of the last
            // row empty on an odd count.
            do {
                if (!it.hasNext()) {
                    rightKey = null;
                    break;
                }
                rightKey = it.next();
            } while (!seriesMap.get(rightKey).visible);
            if (rightKey != null) {
                labelPaint.setColor(seriesMap.get(rightKey).color);
                if (deltaWidthSpace > legendIconWidth) {
                    linePaint.setColor(seriesMap.get(rightKey).color);
                    legendPath.reset();
                    legendPath.moveTo(
                            left + lineWidth + legendMarginLeft,
                            bottom - i * rowHeight - rowHeight / 2);
                    legendPath.lineTo(
                            left + lineWidth + legendMarginLeft + (legendIconWidth / 3),
                            bottom - i * rowHeight - rowHeight / 2 - (textHeightMax / 2-3));
                    legendPath.lineTo(
                            left + lineWidth + legendMarginLeft + (legendIconWidth / 3 * 2),
                            bottom - i * rowHeight - rowHeight / 2 + (textHeightMax / 2-3));
                    legendPath.lineTo(
                            left + lineWidth + legendMarginLeft + legendIconWidth,
                            bottom - i * rowHeight - rowHeight / 2);
                    canvas.drawPath(legendPath, linePaint);
                }
                drawRotatedText(canvas,
                        rightKey,
                        left + lineWidth + legendMarginLeft + legendIconWidth + 10,
                        bottom - i * rowHeight - 10,
                        labelPaint, 0f
                );
            }
        }
        // 绘制好描述信息

        // 获取绘图区域属性
        textPaint.getTextBounds("600", 0, 3, labelBounds);
        // The left margin fits a three-digit label such as "600" plus 8 px. plotBottom sits above
        // the legend block (legendMarginTop plus the rows), and plotTop leaves half a label height
        // so the top label isn't cut off.
        plotLeft = left + labelBounds.width() + 8;
        plotRight = right - 6;
        plotBottom = bottom - legendHeight;
        plotTop = top + labelBounds.height() / 2 + 2;
        // Each entry returned by buildCentered gets one x step. Example: 600 px of width and 60
        // entries give 10 px per step.
        pixelsPerStep = (double) (plotRight - plotLeft) / currentScale.buildCentered(currentTime).size();
        pixelsPerUnit = (double) (plotBottom - plotTop) / yAxisMax;

        // 绘制纵坐标与对应数值、
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setStrokeWidth(1);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // 根据纵轴最大值决定步长
        int stepUnit;
        // Example: yAxisMax 200 gives 20 lines at 10..200, and 400 gives 20 lines at 20..400.
        if (yAxisMax <= 300) {
            stepUnit = 10;
        } else {
            stepUnit = 20;
        }

        // Grid values stay in mg/dL; only the label text is converted.
        for (int i=stepUnit; i <= yAxisMax; i = i + stepUnit) {
            float y = (float)(plotBottom - (i * pixelsPerUnit));
            canvas.drawLine(plotLeft, y, plotRight, y, labelPaint);
            // 绘制坐标值
            String sUnit;
            if (unit.equals(GlucoseUnit.mgdl)) {
                sUnit = Integer.toString(i);
            } else {
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(1);
                nf.setMaximumFractionDigits(1);
                // Example: the 90 line is labelled 5.0 in mmol/L.
                sUnit = nf.format(i / 18f);    // 1 mmol/L = 18 mg/dL
            }
            // Right-aligned 3 px left of the plot and shifted down half a label height so the text
            // centres on its line.
            canvas.drawText(sUnit, plotLeft - 3, y + labelBounds.height() / 2, textPaint);
        }

        // 纵坐标绘制完毕

        // 横坐标绘制
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The first entry sits at plotLeft and gets no grid line or label; each later entry moves
        // one step to the right.
        Map<Long, String> map = currentScale.getEntries();
        float x = plotLeft;
        int count = 0;
        for (String entry : map.values()) {
            if (0 == count) {
                ++count;
                continue;
            }
            x += pixelsPerStep;
            // 绘制竖向格网线
            if (0 == scaleIndex) {
                // On hourScale only every fifth entry gets a grid line.
                if (0 == count % 5) {
                    canvas.drawLine(x, plotBottom, x, plotTop, labelPaint);
                }
            } else {
                canvas.drawLine(x, plotBottom, x, plotTop, labelPaint);
            }
            // 文本
            if (2 < entry.length()) {
                // Labels longer than two characters drop to a second text row below the short
                // ones, so both kinds fit under the axis.
                canvas.drawText(entry, x, plotBottom + labelBounds.height() + yAxisMarginTop + labelBounds.height() + 2, textPaint);
            } else {
                canvas.drawText(entry, x, plotBottom + labelBounds.height() + yAxisMarginTop, textPaint);
            }
            ++count;
        }
        // 横坐标绘制完毕

        // 绘制中线
        labelPaint.setColor(Color.BLUE);
        labelPaint.setStrokeWidth(2);
        // Half the entries times the step width from plotLeft. With 60 entries at 10 px, the line
        // lands 300 px right of plotLeft.
        float centerLine = (float)(plotLeft + pixelsPerStep * map.size() / 2.0);
        canvas.drawLine(centerLine, plotBottom, centerLine, plotTop, labelPaint);

        // 绘制阈值
        labelPaint.setColor(Color.RED);
        labelPaint.setStrokeWidth(2);
        // The target limits are in mg/dL like the data, so they share pixelsPerUnit.
        float hl = (float)plotBottom - (float)(highLimit * pixelsPerUnit);
        canvas.drawLine(plotLeft, hl, plotRight, hl, labelPaint);
        float ll = (float)plotBottom - (float)(lowLimit * pixelsPerUnit);
        canvas.drawLine(plotLeft, ll, plotRight, ll, labelPaint);

        // 绘制坐标轴
        labelPaint.setColor(Color.BLACK);
        labelPaint.setStrokeWidth(4);
        canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, labelPaint);
        canvas.drawLine(plotLeft, plotTop, plotLeft, plotBottom, labelPaint);
        // Clipping here keeps the series lines, including the edge segments to plotLeft and
        // plotRight, inside the plot.
        canvas.clipRect(plotLeft, plotTop, plotRight, plotBottom);

        long average;
        double dy;
        float y;

        // The window runs from startKey - 1 (inclusive in subSet) up to one step past endKey
        // (exclusive). headSet(startBound) then holds the points before the window and
        // tailSet(endBound) the points after it.
        endBound.time = currentScale.shiftBy(currentScale.endKey, 1);
        startBound.time = currentScale.startKey - 1;
        latestValues = new HashMap<>();
        collectedValues = new ArrayList<>();
        // anchorTime is shared across series: the first series that has a point in the currentTime
        // bucket sets it.
        anchorTime = 0;
        DataPoint previousUnion = null;
        DataPoint nextUnion = null;

        // 遍历所有数据
        for (String key : seriesMap.keySet()) {
            Series list = seriesMap.get(key);

            if (!list.visible) continue;

            linePaint.setColor(list.color);
            pointPaint.setColor(list.color);

            // previousUnion and nextUnion stand for the nearest bucket just outside the window on
            // each side; they supply the lines into the plot edges.
            previousUnion = null;
            nextUnion = null;
            SortedSet<DataPoint> half = list.points.headSet(startBound);
            if (!half.isEmpty()) {
                previousUnion = half.last();
                average = 0;
                // Gathers the whole bucket of the last point before the window, using tailSet from
                // a probe at that bucket's normalized time. The starting value of 100000 lets the
                // hour-scale loop find the minimum; other scales take the bucket average.
                long unionTime = currentScale.normalize(previousUnion.time);
                previousUnion = new DataPoint(unionTime, 100000);
                half = half.tailSet(previousUnion);
                if (currentScale.equals(hourScale)) {
                    for (DataPoint point : half) {
                        previousUnion.value = Math.min(previousUnion.value, point.value);
                    }
                } else {
                    for (DataPoint point : half) {
                        average = average + point.value;
                    }
                    average = average / half.size();
                    previousUnion.time = unionTime;
                    previousUnion.value = average;
                }
            }
            half = list.points.tailSet(endBound);
            if (!half.isEmpty()) {
                nextUnion = half.first();
                average = 0;
                // The bucket of the first point after the window ends one step past its normalized
                // time, and headSet takes exactly that bucket. On hourScale the value is the
                // maximum, starting from 0; otherwise it is the average. In both cases time goes
                // back to the bucket start.
                long unionTime = currentScale.normalize(nextUnion.time);
                nextUnion = new DataPoint(currentScale.shiftBy(unionTime, 1), 0);
                half = half.headSet(nextUnion);
                if (currentScale.equals(hourScale)) {
                    for (DataPoint point : half) {
                        nextUnion.value = Math.max(nextUnion.value, point.value);
                    }
                    nextUnion.time = unionTime;
                } else {
                    for (DataPoint point : half) {
                        average = average + point.value;
                    }
                    average = average / half.size();
                    nextUnion.time = unionTime;
                    nextUnion.value = average;
                }
            }

            SortedSet<DataPoint> currentSet = list.points.subSet(startBound, endBound);
            seriesPath.reset();
            // With no points inside the window, a straight line joins the two neighbour buckets,
            // evaluated at plotLeft and plotRight. If either neighbour is missing, nothing is
            // drawn for this series.
            if (currentSet.isEmpty()) {
                if (null != previousUnion && null != nextUnion) {
                    float startY = computeStartY(previousUnion, currentScale.normalize(nextUnion.time), nextUnion.value);
                    float endY = computeEndY(nextUnion, currentScale.normalize(previousUnion.time), previousUnion.value);
                    seriesPath.moveTo(plotLeft, startY);
                    seriesPath.lineTo(plotRight, endY);
                    canvas.drawPath(seriesPath, linePaint);
                }
                continue;
            }

            // Points are grouped into buckets [currentStart, currentEnd) one scale step wide. A
            // point at or past currentEnd closes the open bucket and starts the next one with
            // itself.
            long currentStart = currentScale.normalize(currentSet.first().time);
            long currentEnd = currentScale.shiftBy(currentStart, 1);
            long sum = 0;
            long min = Long.MAX_VALUE;
            long max = 0;
            long sampleCount = 0;
            // Stays true until the path has its first point.
            boolean moveToPending = true;

            for (DataPoint point : currentSet) {
                if (currentStart == currentTime && anchorTime == 0) {
                    anchorTime = point.time;
                }
                if (point.time < currentEnd) {
                    max = Math.max(max, point.value);
                    min = Math.min(min, point.value);
                    // On hourScale every raw reading is drawn as a dot at its bucket's x. Readings
                    // in the currentTime bucket are also kept for the listener.
                    if (currentScale.equals(hourScale)) {
                        if (currentStart == currentTime) {
                            collectedValues.add(point.value);
                        }
                        x = (float)(currentScale.countUnitsBetween(currentScale.startKey, currentStart) * pixelsPerStep);
                        y = (float)(point.value * pixelsPerUnit);
                        canvas.drawPoint(plotLeft + x, plotBottom - y, pointPaint);
                    }
                    sum += point.value;
                    ++sampleCount;
                } else {
                    average = sum / sampleCount;
                    // The first bucket to close starts the path at plotLeft, at the height where
                    // the line from previousUnion meets the plot edge. That line aims at the
                    // bucket's max on hourScale and at its average otherwise.
                    if (null != previousUnion) {
                        y = computeStartY(previousUnion, currentStart, currentScale.equals(hourScale) ? max : average);
                        seriesPath.moveTo(plotLeft, y);
                        moveToPending = false;
                        previousUnion = null;
                    }
                    if (currentStart == currentTime) {
                        latestValues.put(key, average);
                    }
                    x = (float)(currentScale.countUnitsBetween(currentScale.startKey, currentStart) * pixelsPerStep);
                    dy = average * pixelsPerUnit;
                    float xS = plotLeft + x;
                    y = (float)(plotBottom - dy);
                    // On hourScale the path joins the previous bucket's minimum to this bucket's
                    // maximum and then moves to this bucket's minimum, so each segment runs from
                    // one bucket's low to the next bucket's high. On other scales a dot is drawn
                    // at the average and the averages are joined.
                    if (currentScale.equals(hourScale)) {
                        if (moveToPending) {
                            moveToPending = false;
                        } else {
                            dy = max * pixelsPerUnit;
                            float maxY = (float)(plotBottom - dy);
                            seriesPath.lineTo(xS, maxY);
                        }
                        dy = min * pixelsPerUnit;
                        float minY = (float)(plotBottom - dy);
                        seriesPath.moveTo(xS, minY);
                    } else {
                        canvas.drawPoint(xS, y, pointPaint);
                        if (moveToPending) {
                            seriesPath.moveTo(xS, y);
                            moveToPending = false;
                        } else {
                            seriesPath.lineTo(xS, y);
                        }
                    }
                    // The point that closed the previous bucket opens this one with a count of 1.
                    currentStart = currentScale.normalize(point.time);
                    currentEnd = currentScale.shiftBy(currentStart, 1);
                    sum = point.value;
                    max = point.value;
                    min = point.value;
                    if (currentScale.equals(hourScale)) {
                        if (currentStart == currentTime) {
                            collectedValues.add(point.value);
                        }
                        x = (float) (currentScale.countUnitsBetween(currentScale.startKey, currentStart) * pixelsPerStep);
                        y = (float) (point.value * pixelsPerUnit);
                        canvas.drawPoint(plotLeft + x, plotBottom - y, pointPaint);
                    }
                    sampleCount = 1;
                }
            }
            // The last bucket never meets a closing point, so it is finished here the same way; on
            // hourScale its dot sits at the max.
            average = sum / sampleCount;
            if (null != previousUnion) {
                y = computeStartY(previousUnion, currentStart, currentScale.equals(hourScale) ? max : average);
                seriesPath.moveTo(plotLeft, y);
                moveToPending = false;
                previousUnion = null;
            }
            x = (float)(currentScale.countUnitsBetween(currentScale.startKey, currentStart) * pixelsPerStep);
            dy = currentScale.equals(hourScale) ? max * pixelsPerUnit : average * pixelsPerUnit;
            float xS = plotLeft + x;
            y = (float)(plotBottom - dy);
            canvas.drawPoint(xS, y, pointPaint);

            // If no point set anchorTime, it falls back to this bucket's start.
            if (currentStart == currentTime) {
                if (anchorTime == 0) {
                    anchorTime = currentStart;
                }
                latestValues.put(key, average);
            }

            if (currentScale.equals(hourScale)) {
                if (!moveToPending) {
                    dy = max * pixelsPerUnit;
                    float maxY = (float)(plotBottom - dy);
                    seriesPath.lineTo(xS, maxY);
                }
                dy = min * pixelsPerUnit;
                float minY = (float)(plotBottom - dy);
                seriesPath.moveTo(xS, minY);
            } else{
                if (moveToPending) {
                    seriesPath.moveTo(xS, y);
                    moveToPending = false;
                } else {
                    seriesPath.lineTo(xS, y);
                }
            }
            // The path ends at plotRight on the line toward nextUnion, starting from the last
            // bucket's min on hourScale or its average otherwise.
            if (null != nextUnion) {
                x = plotRight;
                y = computeEndY(nextUnion, currentStart, currentScale.equals(hourScale) ? min : average);
                seriesPath.lineTo(x, y);
            }
            canvas.drawPath(seriesPath, linePaint);
        }

        // Runs after every draw and receives collections built fresh during that draw.
        if (null != pointsChangedListener) {
            pointsChangedListener.onPointsChanged(currentScale.formatLabel(getContext()), latestValues, collectedValues);
        }
    }

    /**
     * Linear interpolation giving the height at endBound.time on the line from
     * (theoreticalTimestamp, deltaValue) to the union bucket. alpha is the value gap in pixels,
     * beta the steps to the window end and theta the steps to the union. Example: deltaValue 100,
     * union value 150, beta 1 and theta 4 give 100 + 50 * 1/4 = 112.5 units above plotBottom.
     */
    public float computeEndY(DataPoint union, long theoreticalTimestamp, long deltaValue) {
        double alpha = (union.value - deltaValue) * pixelsPerUnit;
        double beta = currentScale.countUnitsBetween(theoreticalTimestamp, endBound.time) * pixelsPerStep;
        double theta = currentScale.countUnitsBetween(theoreticalTimestamp, currentScale.normalize(union.time)) * pixelsPerStep;
        double dy = alpha * beta / theta + deltaValue * pixelsPerUnit;
        return (float)(plotBottom - dy);
    }

    /**
     * The same interpolation at the left edge: the height at startKey on the line from the union
     * bucket before the window to (theoreticalTimestamp, deltaValue). Here beta counts steps from
     * startKey and theta counts steps from the union's bucket. Example: deltaValue 100, union
     * value 150, beta 1 and theta 3 give about 116.7.
     */
    private float computeStartY(DataPoint union, long theoreticalTimestamp, long deltaValue) {
        double alpha = (union.value - deltaValue) * pixelsPerUnit;
        double beta = currentScale.countUnitsBetween(currentScale.startKey, theoreticalTimestamp) * pixelsPerStep;
        double theta = currentScale.countUnitsBetween(currentScale.normalize(union.time), theoreticalTimestamp) * pixelsPerStep;
        double dy = alpha * beta / theta + deltaValue * pixelsPerUnit;
        return (float)(plotBottom - dy);
    }

    /**
     * Ordering uses only time, while equals also compares value. In a TreeSet, two readings with
     * the same time count as one and the later add is ignored, and a probe with any value can
     * bound a range query.
     */
    public static class DataPoint
            implements Comparable {
        public long time;
        public long value;

        public int compareTo(Object other) {
            return compareByTime((DataPoint)other);
        }

        public DataPoint(long time, long value) {
            this.time = time;
            this.value = value;
        }

        public int compareByTime(DataPoint other) {
            return time > other.time ? 1 : other.time == time ? 0 : -1;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof DataPoint))
                return false;
            return (this.time == ((DataPoint) obj).time) && (this.value == ((DataPoint) obj).value);
        }
    }

    /**
     * Clearing visible removes the series from the legend rows, the drawing and maxVisibleValue
     * without deleting it. onDraw reads points only through headSet, tailSet and subSet.
     */
    public static class Series {
        public int color = Color.GREEN;
        public SortedSet<DataPoint> points = new TreeSet();
        public boolean visible = true;
    }

    /**
     * Replaces the field defaults with resource dimensions in pixels; called at the end of the
     * constructor.
     */
    private void loadDimensions() {
        legendMarginTop = getContext().getResources().getDimension(R.dimen.chartview_legend_margin_top);
        legendMarginLeft = getContext().getResources().getDimension(R.dimen.chartview_legend_margin_left);
        legendIconWidth = getContext().getResources().getDimension(R.dimen.chartview_legend_icon_width);
        yAxisMarginTop = getContext().getResources().getDimension(R.dimen.chartview_yaxis_margin_top);
    }

    /**
     * Rotates the canvas about the text origin and rotates it back afterwards; an angle of 0 skips
     * both rotations.
     */
    protected void drawRotatedText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        if (angle != 0.0F) {
            canvas.rotate(angle, x, y);
        }
        canvas.drawText(text, x, y, paint);
        if (angle != 0.0F) {
            canvas.rotate(-angle, x, y);
        }
    }

    /**
     * Lower index is the finer scale here; recenters on anchorTime when the last draw
     * reported values, else on the current time.
     */
    public void zoomOut() {
        if (scaleIndex > 0) {
            --scaleIndex;
            currentScale = scales[this.scaleIndex];
            // anchorTime comes from the previous draw. When no series had a currentTime bucket,
            // the old currentTime is snapped to the new scale instead.
            if (latestValues.size() > 0) {
                currentTime = currentScale.normalize(anchorTime);
            } else {
                currentTime = currentScale.normalize(currentTime);
            }
            invalidateLater();
        }
    }

    /**
     * Steps toward the end of the array and does nothing at the last index. Recentering works as
     * in zoomOut.
     */
    public void zoomIn() {
        if (scaleIndex < scales.length - 1) {
            ++scaleIndex;
            currentScale = scales[scaleIndex];
            if (latestValues.size() > 0) {
                currentTime = currentScale.normalize(anchorTime);
            } else {
                currentTime = currentScale.normalize(currentTime);
            }
            invalidateLater();
        }
    }

    /**
     * The scale detector sees every event, but the gesture detector sees events only while no
     * pinch or second pointer is active. ACTION_UP resets the scroll mode and all accumulators, so
     * each new gesture picks its direction afresh.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        if (event.getActionIndex() > 0) {
            Log.i(tag, "ACTION_POINTER_DOWN");
            multiTouch = true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            scrollMode = ScrollMode.none;
            scrollAccumX = 0.0F;
            scrollAccumY = 0.0F;
            scaleAccum = 1.0;
            multiTouch = false;
        }
        if (scaling || multiTouch) {
            return true;
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * A down within 10 px of either plot edge returns false, so the gesture detector reports it
     * unhandled and this view gets no further events of that gesture.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        float eventX = e.getX();

        if (eventX < plotLeft + 10) {
            return false;
        }
        if (eventX > plotRight - 10) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) { }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Horizontal wins whenever the accumulated x distance reaches a whole step and the gesture
     * isn't locked vertical. The first direction taken locks the gesture until ACTION_UP. Example:
     * pixelsPerStep 30 and scrollAccumX 75 shift currentTime by 2 steps and keep the leftover 15
     * px.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrollAccumX += distanceX;
        scrollAccumY += distanceY;

        // This local unit hides the GlucoseUnit field inside this method. The int cast truncates
        // toward zero, so partial steps in either direction give 0.
        long unit = (int) (scrollAccumX / pixelsPerStep);
        boolean result = false;

        if ((scrollMode == ScrollMode.none || scrollMode == ScrollMode.horizontal) && unit != 0) {
            Log.i(tag, "onScroll unit=" + unit);
            long currentTime = currentScale.shiftBy(this.currentTime, (int) unit);
            if (0 == currentTime) {
                Log.e(tag, "onScroll() SHIT");
            }
            this.currentTime = currentTime;
            // Save the left over pixels to add on to later pixel movement
            scrollAccumX = (float) (scrollAccumX % pixelsPerStep);
            scrollMode = ScrollMode.horizontal;
            invalidateLater();
            result = true;
        } else {
            // A vertical step is a fifth of the plot height. On a 500 px plot, 100 px of upward
            // drag (positive distanceY) lowers yAxisMax by 100, and downward drag raises it. The
            // accumulator clears after each step.
            float step = ((plotBottom - plotTop) / 5f);
            unit = (int) (scrollAccumY / step);


            if (
                    (scrollMode == ScrollMode.none || scrollMode == ScrollMode.vertical) &&
                            (unit >= 1)) {
                yAxisMax -= 100;
                if (yAxisMax <= 200) {
                    yAxisMax = 200;
                }
                scrollMode = ScrollMode.vertical;
                scrollAccumY = 0;
                invalidateLater();
                result = true;
            } else if (
                    (scrollMode == ScrollMode.none || scrollMode == ScrollMode.vertical) &&
                            (unit <= -1)) {
                yAxisMax += 100;
                if (yAxisMax >= 600) {
                    yAxisMax = 600;
                }
                scrollMode = ScrollMode.vertical;
                scrollAccumY = 0;
                invalidateLater();
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onShowPress(MotionEvent e) { }


    public void setCurrentTimeFromGMT(long time) {
    }

    /**
     * Changes only the y-axis labels, since data and limits stay in mg/dL; it doesn't request a
     * redraw.
     */
    public void setType(GlucoseUnit unit) {
        this.unit = unit;
    }

    /**
     * Snaps the time to the current scale without requesting a redraw.
     */
    public void setCurrentTime(long time) {
        time = currentScale.normalize(time);
        if (0 == time) {
            Log.e(tag, "changeCurrentTime() SHIT");
        }
        currentTime = time;
    }

    /**
     * Direction a scroll gesture has locked to, until ACTION_UP.
     */
    enum ScrollMode {none, vertical, horizontal};

    ScrollMode scrollMode = ScrollMode.none;
    float scrollAccumX = 0;
    float scrollAccumY = 0;
    /**
     * Product of the pinch factors since the last zoom step.
     */
    double scaleAccum = 1;
    /**
     * Bound to the main looper, so posted redraws run on the UI thread.
     */
    private Handler handler;
    private GestureDetector gestureDetector;
    /**
     * The normalized start time, left unchanged after construction.
     */
    protected final long initialTime;
    protected long currentTime;
    private ScaleGestureDetector scaleDetector;
    private long anchorTime;
    /**
     * Target range in mg/dL, 180 and 90 by default.
     */
    int highLimit;
    int lowLimit;

    /**
     * setWillNotDraw(false) makes onDraw run. The view starts on the hour scale at the normalized
     * current time and builds the paints that onDraw relies on.
     */
    public ChartView(Context context) {
        super(context);
        setWillNotDraw(false);
        handler = new Handler(context.getMainLooper());

        Date date = new Date();

        currentTime = currentScale.normalize(Long.parseLong(timeFormat.format(date.getTime())));
        highLimit = 180;
        lowLimit = 90;
        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, this);
        initialTime = currentTime;
        Resources res = getResources();
        legendFontSize = (int) res.getDimension(R.dimen.chart_legend_font_size);
        unitFontSize = (int) res.getDimension(R.dimen.chart_unit_font_size);
        pointPaint = new Paint();
        pointPaint.setStrokeWidth(6);
        textPaint = new Paint();
        textPaint.setStrokeWidth(1);
        textPaint.setTextSize(unitFontSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(1.5f);
        linePaint.setStyle(Paint.Style.STROKE);

        loadDimensions();
    }

    /**
     * startLabel comes from the current scale's formatLabel. latestValues maps series names to
     * their currentTime bucket average, and bgsValues holds the raw hour-scale readings from that
     * bucket.
     */
    public interface PointsChangedListener {
        void onPointsChanged(String startLabel, Map<String, Long> latestValues, ArrayList<Long> bgsValues);
    }

    public enum GlucoseUnit {mgdl, mmoll}

    /**
     * Reusing a name replaces that series but keeps its place in the legend order, as
     * LinkedHashMap does. No redraw is triggered.
     */
    public void addSeries(String name, Series series) {
        synchronized (this.seriesMap) {
            this.seriesMap.put(name, series);
            return;
        }
    }

    /**
     * Spreading past 1.2x calls zoomOut and pinching below 0.8x calls zoomIn. The accumulator
     * resets after each step, so one long pinch can take several steps.
     */
    public boolean onScale(ScaleGestureDetector detector) {
        scaleAccum *= detector.getScaleFactor();
        if (scaleAccum >= 1.2d) {
            zoomOut();
            scaleAccum = 1.0d;
        } else if (scaleAccum <= 0.8d) {
            zoomIn();
            scaleAccum = 1.0d;
        }
        return true;
    }

    /**
     * Also resets the accumulator so leftovers from an earlier pinch don't count.
     */
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.d(tag, "onScaleBegin");
        scaling = true;
        scaleAccum = 1.0d;
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        this.scaling = false;
    }

    public PointsChangedListener getPointsChangedListener() {
        return pointsChangedListener;
    }

    public void setPointsChangedListener(PointsChangedListener pointsChangesListener) {
        this.pointsChangedListener = pointsChangesListener;
    }

    /**
     * Posts the invalidate to the main thread's handler, so it can be called from any thread.
     */
    public void invalidateLater() {
        handler.post(new InvalidateRunnable(this));
    }

    /**
     * Values in mg/dL; they take effect on the next draw.
     */
    public void setTargetRange(int highLimit, int lowLimit) {
        this.highLimit = highLimit;
        this.lowLimit = lowLimit;
    }

    /**
     * Uses the same window as onDraw for the current scale and time, and never returns less than
     * 200. It overwrites startBound and endBound, which onDraw sets again before use.
     */
    public long maxVisibleValue() {
        currentScale.buildCentered(currentTime);
        endBound.time = currentScale.shiftBy(currentScale.endKey, 1);
        startBound.time = currentScale.startKey - 1;

        long max = 200;
        for (String key : seriesMap.keySet()) {
            Series series = seriesMap.get(key);
            if (!series.visible) continue;
            SortedSet<DataPoint> set = series.points.subSet(startBound, endBound);
            for (DataPoint point : set) {
                max = Math.max(point.value, max);
            }
        }
        return max;
    }

    /**
     * No clamp here, unlike the 200..600 range enforced by onScroll.
     */
    public void setYaxisScale(int max) {
        yAxisMax = max;
    }
}
