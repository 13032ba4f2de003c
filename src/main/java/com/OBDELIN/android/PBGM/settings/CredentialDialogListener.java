/*
 * Validates the login dialog and passes the entered account and password to the upload page, which
 * runs the login with that same dialog.
 */
package com.OBDELIN.android.PBGM.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.OBDELIN.android.SmartPBGM.R;

/**
 * Handles both buttons of the login dialog: the register button closes it and shows info, any other
 * clicked view attempts a login.
 */
class CredentialDialogListener implements View.OnClickListener {
	final EditText passwordField;
	final Button registerButton;
	final AlertDialog dialog;
	final EditText usernameField;
	final ServerUploadPage page;

	CredentialDialogListener(ServerUploadPage syncPage, EditText passwordField, Button registerButton, AlertDialog dialog,
            EditText usernameField) {
		this.page = syncPage;
		this.passwordField = passwordField;
		this.registerButton = registerButton;
		this.dialog = dialog;
		this.usernameField = usernameField;
	}

	@Override
	public void onClick(View target) {
		InputMethodManager imm = (InputMethodManager) page.contentView
				.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before either branch runs.
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		if (target == registerButton) {
			dialog.dismiss();
			page.showSimpleInfoDialog();
		} else {
			String account = usernameField.getText().toString();
			String password = passwordField.getText().toString();
			// A blank field shows an error and leaves the dialog open so the user can correct it;
			// nothing is stored on the page.
			if (account.isEmpty() || password.isEmpty()) {
				page.showMessageRes(R.string.str_field_blank_error);
			} else {
				// Both values are written to the page before runLogin, which is given the dialog
				// rather than having it dismissed here.
				page.account = account;
				page.password = password;
				page.runLogin(dialog);
			}
		}
	}
}
