/*
 * Handles the chooser's select-directory button: it logs the current directory's path under the
 * chooser's tag and passes that directory to the directory-chosen listeners.
 */
package com.OBDELIN.android.PBGM;

import android.content.DialogInterface;
import android.util.Log;

class SelectDirListener implements DialogInterface.OnClickListener {
    final FileChooserDialog dialog;

    SelectDirListener(FileChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d(this.dialog.tag, this.dialog.currentDir.getPath());
        this.dialog.notifyDirChosen(this.dialog.currentDir);
    }
}
