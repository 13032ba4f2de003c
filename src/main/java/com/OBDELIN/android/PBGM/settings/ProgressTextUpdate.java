/*
 * UI-thread runnable that shows in-progress text on the data update page with background drawable
 * level 2.
 */
package com.OBDELIN.android.PBGM.settings;

class ProgressTextUpdate implements Runnable {
    final DataUpdatePage page;
    final String text;

    ProgressTextUpdate(DataUpdatePage page, String text) {
        this.page = page;
        this.text = text;
    }

    public void run() {
        page.statusLayout.getBackground().setLevel(2);
        page.statusText.setText(text);
    }
}
