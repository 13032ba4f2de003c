/*
 * Touch handler that hides the soft keyboard for the contact page's activity and returns false, so
 * the touched view still handles the touch as usual.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.OBDELIN.android.PBGM.FileUtils;

class HideKeyboardTouchListener implements OnTouchListener {
    final DoctorContactPage owner;

    HideKeyboardTouchListener(DoctorContactPage owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        FileUtils.hideKeyboard(owner.activity);
        return false;
    }
}
