/*
 * Two-choice picker page: it shows a title and two option labels, reports the tapped choice to the
 * supplied listener as 1 or 2, and echoes that label in the title view.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.SmartPBGM.R;

import android.support.v4.view.ViewPager;

public class OptionPickerPage extends BasePage implements
		View.OnClickListener {
	public interface OptionListener {
		public void select(int option);
	}
	private OptionListener listener;
	private TextView unitLabel;
	private TextView option1View;
	private TextView option2View;

	@Override
	public void onResume2() {

	}

	@Override
	public void onPause2() {

	}

	public OptionPickerPage(PbgmActivity activity, ViewPager pager, int viewId, int backId,
			String title, int option1, int option2, OptionListener listener) {
		super(activity, pager, viewId, backId);
		this.listener = listener;

		View btnBack = getContentView().findViewById(R.id.btnBack);
		if (btnBack != null) {
			btnBack.setOnClickListener(new OptionPickerBackListener(this));
		}

		unitLabel = (TextView) getContentView().findViewById(
				R.id.textCurrentUnit);
		option1View = (TextView) getContentView().findViewById(
				R.id.textOption1);
		option2View = (TextView) getContentView().findViewById(
				R.id.textOption2);

		unitLabel.setText(title);
		// option1 and option2 are string resource ids, because they go to setText(int).
		option1View.setText(option1);
		option2View.setText(option2);
		option1View.setOnClickListener(this);
		option2View.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		TextView textView = (TextView) v;
		// Any clicked view other than option1View counts as option 2; only the two option views
		// carry this listener.
		if (textView.equals(option1View)) {
			listener.select(1);
		} else {
			listener.select(2);
		}
		// After a selection the title area shows the chosen label in place of the original title.
		unitLabel.setText(textView.getText());
	}
}
