/*
 * Month-by-month list of stored glucose readings. The constructor binds the buttons and list,
 * reads the unit, starts at the current month and loads it. The previous and next listeners go
 * through stepMonth to changeMonth, which moves the shown month, updates the Next button and the
 * title, and reloads. loadEntries queries the information provider for rows whose time starts with
 * the shown year and month, turns each row into a HistoryEntry and hands the list to a new
 * HistoryAdapter, which formats each row.
 */
package com.OBDELIN.android.PBGM.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.model.HistoryEntry;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.SmartPBGM.R;

import java.util.ArrayList;
import java.util.Calendar;

public class HistoryPage extends BasePage implements View.OnClickListener{
    private ListView listView;
    private Button nextMonthButton;
    private Button prevMonthButton;
    private TextView titleView;
    
    private HistoryAdapter historyAdapter;
    /**
     * One list reused for every load; loadEntries clears and refills it, and the adapter holds
     * this same list.
     */
    private ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();

    private SharedPreferences prefs;
    /**
     * Read once at construction; the inner adapter reads it to label the values.
     */
    private String glucoseUnit;
    private ContentResolver resolver;
    
    private Activity hostActivity;
    // Month and year currently being viewed 
    private int shownYear, shownMonth;
    // Current month and year
    private int currentYear, currentMonth;
    
    /**
     * bindViews must run first, because nextMonthButton is used below; titleView is looked up just
     * before the first load.
     */
    public HistoryPage(PbgmActivity activity, ViewPager pager, int pageId, int backPageId) {
        super(activity, pager, pageId, backPageId);
        hostActivity = activity;
        bindViews();
        PagerAdapter pageAdapter = pager.getAdapter();
        if (pageAdapter instanceof PbgmActivity.PageAdapter) {
            PbgmActivity.PageAdapter pbgmAdapter = (PbgmActivity.PageAdapter) pageAdapter;
            pbgmAdapter.setKeepPosition(pageId);
        }
        
        prefs = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        glucoseUnit = prefs.getString("pref_glucose_unit", "mgdl");
        resolver = hostActivity.getContentResolver();

        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        // Calendar.MONTH counts from 0, so this shifts it to 1–12 to match the month digits in
        // stored time strings.
        currentMonth++;
        shownYear = currentYear;
        shownMonth = currentMonth;
        // Next is disabled while the current month is shown, so the Next button cannot step past
        // the current month.
        if (shownYear == currentYear && shownMonth == currentMonth) {
            nextMonthButton.setEnabled(false);
        } else {
            nextMonthButton.setEnabled(true);
        }
        // For example, year Y and month 3 give "Y.03"; the two-digit month keeps the query prefix
        // a fixed width.
        String date = String.format("%d.%02d", shownYear, shownMonth);
        titleView = (TextView) getContentView().findViewById(R.id.textTitle);
        titleView.setText(date);
        loadEntries(date);
    }

    /**
     * Package-level entry point so NextMonthListener and PrevMonthListener can reach the private
     * changeMonth.
     */
    static void stepMonth(HistoryPage page, boolean isNext) {
        page.changeMonth(isNext);
    }
    
    /**
     * The back button goes through BackListener; the next and previous buttons each get their own
     * listener bound to this page.
     */
    public void bindViews() {  
        View btn = getContentView().findViewById(R.id.btnBack);
        if (btn != null)
            btn.setOnClickListener(new BackListener(this));

        nextMonthButton = (Button) getContentView().findViewById(R.id.btnNextMonth);
        nextMonthButton.setOnClickListener(new NextMonthListener(this));

        prevMonthButton = (Button) getContentView().findViewById(R.id.btnPrevMonth);
        prevMonthButton.setOnClickListener(new PrevMonthListener(this));

        listView = (ListView)getContentView().findViewById(R.id.listView);
    }

    @Override
    public void onResume2() {
    }

    @Override
    public void onPause2() {
    }

    @Override
    public void onClick(View arg0) {
    }

    /**
     * Rolls over the year at either end: next from 12 gives 1 of the following year, and previous
     * from 1 gives 12 of the year before.
     */
    private void changeMonth(boolean isNext) {
        if (isNext) {
            if (shownMonth < 12) {
                shownMonth++;
            } else {
                shownMonth = 1;
                shownYear++;
            } 
        } else {
            if (shownMonth > 1) {
                shownMonth--;
            } else {
                shownMonth = 12;
                shownYear--;
            } 
        }

        // Only the exact current month disables Next; every other month, earlier or later, enables
        // it.
        if (shownYear == currentYear && shownMonth == currentMonth) {
            nextMonthButton.setEnabled(false);
        } else {
            nextMonthButton.setEnabled(true);
        }

        String date = String.format("%d.%02d", shownYear, shownMonth);
        titleView = (TextView) getContentView().findViewById(R.id.textTitle);
        titleView.setText(date);
        loadEntries(date);
    }
    
