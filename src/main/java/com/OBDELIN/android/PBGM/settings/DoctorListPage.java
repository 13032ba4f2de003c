/*
 * Lists five doctor slots, each a button tied to one preference key, and shows the doctor name
 * stored for each slot. The constructor wires the buttons and fills the names, and it calls
 * setKeepPosition with this page's id when the pager's adapter is a PbgmActivity.PageAdapter. A
 * click opens a DoctorContactPage for that slot's key, titled with the button's label text.
 * onResume2 reloads the names, so a record saved by the contact page shows up here once this page
 * resumes.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.SharedPreferences;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.SmartPBGM.R;

import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;

public class DoctorListPage extends BasePage implements
        OnClickListener {

    View doctor1Button, doctor2Button, doctor3Button, doctor4Button,
            doctor5Button;

    TextView doctor1NameView, doctor2NameView, doctor3NameView,
            doctor4NameView, doctor5NameView;

    /**
     * Index i belongs to button btnDr(i+1) in onClick and to name view i in loadDoctorNames.
     */
    String[] doctorPrefKeys = {
            "pref_doctor_1_info", "pref_doctor_2_info", "pref_doctor_3_info",
            "pref_doctor_4_info", "pref_doctor_5_info" };

    public DoctorListPage(PbgmActivity act, ViewPager pager, int pageId,
            int parent) {
        super(act, pager, pageId, parent);
        setUpButtons();
        loadDoctorNames();
        
        PagerAdapter adapter = pager.getAdapter();
        if (adapter instanceof PbgmActivity.PageAdapter) {
            PbgmActivity.PageAdapter pageAdapter = (PbgmActivity.PageAdapter) adapter;
            pageAdapter.setKeepPosition(pageId);
        }
    }

    @Override
    public void onPause2() {}

    @Override
    public void onResume2() {
        loadDoctorNames();
    }

    private void setUpButtons() {
        // Get the back button
        View btnBack = getContentView().findViewById(R.id.btnBack);

        if (btnBack != null) {
            btnBack.setOnClickListener(new DoctorListBackListener(this));
        }

        doctor1Button = getContentView().findViewById(R.id.btnDr1);
        doctor2Button = getContentView().findViewById(R.id.btnDr2);
        doctor3Button = getContentView().findViewById(R.id.btnDr3);
        doctor4Button = getContentView().findViewById(R.id.btnDr4);
        doctor5Button = getContentView().findViewById(R.id.btnDr5);

        doctor1Button.setOnClickListener(this);
        doctor2Button.setOnClickListener(this);
        doctor3Button.setOnClickListener(this);
        doctor4Button.setOnClickListener(this);
        doctor5Button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // title stays empty unless the clicked button has the nested layout read below.
        String prefKey, title = "";

        int id = view.getId();
        if (id == R.id.btnDr1) {
            prefKey = doctorPrefKeys[0];
        } else if (id == R.id.btnDr2) {
            prefKey = doctorPrefKeys[1];
        } else if (id == R.id.btnDr3) {
            prefKey = doctorPrefKeys[2];
        } else if (id == R.id.btnDr4) {
            prefKey = doctorPrefKeys[3];
        } else {
            // Any id not matched above, btnDr5 included, falls to the fifth key.
            prefKey = doctorPrefKeys[4];
        }

        if (view instanceof ViewGroup) {
            ViewGroup details = (ViewGroup) view;
            // Expects the button's first child to be a ViewGroup whose first child is the label
            // TextView. The text found there becomes both the back label and the title.
            details = (ViewGroup) details.getChildAt(0);

            View text = details.getChildAt(0);
            if (text != null && text instanceof TextView) {
                TextView textView = (TextView) text;
                title = textView.getText().toString();
            }
        }
        // The label calls run after the constructor has already loaded the record; applyLabels
        // comes last, after both texts are set.
        new DoctorContactPage(activity, pager,
                18, pager.getCurrentItem(), prefKey)
                .setBackLabel(title).setTitle(title).applyLabels();

    }

    private void loadDoctorNames() {
        // The views are looked up again on every call, so the method works the same from the
        // constructor and from onResume2.
        doctor1NameView = (TextView) getContentView().findViewById(
                R.id.btnDr1Name);
        doctor2NameView = (TextView) getContentView().findViewById(
                R.id.btnDr2Name);
        doctor3NameView = (TextView) getContentView().findViewById(
                R.id.btnDr3Name);
        doctor4NameView = (TextView) getContentView().findViewById(
                R.id.btnDr4Name);
        doctor5NameView = (TextView) getContentView().findViewById(
                R.id.btnDr5Name);

        TextView[] views = { doctor1NameView, doctor2NameView,
                doctor3NameView, doctor4NameView, doctor5NameView };

        // Load values
        SharedPreferences prefs = activity.getPrefs();
        for (int i = 0; i < doctorPrefKeys.length; i++) {
            String pref = prefs.getString(doctorPrefKeys[i], "");
            // There is no split limit, so trailing empty parts are dropped. A record
            // "H,@,,@,,@,,@," splits into one part and leaves the label as it was, while
            // "H,@,N,@,..." shows N, the doctor-name field.
            String[] values = pref.split(",@,");
            if (values.length > 1) {
                views[i].setText(values[1]);
            }
        }
    }
}
