/*
 * Checks the registration form and, when it is valid, passes the new account and password to the
 * upload page, which adds the user using the same dialog.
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
 * Handles the register dialog: the cancel button closes it and leaves the page, any other view
 * tries to add a user.
 */
class RegisterDialogListener implements View.OnClickListener {
	final EditText passwordField;
	final Button cancelButton;
	final AlertDialog dialog;
	final EditText usernameField;
	final EditText confirmPasswordField;
	final ServerUploadPage page;

	RegisterDialogListener(ServerUploadPage syncPage, EditText passwordField, Button cancelButton, AlertDialog dialog,
            EditText usernameField, EditText confirmPasswordField) {
		this.page = syncPage;
		this.passwordField = passwordField;
		this.cancelButton = cancelButton;
		this.dialog = dialog;
		this.usernameField = usernameField;
		this.confirmPasswordField = confirmPasswordField;
	}

	@Override
	public void onClick(View target) {
		InputMethodManager imm = (InputMethodManager) page.contentView
				.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before any branch runs, using the password field's window token.
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		if (target == cancelButton) {
			dialog.dismiss();
			page.goBack();
		} else {
			String user = usernameField.getText().toString();
			String password = passwordField.getText().toString();
			String repassword = confirmPasswordField.getText().toString();
			// Blank fields are checked before the match, so an empty confirmation reports the
			// blank error rather than a mismatch; the dialog stays open in both error cases.
			if (user.length() == 0 || password.length() == 0
					|| repassword.length() == 0) {
				page.showMessageRes(R.string.str_field_blank_error);
			} else if (!password.equals(repassword)) {
				page.showMessageRes(R.string.str_repassword_fail);
			} else {
				// Both values are set on the page before runAddUser is called.
				page.account = user;
				page.password = password;
				page.runAddUser(dialog);
			}
		}
	}
}
