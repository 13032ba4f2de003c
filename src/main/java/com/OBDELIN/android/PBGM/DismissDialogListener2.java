package com.OBDELIN.android.PBGM;

import android.content.DialogInterface;

/**
 * Click listener that only closes the dialog. The activity reference is kept but never used.
 */
class DismissDialogListener2 implements DialogInterface.OnClickListener {
    final PbgmActivity activity;

    DismissDialogListener2(PbgmActivity pba) {
        this.activity = pba;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
