/*
 * Dialog button listener that only dismisses the dialog it is attached to, whatever button was
 * pressed.
 */
package com.OBDELIN.android.PBGM;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final PbgmActivity.EmailSendTask task;

    DismissDialogListener(PbgmActivity.EmailSendTask t) {
        task = t;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        d.dismiss();
    }
}
