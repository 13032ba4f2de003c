/*
 * Click handler for the doctor contact page's back button; each click calls goBack on the page
 * passed to the constructor.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.view.View.OnClickListener;

class DoctorContactBackListener implements OnClickListener {
    final DoctorContactPage owner;

    DoctorContactBackListener(DoctorContactPage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.goBack();
    }
}
