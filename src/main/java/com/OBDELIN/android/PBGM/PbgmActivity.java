/*
 * Hosts the meter app's main screen: a ViewPager whose first four pages (measurement, history,
 * settings, about) are built up front and chosen with tab buttons, while further pages are
 * inflated on demand by PageAdapter. As the ProtocolHandler's MeterListener, it turns meter
 * callbacks into changeState calls, which store the static sCurrentState, arm or cancel the sync
 * timeout, schedule returns from short notice states and post StateUpdateTask on the UI thread.
 * Glucose readings are inserted through the content resolver, and a reading the user marks is
 * deleted when the strip is removed or the activity pauses. Sub-pages receive record, delete,
 * unit, link, back-key and activity-result events through listeners they register with the
 * setters. onCreate must build the tabs before the pager; onResume and onPause register and
 * unregister the headset receiver and, unless a sync session or license screen is pending, start
 * and stop the meter connection.
 */
package com.OBDELIN.android.PBGM;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM.settings.BasePage;
import com.OBDELIN.android.PBGM.settings.DataUpdatePage;
import com.OBDELIN.android.PBGM.ui.GlucoseAlertView;
import com.OBDELIN.android.PBGM.ui.MyViewPager;
import com.OBDELIN.android.SmartPBGM.R;
import com.OBDELIN.android.lib.ui.CheckableImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Main activity that implements 4 Theme pages.
 * 
 * Using ViewPager as main body.
 *
 */
public class PbgmActivity extends Activity implements OnClickListener, ProtocolHandler.MeterListener {
	// Meter state
	public static MeterState sCurrentState = MeterState.NO_METER;
	/**
	 * Set in onCreate to the runtime class name of this activity, so other code can refer to it
	 * without a reference to the instance.
	 */
	public static String activityClassName = "";

	/**
	 * Static reference to this activity, assigned in onCreate; the tab pages use it to load their
	 * menu label strings.
	 */
	static public Context appContext;
	/**
	 * Last status passed to onStripStatus; TabClickListener checks it for the blood-not-enough
	 * case before showing the remove-strip notice.
	 */
	StripStatus stripStatus;

	// Interfaces
	public interface RecordListener {
		/**
		 * Called from onRecordReceived for each record the meter sends; remain is passed through
		 * from the protocol handler unchanged.
		 */
		public void onRecordItem(ProtocolHandler.MeterRecord record, int remain);

		/**
		 * Called from onRecordsComplete with the full list; sameUnit carries the handler's matched
		 * flag.
		 */
		public void onRecordList(ArrayList<ProtocolHandler.MeterRecord> records, boolean sameUnit);
	}

	/**
	 * Receives the success flag of a meter delete request, forwarded by onDeleteResult.
	 */
	public interface BooleanListener {
		public void onEnableChanged(boolean enabled);
	}

	/**
	 * Receives the result of a unit change on the meter, forwarded by onUnitSetResult.
	 */
	public interface SwitchListener {
		public void onToggle(boolean deviceUnit);
	}

	/**
	 * While set, onKeyDown hands it the back key and consumes the event; selecting a tab page
	 * clears it.
	 */
	public interface BackKeyListener {
		public void onBackPressed();
	}

	/**
	 * changeState only checks that a listener is registered before posting MeterSyncStartTask or
	 * MeterSyncStopTask to the handler.
	 */
	public interface StateListener {
		public void onShow();

		public void onHide();
	}

	/**
	 * onLinkStart fires when a strip is inserted and onLinkStop when it is removed, before the
	 * state change in each case.
	 */
	public interface LinkListener {
		public void onLinkStart();

		public void onLinkStop();
	}

	/**
	 * Filled by onActivityResult: request 258 calls onResult and request 257 calls
	 * onResultWithIntent, with eventReceived true when the result code is RESULT_OK. The listener
	 * is cleared after one result, so a page must register again for each launch.
	 */
	public interface ActivityResultListener {
		public void onResult(boolean eventReceived);

		public void onResultWithIntent(boolean eventReceived, Intent data);
	}

	/*** Information from meter. 
	 */
	public class MeterInfo {
		/**
		 * Filled by onSerialNumber and written to preferences later by onMeterInfo.
		 */
		public String serialNumber;
		/**
		 * Filled by onMeterInfo together with unitCode.
		 */
		public String fwVersion;
		/**
		 * Filled by onMeterId and saved under pref_meter_code_card.
		 */
		public String codeCard;
		/**
		 * Meter code from onMeterInfo; compared with the stored meter id to decide whether to
		 * switch meters or show METER_WRONG.
		 */
		public int unitCode;
	}

	/***
	 * Main Page and Notify Page of 4 Theme Pages
	 */
	LinearLayout notifyPage;
	/**
	 * Shows the identify-meter animation in showNotifyAnimation.
	 */
	private ImageView notifyImage;
	private LinearLayout mainPage;

	/***
	 * Tab buttons handling
	 */
	private CheckableImageView measurementTab;
	private CheckableImageView historyTab;
	private CheckableImageView settingsTab;
	private CheckableImageView aboutTab;
	/**
	 * Indexed by page position 0 to 3, so its order must match the order in which initPager
	 * inflates the tab pages; onPageSelected unchecks the entry at currentPage and checks the new
	 * one.
	 */
	private CheckableImageView[] tabs = new CheckableImageView[] { null, null, null, null };

	/**
	 * Its background holds the AnimationDrawable built in playAnimation; showPage makes it visible
	 * only in Animation mode.
	 */
	private ImageView mainWindowView;
	/**
	 * Visible only in ShowGlucose mode.
	 */
	private LinearLayout glucoseOutputLayout;
	TextView measurementText;
	TextView measurementLow;
	TextView measurementHigh;
	TextView unitText;
	ImageView stateIcon;
	/**
	 * Visible only in Countdown mode.
	 */
	TextView countdownText;
	/**
	 * Visible only in ShowMisc mode.
	 */
	TextView miscText;

	/***
	 * ProgressBar in download mode
	 */
	View progressLayout;
	/**
	 * Part of the measurement page, looked up in initPager together with progressText.
	 */
	ProgressBar syncProgressBar;
	TextView progressText;

	/***
	 * Whether the tab buttons react to clicks
	 */
	private boolean buttonsEnabled = true;

	/***
	 * View pager handling, with page view cache.
	 */
	private List<View> pageViews;
	/**
	 * Created in initPager from the four tab views.
	 */
	private PageAdapter pageAdapter;
	private int initialPage;

	MyViewPager pager;

	/** Page control animation state.
	 */
	enum PageMode {
		/**
		 * showPage maps each mode to exactly one of the four views on the measurement page and
		 * hides the other three.
		 */
		Animation, Countdown, ShowGlucose, ShowMisc
	}

	/***
	 * Broadcast receiver handling
	 */
	BroadcastReceiver headsetReceiver = new HeadsetPlugReceiver(this);

