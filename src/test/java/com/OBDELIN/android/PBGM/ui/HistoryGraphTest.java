/*
 * Opens the first history row of stored readings in a Robolectric-run activity and works its
 * ChartView the way a user would: meal buttons, pinches and drags, checking the date label, the
 * reading lines and the limit band after each. The helpers share the page, the chart and an event
 * clock. touch sends each MotionEvent 20 ms after the last, pinch chains touches into a two-finger
 * gesture and reads the scale after each move, and draw idles the main looper around a software
 * draw so label text is current when read.
 */
package com.OBDELIN.android.PBGM.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.AppDriver;
import com.OBDELIN.android.PBGM.HistoryReadings;
import com.OBDELIN.android.SmartPBGM.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryGraphTest {
    private View page;
    private ChartView chart;
    /**
     * Only the event time advances; down time stays 0 for every event.
     */
    private long eventTime;

    @Test
    public void graphShowsTheChosenMealsAtTheCursorThroughTheScales() {
        com.OBDELIN.android.PBGM.PbgmActivity main = AppDriver.start();
        HistoryReadings.store(main);
        page = HistoryReadings.openHistoryRow(main, 0).getContentView();
        // The cast assumes the chart is the first child of chart_layout.
        chart = (ChartView) ((ViewGroup) page.findViewById(R.id.chart_layout)).getChildAt(0);

        // opens on the hour of the last reading, with all readings
        String day2 = HistoryReadings.key(0, 2, "0000");
        draw();
        // The year and month come from the first six characters of the key, while the day is fixed
        // at 02, e.g. "yyyy/MM/02 13:00-14:00     13:30 (Hour)".
        assertEquals(day2.substring(0, 4) + "/" + day2.substring(4, 6) + "/02 13:00-14:00     13:30 (Hour)",
                text(R.id.textDate));
        assertEquals("All readings: 185", text(R.id.textLine1));
        assertBand(180, 70);

        // Each meal filter sets its own band: all readings 180/70, before meal 130/70 with no
        // reading shown at the cursor, after meal 180/90.
        page.findViewById(R.id.btn_before_meal).performClick();
        draw();
        assertEquals("", text(R.id.textLine1) + text(R.id.textLine2));
        assertBand(130, 70);
        page.findViewById(R.id.btn_after_meal).performClick();
        draw();
        assertEquals("After lunch: 185", text(R.id.textLine1));
        assertBand(180, 90);
        // No draw follows here because the pinch below draws after each move; its check then
        // expects the All readings line back.
        page.findViewById(R.id.btn_mixed_meal).performClick();

        // pinching in once shows the day around 13:00; dragging right by an hour moves the cursor to 12:00
        float x = chart.getWidth() / 2f, y = chart.getHeight() / 2f;
        // Three spans give two moves, and the first of them is not recorded, so exactly one scale
        // is returned.
        assertEquals(Arrays.asList("Day"), pinch(x, y, 3000, 2900, 2200));
        assertEquals("All readings: 185", text(R.id.textLine1));
        // The drag covers one and a half steps, after which the reading at the cursor is expected
        // to change from 185 to 250.
        float step = (float) chart.pixelsPerStep;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + step * 1.5f, y);
        touch(MotionEvent.ACTION_UP, x + step * 1.5f, y);
        draw();
        assertEquals("All readings: 250", text(R.id.textLine1));

        // pinching in steps out through the scales, spreading steps back in
        assertEquals(Arrays.asList("Week", "Month", "Quarter", "Year", "Quarter", "Month", "Week", "Day", "Hour"),
                pinch(x, y, 3000, 2900, 2200, 1650, 1240, 930, 1240, 1650, 2200, 2900, 3900));

        // dragging down by a fifth of the plot raises the value axis from 200 to 300
        assertEquals(200, (chart.plotBottom - chart.plotTop) / chart.pixelsPerUnit, 0.01);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y + (chart.plotBottom - chart.plotTop) / 5f + 20);
        touch(MotionEvent.ACTION_UP, x, y + (chart.plotBottom - chart.plotTop) / 5f + 20);
        draw();
        // Units shown equal the plot height divided by pixelsPerUnit, so the same pixels now cover
        // 300 units.
        assertEquals(300, (chart.plotBottom - chart.plotTop) / chart.pixelsPerUnit, 0.01);
    }

    private void draw() {
        // Idling first runs work posted by clicks and touches. Idling after the draw runs anything
        // the draw posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Bitmap.createBitmap throws if the chart has not been laid out to a non-zero size.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers from spans[0] through the other spans; returns the scale unit after each step. */
    private ArrayList<String> pinch(float x, float y, float... spans) {
        ArrayList<String> units = new ArrayList<String>();
        touch(MotionEvent.ACTION_DOWN, x - spans[0] / 2, y);
        // The pointer index 1 is packed into the action, naming the second finger as the one going
        // down; both pointers are reported.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x - spans[0] / 2, y, x + spans[0] / 2, y);
        for (int i = 1; i < spans.length; i++) {
            touch(MotionEvent.ACTION_MOVE, x - spans[i] / 2, y, x + spans[i] / 2, y);
            draw();
            String label = text(R.id.textDate);
            // the first move only starts the gesture
            if (i > 1) units.add(label.substring(label.lastIndexOf('(') + 1, label.length() - 1));
        }
        float last = spans[spans.length - 1] / 2;
        // The second finger lifts first, then ACTION_UP carries only the remaining finger.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - last, y, x + last, y);
        touch(MotionEvent.ACTION_UP, x - last, y);
        return units;
    }

    private void assertBand(int high, int low) {
        assertEquals(high, chart.highLimit);
        assertEquals(low, chart.lowLimit);
    }

    private void touch(int action, float... xy) {
        // Coordinates come in x,y pairs; an odd trailing value is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids equal indexes, so the pointer index packed into POINTER_DOWN and POINTER_UP
            // actions names the same finger.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        eventTime += 20;
        // The arguments after the coordinates are meta state, button state, x and y precision 1,
        // device 0 and edge flags 0, then source touchscreen and flags 0.
        MotionEvent event = MotionEvent.obtain(0, eventTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        chart.dispatchTouchEvent(event);
        // The event goes back to MotionEvent's pool, so it is not touched after dispatch.
        event.recycle();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
