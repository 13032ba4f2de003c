/*
 * Static helpers for file, network, keyboard and glucose-unit work, plus a background writer of
 * debug recordings. Producers queue CsvEntry items on RecordingThread, which writes each one as a
 * CSV file in the AppPrefs log folder. flushRecordings later packs those .csv files into the
 * AppPrefs zip, and deleteFiles removes them by name. Byte copying in the file and zip helpers
 * goes through copy.
 */
package com.OBDELIN.android.PBGM;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File, network, keyboard and unit helpers shared by the screens, and the writer of the debug
 * recordings that SignalDecoder keeps in the log folder.
 */
public class FileUtils {

    /**
     * Writes the queued recordings as CSV files into the log folder, one after another.
     */
    public static class RecordingThread extends Thread {

        /**
         * One recording: samples is the first CSV column and filtered, when not null, the second;
         * fileName is taken inside the log folder.
         */
        public static class CsvEntry {
            public String fileName;
            public short[] samples;
            public short[] filtered;
        }

        /**
         * Producers must add under synchronized(queue), as LinkedList is not thread-safe, and may
         * notify monitor to cut the 500 ms wait short.
         */
        public final LinkedList<CsvEntry> queue = new LinkedList<CsvEntry>();
        public final Object monitor = new Object();

        @Override
        public void run() {
            // An interrupt during the wait returns at once; one during a write is seen at the next
            // loop check.
            while (!isInterrupted()) {
                CsvEntry entry;
                synchronized (queue) {
                    entry = queue.poll();
                }
                if (entry == null) {
                    synchronized (monitor) {
                        try {
                            monitor.wait(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    continue;
                }
                // A failed write is logged and its entry dropped, and the loop carries on with the
                // next entry.
                try {
                    writeCsv(entry);
                } catch (IOException e) {
                    AppLog.error("RecordingThread", "write failed: " + entry.fileName);
                }
            }
        }

        private static void writeCsv(CsvEntry entry) throws IOException {
            File dir = AppPrefs.getLogDir();
            dir.mkdirs();
            // Opening the file can throw an IOException; later write errors are kept inside the
            // PrintWriter, not thrown.
            PrintWriter out = new PrintWriter(new File(dir, entry.fileName));
            try {
                for (int i = 0; i < entry.samples.length; i++) {
                    out.print(entry.samples[i]);
                    if (entry.filtered != null) {
                        out.print(',');
                        out.print(entry.filtered[i]);
                    }
                    out.println();
                }
            } finally {
                out.close();
            }
        }
    }

    /** Packs the recordings of the log folder into its zip file. */
    public static void flushRecordings() {
        File dir = AppPrefs.getLogDir();
        // A null listing (no such folder, or an I/O error) means no zip is written.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(AppPrefs.getLogZipFile(dir)));
            try {
                for (File file : files) {
                    // Only regular .csv files are packed, each under its bare name.
                    if (file.isFile() && file.getName().endsWith(".csv")) {
                        zip.putNextEntry(new ZipEntry(file.getName()));
                        try (InputStream in = new FileInputStream(file)) {
                            copy(in, zip);
                        }
                        zip.closeEntry();
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            AppLog.error("FileUtils", "zip failed: " + e);
        }
    }

    /** Deletes the named recordings from the log folder. */
    public static void deleteFiles(List<String> names) {
        File dir = AppPrefs.getLogDir();
        // A missing file or a failed delete is passed over silently.
        for (String name : names) {
            new File(dir, name).delete();
        }
    }

    /** Deletes everything inside dir, and dir itself when deleteDir is set. */
    public static void clearDirectory(File dir, boolean deleteDir) {
        // Works depth first, so subfolders are emptied before their parent; a null listing skips
        // straight to the optional delete, and failed deletes are ignored.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDirectory(file, true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteDir) {
            dir.delete();
        }
    }

    public static boolean copyDir(File src, File dst) {
        File[] files = src.listFiles();
        if (files == null || !(dst.isDirectory() || dst.mkdirs())) {
            return false;
        }
        try {
            // Stops at the first failure, keeping what was copied so far; existing targets are
            // overwritten.
            for (File file : files) {
                File target = new File(dst, file.getName());
                if (file.isDirectory()) {
                    if (!copyDir(file, target)) {
                        return false;
                    }
                } else {
                    try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
                        copy(in, out);
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static boolean unzip(File zipFile, File dir) {
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File target = new File(dir, entry.getName());
                    // The added separator stops a sibling like logs2 from passing as inside logs;
                    // entries that resolve outside dir, e.g. ../x, are skipped.
                    if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        target.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(target)) {
                            // copy stops at the end of the current entry, which ZipInputStream
                            // reports as end of stream.
                            copy(zip, out);
                        }
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** mg/dL to mmol/L, rounded to one decimal. */
    public static float mgdlToMmol(int mgdl) {
        // mgdl * 10 is integer arithmetic before the float divide; e.g. 100 gives 1000 / 18 =
        // 55.56, rounded to 56, then 5.6.
        return Math.round(mgdl * 10 / 18f) / 10f;
    }

    public static int toMgdl(float mmol) {
        // Not the exact inverse of mgdlToMmol: 5.6 gives 100.8, rounded to 101, not the 100 it
        // came from.
        return Math.round(mmol * 18f);
    }

    /** Copies the rest of in to out; the caller closes both. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
