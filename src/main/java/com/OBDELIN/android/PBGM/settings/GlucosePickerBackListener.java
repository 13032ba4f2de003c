/*
 * Click handler for the value picker's back button; each click calls goBack on the page passed to
 * the constructor.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.view.View.OnClickListener;

class GlucosePickerBackListener implements OnClickListener {
    final GlucoseValuePicker owner;

    GlucosePickerBackListener(GlucoseValuePicker owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.goBack();
    }
}
