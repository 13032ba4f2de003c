/*
 * Lets the user pick the glucose unit shown on the device image, and saves the choice in the
 * activity's prefs under pref_glucose_unit. initViews wires the two unit buttons and the optional
 * back button, shows the device image for the stored unit, and registers the page as the
 * activity's switch and state listener, which onPause2 removes. A unit click stores the clicked
 * view and calls onToggle(true) directly. onToggle then saves the unit and posts one of the Show*
 * runnables to the UI thread, while onToggle(false) posts the mistake image.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.widget.ImageView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.SmartPBGM.R;
import android.support.v4.view.ViewPager;

public class UnitSelectPage extends BasePage
                            implements View.OnClickListener, PbgmActivity.StateListener, PbgmActivity.SwitchListener
{
    private boolean interactive = true;
    /**
     * Holds the unit button clicked last. onToggle(true) reads it, so it must be set before that
     * call, and onToggle clears it afterwards.
     */
    private View pendingView;

    private ImageView mgdlButton;
    private ImageView mmollButton;
    ImageView deviceIcon;

    public UnitSelectPage(PbgmActivity activity, ViewPager pager, int pageIdx, int backPageIdx)
    {
        super(activity, pager, pageIdx, backPageIdx);
        initViews();
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onResume2() {
    }

    @Override
    public void onPause2() {
        activity.setSwitchListener(null);
        activity.setStateListener(null);
    }

    private void initViews()
    {
        View view = getContentView().findViewById(R.id.btnBack);
        if (view != null) {
            view.setOnClickListener(new UnitSelectBackListener(this));
        }

        mgdlButton = (ImageView)getContentView().findViewById(R.id.unit_mgdl);
        mmollButton = (ImageView)getContentView().findViewById(R.id.unit_mmoll);
        deviceIcon = (ImageView)getContentView().findViewById(R.id.unit_device);

        mgdlButton.setOnClickListener(this);
        mmollButton.setOnClickListener(this);


        interactive = true;

        // The default is mgdl when nothing is stored. Any other stored value leaves the device
        // image as the layout set it.
        String unit = activity.getPrefs().getString("pref_glucose_unit", "mgdl");
        if (unit.equals("mgdl")) {
            deviceIcon.setImageResource(R.drawable.ic_unit_device_mgdl);
        }
        else if (unit.equals("mmoll")) {
            deviceIcon.setImageResource(R.drawable.ic_unit_device_mmoll);
        }

        activity.setSwitchListener(this);
        activity.setStateListener(this);


        updateUnitIcons();
    }

    @Override
    protected boolean canGoBack() {
        return interactive;
    }

    @Override
    public void onClick(View v)
    {

        if (v.equals(mgdlButton) || v.equals(mmollButton))
        {
            pendingView = v;
            onToggle(true);
        }
    }

    @Override
    public void onToggle(boolean state)
    {
        Runnable run = null;
        if (state)
        {
            if (pendingView.equals(mgdlButton)) {
                run = new ShowMgdlIcon(this);
                // commit writes the preference synchronously, before the icon runnable is handed
                // to the UI thread.
                activity.getPrefs().edit().putString("pref_glucose_unit", "mgdl").commit();
            }
            else if (pendingView.equals(mmollButton)) {
                run = new ShowMmollIcon(this);
                activity.getPrefs().edit().putString("pref_glucose_unit", "mmoll").commit();
            }
        }
        else
            run = new ShowMistakeIcon(this);

        // runOnUiThread runs the icon change at once when already on the UI thread, and posts it
        // otherwise.
        activity.runOnUiThread(run);
        interactive = true;
        pendingView = null;
    }

    final void updateUnitIcons()
    {
        mgdlButton.setVisibility(View.VISIBLE);
        mmollButton.setVisibility(View.VISIBLE);
    }
}