	/**
	 * Index of the last selected tab page; onPageSelected updates it only for positions 0 to 3, so
	 * it stays on the last tab while a sub-page is shown.
	 */
	int currentPage = 0;
	SharedPreferences prefs;
	/**
	 * Created in onCreate but started in onResume and stopped in onPause, unless a sync session or
	 * license screen is pending.
	 */
	public ProtocolHandler meterConnection;
	private ContentResolver contentResolver;
	/**
	 * Uri returned by the last insert in onGlucoseReading; discardRecord deletes it when the user
	 * marked the reading.
	 */
	private Uri lastRecordUri;
	/**
	 * Static foreground flag; updateIcon skips redrawing while it is false.
	 */
	public static boolean isForeground = false;
	/**
	 * checkMeterState acts on the combinations plugged 1 with valid 1, plugged 1 with valid 0, and
	 * plugged 0; other values change nothing.
	 */
	int meterPlugged;
	int meterValid;
	/*** Notify image drawable array
	 */
	int[] overTemperatureFrames = { R.drawable.over_temperture };
	int[] lowBatteryFrames = { R.drawable.low_battery };
	int[] meterSyncFrames = { R.drawable.meter_sync, R.drawable.meter_sync2, R.drawable.meter_sync3 };
	int[] meterWrongFrames = { R.drawable.meter_wrong_1, R.drawable.meter_wrong_2 };

	int[] warningMeterWrongFrames = { R.drawable.warning_meter_wrong_1, R.drawable.warning_meter_wrong_2 };

	int[] plugMeterFrames = { R.drawable.plug_meter_1, R.drawable.plug_meter_2 };
	int[] warningPlugMeterFrames = { R.drawable.warning_plug_meter_1, R.drawable.warning_plug_meter_2 };

	int[] meterNa21Frames = { R.drawable.meter_na_21, R.drawable.meter_na_22 };
	int[] meterNa31Frames = { R.drawable.meter_na_31, R.drawable.meter_na_32 };

	int[] waitStripFrames = { R.drawable.meter_info_wait_strip_1, R.drawable.meter_info_wait_strip_2 };
	int[] warningWaitStripFrames = { R.drawable.warning_meter_info_wait_strip_1,
			R.drawable.warning_meter_info_wait_strip_2 };

	int[] stripInsertedFrames = { R.drawable.strip_inserted_1, R.drawable.strip_inserted_2, R.drawable.strip_inserted_3 };
	int[] warningStripInsertedFrames = { R.drawable.warning_strip_inserted_1,
			R.drawable.warning_strip_inserted_2, R.drawable.warning_strip_inserted_3 };

	/**
	 * Same resources as waitStripFrames, but as a separate array it is cached separately and fails
	 * the reference test that playAnimation uses to show the email button.
	 */
	int[] waitStripAltFrames = { R.drawable.meter_info_wait_strip_1, R.drawable.meter_info_wait_strip_2 };
	int[] warningWaitStripAltFrames = { R.drawable.warning_meter_info_wait_strip_1,
			R.drawable.warning_meter_info_wait_strip_2 };

	int[] invalidStripFrames = { R.drawable.invalid_strip_1, R.drawable.invalid_strip_2 };
	int[] warningInvalidStripFrames = { R.drawable.warning_invalid_strip_1, R.drawable.warning_invalid_strip_2 };

	int[] invalidStripAltFrames = { R.drawable.invalid_strip_1, R.drawable.invalid_strip_2 };
	int[] warningInvalidStripAltFrames = { R.drawable.warning_invalid_strip_1, R.drawable.warning_invalid_strip_2 };

	int[] stripWithdrawFrames = { R.drawable.ic_strip_withdraw };
	int[] warningStripWithdrawFrames = { R.drawable.warning_ic_strip_withdraw };

	int[] meterWithdrawFrames = { R.drawable.ic_meter_withdraw };

	int[] lowBloodFrames = { R.drawable.lowblood };

	// Glucose measurement data
	private long lastGlucoseTime = 0;
	/**
	 * Schedule times loaded in refreshSettings; onGlucoseReading passes them with the minute of
	 * the day to get the record type.
	 */
	int[] timeSlots;
	int lastGlucose = 0;
	/**
	 * Toggled by the delete button and reset for each new reading; discardRecord deletes the last
	 * record only while it is true.
	 */
	boolean deleteRequested = false;
	/**
	 * Either mgdl, the default, or any other stored value, which refreshSettings treats as mmol/L.
	 */
	String glucoseUnit;

	// Log control
	private Process logProcess = null;

	/**
	 * Created on the main thread with the activity, so delayed runnables posted to it run on the
	 * UI thread.
	 */
	public Handler handler = new Handler();
	/**
	 * Produces the 14-digit time string stored in the time column of each reading.
	 */
	private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public static final float[] curveParams = { -1.1f, 0.7f, 0.6f, 0f, 60f, -1.1f, 0.6f, 0.8f, 0f, 50f, -1.1f, 1.2f,
			0.8f, 1f, 40f, 0f, 0f, 0f, 1f, 0f };

	// Meter sync state
	private Runnable syncTimeoutRunnable; // Interval to time out waiting for
											// sync

	Runnable pendingStateRunnable; // Returns to the previous meter state
									// after notify states finished

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("PbgmActivity", "onCreate()");

