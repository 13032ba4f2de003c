/*
 * Edits and stores one doctor's contact record, and starts a call, a mail or a glucose-history
 * export from it. setUpViews loads the five text fields from the preference named by prefKey,
 * split on ",@,", and onPause2 writes them back joined the same way, so the field order hospital,
 * doctor name, tel, mobile, email is the storage format. onClick reads the current field text to
 * build call or mail intents. The glucose button saves first and then runs SendMailTask, which
 * builds a mail with a CSV export attached and opens a chooser while a progress dialog covers the
 * page.
 */
package com.OBDELIN.android.PBGM.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.OBDELIN.android.PBGM.AppPrefs;
import com.OBDELIN.android.PBGM.GlucoseChartExporter;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.SmartPBGM.R;

import android.support.v4.view.ViewPager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DoctorContactPage extends BasePage implements
        OnClickListener, OnEditorActionListener, PbgmActivity.ActivityResultListener {

    private EditText hospitalEdit, doctorNameEdit, telEdit, mobileEdit,
            emailEdit;

    private View callTelButton, callMobButton, sendMailButton,
            sendGlucoseButton;

    /**
     * Preference key that holds this page's record; DoctorListPage passes one key per doctor slot.
     */
    String prefKey;

    public DoctorContactPage(PbgmActivity act, ViewPager pager, int pageId,
                             int parent, String prefKey) {
        super(act, pager, pageId, parent);
        // A null or empty key only calls goBack and leaves the fields unset, because there is no
        // record to load or save.
        if (prefKey != null && prefKey.length() >= 1) {
            this.prefKey = prefKey;
            setUpViews();
        } else {
            goBack();
        }

    }

    @Override
    public void onPause2() {
        // The order here must match the views array in setUpViews, because loading maps the split
        // parts to fields by position.
        String[] values = new String[] { hospitalEdit.getText().toString(),
                doctorNameEdit.getText().toString(),
                telEdit.getText().toString(),
                mobileEdit.getText().toString(),
                emailEdit.getText().toString() };

        String toPut = AppPrefs.joinStrings(values, ",@,");
        // commit writes synchronously, so the record is stored before any call or mail activity
        // started right after this comes to the front.
        activity.getPrefs().edit().putString(prefKey, toPut).commit();
    }

    private void setUpViews() {

        // Runs first, so every non-EditText view in the content tree hides the keyboard when
        // touched.
        attachTouchListeners(getContentView());

        // Get the back button
        View btnBack = getContentView().findViewById(R.id.btnBack);

        if (btnBack != null) {
            // A handler is attached only when the layout has a back button.
            btnBack.setOnClickListener(new DoctorContactBackListener(this));
        }

        hospitalEdit = (EditText) getContentView().findViewById(
                R.id.EdHospital);
        doctorNameEdit = (EditText) getContentView().findViewById(
                R.id.edDrName);
        telEdit = (EditText) getContentView().findViewById(R.id.edTelNumber);
        mobileEdit = (EditText) getContentView().findViewById(
                R.id.edMobileNumber);
        emailEdit = (EditText) getContentView().findViewById(R.id.edEmail);

        callTelButton = getContentView().findViewById(R.id.btnCallTel);
        callMobButton = getContentView().findViewById(R.id.btnCallMob);
        sendMailButton = getContentView().findViewById(R.id.btnSendMail);
        sendGlucoseButton = getContentView().findViewById(
                R.id.btnSendGlucoseInfo);

        // The index in this array is the position in the stored string: 0 hospital, 1 doctor name,
        // 2 tel, 3 mobile, 4 email. DoctorListPage reads index 1 as the name.
        TextView[] views = new TextView[] { hospitalEdit, doctorNameEdit,
                telEdit, mobileEdit, emailEdit };

        // Load values
        SharedPreferences prefs = activity.getPrefs();
        // With no stored value the default "" splits into one empty element, so the loop below
        // still runs once and sets the hospital field to empty. At most five parts are taken; a
        // separator typed inside a field leaves the rest of the string in the last one.
        String pref = prefs.getString(prefKey, "");
        // The limit equals the field count, so values.length is 1 to 5 and views[i] below stays in
        // bounds. For example, "A,@,B" gives two parts and fills only the first two fields.
        String[] values = pref.split(",@,", views.length);

        // Clearing comes first because fewer parts than fields fill only the leading views, and
        // the rest must not keep old text.
        for (TextView view : views) {
            view.setText("");
        }

        if (values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                views[i].setText(values[i]);
            }
        }

        // Email field needs an event handler attached
        emailEdit.setOnEditorActionListener(this);

        callTelButton.setOnClickListener(this);
        callMobButton.setOnClickListener(this);
        sendMailButton.setOnClickListener(this);
        sendGlucoseButton.setOnClickListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {

        // Both call buttons share one path; only the field the number comes from differs.
        if (v.equals(callTelButton) || v.equals(callMobButton)) {
            String number = "";
            if (v.equals(callTelButton)) {
                number = telEdit.getText().toString();
            } else {
                number = mobileEdit.getText().toString();
            }

            // An empty field starts nothing, so a blank number makes the button do nothing.
            if (number != null && !number.isEmpty()) {
                // ACTION_CALL places the call directly instead of opening the dialer, and the
                // platform requires the call-phone permission for it. Without that permission
                // startActivity throws a SecurityException, which the catch below logs.
                Intent intent = new Intent(Intent.ACTION_CALL);
                Uri uri = Uri.parse("tel:" + number);
                intent.setData(uri);
                try {
                    // Registers this page with the activity before each launch; the onResult
                    // callbacks at the end of this class have empty bodies.
                    activity.setActivityResultListener(this);
                    activity.startActivity(intent);
                } catch (RuntimeException ex) {
                    // A missing handler app or a permission error both arrive here as a
                    // RuntimeException and are only logged.
                    ex.printStackTrace();
                }
            }
        } else if (v.equals(sendMailButton)) {
            // Saves the fields first, so text typed since the last pause is stored before the mail
            // app comes to the front.
            onPause2();
            String email = emailEdit.getText().toString();
            if (email != null && !email.isEmpty()) {

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // fromParts puts the address in the scheme-specific part, which gives a mailto URI
                // with no subject or body.
                Uri uri = Uri.fromParts("mailto", email, null);
                intent.setData(uri);
                try {
                    activity.setActivityResultListener(this);
                    // The chooser lets the user pick the mail app on each send.
                    activity.startActivity(Intent.createChooser(intent,
                            "Send mail"));
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        } else if (v.equals(sendGlucoseButton)) {
            // Saves the fields the same way as for plain mail; the export then runs in the
            // background.
            onPause2();

            String email = emailEdit.getText().toString();
            if (email != null && !email.isEmpty()) {
                SendMailTask task = new SendMailTask();
                // The String[] is passed as the whole Object... array, so doInBackground receives
                // a String[] at runtime and its cast works. Separate arguments would arrive as an
                // Object[] and the cast would fail.
                task.execute(new String[] { email });
            }

        }

    }

    /**
     * Background job for the glucose mail: the dialog is shown on the UI thread, the export and
     * intent building run off it, and the dialog is cancelled afterwards.
     */
    private class SendMailTask extends AsyncTask<Object, Void, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(Object... args) {
            return buildAndSendMail((String[]) args);
        }

        protected void onPostExecute(Boolean result) {
            dismissProgress(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            // Not cancelable, so the back key cannot dismiss the dialog while the export runs.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        /**
         * Builds one mail with CSV attachments for the given recipients and opens a chooser. It
         * returns true once the export and the intent building finish; a chooser that fails to
         * start is only logged.
         */
        protected Boolean buildAndSendMail(String... recipients) {
            GlucoseChartExporter exporter = new GlucoseChartExporter(activity);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDate = new Date();
            // A 14-digit yyyyMMddHHmmss number, which fits in a long and reaches exportCsv through
            // Long.parseLong.
            String dateStr = formatter.format(curDate);

            Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // The message/rfc822 type steers the chooser toward mail apps.
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, recipients);

            SimpleDateFormat dateFormatter = new SimpleDateFormat(
                    "yyyyMMdd_HHmm");

            String personalInfo = activity.getPrefs().getString(
                    "personal_info_textview_pref", "");
            // Reads the personal-info record, which uses the same ",@," format as doctor records;
            // only its first two parts feed the name.
            String[] parts = personalInfo.split(",@,");
            String patientName = "";

            if (parts.length > 0) {
                for (int i = 0; i < parts.length; i++) {
                    // Stops after indices 0 and 1. For example, parts A, B, C give "A B " with a
                    // trailing space. Empty parts are skipped, so ",@,B" gives "B ".
                    if (i == 2)
                        break;
                    String name = parts[i];
                    if (name != null && !name.isEmpty()) {
                        patientName += name + " ";
                    }
                }
            }

            // The subject starts with a minute-precision yyyyMMdd_HHmm stamp, followed by "_Blood
            // Glucose History of " and the name built above.
            String subject = String.format(
                    "%s_Blood Glucose History of %s",
                    dateFormatter.format(curDate), patientName);

            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_TEXT, "");

            // EXTRA_STREAM takes the list that exportCsv returns, passed as a parcelable ArrayList
            // as ACTION_SEND_MULTIPLE expects.
            email.putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM,
                    exporter.exportCsv(activity, Long.parseLong(dateStr), true));
            try {
                // DoctorContactPage.this is needed because a plain this here would refer to the
                // task.
                activity.setActivityResultListener(DoctorContactPage.this);
                activity.startActivity(Intent.createChooser(email, "Send mail"));
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }

            return true;
        }

        protected void dismissProgress(Boolean result) {
            // The result is ignored; the dialog is cancelled either way and the reference dropped.
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Walks the view tree depth-first and gives every view except EditTexts a
     * HideKeyboardTouchListener, so tapping outside a text field hides the keyboard while tapping
     * a field keeps it open.
     */
    public void attachTouchListeners(View v) {
        if (!(v instanceof EditText)) {
            // A view holds a single touch listener, so this replaces any touch listener set
            // earlier on that view.
            v.setOnTouchListener(new HideKeyboardTouchListener(this));
        }

        // ViewGroups receive a listener themselves and then recurse into each child.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                attachTouchListeners(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    @Override
    public void onResume2() {
    }

    @Override
    public void onResult(boolean eventReceived) {
    }

    @Override
    public void onResultWithIntent(boolean eventReceived, Intent data) {
    }
}
