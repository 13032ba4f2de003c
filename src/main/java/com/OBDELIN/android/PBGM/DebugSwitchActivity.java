/*
 * Shows a preference screen built from the debug_switch_activity XML resource, whose switches are
 * edited like any other preferences.
 */
package com.OBDELIN.android.PBGM;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.OBDELIN.android.SmartPBGM.R;

public class DebugSwitchActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.debug_switch_activity);
    }
}
