/*
 * Decides which entries the chooser lists, reading the chooser's mode and extension on every call;
 * unreadable entries are hidden in both modes.
 */
package com.OBDELIN.android.PBGM;

import java.io.File;
import java.io.FilenameFilter;

/* File Filter */
class VisibleFileFilter implements FilenameFilter {
    final FileChooserDialog dialog;

    VisibleFileFilter(FileChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean accept(File dir, String filename) {
        File sel = new File(dir, filename);
        boolean result = false;
        if (!sel.canRead()) {
            return false;
        }
        if (dialog.selectDirOnly) {
            result = sel.isDirectory();
        } else {
            // Show files with the wanted extension, and all directories
            boolean endsWith = (this.dialog.extension != null) ? filename.toLowerCase().endsWith(this.dialog.extension) : true;
            // The match is a plain suffix test on the lower-cased name: with extension "csv", both
            // "DATA.CSV" and "mycsv" pass.
            result = endsWith || sel.isDirectory();
        }
        return result;
    }
}
