/*
 * Confirmation page for wiping the provider data at InformationContract.CONTENT_URI. It shows a
 * confirm image and a yes button; tapping yes hides the button and starts an EraseDatabaseTask on
 * a new thread. That task deletes through contentResolver and then uses EraseDoneRunnable on the
 * UI thread to swap mainImageView to the done image.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.ContentResolver;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.SmartPBGM.R;

import android.support.v4.view.ViewPager;

public class EraseDatabasePage extends BasePage implements OnClickListener {

    private ImageView yesButton;
    ImageView mainImageView;
    /**
     * Set in setUpViews before the yes button can be tapped; EraseDatabaseTask reads it from its
     * own thread.
     */
    ContentResolver contentResolver;

    public EraseDatabasePage(PbgmActivity act, ViewPager pager, int pageId,
                             int parent) {
        super(act, pager, pageId, parent);
        setUpViews();
    }

    @Override
    public void onResume2() {
    }

    @Override
    public void onPause2() {
    }

    private void setUpViews() {

        contentResolver = activity.getContentResolver();

        // Get the back button
        View btnBack = getContentView().findViewById(R.id.btnBack);

        if (btnBack != null) {
            btnBack.setOnClickListener(new EraseDatabaseBackListener(this));
        }

        mainImageView = (ImageView) getContentView().findViewById(R.id.mainView);
        mainImageView.setImageResource(R.drawable.ic_erase_database_confirm);

        yesButton = (ImageView) getContentView().findViewById(R.id.yesBtn);
        yesButton.setOnClickListener(this);
        yesButton.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        if (v.equals(yesButton)) {
            // Hiding the button first means no second tap can start another delete thread while
            // this one runs.
            yesButton.setVisibility(View.INVISIBLE);
            Thread thread = new Thread(new EraseDatabaseTask(this));
            thread.start();
        }
    }

}
