/*
 * Pulls stored readings from the meter into the local content provider and reports progress along
 * the way. Building the page registers it as record and state listener and asks meterConnection to
 * start a download. Each record arrives in onRecordItem, which updates the percentage, checks the
 * timestamp fields, picks a schedule type from the time of day and inserts a row unless a matching
 * one exists. onRecordList ends the run with a no-data, success or failure display. enabled stays
 * false while a download runs, which makes canGoBack refuse to leave.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.view.ViewPager;
import com.OBDELIN.android.PBGM.AppPrefs;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.ProtocolHandler;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.SmartPBGM.R;

import java.util.ArrayList;

public class DownloadRecordsPage extends BasePage implements View.OnClickListener, PbgmActivity.RecordListener, PbgmActivity.StateListener {

    private ContentResolver resolver;

    ImageView statusIcon;
    TextView progressText;

    /**
     * Schedule boundaries from AppPrefs, loaded once at setup and used to classify each record's
     * time of day.
     */
    int[] scheduleTimes;

    String progressFormat;

    boolean enabled = true;
    /**
     * Records received in the current attempt; reset when a download starts or when the meter
     * signals a retry.
     */
    int downloadCount = 0;
    boolean retryNeeded = false;

    public DownloadRecordsPage(PbgmActivity activity, ViewPager pager, int viewId, int backId) {
        super(activity, pager, viewId, backId);

        setupViews();

    }

    @Override
    public void onResume2() {
        // Takes back the listeners that onPause2 dropped.
        activity.setRecordListener(this);
        activity.setStateListener(this);
    }

    @Override
    public void onPause2() {
        activity.setRecordListener(null);
        activity.setStateListener(null);
    }

    private void setupViews() {

        resolver = activity.getContentResolver();

        // Set listener
        View btnBack = getContentView().findViewById(R.id.btnBack);
        if(btnBack!=null) btnBack.setOnClickListener(new DownloadRecordsBackListener(this));

        // Get views
        statusIcon = (ImageView)getContentView().findViewById(R.id.mainView);
        statusIcon.setImageResource(R.drawable.ic_meter_toiphone);

        progressText = (TextView)getContentView().findViewById(R.id.dlProgressView);
        progressText.setVisibility(View.GONE);

        progressFormat = activity.getString(R.string.format_download_percentage);

        // Load schedule times
        loadScheduleTimes();

        enabled = true;

        // Set listener
        activity.setRecordListener(this);
        activity.setStateListener(this);

        // Request to download
        if(activity.meterConnection.requestDownload()) {
            // Only a started download locks the page; otherwise the fail icon is shown and back
            // navigation stays allowed.
            enabled = false;
            downloadCount = 0;
            retryNeeded = false;
        }
        else {
            activity.runOnUiThread(new DownloadRecordsFailUpdate(this));
        }
    }

    @Override
    public void onClick(View view) {

    }

    private void loadScheduleTimes() {
        scheduleTimes = AppPrefs.loadScheduleTimes(activity);
    }

    @Override
    public void onRecordItem(ProtocolHandler.MeterRecord record, int left) {

        String logTag = "DownloadRecordsPage";

        // A left value of -1 marks a restart: the count starts over, and later progress lines
        // carry the retry note.
        if(left == -1)
        {
            downloadCount = 0;
            retryNeeded = true;

            return;
        }

        // Counted before the percentage, which is received over received plus remaining in integer
        // math: 3 received with 7 left gives 300 / 10 = 30. The divisor is positive whenever left
        // is zero or more.
        downloadCount++;

        // Update Progress UI
        int percentage = downloadCount*100 / (downloadCount + left);
        activity.runOnUiThread(new DownloadProgressUpdate(this, percentage));

        // Check date format
        int sec, min, hour;
        int day, month, year;
        // A non-numeric field is logged and rethrown, so the record is not stored and the
        // exception leaves this callback.
        try {
            sec = Integer.parseInt(record.second);
            min = Integer.parseInt(record.minute);
            hour = Integer.parseInt(record.hour);

            day = Integer.parseInt(record.day);
            month = Integer.parseInt(record.month);
            year = Integer.parseInt(record.year);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();

            Log.e(logTag, String.format("Wrong date format: %s/%s/%s %s:%s:%s",
                    record.year, record.month, record.day, record.hour, record.minute, record.second));

            // Rethrow Exception
            throw e;
        }
        // Accepted ranges are sec and min 0 to 60, hour 0 to 24, day 0 to 31 and month 0 to 12;
        // year only has to be non-negative. Anything outside throws, just like a parse failure.
        if(sec < 0 || min < 0 || hour < 0 ||
                day < 0 || month < 0 || year < 0 ||
                sec > 60 || min > 60 || hour > 24 ||
                day > 31 || month > 12) {
            Log.e(logTag, String.format("Wrong date format: %s/%s/%s %s:%s:%s",
                    record.year, record.month, record.day, record.hour, record.minute, record.second));
            throw new RuntimeException("Wrong time format");
        }

        // Insert to DB
        ContentValues newValue = new ContentValues();
        // Minutes since midnight choose the schedule type: 07:30 gives 7*60 + 30 = 450.
        int typeCode = AppPrefs.scheduleCodeFor(scheduleTimes, hour*60 + min);
        newValue.put("type", typeCode);
        newValue.put("time", record.getDateTime());
        newValue.put("blood_sugar", record.getIndex());

        // Check and insert
        String selection = "time = " + record.getDateTime();

        // Looks up rows with the same timestamp; the time value is written straight into the
        // selection text, with no selection arguments.
        Cursor cursor = resolver.query(
                InformationContract.CONTENT_URI,
                null,
                selection,
                null,
                null);

        boolean alreadyStored = false;

        // No. of records
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                int indexBloodSugar = cursor.getColumnIndex("blood_sugar");
                cursor.moveToFirst();

                // Only the first matching row is compared: an equal reading there counts as
                // already stored, while a different reading at the same time is still inserted.
                if (cursor.getInt(indexBloodSugar) == record.getIndex()) alreadyStored = true;
            }
            cursor.close();
        }

        // Insert PBGM information
        if(!alreadyStored) {
            resolver.insert(
                    InformationContract.CONTENT_URI,
                    newValue
            );
        }
    }

    @Override
    public void onRecordList(ArrayList<ProtocolHandler.MeterRecord> records, boolean result) {
        Runnable uiAction;
        // A null list with a true result means the meter had nothing to send; every other
        // combination goes to DownloadResultUpdate, which picks success or failure from the
        // result.
        if(records == null && result) {
            uiAction = new DownloadNoDataUpdate(this);
            Log.i("DownloadRecordsPage", "Download count: " + downloadCount);
        }
        else {
            uiAction = new DownloadResultUpdate(this, result);
        }

        activity.runOnUiThread(uiAction);

        // Unlocks back navigation once the run is over, whichever display was chosen.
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
        // Resets enabled on the UI thread, then goBack follows 500 ms later so the page is already
        // unlocked when it runs.
        activity.runOnUiThread(new DownloadInitFailUpdate(this));

        (new Handler(activity.getMainLooper())).postDelayed(new DownloadGoBackTask(this), 500);
    }
}