		// Above Gingerbread, StrictMode is told to permit everything, so disk and network calls
		// made on the main thread are not flagged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		PbgmActivity.activityClassName = this.getClass().getName();

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_main);
		this.appContext = this;

		contentResolver = getContentResolver();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Counters kept across launches in preferences; both default to 0.
		pluginTimes = prefs.getInt("pref_meter_plugin_times", 0);
		linkedTimes = prefs.getInt("pref_meter_linked_times", 0);

		// initTabs must run first: initPager checks tabs[0], which initTabs fills.
		initTabs();
		initPager();

		// Signal recording is on only in the R&D test build.
		SignalDecoder.recording = PbgmApp.rdTestBuild;
		meterConnection = new ProtocolHandler(this, 1);

		// Without an accepted license, LicenseActivity opens with request 15; onActivityResult
		// then shows the notify animation on OK or finishes the activity.
		if (!AppPrefs.isLicenseAccepted(PbgmActivity.this)) {
			Intent intent = new Intent(PbgmActivity.this, LicenseActivity.class);
			startActivityForResult(intent, 15);
		} else {
			showNotifyAnimation();
		}
	}

	/**
	 * Shows the notify page only while the stored meter id is invalid, and posts StopAnimationTask
	 * to run 3000 ms later.
	 */
	private void showNotifyAnimation() {
		if (!PbgmApp.appSettings.isMeterIdValid()) {
			notifyPage.setVisibility(View.VISIBLE);
			notifyImage.setImageResource(R.drawable.notify_identify_meter_anim);
			// The cast requires notify_identify_meter_anim to be an animation-list drawable.
			AnimationDrawable ad = (AnimationDrawable) notifyImage.getDrawable();
			ad.start();
			handler.postDelayed(new StopAnimationTask(this, ad), 3000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("PbgmActivity", "onResume");
		// Set before any changeState call below, so updateIcon will post the redraw.
		isForeground = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		// Paired with unregisterReceiver in onPause; registering twice without that would leak the
		// receiver.
		registerReceiver(headsetReceiver, filter);

		// Three cases: an active sync session takes over resuming; a return from the license
		// screen only resets the page and settings; otherwise the state resets to NO_METER and the
		// meter connection restarts.
		if (syncSession != null) {
			syncSession.onResume2();
		} else if (returningFromLicense) {
			pager.setCurrentItem(0, false);
			refreshSettings();
			returningFromLicense = false;
		} else {
			changeState(MeterState.NO_METER);

			pager.setCurrentItem(0, false);
			refreshSettings();

			meterConnection.start();

			if (!PbgmApp.meterManager.isDataDownloaded()) {
				new DataUpdatePage(this, pager, 24, 0);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Regaining focus, for example after a dialog closes, re-checks the plugged and valid
		// flags.
		if (hasFocus == true) {
			checkMeterState();
		}

		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.i("PbgmActivity", "onPause");
		// Deletes a reading marked for deletion before the activity leaves the foreground.
		discardRecord();

		unregisterReceiver(headsetReceiver);
		isForeground = false;

		// Mirrors onResume: a running sync session or license screen keeps the connection alive
		// across the pause.
		if (syncSession == null && !returningFromLicense) {
			changeState(MeterState.NO_METER);
			meterConnection.stop();
		}

		// The next plug-in creates a fresh MeterInfo in onPluginDetected.
		meterInfo = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 15 is the license screen, 63 a camera result that is only logged, 119 the
		// mail chooser, and 258 and 257 results forwarded to the registered listener.
		switch (requestCode) {
		case 15:
			if (resultCode == RESULT_OK) {
				showNotifyAnimation();
			} else {
				finish();
			}
			break;
		case 63:
			Log.i("PbgmActivity", "take camera" + resultCode);
			break;
		case 119:
			// After the mail chooser returns, the log directory is emptied.
			FileUtils.clearDirectory(AppPrefs.getLogDir(), false);

			FileUtils.isNetworkAvailable(this);

			break;
		
		case 258:
			{
				if (activityResultListener != null) {
					activityResultListener.onResult(resultCode == RESULT_OK);
				}
				activityResultListener = null;
			}
			break;
		case 257:
			{
				if (activityResultListener != null) {
					activityResultListener.onResultWithIntent(resultCode == RESULT_OK, data);
				}
				activityResultListener = null;
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (logProcess != null)
			logProcess.destroy();
	}

	/** Adapter that inflates and caches page views.
	 */
	public class PageAdapter extends PagerAdapter {
		/**
		 * Index is the pager position. Entries 0 to 3 are placeholders, never inflated because
		 * those views come from the constructor; positions 4 to 29 are inflated on first use. The
		 * trailing numbers mark positions 11, 20 and 25.
		 */
		private final int[] layoutIds = new int[] {
				 0,
				 1,
				 2, 
				 3,
				 R.layout.activity_personal_info_editor,
				 R.layout.activity_configpage,
				 R.layout.activity_config_settings_unit,
				 R.layout.activity_glucose_setting,
				 R.layout.activity_glucose_picker,
				 R.layout.activity_schedule_settings,
				 R.layout.activity_schedule_picker,
				 R.layout.activity_download_records, //11
				 R.layout.activity_del_meter_records,
				 R.layout.activity_erase_database,
				 R.layout.activity_meter_info, 
				 R.layout.activity_doctor_list, 
				 R.layout.activity_unit_picker,
				 R.layout.activity_diabetes_picker,
				 R.layout.activity_doctor_info_editor,
				 R.layout.html_layout,
				 R.layout.activity_profile_picker, //20
				 R.layout.activity_cloud_list,
				 R.layout.activity_cloud_info_editor,
				 R.layout.activity_cloud_upload,
				 R.layout.activity_comp_download,
				 R.layout.activity_check_update, //25
				 R.layout.activity_meter_code_change,
				 R.layout.activity_history,
				 R.layout.activity_history_list, 
				 R.layout.activity_debuglog };

		private LayoutInflater inflater;
		/**
		 * Same length as layoutIds; a null slot means that page has not been inflated or was
		 * released by destroyItem.
		 */
		private View[] pageViewsCache;
		/**
		 * A position whose view destroyItem keeps cached; its default 0 is a tab page, which is
		 * kept anyway.
		 */
		private int keepPosition;

		/**
		 * The list must hold at least the four tab views, which fill cache slots 0 to 3.
		 */
		public PageAdapter(List<View> views) {
			super();
			this.pageViewsCache = new View[this.layoutIds.length];
			for (int i = 0; i <= 3; i++) {
				this.pageViewsCache[i] = views.get(i);
			}

			this.inflater = PbgmActivity.this.getLayoutInflater();
		}

		/**
		 * Returns null for a sub-page that is not inflated; call ensureView first.
		 */
		public View getPageView(int position) {
			return pageViewsCache[position];
		}

		/**
		 * The page count is the length of layoutIds, 30 positions.
		 */
		public int getCount() {
			return pageViewsCache.length;
		}

		/**
		 * Inflates a page without adding it to the pager, so callers can look up child views
		 * before moving there.
		 */
		public void ensureView(int position) {
			if (pageViewsCache[position] == null) {
				if (position == 0 || position == 1 || position == 2 || position == 3) {
					throw new RuntimeException("This position of view couldn't be null: " + position);
				}

				// The pager is passed only for layout parameters; attachToRoot is false because
				// instantiateItem adds the view later.
				View view = inflater.inflate(layoutIds[position], pager, false);
				pageViewsCache[position] = view;
			}
		}

		public boolean isViewFromObject(View view, Object key) {
			return view == key;
		}

		/**
		 * Reuses the cached view or inflates it; slots 0 to 3 must already hold views or an
		 * exception is thrown.
		 */
		public Object instantiateItem(View container, int position) {
			View view;
			if (pageViewsCache[position] == null) {
				if (position == 0 || position == 1 || position == 2 || position == 3) {
					throw new RuntimeException("This position of view couldn't be null: " + position);
				}

				view = inflater.inflate(layoutIds[position], pager, false);
				pageViewsCache[position] = view;
			} else {
				view = pageViewsCache[position];
			}

			((ViewPager) container).addView(view);

			return view;
		}

		/**
		 * The view is always detached, but the cached copy is dropped only for a sub-page that is
		 * not the kept position and not on the BasePage stack, so pages still on the stack keep
		 * their state.
		 */
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViewsCache[position]);

			if (position == 0 || position == 1 || position == 2 || position == 3) {
				return;
			}

			if (position == keepPosition) {
				return;
			}

			for (BasePage p : BasePage.getPageStack()) {
				if (p.getPageId() == position) {
					return;
				}
			}

			pageViewsCache[position] = null;
		}

		public void setKeepPosition(int position) {
			this.keepPosition = position;
		}
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		final PbgmActivity activity = PbgmActivity.this;

		int page = initialPage;
		int doublePage = page * 2;
		int triplePage = page * 3;

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		/**
		 * Only tab positions 0 to 3 do work here; sub-pages opened with setCurrentItem leave
		 * currentPage and the tabs unchanged.
		 */
		public void onPageSelected(int position) {
			if (position <= 3) {
				// Pauses open pages and clears the back listener, so a sub-page's back handler
				// does not outlive it.
				BasePage.pauseAll();

				backKeyListener = null;
				// Uses currentPage before it is updated below, so the previous tab is the one
				// unchecked.
				tabs[currentPage].setChecked(false);
				tabs[position].setChecked(true);

				switch (position) {
				case 0:
					refreshSettings();

					if (!AppPrefs.isLicenseAccepted(PbgmActivity.this)) {
						// Marks the license return so onResume and onPause skip their full reset;
						// currentPage is set here because the return skips the update at the end.
						returningFromLicense = true;
						Intent intent = new Intent(PbgmActivity.this, LicenseActivity.class);
						startActivityForResult(intent, 15);
						currentPage = position;
						return;
					} else {
						// A connected meter whose code differs from the stored meter id is shown
						// as METER_WRONG.
						if (meterInfo != null && meterInfo.unitCode != PbgmApp.appSettings.getMeterId()) {
							changeState(MeterState.METER_WRONG);
						}

						glucoseUnit = prefs.getString("pref_glucose_unit", "mgdl");
						updateIcon();
					}

					break;
				case 1:
					// Each tab's menu adapter is built on the first visit and reused afterwards.
					if (historyAdapter == null) {
						CharSequence[] labels = new CharSequence[] {
								PbgmActivity.appContext
										.getString(R.string.str_history_graph),
								PbgmActivity.appContext.getString(R.string.str_history_data)
						};

						ListView lvHistorys = (ListView) findViewById(R.id.lv_historys);
						historyAdapter = new IconListAdapter(
								PbgmActivity.appContext, R.layout.settings_list, labels, new int[] {
										R.drawable.history_graph,
										R.drawable.history_graph2 });
						lvHistorys.setAdapter(historyAdapter);
						lvHistorys
								.setOnItemClickListener(new HistoryMenuClickListener(this));
					}
					break;
				case 2:
					if (settingsAdapter == null) {
						CharSequence[] labels = new CharSequence[] {
								PbgmActivity.appContext
										.getString(R.string.str_personal),
								PbgmActivity.appContext
										.getString(R.string.str_config), PbgmActivity.appContext
										.getString(R.string.str_information),
								PbgmActivity.appContext
										.getString(R.string.str_family_doctor),
								PbgmActivity.appContext
										.getString(R.string.str_health_cloud) };

						ListView lvSettings = (ListView) findViewById(R.id.lv_settings);
						settingsAdapter = new IconListAdapter(
								PbgmActivity.appContext, R.layout.settings_list, labels, new int[] {
										R.drawable.ic_setting_personal,
										R.drawable.ic_setting_config,
										R.drawable.ic_setting_information,
										R.drawable.ic_setting_family_doctor,
										R.drawable.ic_setting_health_cloud });
						lvSettings.setAdapter(settingsAdapter);
						lvSettings
								.setOnItemClickListener(new SettingsMenuClickListener(this));
					}

					break;
				case 3:
					if (aboutAdapter == null) {
						CharSequence[] labels;
						int[] icons;
						// The about menu depends on the build: smart BGM has five items ending
						// with update check, glucomail four, others five ending with the tutorial.
						// Labels and icons must be the same length and order.
						if (PbgmApp.smartBgmBuild) {
							labels = new CharSequence[] {
									PbgmActivity.appContext
											.getString(R.string.str_meter_manual),
									PbgmActivity.appContext
											.getString(R.string.str_app_manual),
									PbgmActivity.appContext
											.getString(R.string.str_about_company),
									PbgmActivity.appContext
											.getString(R.string.str_license_title),
									PbgmActivity.appContext
											.getString(R.string.str_check_update) };
							icons = new int[] {
									R.drawable.ic_meter_manual,
									R.drawable.ic_app_manual,
									R.drawable.ic_about_company,
									R.drawable.ic_about_policy,
									R.drawable.ic_app_compatibility };
						} else if (PbgmApp.glucomailBuild) {
							labels = new CharSequence[] {
									PbgmActivity.appContext
											.getString(R.string.str_meter_manual),
									PbgmActivity.appContext
											.getString(R.string.str_app_manual),
									PbgmActivity.appContext
											.getString(R.string.str_about_company),
									PbgmActivity.appContext
											.getString(R.string.str_license_title) };
							icons = new int[] {
									R.drawable.ic_meter_manual,
									R.drawable.ic_app_manual,
									R.drawable.ic_about_company,
									R.drawable.ic_about_policy };
						} else {
							labels = new CharSequence[] {
									PbgmActivity.appContext
											.getString(R.string.str_meter_manual),
									PbgmActivity.appContext
											.getString(R.string.str_app_manual),
									PbgmActivity.appContext
											.getString(R.string.str_about_company),
									PbgmActivity.appContext
											.getString(R.string.str_license_title),
									PbgmActivity.appContext
											.getString(R.string.str_instruction_title) };
							icons = new int[] {
									R.drawable.ic_meter_manual,
									R.drawable.ic_app_manual,
									R.drawable.ic_about_company,
									R.drawable.ic_about_policy,
									R.drawable.ic_about_tutorial };
						}
						ListView lvAbouts = (ListView) findViewById(R.id.lv_abouts);
						aboutAdapter = new IconListAdapter(
								PbgmActivity.appContext, R.layout.settings_list, labels, icons);
						lvAbouts.setAdapter(aboutAdapter);
						lvAbouts.setOnItemClickListener(new AboutMenuClickListener(this));
					}

					break;
				}

				if (currentPage != position) {
					currentPage = position;
				}

				// Leaving the home page empties the drawable cache; loadDrawables decodes the
				// frames again on return.
				if (position != 0) { // Clear drawables on leaving home page
										// (main page)
					drawableCache.clear();
					System.gc();
				}
			}
		}

		public void onPageScrollStateChanged(int state) {

		}
	}

	private void initPager() {
		pager = (MyViewPager) findViewById(R.id.slidepager);
		pager.setSaveEnabled(false);

		pageViews = new ArrayList<View>();
		LayoutInflater pageInflater = getLayoutInflater();

		// The order of these four inflations fixes pager positions 0 to 3 and must match the tabs
		// array.
		pageViews.add(pageInflater.inflate(R.layout.activity_measurement, pager, false));
		pageViews.add(pageInflater.inflate(R.layout.activity_historys, pager, false));
		pageViews.add(pageInflater.inflate(R.layout.activity_settings, pager, false));
		pageViews.add(pageInflater.inflate(R.layout.activity_abouts, pager, false));

		mainWindowView = (ImageView) pageViews.get(0).findViewById(R.id.main_window);
		emailRecButton = (Button) pageViews.get(0).findViewById(R.id.btnEmailRec);
		emailRecButton.setOnClickListener(this);
		emailRecordButton = (Button) pageViews.get(0).findViewById(R.id.btnEmailRecord);
		emailRecordButton.setOnClickListener(this);
		// The record email button is kept in layout but hidden outside the glucomail build.
		if (!PbgmApp.glucomailBuild) {
			emailRecordButton.setVisibility(View.INVISIBLE);
		}

		progressLayout = pageViews.get(0).findViewById(R.id.layoutProgress);
		syncProgressBar = (ProgressBar) pageViews.get(0).findViewById(R.id.progressOfSync);
		progressText = (TextView) pageViews.get(0).findViewById(R.id.textProgress);
		glucoseOutputLayout = (LinearLayout) pageViews.get(0).findViewById(R.id.glucoseOutput);

		measurementText = (TextView) pageViews.get(0).findViewById(R.id.measurement_text);
		measurementHigh = (TextView) pageViews.get(0).findViewById(R.id.measurement_high);
		measurementLow = (TextView) pageViews.get(0).findViewById(R.id.measurement_low);
		unitText = (TextView) pageViews.get(0).findViewById(R.id.unit_text);
		countdownText = (TextView) pageViews.get(0).findViewById(R.id.countdown_text);
		miscText = (TextView) pageViews.get(0).findViewById(R.id.misc_text);
		glucoseAlertView = (GlucoseAlertView) pageViews.get(0).findViewById(R.id.viewGlucoseAlert);

		stateIcon = (ImageView) pageViews.get(0).findViewById(R.id.iconState);
		deleteButton = (ImageView) pageViews.get(0).findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(this);

		pageAdapter = new PageAdapter(pageViews);
		pager.setAdapter(pageAdapter);
		pager.setCurrentItem(0);
		pager.setOnPageChangeListener(new PageChangeListener());
		pager.setPagingEnabled(false);

		// Needs initTabs to have filled tabs[0].
		tabs[0].setChecked(true);
	}

	private void initTabs() {
		notifyPage = (LinearLayout) findViewById(R.id.notify_page);
		notifyImage = (ImageView) findViewById(R.id.notify);
		mainPage = (LinearLayout) findViewById(R.id.main_page);
		pageLayout = (LinearLayout) findViewById(R.id.page);

		measurementTab = (CheckableImageView) findViewById(R.id.measurement);
		historyTab = (CheckableImageView) findViewById(R.id.history);
		settingsTab = (CheckableImageView) findViewById(R.id.settings);
		aboutTab = (CheckableImageView) findViewById(R.id.about);

		measurementTab.setOnClickListener(new TabClickListener(0));
		historyTab.setOnClickListener(new TabClickListener(1));
		settingsTab.setOnClickListener(new TabClickListener(2));
		aboutTab.setOnClickListener(new TabClickListener(3));

		tabs[0] = measurementTab;
		tabs[1] = historyTab;
		tabs[2] = settingsTab;
		tabs[3] = aboutTab;

		// The R&D test build hides the tab bar.
		if (PbgmApp.rdTestBuild) {
			pageLayout.setVisibility(View.GONE);
		}
	}

	public class TabClickListener implements OnClickListener {
		private int tabIndex = 0;

		public TabClickListener(int index) {
			tabIndex = index;
		}

		@Override
		public void onClick(View v) {
			// Guards run in order: disabled buttons, syncing, date display and sync timeout block
			// navigation entirely.
			if (!buttonsEnabled) {
				return;
			}

			if (sCurrentState.equals(MeterState.METER_SYNCING)) {
				return; // Prevent from taking action when syncing.
			}

			if (sCurrentState.equals(MeterState.SHOW_CURRENT_DATE)) {
				return;
			}

			if (sCurrentState.equals(MeterState.METER_SYNC_TIMEOUT)) {
				return;
			}

			// During an over-temperature or low-battery warning, a tab tap shows the remove-meter
			// notice instead of changing pages.
			if (sCurrentState.equals(MeterState.OVER_TEMPERTURE)
					|| sCurrentState.equals(MeterState.LOW_BATTERY)) {
				removeMeterNotify();
				return;
			}

			// While a strip is active, a tap only shows the remove-strip notice, and only after a
			// reading or a blood-not-enough status; other strip states ignore it.
			if (isStripStateActive()) {
				if (sCurrentState.equals(MeterState.RECEIVE_GLUCOSE)
						|| stripStatus == ProtocolHandler.MeterListener.StripStatus.BOOLD_NOT_ENOUGH) {
					removeStripNotify();
				}
			} else if (sCurrentState.equals(MeterState.NOTIFY_REMOVING_STRIP)
					|| sCurrentState.equals(MeterState.NOTIFY_REMOVING_METER)) {
				// Ignore tab clicks while removal notices
			} else if (pager.getCurrentItem() == 23 && activityResultListener != null) {
				// Stay on page 23 while an activity result is awaited
			} else {
				pager.setCurrentItem(tabIndex);
			}
		}
	}

	// Load Settings
	public void refreshSettings() {
		// Glucose unit
		glucoseUnit = prefs.getString("pref_glucose_unit", "mgdl");
		// Any stored value other than mgdl selects mmol/L.
		if (glucoseUnit.equals("mgdl")) {
			glucoseAlertView.setType(GlucoseAlertView.GlucoseUnit.mgdl);
		} else {
			glucoseAlertView.setType(GlucoseAlertView.GlucoseUnit.mmoll);
		}

		// Glucose timings
		timeSlots = AppPrefs.loadScheduleTimes(this);
	}

	@SuppressLint("NewApi")
	void playAnimation(Drawable[] animationDrawables) {
		showPage(PageMode.Animation);

		AnimationDrawable ad = new AnimationDrawable();
		for (int i = 0; i < animationDrawables.length; i++) {
			if (animationDrawables[i] != null) {
				ad.addFrame(animationDrawables[i], 1000);
			}
		}

		ad.setOneShot(false);

		// setBackground exists from Jelly Bean; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mainWindowView.setBackground(ad);
		} else {
			mainWindowView.setBackgroundDrawable(ad);
		}

		ad.start();
		if (PbgmApp.glucomailBuild) {
			// The comparison is by reference: it holds when the frames passed in are the same
			// cached array that loadDrawables returns for waitStripFrames.
			emailRecButton.setVisibility(animationDrawables == loadDrawables(waitStripFrames) ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isStripStateActive() {
		return sCurrentState.equals(MeterState.STRIP_INSERTED)
				|| sCurrentState.equals(MeterState.RECEIVE_GLUCOSE)
				|| sCurrentState.equals(MeterState.STRIP_BLOOD_IN)
				|| sCurrentState.equals(MeterState.STRIP_STATED);
	}

	/**
	 * Synchronized so meter callbacks and UI handlers change the state one at a time.
	 */
	synchronized void changeState(MeterState newState) {
		Log.i("PbgmActivity", "changeCurrentState to " + newState);

		// A repeated state is ignored, except NO_METER and RECEIVE_GLUCOSE, which redraw again;
		// the delete button relies on this to refresh the reading.
		if (!newState.equals(MeterState.NO_METER)
				&& !newState.equals(MeterState.RECEIVE_GLUCOSE)
				&& sCurrentState.equals(newState)) {
			return;
		}

		// Entering METER_SYNCING re-arms the 30 s timeout; any other state cancels it.
		if (newState.equals(MeterState.METER_SYNCING)) {
			startSyncTimeout();
		} else {
			cancelSyncTimeout();
		}

		// Notify states return to the previous state after a delay
		if (newState.equals(MeterState.NOTIFY_REMOVING_STRIP)
				|| newState.equals(MeterState.NOTIFY_REMOVING_METER)
				|| newState.equals(MeterState.NOTIFY_THE_BLOOD_NOT_ENOUGH)) {
			// The state before the notice is captured and restored by ResetStateTask: after 3000
			// ms for blood-not-enough, 1000 ms for the removal notices. For example
			// RECEIVE_GLUCOSE, then a tab tap, gives NOTIFY_REMOVING_STRIP, and RECEIVE_GLUCOSE
			// returns 1000 ms later.
			final MeterState previousState = sCurrentState;
			pendingStateRunnable = new ResetStateTask(this, previousState);
			
			int timeout = newState.equals(MeterState.NOTIFY_THE_BLOOD_NOT_ENOUGH) ? 3 * 1000 : 1000;
			handler.postDelayed(pendingStateRunnable, timeout);
		} else if (pendingStateRunnable != null) {
			// Any other state cancels a pending return, so a newer state is not overwritten.
			handler.removeCallbacks(pendingStateRunnable);
			pendingStateRunnable = null;
		}

		if (stateListener != null) {
			Runnable action = null;
			if (newState.equals(MeterState.WAIT_STRIP)) {
				action = new MeterSyncStartTask(this);
			} else if (!sCurrentState.equals(MeterState.NO_METER) && !sCurrentState.equals(MeterState.METER_SYNCING)
					&& !sCurrentState.equals(MeterState.METER_SYNC_TIMEOUT) && !sCurrentState.equals(MeterState.METER_WRONG)
					&& newState.equals(MeterState.NO_METER)) {
				action = new MeterSyncStopTask(this);
			}

			if (action != null) {
				handler.post(action);
			}
		}

		// Assigned after the checks above, which need the old state.
		sCurrentState = newState;
		Log.i("PbgmActivity", "changeCurrentState() sCurrentState = " + newState);

		updateIcon();
	}

	public void cancelSyncTimeout() {
		handler.removeCallbacks(syncTimeoutRunnable);
	}

	/**
	 * Replaces any earlier timeout, so only one MeterSyncTimeoutTask is pending, due 30000 ms
	 * later.
	 */
	public void startSyncTimeout() {
		if (syncTimeoutRunnable != null) {
			cancelSyncTimeout();
		}

		syncTimeoutRunnable = new MeterSyncTimeoutTask(this);

		long timeoutMs = 30000;

		handler.postDelayed(syncTimeoutRunnable, timeoutMs);
	}

	/**
	 * Incremented by handshake, meter ready, serial number, meter info and meter id;
	 * UpdateProgressTask reads it on the UI thread.
	 */
	int ackCounter;

	final void bumpAckCounter() {
		ackCounter++;
		runOnUiThread(new UpdateProgressTask(this));
	}

	private void updateIcon() {
		// Redraws are skipped in the background; onResume resets the state, which triggers a
		// redraw once isForeground is true.
		if (isForeground == false) {
			Log.i("PbgmActivity", "updateIcon fail, in BG now.");
			return;
		}

		runOnUiThread(new StateUpdateTask(this));
	}

	final void checkMeterState() {
		// Plugged and valid returns to the home page when no meter state is set; plugged but
		// invalid shows the wrong meter; unplugged clears the state.
		if ((meterPlugged == 1) && (meterValid == 1)) {
			if (sCurrentState.equals(MeterState.NO_METER)) {
				pager.setCurrentItem(0, false);
			}
		} else if ((meterPlugged == 1) && (meterValid == 0)) {
			changeState(MeterState.METER_WRONG);
		} else if (meterPlugged == 0) {
			changeState(MeterState.NO_METER);
		}
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	/**
	 * inSampleSize divides each side: 2 decodes a 400x400 image as 200x200, a quarter of the
	 * pixels.
	 */
	public BitmapFactory.Options createDecodeOptions(int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inSampleSize = sampleSize;

		return options;
	}

	/**
	 * Returns the cached array for the same int[] object or decodes each raw resource. Below API
	 * 15 images are sampled at 2. On OutOfMemoryError the cache is emptied, GC requested, and the
	 * frame retried at sample 4. A frame that fails with IOException stays null, which
	 * playAnimation skips; the array is cached either way.
	 */
	Drawable[] loadDrawables(int[] newResIds) {
		Drawable[] drawables = drawableCache.get(newResIds);
		Bitmap bitmap;
		if (drawables != null) {
			Log.i("PbgmActivity", "Cache");
		} else {
			int n = newResIds.length;
			drawables = new Drawable[n];

			int sampleSize = 1;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				sampleSize = 2;
			}
			for (int i = 0; i < n; i++) {
				try (InputStream in = getResources().openRawResource(newResIds[i])) {
					bitmap = BitmapFactory.decodeStream(
							in, null, createDecodeOptions(sampleSize));
					drawables[i] = new BitmapDrawable(getResources(), bitmap);
				} catch (OutOfMemoryError ex) {
					drawableCache.clear();
					System.gc();
					
					Log.i("PbgmActivity", "OOM, call GC");
					
					try (InputStream in = getResources().openRawResource(newResIds[i])) {
						bitmap = BitmapFactory.decodeStream(in, null,
								createDecodeOptions(4));
					
						drawables[i] = new BitmapDrawable(getResources(), bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			drawableCache.put(newResIds, drawables);
			Log.i("PbgmActivity", "No Cache");
		}
		return drawables;
	}

	/**
	 * Arrays hash by identity, so lookups succeed only with the same field array, not with an
	 * array of equal contents.
	 */
	HashMap<int[], Drawable[]> drawableCache = new HashMap<int[], Drawable[]>();

	/**
	 * Affects only the tab buttons, through TabClickListener.
	 */
	public void setButtonsEnabled(boolean enabled) {
		this.buttonsEnabled = enabled;
	}

	// Show page frames
	void showPage(PageMode mode) {
		switch (mode) {
		case Animation:
			mainWindowView.setVisibility(View.VISIBLE);
			glucoseOutputLayout.setVisibility(View.GONE);
			countdownText.setVisibility(View.GONE);
			miscText.setVisibility(View.GONE);
			break;
		case Countdown:
			mainWindowView.setVisibility(View.GONE);
			glucoseOutputLayout.setVisibility(View.GONE);
			countdownText.setVisibility(View.VISIBLE);
			miscText.setVisibility(View.GONE);
			break;
		case ShowGlucose:
			mainWindowView.setVisibility(View.GONE);
			glucoseOutputLayout.setVisibility(View.VISIBLE);
			countdownText.setVisibility(View.GONE);
			miscText.setVisibility(View.GONE);

			break;
		case ShowMisc:
			mainWindowView.setVisibility(View.GONE);
			glucoseOutputLayout.setVisibility(View.GONE);
			countdownText.setVisibility(View.GONE);
			miscText.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void removeStripNotify() {
		changeState(MeterState.NOTIFY_REMOVING_STRIP);
	}

	private void removeMeterNotify() {
		changeState(MeterState.NOTIFY_REMOVING_METER);
	}

	// Notifications from Protocol Handler implemented via callbacks
	@Override
	public void onPluginDetected() {
		// Entering METER_SYNCING starts the 30 s timeout, and the fresh MeterInfo is filled by the
		// serial, info and id callbacks that follow.
		changeState(MeterState.METER_SYNCING);
		meterInfo = new MeterInfo();
	}

	@Override
	public void onHandshake() {
		bumpAckCounter();
	}

	@Override
	public void onMeterReady() {
		Log.i("PbgmActivity", "onFinishCreateLink");
		// A low-battery or over-temperature warning already shown is kept, instead of moving to
		// WAIT_STRIP.
		if (sCurrentState.equals(MeterState.LOW_BATTERY)
				|| sCurrentState.equals(MeterState.OVER_TEMPERTURE)) {
			Log.i("PbgmActivity", "" + sCurrentState);
		} else {
			bumpAckCounter();
			changeState(MeterState.WAIT_STRIP);
		}
	}

	@Override
	public void onStripInserted() {
		if (linkListener != null) {
			linkListener.onLinkStart();
		}
		// FirstPageTask is posted to the UI thread before the state changes.
		runOnUiThread(new FirstPageTask(this));
		changeState(MeterState.STRIP_INSERTED);
	}

	@Override
	public void onStripRemoved() {
		if (linkListener != null) {
			linkListener.onLinkStop();
		}
		// A reading marked for deletion is removed as the strip comes out, then the countdown
		// stops and the meter waits for the next strip.
		discardRecord();

		if (countdownTimer != null) {
			countdownTimer.cancel();
		}

		changeState(MeterState.WAIT_STRIP);
	}

	public void discardRecord() {
		// Deletes only when the reading was marked and a record exists; both markers are reset
		// afterwards.
		if (deleteRequested && lastRecordUri != null) {
			contentResolver.delete(lastRecordUri, null, null);
			deleteRequested = false;
			lastRecordUri = null;
		}
	}

	@Override
	public void onStripMeasuring() {
		notifyBloodIn();
	}

	public void notifyBloodIn() {
		changeState(MeterState.STRIP_BLOOD_IN);
	}

	@Override
	public void onStripStatus(StripStatus status) {
		stripStatus = status;
		changeState(MeterState.STRIP_STATED);
	}

	@Override
	public void onSerialNumber(String sn) {
		// Needs meterInfo from onPluginDetected; after onPause sets it to null, this write fails
		// until the next plug-in.
		bumpAckCounter();
		Log.d("PbgmActivity", "onReceiveMeterSn: " + sn);
		meterInfo.serialNumber = sn;
	}

	@Override
	public void onGlucoseReading(int sugar) {
		long time = new Date().getTime();
		// Skip too frequent readings
		if (time - lastGlucoseTime >= 2000) {
			lastGlucoseTime = time;
			lastGlucose = sugar;
			// A new reading starts unmarked, so an earlier delete toggle does not carry over.
			deleteRequested = false;
			
			Date date = new Date();
			String timeString = timestampFormat.format(date.getTime());

			Calendar c = Calendar.getInstance();
			// Minute of the day, for example 14:30 gives 14*60+30 = 870, picks the schedule type
			// saved with the record.
			int type = AppPrefs.scheduleCodeFor(timeSlots, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));

			ContentValues values = new ContentValues();
			values.put("type", type);
			values.put("time", timeString);
			values.put("blood_sugar", sugar);

			// The returned Uri is kept so discardRecord can delete this reading.
			lastRecordUri = contentResolver
					.insert(InformationContract.CONTENT_URI, values);
			runOnUiThread(new GlucoseRangeUpdater(this, type));
			glucoseAlertView.setCurrentGlucose(sugar);

			changeState(MeterState.RECEIVE_GLUCOSE);
		}
	}

	@Override
	public void onRangeUpdate(int voltage, int temperature) {
		// Voltage outside 0 to 400, for example 401 or -1, or a temperature flag of 1 resets the
		// meter and shows the over-temperature state; 400 passes.
		if ((voltage	< 0 || voltage	> 400 ) || (temperature == 1) )
		{
			runOnUiThread(new OverTemperatureFirstPageTask(this));
			meterConnection.sendReset();
			changeState(MeterState.OVER_TEMPERTURE);
		}
	}

	@Override
	public void onRangeRequest(int battery, int overTemperature) {
		// Battery below 270, for example 269, or the over-temperature flag resets the meter and
		// shows LOW_BATTERY; 270 passes.
		if (battery < 270 || overTemperature == 1) {
			runOnUiThread(new LowBatteryFirstPageTask(this));
			meterConnection.sendReset();
			changeState(MeterState.LOW_BATTERY);
		}
	}

	@Override
	public void onMeterInfo(String fwVer, int meterCode) {
		bumpAckCounter();
		meterInfo.fwVersion = fwVer;
		meterInfo.unitCode = meterCode;

		SharedPreferences.Editor ed = prefs.edit();

		// Saves the serial number received earlier by onSerialNumber; commit writes synchronously.
		ed.putString("pref_meter_sn", meterInfo.serialNumber);
		ed.putString("pref_meter_fw_ver", meterInfo.fwVersion);
		ed.commit();
	}

	@Override
	public void onMeterId(String code) {
		bumpAckCounter();
		meterInfo.codeCard = code;

		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("pref_meter_code_card", meterInfo.codeCard);
		// Switching resets the documents, so only another meter's code switches.
		if (PbgmApp.appSettings.getMeterId() != meterInfo.unitCode) {
			PbgmApp.appSettings.switchMeter(meterInfo.unitCode);
		}
		ed.commit();
	}

	@Override
	public void onDeleteResult(boolean success) {
		// Delete, record, unit and link events are dropped when no page has registered a listener.
		if (booleanListener != null) {
			booleanListener.onEnableChanged(success);
		}
	}

	@Override
	public void onRecordReceived(ProtocolHandler.MeterRecord record, int remain) {
		if (recordListener != null) {
			recordListener.onRecordItem(record, remain);
		}
	}

	@Override
	public void onRecordsComplete(ArrayList<ProtocolHandler.MeterRecord> records, boolean matched) {
		if (recordListener != null) {
			recordListener.onRecordList(records, matched);
		}
	}

	@Override
	public void onUnitSetResult(boolean deviceUnit) {
		if (switchListener != null) {
			switchListener.onToggle(deviceUnit);
		}
	}

	private Button emailRecordButton;
	private Button emailRecButton;
	GlucoseAlertView glucoseAlertView;
	CountDownTimer countdownTimer;
	private LinearLayout pageLayout;

	@Override
	public void onClick(View v) {
		if (v.equals(deleteButton)) {
			// Each tap flips the mark; RECEIVE_GLUCOSE is re-entered so the display shows the new
			// mark.
			deleteRequested = !deleteRequested;
			changeState(MeterState.RECEIVE_GLUCOSE); // display change
		} else if (v.equals(emailRecordButton) || v.equals(emailRecButton)) {
			String defaultDoctorEmail = null;
			// Doctors are checked in order 1 to 5; the first entry with a non-empty field wins,
			// and its last non-empty field is used. For example "A,@,,@,B" splits into A, empty
			// and B, giving B.
			String[] keyArray = new String[] { "pref_doctor_1_info",
					"pref_doctor_2_info", "pref_doctor_3_info",
					"pref_doctor_4_info", "pref_doctor_5_info" };

			SharedPreferences pref = getPrefs();
			for (String key : keyArray) {
				String[] value = pref.getString(key, "").split(",@,");
				if (value.length > 0) {
					for( int i=0; i< value.length;i++){
						if (!value[i].isEmpty()){
							defaultDoctorEmail = value[i];
						}
					}
				}
				if (defaultDoctorEmail != null)
					break;
			}

			// With no doctor email set, an info dialog opens and nothing is sent.
			if (defaultDoctorEmail == null || defaultDoctorEmail.isEmpty()) {
				AlertDialog alert = new AlertDialog.Builder(PbgmActivity.this)
						.create();
				alert.setTitle("Info");
				alert.setMessage(getResources().getString(R.string.need_setup_email));
				alert.setButton(
						AlertDialog.BUTTON_NEUTRAL,
						"OK",
						new EmailSetupDismissListener(
								PbgmActivity.this));
				alert.show();
				return;
			}

			// Sends with includeAll false.
			new EmailSendTask(false).execute(defaultDoctorEmail);
		}
	}

	private BackKeyListener backKeyListener;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to a registered page listener first; otherwise a non-home tab returns to the
		// home tab; on the home tab the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backKeyListener != null) {
				backKeyListener.onBackPressed();
				return true;
			}
			if (currentPage != 0) // Home
			{
				pager.setCurrentItem(0);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * The following fields track listeners for breaking out sub events from
	 * meter messages.
	 */
	private RecordListener recordListener;
	private BooleanListener booleanListener;
	private SwitchListener switchListener;
	private LinkListener linkListener;
	/**
	 * While set, onResume calls its onResume2 and onPause keeps the meter connection running.
	 */
	private BasePage syncSession;

	MeterInfo meterInfo;
	/**
	 * Loaded from preferences in onCreate.
	 */
	private int linkedTimes;
	int pluginTimes;
	/**
	 * Sample count from onSampleCount, set before entering CC_VALID.
	 */
	int codeCardValue;

	public void setBackKeyListener(BackKeyListener listener) {
		this.backKeyListener = listener;
	}

	public void setRecordListener(RecordListener listener) {
		this.recordListener = listener;
	}

	public void setBooleanListener(BooleanListener listener) {
		this.booleanListener = listener;
	}

	public void setSwitchListener(SwitchListener listener) {
		this.switchListener = listener;
	}

	public void setStateListener(StateListener stateListener) {
		this.stateListener = stateListener;
	}

	StateListener stateListener;

	/**
	 * Set when the license screen opens from the home tab; onPause keeps the connection and
	 * onResume does a light reset, then clears it.
	 */
	private boolean returningFromLicense;

	public void setActivityResultListener(ActivityResultListener listener) {
		this.activityResultListener = listener;
	}

	private ActivityResultListener activityResultListener;

	public void setSyncSession(BasePage syncSession) {
		this.syncSession = syncSession;
	}

	private ImageView deleteButton;
	private IconListAdapter settingsAdapter;
	private IconListAdapter historyAdapter;
	private IconListAdapter aboutAdapter;

	@Override
	public void onSyncStart() {
		// The code-card sync callbacks map one-to-one onto CC_ states; onSyncEnd returns to
		// WAIT_STRIP.
		changeState(MeterState.CC_INSERTED);
	}

	@Override
	public void onSyncEnd() {
		changeState(MeterState.WAIT_STRIP);
	}

	@Override
	public void onSampleCount(int count) {
		codeCardValue = count;
		changeState(MeterState.CC_VALID);
	}

	@Override
	public void onSyncAbort() {
		changeState(MeterState.CC_INVALID);
	}

	@Override
	public void onSyncFinish() {
		changeState(MeterState.CC_COPYING);
	}

	
	/**
	 * Shows a blocking progress dialog, does the work off the UI thread, then onEmailDone closes
	 * the dialog and reports a network failure when the result is false.
	 */
	class EmailSendTask extends AsyncTask<String, Void, Boolean> {
		ProgressDialog progressDialog;

		/**
		 * Passed to exportCsv to choose which records are exported.
		 */
		private boolean includeAll = false;

		public EmailSendTask(boolean includeAll) {
			super();
			this.includeAll = includeAll;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(PbgmActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... email) {
			// In the glucomail build the mail intent carries the recipients, CSV attachments and a
			// subject built from the time and the user's name fields.
			if (PbgmApp.glucomailBuild) {
				Date date = new Date();
				GlucoseChartExporter chartExporter = new GlucoseChartExporter(
						PbgmActivity.this);
				String timestamp = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(date);

				Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, email);

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyyMMdd_HHmm");
				
				String info = getPrefs().getString("personal_info_textview_pref", "");
				String[] infoString = info.split(",@,");
				String p = "";
				
				if (infoString.length > 0) {
					for( int i=0; i< infoString.length;i++){
						// Stops at index 2, so at most the first two non-empty personal fields are
						// used, each followed by a space.
						if ( i== 2)
							break;
						
						if (infoString[i] != null && !infoString[i].isEmpty()){
							p += infoString[i] + " ";
						}
					}
				}

				String summaryName = String.format("%s_Blood Glucose History of %s",
						dateFormat.format(date), p);
				
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, summaryName);
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");

				ArrayList<Uri> fileAttachs = chartExporter.exportCsv(
						PbgmActivity.this, Long.parseLong(timestamp), includeAll);
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						fileAttachs);
				try {
					// Request 119 makes onActivityResult empty the log directory when the chooser
					// returns.
					startActivityForResult(
							Intent.createChooser(emailIntent, "Send Mail"),
							119);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			} else {
				// Offline, onEmailDone tells so on the UI thread.
				if (!FileUtils.isNetworkAvailable(PbgmActivity.this)) {
					return false;
                } else {

					// When stopRecording returns false, the task ends with true and no upload.
					if (!SignalDecoder.instance.stopRecording()) {
						return true;
					}
					
					File logZipFile = AppPrefs.getLogZipFile(null);
					int status = UploadServerClient.postFile("test", logZipFile);
					Log.v("httpPost", "file :" + logZipFile.getPath()
							+ " response code: " + status);

					// The logs are cleared only once the server took them.
					if (status == HttpURLConnection.HTTP_OK) {
						FileUtils.clearDirectory(AppPrefs.getLogDir(), false);
					}
				}
			}

			// Returns true whatever the upload status was; only the offline case returns false.
			return true;
		}

		protected void onEmailDone(Boolean success) {
			progressDialog.cancel();
			progressDialog = null;
			if (!success) {
				AlertDialog alert = new AlertDialog.Builder(
						PbgmActivity.this).create();
				alert.setTitle("Info");
				alert.setMessage(getResources().getString(
						R.string.str_network_fail));
				alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
						new DismissDialogListener(this));
				alert.show();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onEmailDone(result);
		}
	}

	/**
	 * Runs only in the R&D test build, with an empty recipient.
	 */
	void sendDefaultEmail() {
		if (PbgmApp.rdTestBuild) {
			new EmailSendTask(false).execute("");
		}
	}

	/**
	 * Values of sCurrentState, which changeState assigns; the CC_ values follow the code-card sync
	 * callbacks.
	 */
	public enum MeterState {
		NO_METER,
		METER_SYNCING,
		SHOW_CURRENT_DATE,
		WAIT_STRIP,
		STRIP_INSERTED,
		STRIP_REMOVED,
		STRIP_BLOOD_IN,
		STRIP_STATED,
		RECEIVE_GLUCOSE,
		METER_WRONG,
		OVER_TEMPERTURE,
		LOW_BATTERY,
		NOTIFY_REMOVING_STRIP,
		NOTIFY_REMOVING_METER,
		METER_SYNC_TIMEOUT,
		CC_INSERTED,
		CC_VALID,
		CC_INVALID,
		CC_COPYING,
		NOTIFY_THE_BLOOD_NOT_ENOUGH
	}
}
