/*
 * Listener handed to the log chooser by ExportLogClickListener; its handler body is empty, so
 * picking a file has no further effect here.
 */
package com.OBDELIN.android.PBGM.settings;

import com.OBDELIN.android.PBGM.FileChooserDialog;

import java.io.File;

class ExportCallback implements FileChooserDialog.OnFileChosenListener {
    final ExportLogClickListener parent;

    ExportCallback(ExportLogClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onFileChosen(File chosenFile) {

    }
}
