/*
 * Confirmation screen that asks the meter to erase all stored records and then shows the outcome.
 * A tap on yes registers the page as the activity's boolean listener and asks meterConnection to
 * delete. The answer arrives in onEnableChanged, which cancels the three-minute timeout and posts
 * a success or failure image to the UI thread. While a request is outstanding, enabled is false
 * and canGoBack refuses to leave. DeleteTimeoutTask ends a stalled request by resetting the meter
 * link and reporting failure through the same onEnableChanged path.
 */
package com.OBDELIN.android.PBGM.settings;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import android.support.v4.view.ViewPager;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.SmartPBGM.R;

public class DeleteRecordsPage extends BasePage implements View.OnClickListener, PbgmActivity.BooleanListener, PbgmActivity.StateListener {

    ImageView mainView;
    ImageView yesButton;

    /**
     * False only between an accepted delete request and its answer or timeout; canGoBack returns
     * it directly.
     */
    boolean enabled = true;
    /**
     * One shared instance, so removeCallbacks cancels exactly the timeout that was posted.
     */
    Runnable timeoutTask = new DeleteTimeoutTask(this);

    public DeleteRecordsPage(PbgmActivity activity, ViewPager pager, int viewId, int backId) {
        super(activity, pager, viewId, backId);

        setupViews();

    }

    @Override
    public void onResume2() {
        // Takes back what onPause2 dropped; the result listener and timeout only while a request
        // is outstanding.
        activity.setStateListener(this);
        if (!enabled) {
            activity.setBooleanListener(this);
            // Re-arms the full 3*60*1000 = 180000 ms window, not the time that was left before the
            // pause.
            activity.handler.postDelayed(timeoutTask, 3*60*1000);
        }
    }

    @Override
    public void onPause2() {
        activity.handler.removeCallbacks(timeoutTask);
        activity.setBooleanListener(null);
        activity.setStateListener(null);
    }

    private void setupViews() {
        // Set listener
        View btnBack = getContentView().findViewById(R.id.btnBack);
        if(btnBack!=null) btnBack.setOnClickListener(new DeleteRecordsBackListener(this));

        // Set views
        mainView = (ImageView)getContentView().findViewById(R.id.mainView);
        mainView.setImageResource(R.drawable.ic_del_records_notify);

        yesButton = (ImageView)getContentView().findViewById(R.id.yesBtn);
        yesButton.setOnClickListener(this);
        yesButton.setVisibility(View.VISIBLE);

        enabled = true;

        // Set listener
        activity.setStateListener(this);
    }


    @Override
    public void onClick(View v) {
        if(v.equals(yesButton)) {
            activity.setBooleanListener(this);
            // Only an accepted request hides the yes button and locks the page; a refused one
            // leaves both as they were.
            if (activity.meterConnection.requestDeleteAll()) {
                yesButton.setVisibility(View.INVISIBLE);
                enabled = false;
            }
            activity.handler.postDelayed(timeoutTask, 3*60*1000);
        }
    }

    @Override
    public void onEnableChanged(boolean value) {
        // Cancels the pending timeout first, so it cannot report a second failure after a real
        // answer has arrived.
        activity.handler.removeCallbacks(timeoutTask);

        if(value) {
            activity.runOnUiThread(new DeleteSuccessUpdate(this));
        }
        else {
            activity.runOnUiThread(new DeleteFailUpdate(this));
        }
        enabled = true;
    }



    @Override
    protected boolean canGoBack() {
        return enabled;
    }

    @Override
    public void onShow() {


    }

    @Override
    public void onHide() {
        // Restores enabled and the fail image on the UI thread, then waits 500 ms before goBack so
        // the page is already unlocked when it runs.
        activity.runOnUiThread(new DeleteInitFailUpdate(this));

        (new Handler(activity.getMainLooper())).postDelayed(new DeleteGoBackTask(this), 500);
    }
}
