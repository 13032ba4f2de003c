/*
 * Edits personal profile data backed by the default SharedPreferences. The five text fields are
 * restored in the constructor from one joined preference and saved back in onPause2. Gender and
 * smoking choices are written as 1 or 2 immediately on each change. The unit and diabetes rows
 * open picker pages whose listeners store resource ids, and PersonalInfoLoader shows them on
 * construction and on each resume. Touches on any non-EditText view hide the soft keyboard, and so
 * does pausing.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.OBDELIN.android.PBGM.AppPrefs;
import com.OBDELIN.android.PBGM.FileUtils;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.SmartPBGM.R;

public class PersonalInfoPage extends BasePage implements View.OnClickListener,View.OnTouchListener,RadioGroup.OnCheckedChangeListener {

	private EditText firstNameView;
	private EditText lastNameView;
	private EditText ageView;
	private EditText weightView;
	private EditText heightView;
    /**
     * Package-private members are read and written by PersonalInfoLoader and the unit listeners.
     */
    TextView diabetesTypeView;
    TextView weightUnitView;
    TextView heightUnitView;
    private RadioGroup genderGroup;
    private RadioGroup smokeGroup;
	private RadioButton maleButton;
	private RadioButton femaleButton;
	private RadioButton smokeYesButton;
	private RadioButton smokeNoButton;
	
	LinearLayout reservedLayout;

	
	/**
	 * Looks up an id within this page's content and casts it, so the id must name a TextView or a
	 * subclass such as EditText.
	 */
	TextView findTextView(int id) {
		return (TextView) getContentView().findViewById(id);
	}
	
	/**
	 * Current unit display strings, set by PersonalInfoLoader and passed to the picker as the
	 * current choice.
	 */
	String weightUnit;
	String heightUnit;

	/**
	 * Assigned in the constructor before refreshUi, since the loader and both unit listeners read
	 * it.
	 */
	SharedPreferences prefs;
	
	public PersonalInfoPage(PbgmActivity activity, ViewPager pager, int viewId, int backId) {
		super(activity, pager, viewId, backId);
		View backBtn = getContentView().findViewById(R.id.btnBack);
		if (backBtn != null) {
			backBtn.setOnClickListener(new PersonalInfoBackListener(this));
		}
			
		// Covers every non-EditText view in the content tree as it exists now.
		attachTouchListener(getContentView());
		firstNameView = (EditText) getContentView().findViewById(R.id.edFirstName);
		lastNameView = (EditText) getContentView().findViewById(R.id.edLastName);
		ageView = (EditText) getContentView().findViewById(R.id.edAge);
		weightView = (EditText) getContentView().findViewById(R.id.edWeight);
		heightView = (EditText) getContentView().findViewById(R.id.edHeight);
		diabetesTypeView = (TextView) getContentView().findViewById(R.id.edDiabetesType);
		weightUnitView = (TextView) getContentView().findViewById(R.id.textWeightUnit);
		heightUnitView = (TextView) getContentView().findViewById(R.id.textHeightUnit);
		genderGroup = (RadioGroup) getContentView().findViewById(R.id.genderRadioGroup);
		smokeGroup = (RadioGroup) getContentView().findViewById(R.id.smokeRadioGroup);
		maleButton = (RadioButton) getContentView().findViewById(R.id.radioMale);
		femaleButton = (RadioButton) getContentView().findViewById(R.id.radioFemale);
		smokeYesButton = (RadioButton) getContentView().findViewById(R.id.radioYes);
		smokeNoButton = (RadioButton) getContentView().findViewById(R.id.radioNo);
		
		reservedLayout = (LinearLayout) getContentView().findViewById(R.id.reservedLayout);
		
		genderGroup.setOnCheckedChangeListener(this);
		smokeGroup.setOnCheckedChangeListener(this);
		

		TextView[] textViews = new TextView[] { firstNameView, lastNameView, ageView, weightView, heightView };
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String items = prefs.getString("personal_info_textview_pref", "");
		// The stored string holds the five field values joined by ",@,". An empty preference
		// splits into one empty element, so only the first name gets set, to "". At most five
		// parts are taken; a separator inside a field leaves the rest in the height field.
		String[] split = items.split(",@,", textViews.length);
		if (split.length > 0) {
			for (int i = 0; i < split.length; i++) {
				textViews[i].setText(split[i]);
			}
		}
		// A stored 0 means no choice and clears both buttons; a value outside 0 to 2 changes
		// nothing. The group listener is already attached, so checking a button here writes the
		// same value back.
		switch (prefs.getInt("personal_info_gender_pref", 0)) {
    		case 0:
    			maleButton.setChecked(false);
    			femaleButton.setChecked(false);
    			break;
    		case 1:
    			maleButton.setChecked(true);
    			break;
    		case 2:
    			femaleButton.setChecked(true);
    			break;
		}
		switch (prefs.getInt("personal_info_smoke_pref",0)) {
		case 0:
			smokeYesButton.setChecked(false);
			smokeNoButton.setChecked(false);
			break;
		case 1:
			smokeYesButton.setChecked(true);
			break;
		case 2:
			smokeNoButton.setChecked(true);
			break;
		}
		
		// EditTexts use this page's onTouch, which leaves the keyboard alone for them.
		firstNameView.setOnTouchListener(this);
		lastNameView.setOnTouchListener(this);
		ageView.setOnTouchListener(this);
		weightView.setOnTouchListener(this);
		heightView.setOnTouchListener(this);
		diabetesTypeView.setOnClickListener(this);
		weightUnitView.setOnClickListener(this);
		heightUnitView.setOnClickListener(this);
		
		refreshUi();
	}

	@Override
	public void onClick(View v){
		// The three checks are separate ifs, and a view matches at most one of them. Both pickers
		// use page id 16, and their listeners store the first offered resource for position 1 and
		// the second for position 2.
		if(v.equals(weightUnitView)){
			new OptionPickerPage(activity, pager, 16, pager.getCurrentItem(), weightUnit,
					R.string.str_weight_unit_kg, R.string.str_weight_unit_lbs, new WeightUnitSelectListener(this)).setBackLabel(title).applyLabels();
		}    		
		if(v.equals(heightUnitView)){
			new OptionPickerPage(activity, pager, 16, pager.getCurrentItem(), heightUnit,
					R.string.str_height_unit_fitin, R.string.str_height_unit_cm, new HeightUnitSelectListener(this)).setBackLabel(title).applyLabels();
		}			
		if(v.equals(diabetesTypeView)){
			new DiabetesTypePage(activity, pager, 17, pager.getCurrentItem()).setBackLabel(title).applyLabels();
		}
		
	}

	/**
	 * Both radio groups share this listener, and the checked id tells which preference to update.
	 * A cleared group reports -1 and writes nothing.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(checkedId == R.id.radioMale){
			prefs.edit().putInt("personal_info_gender_pref", 1).commit();
		}else if(checkedId == R.id.radioFemale){
			prefs.edit().putInt("personal_info_gender_pref", 2).commit();
		}else if(checkedId == R.id.radioYes){
			prefs.edit().putInt("personal_info_smoke_pref", 1).commit();
		}else if(checkedId == R.id.radioNo){
			prefs.edit().putInt("personal_info_smoke_pref", 2).commit();
		}
	}

	private void refreshUi() {
		activity.runOnUiThread(new PersonalInfoLoader(this));
	}

	@Override
	public void onResume2() {
		refreshUi();
	}
	
	@Override
	public void onPause2() {
		// Text fields are joined with ",@," in the same order the constructor splits them;
		// changing either order breaks the restore.
		FileUtils.hideKeyboard(activity);
		SharedPreferences.Editor editor = prefs.edit();
		String[] values = { firstNameView.getText().toString(), lastNameView.getText().toString(), ageView.getText().toString(),
				weightView.getText().toString(), heightView.getText().toString(), };
		String items = AppPrefs.joinStrings(values, ",@,");
		editor.putString("personal_info_textview_pref", items);
		// Reserved fields are saved only in debug mode, matching the loader, which fills them only
		// then.
		if (PbgmApp.debugEnabled) {
			editor.putString("pref_personal_telphone", findTextView(R.id.edPhone).getText().toString());
			editor.putString("pref_personal_email", findTextView(R.id.edEmail).getText().toString());
			for (int i = 1; i <= 20; i++) {
				String tmp = findTextView(numericFieldIds[i]).getText().toString();
				// A cleared field is kept as 0, as a missing value is shown.
				editor.putInt("pref_personal_reserved_numerics" + i, tmp.isEmpty() ? 0 : Integer.valueOf(tmp));
				
				tmp = findTextView(stringFieldIds[i]).getText().toString();
				editor.putString("pref_personal_reserved_strings" + i, tmp);
			}
		}
		// commit writes synchronously, so the values are stored before the page is left.
		editor.commit();
	}
	
	/**
     * Recursively add a listener for all ui element
     * 递归的为所有的UI控件添加监听事件
     */
    public void attachTouchListener(View view) {
        // EditTexts are skipped so that touching them does not hide the keyboard they open.
        if (!(view instanceof EditText))
            view.setOnTouchListener(new PersonalInfoTouchListener(this));
        // Recursion reaches every current descendant; views added to the tree later get no
        // listener.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                attachTouchListener(innerView);
            }
    }

	/**
	 * Slot 0 is a placeholder, so index i matches preference suffix i in the 1-to-20 loops.
	 */
	int[] numericFieldIds =
	{
		0,
		R.id.edreserved_numerics1,R.id.edreserved_numerics2,R.id.edreserved_numerics3,R.id.edreserved_numerics4,R.id.edreserved_numerics5,
		R.id.edreserved_numerics6,R.id.edreserved_numerics7,R.id.edreserved_numerics8,R.id.edreserved_numerics9,R.id.edreserved_numerics10,
		R.id.edreserved_numerics11,R.id.edreserved_numerics12,R.id.edreserved_numerics13,R.id.edreserved_numerics14,R.id.edreserved_numerics15,
		R.id.edreserved_numerics16,R.id.edreserved_numerics17,R.id.edreserved_numerics18,R.id.edreserved_numerics19,R.id.edreserved_numerics20,
	};

	int[] stringFieldIds =
	{
		0,
		R.id.edreserved_strings1,R.id.edreserved_strings2,R.id.edreserved_strings3,R.id.edreserved_strings4,R.id.edreserved_strings5,
		R.id.edreserved_strings6,R.id.edreserved_strings7,R.id.edreserved_strings8,R.id.edreserved_strings9,R.id.edreserved_strings10,
		R.id.edreserved_strings11,R.id.edreserved_strings12,R.id.edreserved_strings13,R.id.edreserved_strings14,R.id.edreserved_strings15,
		R.id.edreserved_strings16,R.id.edreserved_strings17,R.id.edreserved_strings18,R.id.edreserved_strings19,R.id.edreserved_strings20,
	};
	
	/**
	 * Set on the five EditTexts, where the instanceof check makes it do nothing. Returning false
	 * leaves the touch unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	if (!(v instanceof EditText))
        	FileUtils.hideKeyboard(activity);
		return false;
	}
}
