package com.OBDELIN.android.PBGM;

import android.content.DialogInterface;

/**
 * Closes the clicked dialog. The stored task reference is not used.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
    final PbgmActivity.EmailSendTask dialog;

    DismissDialogListener(PbgmActivity.EmailSendTask d) {
        dialog = d;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        d.dismiss();
    }
}
