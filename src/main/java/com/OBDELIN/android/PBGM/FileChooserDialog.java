/*
 * Lets the user browse the file system in a list dialog and pick a file or, in directory mode, the
 * current directory. setCurrentDir lists a directory through VisibleFileFilter into items, and
 * createDialog shows them with a DirItemClickListener plus, in directory mode, a SelectDirListener
 * button. Those listeners call back into resolveFile, setCurrentDir, show and the notify methods,
 * which pass the chosen File to listeners through ListenerList.
 */
package com.OBDELIN.android.PBGM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileChooserDialog {

    public interface OnFileChosenListener {

        void onFileChosen(File chosenFile);
    }

    public interface OnDirectoryChosenListener {
        void onDirectoryChosen(File chosenDir);
    }

    boolean selectDirOnly;
    File currentDir;
    /**
     * Stored lower-cased, or null for no filtering, so the filter can compare it with lower-cased
     * names.
     */
    String extension;
    final String tag = getClass().getName();
    private final Activity activity;
    /**
     * Entry names in the order File.list returned them, which Java leaves unspecified; taps are
     * resolved by position in this array.
     */
    String[] items;
    private ListenerList<OnFileChosenListener> fileListeners = new ListenerList<>();
    private ListenerList<OnDirectoryChosenListener> dirListeners = new ListenerList<>();

    public FileChooserDialog(Activity activity, File currentDir, String extension) {
        this.activity = activity;
        // The extension must be set before the first listing, because the filter reads it while
        // setCurrentDir runs.
        setExtension(extension);
        setCurrentDir(!currentDir.exists() ? Environment.getExternalStorageDirectory() : currentDir);
    }

    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(this.currentDir.getPath());

        if (selectDirOnly) {
            builder.setPositiveButton("Select directory", new SelectDirListener(this));
        }
        builder.setItems(this.items, new DirItemClickListener(this));
        return builder.show();
    }

    public void addOnFileChosenListener(OnFileChosenListener listener) {
        fileListeners.add(listener);
    }

    public void addOnDirectoryChosenListener(OnDirectoryChosenListener listener) {
        dirListeners.add(listener);
    }

    public void show() {
        createDialog().show();
    }

    void notifyFileChosen(File file) {
        fileListeners.dispatch(new FileChosenNotifier(this, file));
    }

    void notifyDirChosen(File file) {
        dirListeners.dispatch(new DirChosenNotifier(this, file));
    }

    /**
     * Final because the constructor calls it. A missing directory or a null result from list
     * leaves items empty.
     */
    final void setCurrentDir(File newDir) {
        this.currentDir = newDir;
        List<String> dirs = new ArrayList<String>();

        if (newDir.exists()) {
            String[] content = newDir.list(new VisibleFileFilter(this));
            if (content != null) {
                for (String file : content) {
                    dirs.add(file);
                }
            }
        }

        items = dirs.toArray(new String[] {});
    }

    File resolveFile(String filename) {
        return new File(currentDir, filename);
    }

    private void setExtension(String extension) {
        this.extension = (extension == null) ? null : extension.toLowerCase();
    }
}