    private void loadEntries(String date) {
        entries.clear();
        // Removing the dot leaves the year followed by a two-digit month, for example "Y.03"
        // becomes "Y03", so LIKE matches every time value starting with that prefix.
        String selection = "time LIKE '" +
            date.replace(".", "") + "%'";
        // Entries of the shown month, newest first
        Cursor data = resolver.query(InformationContract.CONTENT_URI, null,
                selection, null, "CAST( time AS INTEGER) DESC");
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            do {
                int value = 0;
                String day = "";
                String time = "";
                String type = null;

                int valueCol = data.getColumnIndex("blood_sugar");
                int timeCol = data.getColumnIndex("time");
                int typeCol = data.getColumnIndex("type");
                value = data.getInt(valueCol);
                String dateTime = data.getString(timeCol);
                int typeInt = data.getInt(typeCol);
                // In the time string, characters 6–7 are the day and 8–9 and 10–11 are shown as
                // hour and minute; a string shorter than 12 characters makes substring throw.
                day = dateTime.substring(6, 8);
                time = dateTime.substring(8, 10) + ":" + dateTime.substring(10, 12);
                
                // Uses the same seven type codes as the graph page; any other code leaves type
                // null, and that row shows no type text.
                if (typeInt == 65281) {
                    type = hostActivity.getString(R.string.str_before_breakfast);
                } else if (typeInt == 30465) {
                    type = hostActivity.getString(R.string.str_after_breakfast);
                } else if (typeInt == 65282) {
                    type = hostActivity.getString(R.string.str_before_lunch);
                } else if (typeInt == 30466) {
                    type = hostActivity.getString(R.string.str_after_lunch);
                } else if (typeInt == 65284) {
                    type = hostActivity.getString(R.string.str_before_dinner);
                } else if (typeInt == 30468) {
                    type = hostActivity.getString(R.string.str_after_dinner);
                } else if (typeInt == 30472) {
                    type = hostActivity.getString(R.string.str_midnight_snacks);
                }
                // The value is stored as text, and getView parses it back to an int.
                HistoryEntry entry = new HistoryEntry(day, time, ""+value, type);
                entries.add(entry);
            } while (data.moveToNext());
        }
        if (data != null) {
            data.close();
        }
        // A new adapter on each load binds the list to the refreshed entries.
        historyAdapter = new HistoryAdapter(hostActivity, entries);
        listView.setAdapter(historyAdapter);
    }
    
    /**
     * Adapter for the daily history items.
     * 
     */
    private class HistoryAdapter extends BaseAdapter {
        // The activity context
        private Activity activity;
        // The items in the list
        private ArrayList<HistoryEntry> items;

        /**
         * Construct a new HistoryAdapter object
         * 
         * @param activity
         *            Activity context
         * @param items
         *            list of items to display
         */
        public HistoryAdapter(Activity activity, ArrayList<HistoryEntry> items) {
            super();

            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            // The row count follows the shared entries list that loadEntries refills.
            return items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row_history view on each call and fills it from the entry at this
            // position.
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.row_history, parent,
                    false);

            ContentResolver resolver = activity.getContentResolver();

            TextView daytxt = (TextView) rowView
                    .findViewById(R.id.txtViewDay);
            String day = items.get(position).getDay();
            // A null field leaves the text that the row layout already has.
            if (day != null) {
                daytxt.setText(day);
            }
            
            TextView timetxt = (TextView) rowView
                    .findViewById(R.id.txtViewTime);
            String time = items.get(position).getTime();
            
            if (time != null) {
                timetxt.setText(time);
            }
            
            TextView valuetxt = (TextView) rowView
                    .findViewById(R.id.txtViewValue);
            String value = items.get(position).getValue();
            if (value != null) {
                // Readings above 600 show as "High" and readings below 20 as "Low", whatever the
                // unit; others get a unit suffix.
                if(Integer.parseInt(value) > 600) {
                    value = "High";
                } else if(Integer.parseInt(value) < 20){
                    value = "Low";
                } else if(glucoseUnit.equals("mgdl")) {
                    value += " mg/dL";
                } else if(glucoseUnit.equals("mmoll")) {
                    // Divides mg/dL by 18 for mmol/L, so 126 becomes "7.0 mmol/L" with the default
                    // locale's decimal mark; a unit other than "mgdl" or "mmoll" leaves the plain
                    // number.
                    double svalue = Float.parseFloat(value) / 18.;
                    value = String.format("%.1f", svalue) + " mmol/L";
                }
                valuetxt.setText(value);
            }
            
            TextView typetxt = (TextView) rowView
                    .findViewById(R.id.txtViewType);
            String type = items.get(position).getType();
            
            if (type != null) {
                typetxt.setText(type);
            }
            return rowView;
        }
    }
    
}
