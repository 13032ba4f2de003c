/*
 * Dialog click handler that only closes the dialog; the button id is ignored.
 */
package com.OBDELIN.android.PBGM;

import android.content.DialogInterface;

class EmailSetupDismissListener implements DialogInterface.OnClickListener {
    final PbgmActivity activity;

    EmailSetupDismissListener(PbgmActivity pba) {
        this.activity = pba;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
