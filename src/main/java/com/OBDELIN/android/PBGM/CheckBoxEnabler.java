/*
 * Acts only on changes of the compound button, so the target view keeps whatever enabled state it
 * had until the first toggle.
 */
package com.OBDELIN.android.PBGM;

import android.view.View;
import android.widget.CompoundButton;

//Enables the target view while the checkbox is checked
class CheckBoxEnabler implements CompoundButton.OnCheckedChangeListener {
    final LicenseActivity activity;
    final View targetView;

    CheckBoxEnabler(LicenseActivity activity, View targetView) {
        this.activity = activity;
        this.targetView = targetView;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
        this.targetView.setEnabled(checked);
    }

}
