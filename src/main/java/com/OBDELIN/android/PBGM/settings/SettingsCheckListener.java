/*
 * Copies the checkbox state into the static SignalDecoder.recording flag on each click, so the
 * flag changes as soon as the box is tapped.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.widget.CheckBox;

import com.OBDELIN.android.PBGM.SignalDecoder;

class SettingsCheckListener implements View.OnClickListener {
    final SettingsPage page;

    SettingsCheckListener(SettingsPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        CheckBox checkBox = (CheckBox) view;
        SignalDecoder.recording = checkBox.isChecked();
    }
}
