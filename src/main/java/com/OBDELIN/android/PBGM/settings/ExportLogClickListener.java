/*
 * Opens a file chooser on the pbgm_log folder under external storage when the export button is
 * tapped. It passes the ".csv" filter and registers an ExportCallback to receive the chosen file.
 */
package com.OBDELIN.android.PBGM.settings;

import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.OBDELIN.android.PBGM.FileChooserDialog;

import java.io.File;

class ExportLogClickListener implements View.OnClickListener {
    final SettingsPage page;

    ExportLogClickListener(SettingsPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        // The folder path is built on every tap from the current external storage root.
        File f = new File(Environment.getExternalStorageDirectory(), "pbgm_log");
        Log.i("MainActivity", f.getPath());
        FileChooserDialog dialog = new FileChooserDialog(page.activity, f, ".csv");
        // Add listener for OnFileChosenListener
        dialog.addOnFileChosenListener(new ExportCallback(this));
        dialog.show();
    }
}
