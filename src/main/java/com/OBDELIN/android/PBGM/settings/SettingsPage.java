/*
 * Settings screen with a back button, a checkbox that toggles signal recording and a button that
 * exports logs. setupViews shows the current static recording flag in the checkbox and attaches
 * the three listeners. onResume2 calls refresh, and onPause2 clears the activity's sync session.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import android.support.v4.view.ViewPager;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.SignalDecoder;
import com.OBDELIN.android.SmartPBGM.R;

public class SettingsPage extends BasePage {

    public SettingsPage(PbgmActivity activity, ViewPager pager, int pageId, int backPageId) {
        super(activity, pager, pageId, backPageId);

        setupViews();
    }



    public void setupViews(){

        // Set listener
        View btnBack = contentView.findViewById(R.id.btnBack);
        if(btnBack!=null) btnBack.setOnClickListener(new SettingsBackListener(this));

        // Set record log checkbox
        final CheckBox checkBox = (CheckBox)contentView.findViewById(R.id.checkBox);
        // The initial state comes from the static flag, so the box matches whatever value the
        // decoder already holds.
        checkBox.setChecked(SignalDecoder.recording);
        checkBox.setOnClickListener(new SettingsCheckListener(this));

        // Set listener
        Button button = (Button)contentView.findViewById(R.id.button);
        button.setOnClickListener(new ExportLogClickListener(this));
    }

    @Override
    public void onResume2() {
        refresh();
    }

    @Override
    public void onPause2() {
        activity.setSyncSession(null);
    }

}
