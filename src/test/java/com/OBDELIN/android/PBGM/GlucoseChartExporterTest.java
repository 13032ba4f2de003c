/*
 * Stores test readings and exports them through GlucoseChartExporter.exportCsv into pbgm_tmp on
 * external storage. It checks the returned URIs, the CSV lines, and one JPEG chart for each time
 * scale and meal filter. A second test points external storage beneath a plain file, so the folder
 * cannot be made and the export must return an empty list.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlucoseChartExporterTest {

    @Test
    public void exportWritesTheCsvOfAllReadingsAndChartsAtSixScales() throws Exception {
        PbgmActivity main = AppDriver.start();
        HistoryReadings.store(main);
        File folder = new File(Environment.getExternalStorageDirectory(), "pbgm_tmp");
        folder.mkdirs();
        // A leftover file in the export folder, which the export must delete before writing.
        File stale = new File(folder, "stale.csv");
        stale.createNewFile();

        // The export stamp is 09:15 on day 3 of this month. File names use its yyyyMMdd followed
        // by _0915.
        String stamp = HistoryReadings.key(0, 3, "0915");
        String name = stamp.substring(0, 8) + "_0915";
        ArrayList<Uri> files = new GlucoseChartExporter(main).exportCsv(main, Long.parseLong(stamp), true);

        assertFalse(stale.exists());
        // One CSV plus 6 scales times 3 meal filters gives 19 URIs.
        assertEquals(19, files.size());
        assertEquals(new File(folder, name + "_data.csv").getPath(), files.get(0).getPath());
        List<String> csv = Files.readAllLines(new File(files.get(0).getPath()).toPath());
        // The oldest stored reading, day 27 of last month at 03:00, opens the date range.
        String first = HistoryReadings.key(1, 27, "0300");
        assertTrue(csv.contains("Date range," + date(first) + "~" + date(stamp)));
        int header = csv.indexOf("Date,Time,Glucose,Type");
        assertEquals("Glucose unit,mgdl", csv.get(header - 1));
        // Seven rows follow the header, one per stored reading, newest first. Day 2's 13:30
        // reading of 185 after lunch leads, and the 03:00 reading with no meal ends the list with
        // an empty type.
        assertEquals(7, csv.size() - header - 1);
        assertEquals(date(stamp).substring(0, 8) + "02,13:30,185,After lunch", csv.get(header + 1));
        assertEquals(date(first) + ",03:00,15,", csv.get(csv.size() - 1));

        // The images follow the CSV grouped by scale: Day before, Day after, Day ALL, then Week,
        // and so on.
        int i = 1;
        for (String unit : new String[] {"Day", "Week", "Month", "Quarter", "Half-year", "Year"}) {
            for (String meals : new String[] {"before", "after", "ALL"}) {
                File image = new File(files.get(i++).getPath());
                assertEquals(new File(folder, name + "_" + unit + "_" + meals + ".jpg"), image);
                byte[] jpeg = Files.readAllBytes(image.toPath());
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                assertEquals(768, bitmap.getWidth());
                assertEquals(1024, bitmap.getHeight());
            }
        }
    }

    @Test
    public void exportToStorageThatCannotBeWrittenExportsNothing() throws Exception {
        PbgmActivity main = AppDriver.start();
        HistoryReadings.store(main);
        // A regular file cannot contain a directory, so the sdcard path under it can never be
        // created.
        File notADir = File.createTempFile("storage", null);
        ShadowEnvironment.setExternalStorageDirectory(new File(notADir, "sdcard").toPath());
        assertTrue(new GlucoseChartExporter(main).exportCsv(main, 20240105093000L, true).isEmpty());
    }

    /**
     * Turns a yyyyMMdd... key into yyyy/MM/dd, the date form the CSV uses.
     */
    private static String date(String key) {
        return key.substring(0, 4) + "/" + key.substring(4, 6) + "/" + key.substring(6, 8);
    }
}
