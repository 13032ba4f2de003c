/*
 * Click handler for the erase page's back button; each click calls goBack on the page passed to
 * the constructor.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.view.View.OnClickListener;

class EraseDatabaseBackListener implements OnClickListener {
    final EraseDatabasePage owner;

    EraseDatabaseBackListener(EraseDatabasePage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.goBack();
    }
}
