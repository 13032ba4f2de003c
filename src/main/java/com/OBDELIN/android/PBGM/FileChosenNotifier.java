/*
 * Passes a chosen file to the file listeners: ListenerList.dispatch calls onEvent once per
 * listener, each time with the same stored File.
 */
package com.OBDELIN.android.PBGM;

import java.io.File;

class FileChosenNotifier implements ListenerList.Listener<FileChooserDialog.OnFileChosenListener> {
    final FileChooserDialog dialog;
    final File file;

    FileChosenNotifier(FileChooserDialog dialog, File file) {
        this.dialog = dialog;
        this.file = file;
    }

    @Override
    public void onEvent(FileChooserDialog.OnFileChosenListener listener) {
        listener.onFileChosen(file);
    }
}
