/*
 * Click handler for the doctor list's back button; each click calls goBack on the page passed to
 * the constructor.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.view.View.OnClickListener;

class DoctorListBackListener implements OnClickListener {
    final DoctorListPage owner;

    DoctorListBackListener(DoctorListPage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.goBack();
    }
}
