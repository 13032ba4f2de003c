/*
 * Lets the user pick a diabetes type from six text options and keeps the choice in the default
 * shared preferences. setupViews maps each option view to a string resource id, points every
 * option at one click handler and shows the saved choice. onClick copies the tapped option's text
 * into the current-type label and stores that option's resource id under pref_diabetes_type. The
 * stored value is therefore a resource id, which is turned back into text through getString when
 * the page is built.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import android.support.v4.view.ViewPager;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.SmartPBGM.R;

import java.util.HashMap;

public class DiabetesTypePage extends BasePage implements View.OnClickListener {

    /**
     * Maps each option view to the string resource id saved when it is tapped; the keys are
     * exactly the views that get this page as click listener.
     */
    private HashMap<View, Integer> typeViews = new HashMap<>();
    private TextView currentType;

    private SharedPreferences prefs;

    public DiabetesTypePage(PbgmActivity activity, ViewPager pager, int viewId, int backId) {
        super(activity, pager, viewId, backId);

        setupViews();
    }

    @Override
    public void onResume2() {

    }

    public void setupViews() {
        // Set back control
        View btnBack = getContentView().findViewById(R.id.btnBack);
        if (btnBack != null) btnBack.setOnClickListener(new DiabetesBackListener(this));

        // Load saved data
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        currentType = (TextView) getContentView().findViewById(R.id.textCurrentType);

        int typeCode;
        TextView option;
        String typeName;

        option = (TextView) getContentView().findViewById(R.id.textNone);
        typeViews.put(option, R.string.str_none);

        option = (TextView) getContentView().findViewById(R.id.textTypeOne);
        typeViews.put(option, R.string.str_type_one);

        option = (TextView) getContentView().findViewById(R.id.textTypeTwo);
        typeViews.put(option, R.string.str_type_two);

        option = (TextView) getContentView().findViewById(R.id.textGestDiabetes);
        typeViews.put(option, R.string.str_gestational_diabetes);

        option = (TextView) getContentView().findViewById(R.id.textNonDiabetes);
        typeViews.put(option, R.string.str_non_diabetes);

        option = (TextView) getContentView().findViewById(R.id.textPreDiabetes);
        typeViews.put(option, R.string.str_pre_diabetes);

        for (View view : typeViews.keySet()) {
            view.setOnClickListener(this);
        }

        // Defaults to the str_none id, so when nothing has been saved yet the label shows the none
        // option.
        typeCode = prefs.getInt("pref_diabetes_type", R.string.str_none);
        Log.i("DiabetesPickerPage", "resId:" + typeCode);
        // A stored number that no longer names a string resource makes getString throw; the label
        // then falls back to the none text.
        try {
            typeName = activity.getString(typeCode);
        } catch (Exception e) {
            e.printStackTrace();
            typeName = activity.getString(R.string.str_none);
        }

        currentType.setText(typeName);
    }

    @Override
    public void onPause2() {

    }


    @Override
    public void onClick(View view) {
        TextView textView = (TextView) view;
        // Only views from typeViews have this listener, so the lookup finds an id; the label takes
        // the tapped view's own text instead of reading the resource again.
        int typeCode = typeViews.get(view);
        CharSequence typeName = textView.getText();

        // Update current type view
        currentType.setText(typeName);

        // Save selected type
        prefs.edit().putInt("pref_diabetes_type", typeCode).commit();
    }

}
