/*
 * Carries a chosen directory through ListenerList.dispatch, which calls onEvent once per
 * registered directory listener and passes each of them the same stored File.
 */
package com.OBDELIN.android.PBGM;

import java.io.File;

class DirChosenNotifier implements ListenerList.Listener<FileChooserDialog.OnDirectoryChosenListener> {
    final File file;
    final FileChooserDialog dialog;

    DirChosenNotifier(FileChooserDialog dialog, File file) {
        this.dialog = dialog;
        this.file = file;
    }

    @Override
    public void onEvent(FileChooserDialog.OnDirectoryChosenListener listener) {
        listener.onDirectoryChosen(file);
    }
}
