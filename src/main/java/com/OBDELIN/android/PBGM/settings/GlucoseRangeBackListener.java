/*
 * Click handler for the range page's back button; each click calls goBack on the page passed to
 * the constructor.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.view.View.OnClickListener;

class GlucoseRangeBackListener implements OnClickListener {
    final GlucoseRangePage owner;

    GlucoseRangeBackListener(GlucoseRangePage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.goBack();
    }
}
