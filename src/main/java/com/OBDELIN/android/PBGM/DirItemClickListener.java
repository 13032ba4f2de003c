/*
 * Handles a tap on a list entry by resolving its name against the chooser's current directory: a
 * directory closes this dialog and reopens the chooser one level down, and any other entry goes to
 * the file-chosen listeners.
 */
package com.OBDELIN.android.PBGM;

import android.content.DialogInterface;

import java.io.File;

class DirItemClickListener implements DialogInterface.OnClickListener {

    final FileChooserDialog dialog;

    DirItemClickListener(FileChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String filename = this.dialog.items[which];
        File file = this.dialog.resolveFile(filename);
        if (file.isDirectory()) {
            this.dialog.setCurrentDir(file);
            dialog.cancel();
            dialog.dismiss();
            this.dialog.show();
        } else {
            this.dialog.notifyFileChosen(file);
        }
    }

}
