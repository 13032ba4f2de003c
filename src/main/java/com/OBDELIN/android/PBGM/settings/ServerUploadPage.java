/*
 * Settings page that logs a user into a remote HTTP service, keeps the account in shared
 * preferences, and syncs the personal profile and blood sugar readings between the local content
 * provider and the server. The constructor checks the network, then either shows the login dialog
 * or logs in with the saved credentials. A successful login or registration saves the credentials
 * and calls initViews, which wires the buttons and sets the content resolver the record methods
 * need. Every request goes through postRequest, which turns transport failures into an empty
 * string after showing a message. downloadReport fills serverDates and uploadRecords reads it, so
 * the download has to come first for the upload to skip records the server already has. Progress
 * from the worker thread reaches the UI through setProgress.
 */
package com.OBDELIN.android.PBGM.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.FileUtils;
import com.OBDELIN.android.PBGM.AppPrefs;
import com.OBDELIN.android.PBGM.MeterModelTable;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.PBGM.ProfileManager;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.SmartPBGM.R;
import android.support.v4.view.ViewPager;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerUploadPage extends BasePage {
	final String baseUrl = "https://upload.server.example/api/";
	final String addUserUrl = baseUrl + "add_user.php";
	final String loginUrl = baseUrl + "user_login.php";
	final String modifyUserUrl = baseUrl + "modify_user.php";
	final String profileUrl = baseUrl + "user_profile.php";
	final String meterLinkedUrl = baseUrl + "meter_linked.php";
	final String diabeteReportUrl = baseUrl + "diabete_report.php";
	
	/**
	 * View references below stay null until initViews runs after a successful login or
	 * registration.
	 */
	ImageView mainView;
	View uploadButton, logoutButton;
	ProgressDialog progressDialog;
	TextView accountText, statusText;
	ProgressBar progressBar;
	/**
	 * Working credentials sent with each request; they are written to preferences only after the
	 * server accepts them.
	 */
	String account, password;
	/**
	 * Times of the records in the latest downloaded report; only the keys matter, every value is
	 * 1. insertRecords clears it and uploadRecords checks it.
	 */
	private HashMap<String, Integer> serverDates;
	private ContentResolver resolver;
	private String savedAccount, savedPassword;
	private Uri pendingUri = null;
	/**
	 * True only while the last state set was uploading; canGoBack reads it to block leaving the
	 * page mid-sync.
	 */
	private boolean uploading = false;
	
	public static enum UploadState {
		none,
		uploading,
		success,
		fail,
		login_fail,
	}
	/**
	 * Last value passed to setState; onResume2 reads it.
	 */
	private UploadState state;
	
	public ServerUploadPage(PbgmActivity activity, ViewPager pager, int pageId, int backPageId) {
		super(activity, pager, pageId, backPageId);
		
		serverDates = new HashMap<String, Integer>();
		
		if (!FileUtils.isNetworkAvailable(this.activity)) {
			// The extra argument only makes showMessage attach CredentialCancelListener to the
			// dialog; its value is never read.
			showMessageRes(R.string.str_network_fail, true);
		} else {
			savedAccount = this.activity.getPrefs().getString("pref_server_account", "");
			savedPassword = this.activity.getPrefs().getString("pref_server_password", "");
			
			// A password without an account is dropped, so the login dialog opens with both fields
			// empty.
			if (savedAccount.isEmpty()) {
				savedPassword = "";
			}
			
			account = savedAccount;
			password = savedPassword;
			
			Log.i("ServerUploadPage", "mAccount:" + savedAccount);
			
			// Only when both values were saved is the login sent at once, with no dialog to
			// dismiss.
			if (account.isEmpty() || password.isEmpty()) {
				showLoginDialog();
			} else {
				runLogin(null);
			}
		}
	}
	
	@Override
	public void onResume2() {
		refresh();
		// refresh runs first, then a page whose last state is login_fail is left.
		if (state == UploadState.login_fail) {
			goBack();
		}
	}
	
	@Override
	public void onPause2() {
		
	}
	
	@Override
	protected boolean canGoBack() {
		return !uploading;
	}
	
	/**
	 * Runs after each successful login or registration, so the listeners and lookups are set again
	 * on each run.
	 */
	private void initViews() {
		View backBtn = getContentView().findViewById(R.id.btnBack);
		if (backBtn != null) {
			backBtn.setOnClickListener(new SyncBackListener(this));
		}
		
		mainView = (ImageView)getContentView().findViewById(R.id.mainView);
		
		uploadButton = getContentView().findViewById(R.id.btnUpload);
		if (uploadButton != null) {
			uploadButton.setOnClickListener(new SyncClickListener(this));
		}
		
		logoutButton = getContentView().findViewById(R.id.btnLogout);
		if (logoutButton != null) {
			logoutButton.setOnClickListener(new LogoutClickListener(this));
		}
		
		accountText = (TextView)getContentView().findViewById(R.id.textAccount);
		// The label is set only when an account is known; otherwise the text view keeps its layout
		// text.
		if (savedAccount != null && !savedAccount.isEmpty()) {
			setAccountLabel(savedAccount);
		}
		
		statusText = (TextView)getContentView().findViewById(R.id.textStatus);
		progressBar = (ProgressBar)getContentView().findViewById(R.id.progressBar);
		
		// setState dereferences the views looked up above, so it must not run before them.
		setState(UploadState.none);
		// resolver is first set here, so the record methods depend on initViews having run.
		resolver = activity.getContentResolver();
	}
	
	public void setAccountLabel(String user) {
		savedAccount = user;
		// Only the part before the first '@' is shown, e.g. "12345@host" shows "12345"; an account
		// without '@' is shown whole.
		String[] arr = savedAccount.split("@");
		accountText.setText(arr[0]);
	}
	
	/**
	 * Both buttons are disabled only while uploading and enabled for every other state.
	 */
	void setState(UploadState state) {
		this.state = state;
		if (state.equals(UploadState.uploading)) {
			logoutButton.setEnabled(false);
			uploadButton.setEnabled(false);
		} else {
			logoutButton.setEnabled(true);
			uploadButton.setEnabled(true);		
		}
		
		// Reset on every call so that any state other than uploading re-enables going back.
		uploading = false;
		String str;
		
		switch (state) {
		case none:
			statusText.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			break;
		case uploading:
			uploading = true;
			// The progress text starts at 0; setProgress updates it during the sync.
			str = String.format(activity.getString(R.string.str_update_progress), 0);
			statusText.setText(str);
			statusText.setTextColor(Color.BLUE);
			progressBar.setProgress(0);
			statusText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			break;
		case success:
			statusText.setText(R.string.str_update_finish);
			statusText.setTextColor(Color.BLUE);
			statusText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			break;
		case fail:
			statusText.setText(R.string.str_update_fail);
			statusText.setTextColor(Color.RED);
			statusText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			break;
		case login_fail:
			statusText.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			break;
		}
	}
	
	private void showLoginDialog() {
		Context context = contentView.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.loginbox, null);
		
		builder.setView(layout);
		AlertDialog dialog = builder.create();
		// requestWindowFeature is called before show, because the window feature has to be set
		// before the dialog's content is created.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog, e.g. with the back key, goes to SyncCancelListener; a touch
		// outside cannot close it.
		dialog.setOnCancelListener(new SyncCancelListener(this));
		dialog.show();
		
		EditText editAccount = (EditText)layout.findViewById(R.id.editText1);
		editAccount.setText(account);
		EditText editPassword = (EditText)layout.findViewById(R.id.editText2);
		editPassword.setText(password);
		Button btnRegister = (Button)layout.findViewById(R.id.button1);
		Button btnLogin = (Button)layout.findViewById(R.id.button2);
		editAccount.requestFocus();
		
		// One listener serves both buttons and receives the fields and the dialog, so it can read
		// the typed values and dismiss the dialog.
		CredentialDialogListener listener = new CredentialDialogListener(this, editPassword, btnRegister, dialog, editAccount);
		btnRegister.setOnClickListener(listener);
		btnLogin.setOnClickListener(listener);
	}
	
	private void showMessage(String message, Object ...args) {
		// Server messages that contain "E00" are checked for an exact match with E001 to E005 and
		// replaced by localized text. "E006" or "xE001" fall through and are shown as raw text.
		int idx = message.indexOf("E00");
		boolean handle = false;
		if (idx >= 0) {
			if (message.equals("E001")) {
				showMessageRes(R.string.str_error_1);
				handle = true;
			} else if (message.equals("E002")) {
				showMessageRes(R.string.str_error_2);
				handle = true;
			} else if (message.equals("E003")) {
				showMessageRes(R.string.str_error_3);
				handle = true;
			} else if (message.equals("E004")) {
				showMessageRes(R.string.str_error_4);
				handle = true;
			} else if (message.equals("E005")) {
				showMessageRes(R.string.str_error_5);
				handle = true;
			}
			// Mapped codes return here, and the localized text is shown without the extra
			// arguments, so no cancel listener is attached.
			if (handle) {
				return;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this.contentView.getContext());
		builder.setMessage(message);
		// Any extra argument, whatever its value, attaches the credential cancel listener.
		if (args.length > 0) {
			builder.setOnCancelListener(new CredentialCancelListener(this));
		}
		builder.create().show();
	}
	
	void showMessageRes(int resId, Object ...args) {
		showMessage(contentView.getResources().getString(resId), args);
	}
	
	/**
	 * Registration dialog with account, password and confirmation fields; cancelling goes to
	 * RegisterCancelListener.
	 */
	final void showSimpleInfoDialog() {
		Context context = contentView.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.simpleinfobox, null);
		
		builder.setView(layout);
		AlertDialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnCancelListener(new RegisterCancelListener(this));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		EditText editAccount = (EditText)layout.findViewById(R.id.editText1);
		EditText editPassword = (EditText)layout.findViewById(R.id.editText2);
		EditText editConfirm = (EditText)layout.findViewById(R.id.editText3);
		Button btnCancel = (Button)layout.findViewById(R.id.button1);
		Button btnRegister = (Button)layout.findViewById(R.id.button2);
		editAccount.requestFocus();
		
		RegisterDialogListener listener = new RegisterDialogListener(this, editPassword, btnCancel, dialog, editAccount, editConfirm);
		btnCancel.setOnClickListener(listener);
		btnRegister.setOnClickListener(listener);
	}
	
	/**
	 * Blocking form POST encoded as UTF-8. The empty string is the failure value for every caller,
	 * and the timeout message has already been shown when it is returned.
	 */
	String postRequest(String path, List<NameValuePair> form) {
		String result = "";
		HttpClient client = null;
		HttpPost request;
		HttpResponse response;
		
		Log.i("ServerUploadPage", "connect:" + path);
		
		try {
			client = new DefaultHttpClient();
			request = new HttpPost(path);
			request.setEntity(new UrlEncodedFormEntity(form, HTTP.UTF_8));
			response = client.execute(request);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// Without an entity the body is unknown, so the "fail" marker is used and reported
				// below like a timeout.
				result = EntityUtils.toString(entity, "utf-8");
			} else {
				result = "fail";
			}
		} catch (Exception e) {
			// Every exception, including an unknown host or a bad URL, is folded into the same
			// "timeout" marker.
			result = "timeout";
			e.printStackTrace();
		} finally {
			if (client != null) {
				// The client is shut down even on failure, so each request uses a fresh client and
				// leaves no connections behind.
				client.getConnectionManager().shutdown();
			}
		}
		
		Log.i("ServerUploadPage", result);
		
		// A server body that is literally "fail" or "timeout" is also treated as a failed request.
		if (result.equals("fail") || result.equals("timeout")) {
			showMessageRes(R.string.str_timeout);
			result = "";
		}
		
		return result;
	}
	
	/**
	 * Called with null from the constructor for a saved login, or with the login dialog, which is
	 * then dismissed on success.
	 */
	void runLogin(AlertDialog dialog) {
		Log.i("ServerUploadPage", "runLogin");
		boolean ok = true;
		String result;//回应结果
		
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("Mobile_Tel", account));
		list.add(new BasicNameValuePair("Password", password));
		result = postRequest(loginUrl, list);
		Log.i("ServerUploadPage", "result=" + result);
		
		// An empty result means postRequest has already shown the failure, so nothing else happens
		// and the dialog stays open.
		if (!result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (!json.getString("status").equals("success")) {
					String message = json.getString("message");
					Log.i("ServerUploadPage", "status:fail, message:" + message);
					ok = false;
					showMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// The return skips the success step, so the credentials are not saved.
				showMessageRes(R.string.str_login_fail);
				return;
			}
			
			if (ok) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// The credentials are saved only after the server replies with status success.
				SharedPreferences.Editor editor = activity.getPrefs().edit();
				editor.putString("pref_server_account", account);
				editor.putString("pref_server_password", password);
				editor.commit();
				savedAccount = account;
				initViews();
			}
		}
	}
	
	/**
	 * dialog must not be null, because it is dismissed without a check on success.
	 */
	void runAddUser(AlertDialog dialog) {
		Log.i("ServerUploadPage", "runAdduser");
		boolean ok = true;
		String result;//回应结果
		
		Log.i("ServerUploadPage", "account:" + account);

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("Mobile_Tel", account));
		list.add(new BasicNameValuePair("Password", password));
		result = postRequest(addUserUrl, list);
		Log.i("ServerUploadPage", "result=" + result);
		
		if (!result.isEmpty()) {
			try {
				JSONObject json = new JSONObject(result);
				if (!json.getString("status").equals("success")) {
					String message = json.getString("message");
					Log.i("ServerUploadPage", "status:fail, message:" + message);
					ok = false;
					showMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showMessageRes(R.string.str_create_fail);
				return;
			}
			
			if (ok) {
				dialog.dismiss();
				// The success message is shown before initViews runs, and the new account is saved
				// as if it had logged in.
				showMessageRes(R.string.str_create_success);
				SharedPreferences.Editor editor = activity.getPrefs().edit();
				editor.putString("pref_server_account", account);
				editor.putString("pref_server_password", password);
				editor.commit();
				savedAccount = account;
				initViews();
			}
		}
	}
	
	/**
	 * Returns false and adds nothing when no personal info is stored or its first field is empty;
	 * syncUser then fetches the profile from the server.
	 */
	boolean fillPersonalInfo(List<NameValuePair> list) {
		SharedPreferences prefs = activity.getPrefs();
		String info = prefs.getString("personal_info_textview_pref", "");
		if (!info.isEmpty()) {
			// Fields are joined with ",@,"; e.g. "A,@,B,@,40,@,70,@,170" gives First_Name A,
			// Family_Name B, Age 40, Weight 70 and Hight 170. Shorter data sends only the fields
			// that are present.
			String[] arr = info.split(",@,");
			if (arr.length != 0 && !arr[0].isEmpty()) {
				if (arr.length > 0) {
					list.add(new BasicNameValuePair("First_Name", arr[0]));
				}
				if (arr.length > 1) {
					list.add(new BasicNameValuePair("Family_Name", arr[1]));
				}
				if (arr.length > 2) {
					list.add(new BasicNameValuePair("Age", arr[2]));
				}
				if (arr.length > 3) {
					list.add(new BasicNameValuePair("Weight", arr[3]));
				}
				if (arr.length > 4) {
					list.add(new BasicNameValuePair("Hight", arr[4]));
				}
				
				int gender = prefs.getInt("personal_info_gender_pref", 0);
				if (gender > 0) {
					// 0 means unset and is not sent; stored 2 becomes 0 and any other positive
					// value becomes 1. applyProfile reverses this.
					gender = (gender == 2) ? 0 : 1;
					list.add(new BasicNameValuePair("Gender", String.valueOf(gender)));
				}
				
				int smoke = prefs.getInt("personal_info_smoke_pref", 0);
				if (smoke > 0) {
					smoke = (smoke == 2) ? 0 : 1;
					list.add(new BasicNameValuePair("Smoke", String.valueOf(smoke)));
				}
				
				// Debug builds also send the phone, email and 20 pairs of reserved fields, with
				// defaults 0 and "" for unset keys.
				if (PbgmApp.debugEnabled) {
					String str = prefs.getString("pref_personal_telphone", "");
					list.add(new BasicNameValuePair("Home_Tel", str));
						
					str = prefs.getString("pref_personal_email", "");
					list.add(new BasicNameValuePair("Email", str));
					for (int i = 1; i <= 20; i++) {
						int num = prefs.getInt("pref_personal_reserved_numerics" + i, 0);
						list.add(new BasicNameValuePair("Reserved_numerics" + i, String.valueOf(num)));
						str = prefs.getString("pref_personal_reserved_strings" + i, "");
						list.add(new BasicNameValuePair("Reserved_Strings" + i, str));
					}
				}
				
				// units are sent as "<label>-<last three digits of the resource id>"
				int resId = prefs.getInt("pref_weight_unit", R.string.str_weight_unit_kg);
				// If the stored id no longer resolves, the default label is used, but the digits
				// below still come from the stored id.
				try {
					info = activity.getString(resId);
				} catch (Exception e) {
					e.printStackTrace();
					info = activity.getString(R.string.str_weight_unit_kg);
				}
				String num = "" + resId;
				// The id needs at least three digits; e.g. 2131099701 gives "701" and the field
				// "<label>-701".
				num = num.substring(num.length() - 3);
				num = info + "-" + num;
				list.add(new BasicNameValuePair("Weight_Unit", num));
				
				resId = prefs.getInt("pref_height_unit", R.string.str_height_unit_fitin);
				try {
					info = activity.getString(resId);
				} catch (Exception e) {
					e.printStackTrace();
					info = activity.getString(R.string.str_height_unit_fitin);
				}
				num = "" + resId;
				num = num.substring(num.length() - 3);
				num = info + "-" + num;
				list.add(new BasicNameValuePair("Hight_Unit", num));
				
				resId = prefs.getInt("pref_diabetes_type", R.string.str_none);
				try {
					info = activity.getString(resId);
				} catch (Exception e) {
					e.printStackTrace();
					info = activity.getString(R.string.str_none);
				}
				num = "" + resId;
				num = num.substring(num.length() - 3);
				num = info + "-" + num;
				list.add(new BasicNameValuePair("Diabete_Type", num));
				// True means the profile fields were added and syncUser should post them.
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Any missing JSON key throws before commit, so nothing is saved and false is returned; a bad
	 * unit value only skips that one preference.
	 */
	boolean applyProfile(JSONObject json)  {
		boolean ok = false;
		SharedPreferences.Editor editor = activity.getPrefs().edit();
		try {
			String data = json.getString("data");
			if (data != null) {
				
				JSONObject jobj = new JSONObject(data);
				
				// Joined with the same ",@," separator that fillPersonalInfo splits on.
				String info = AppPrefs.joinStrings(new String[] {
					jobj.getString("First_Name"),
					jobj.getString("Family_Name"),
					jobj.getString("Age"),
					jobj.getString("Weight"),
					jobj.getString("Hight")
				}, ",@,");
				editor.putString("personal_info_textview_pref", info);
				
				info = jobj.getString("Gender");
				if (!info.isEmpty()) {
					int gender = Integer.valueOf(info);
					// Server 0 becomes stored 2 and any other number becomes 1; a non-numeric
					// value throws NumberFormatException, which is not caught here.
					gender = (gender == 0) ? 2 : 1;
					editor.putInt("personal_info_gender_pref", gender);
				}
				
				info = jobj.getString("Smoke");
				if (!info.isEmpty()) {
					int smoke = Integer.valueOf(info);
					smoke = (smoke == 0) ? 2 : 1;
					editor.putInt("personal_info_smoke_pref", smoke);
				}
								
				if (PbgmApp.debugEnabled) {
					editor.putString("pref_personal_telphone", jobj.getString("Home_Tel"));
					editor.putString("pref_personal_email", jobj.getString("Email"));
					for (int i = 1; i <= 20; i++) {
						editor.putInt("pref_personal_reserved_numerics" + i, jobj.getInt("Reserved_numerics" + i));
						editor.putString("pref_personal_reserved_strings" + i, jobj.getString("Reserved_Strings" + i));
					}
				}
				
				// rebuild the resource id from the three digits sent by the server
				info = jobj.getString("Weight_Unit");
				if (!info.isEmpty()) {
					String[] arr = info.split("-");
					if (arr.length > 1) {
						// e.g. "<label>-701" becomes "2131099701". Text without '-' is parsed as
						// it stands, and a label that itself contains '-' puts the wrong part in
						// arr[1].
						info = "2131099" + arr[1];
					}
					Log.i("ServerUploadPage", "tmp:" + info);
					try {
						editor.putInt("pref_weight_unit", Integer.valueOf(info));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				info = jobj.getString("Hight_Unit");
				if (!info.isEmpty()) {
					String tmp;
					String[] arr = info.split("-");
					if (arr.length > 1) {
						// The height unit takes the last '-' part, so a label containing '-' still
						// yields the three digits.
						tmp = "2131099" + arr[arr.length - 1];
					} else {
						tmp = arr[0];
					}
					Log.i("ServerUploadPage", "tmp:" + tmp);
					try {
						editor.putInt("pref_height_unit", Integer.valueOf(tmp));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				info = jobj.getString("Diabete_Type");
				if (!info.isEmpty()) {
					String[] arr = info.split("-");
					if (arr.length > 1) {
						info = "2131099" + arr[1];
					}
					Log.i("ServerUploadPage", "tmp:" + info);
					try {
						editor.putInt("pref_diabetes_type", Integer.valueOf(info));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// All changes are committed at once, only after every key above was read without a
				// JSONException.
				editor.commit();
				ok = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ok;
	}
	
	/**
	 * Adds device and meter details to an update request; the fields are always added, using "NA"
	 * where a value is unknown.
	 */
	void fillDeviceInfo(List<NameValuePair> list) {
		SharedPreferences prefs = activity.getPrefs();
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(activity.getString(R.string.str_android));
		strBuilder.append(" ");
		strBuilder.append(Build.VERSION.RELEASE);
		String info = strBuilder.toString();
		list.add(new BasicNameValuePair("Mobile_OS_Ver", info));
		
		list.add(new BasicNameValuePair("Mobile_Model", Build.MODEL));
		
		ProfileManager.Profile p = PbgmApp.meterManager.getCurrentProfile();
		list.add(new BasicNameValuePair("Mobile_Profile", p.name));
		
		try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(), PackageManager.GET_META_DATA);
            info = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            info = "NA";
        }
		list.add(new BasicNameValuePair("App_Ver", info));
		
		info = prefs.getString("pref_meter_fw_ver", "NA");
		// The code card is appended only when a firmware version is known, e.g. "1.2 <card>".
		if (!info.equals("NA")) {
			info += " " + prefs.getString("pref_meter_code_card", "NA");
		}
		list.add(new BasicNameValuePair("Meter_FW_Ver", info));
		
		int type = PbgmApp.appSettings.getMeterId();
		int times;
		String meter, codeCard;
		// Meter id 0xff means no meter is selected, so both fields are "NA".
		if (type == 0xff) {
			meter = codeCard = "NA";
		} else {
			NumberFormat format = NumberFormat.getInstance();
			format.setMinimumIntegerDigits(3);
			// Padded to three digits, e.g. id 7 gives "#007"; this stays the fallback for both
			// meter and code card.
			codeCard = "#" + format.format(type);
			MeterModelTable.MeterModel model = MeterModelTable.models.get(type);
			meter = AppPrefs.getMeterModel(activity);
			// Meter name priority: user setting, then the model table entry, then the "#007" style
			// code.
			if (meter.isEmpty()) {
				if (model != null) {
					meter = model.name;
				} else {
					meter = codeCard;
				}
			}
			String strip = AppPrefs.getStripModel(activity);
			// Code card priority: user-selected strip, then the model description, then the padded
			// code.
			if (strip.isEmpty()) {
				if (model != null) {
					codeCard = model.description;
				}
			} else {
				codeCard = strip;
			}
		}
		list.add(new BasicNameValuePair("Meter", meter));
		list.add(new BasicNameValuePair("Meter_CodeCard", codeCard));
		
		
		times = prefs.getInt("pref_meter_plugin_times", 0);
		list.add(new BasicNameValuePair("Plugin_Times", String.valueOf(times)));
		
		times = prefs.getInt("pref_meter_linked_times", 0);
		list.add(new BasicNameValuePair("Linked_Times", String.valueOf(times)));
	}
	
	/**
	 * Returns false only when the update post fails or is rejected; when no personal info is
	 * stored it downloads the profile instead, and that result does not change the returned value.
	 */
	boolean syncUser() {
		boolean ok = true;
		String result;//回应结果
		
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("Mobile_Tel", account));
		
		if (!fillPersonalInfo(list)) {
			fetchProfile();
		} else {
			fillDeviceInfo(list);
					
			result = postRequest(modifyUserUrl, list);
			if (result.isEmpty()) {
				ok = false;
			} else {
				try {
					JSONObject json = new JSONObject(result);
					if (!json.getString("status").equals("success")) {
						// On failure this endpoint sends its text under "Data", not "message".
						String message = json.getString("Data");
						Log.i("ServerUploadPage", "status:fail, Data:" + message);
						ok = false;
						showMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showMessageRes(R.string.str_sync_fail);
					ok = false;
				}
			}
		}
		return ok;
	}
	
	/**
	 * Returns the 32-character lowercase hex digest, or "" if the digest fails. getBytes uses the
	 * platform default charset.
	 */
	public String md5(String pwd) {
        String ret = "";
 
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(pwd.getBytes());
            byte[] byteArray = messageDigest.digest();
 
            for(int i=0; i<byteArray.length; i++) {
                // Bytes below 0x10 give one hex digit, so a leading zero is added; e.g. 0x0a
                // becomes "0a".
                if(Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                    ret += "0" + Integer.toHexString(0xFF & byteArray[i]);
                } else {
                    ret += Integer.toHexString(0xFF & byteArray[i]);
                }
            }
 
        } catch (Exception e) {
            e.printStackTrace();
        }
 
        return ret;
    }
	
	boolean fetchProfile() {
		Log.i("ServerUploadPage", "runGetuser");
		boolean ok = false;
		String result;//回应结果
		
		// check value: md5 of account + today's date + shared salt
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		// The date is formatted as eight digits from the device clock, so the check value changes
		// each day.
		String today = fmt.format(new Date());
		String pw = "CHECK_SALT_PLACEHOLDER";
		String md5str = md5(account + today + pw);
		Log.i("ServerUploadPage", account + ",md5str:" + md5str);
		
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("Mobile_Tel", account));
		list.add(new BasicNameValuePair("chkValue", md5str));
		result = postRequest(profileUrl, list);
		Log.i("ServerUploadPage", "result=" + result);
		
		if (!result.isEmpty()) {
			JSONObject json;
			try {
				json = new JSONObject(result);
				if (!json.getString("status").equals("success")) {
					String message = json.getString("message");
					if (message == null) {
						message = json.getString("Data");
					}
					Log.i("ServerUploadPage", "status:fail, message:" + message);
					ok = false;
					showMessage(message);
				} else {
					// Returns true when the server reports success, even if applyProfile later
					// fails to save the data.
					Log.i("ServerUploadPage", "status:success, data:" + json.getString("data"));
					ok = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showMessageRes(R.string.str_create_fail);
				return false;
			}
			
			if (ok) {
				applyProfile(json);
			}
		}
		return ok;
	}
	
	/**
	 * Adds report rows whose time is not stored locally yet and records every server time in
	 * serverDates. Progress runs from 10 to 55.
	 */
	private boolean insertRecords(JSONObject json) {
		
		// Cleared first so that the upload compares only against the latest download; if an
		// exception stops the loop, the map holds only the rows read so far.
		serverDates.clear();
		try {
			String data = json.getString("data");
			
			JSONArray jsonArray = new JSONArray(data);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				String type = obj.getString("Type");
				String value = obj.getString("Value");
				String time = obj.getString("Date");
				Log.i("ServerUploadPage", "insertJsonToDb time:" + time + ",value:" + value + ",type:" + type);
				
				// The time is recorded even when the local row already exists, so uploadRecords
				// skips it as well.
				serverDates.put(time, 1);
				ContentValues values = new ContentValues();
				values.put("type", type);
				values.put("time", time);
				values.put("blood_sugar", value);
				
				String selection = "time = ?";
				Cursor cursor = resolver.query(
						InformationContract.CONTENT_URI,
						null,
						selection,
						new String[] { time },
						null
					);
				if (cursor != null) {
					// Duplicates are detected only by an exact match on the time string; type and
					// value are not compared.
					if (cursor.getCount() == 0) {
						resolver.insert(InformationContract.CONTENT_URI, values);
						Log.i("ServerUploadPage", "insert");
					}
					cursor.close();
				}
				// e.g. 20 records at i = 10 gives 10 + 45 * 10 / 20 = 32 percent.
				setProgress((int)(10 + 45.0f * i / jsonArray.length()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Sends each local row whose time is not in serverDates, newest first, and stops at the first
	 * failed post. If the cursor is null it still reports 100 and returns true.
	 */
	final boolean uploadRecords() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		
		// 取出请求的资料
		Cursor cursor =  resolver.query(
			InformationContract.CONTENT_URI,
			null,
			null,
			null,
			"CAST( time AS INTEGER) DESC"
		);
		
		int timeIndex, bloodIndex, typeIndex;
		
		if(cursor != null){
			// 游标移到第一个位置
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				// 接下来就是取出 time blood 个字段的值了
				int idx = 0;
				do{
					timeIndex = cursor.getColumnIndex("time");
					bloodIndex = cursor.getColumnIndex("blood_sugar");
					typeIndex = cursor.getColumnIndex("type");
					String time = cursor.getString(timeIndex);
					int blood = cursor.getInt(bloodIndex);
					int type = cursor.getInt(typeIndex);
					Log.i("ServerUploadPage", "upDiabete time:" + time + ",value:" + blood + ",type:" + type);
					
					// only records the server did not send back are uploaded
					if (serverDates.get(time) == null) {
						// 先清空 list 的上一次的值
						list.clear();
						// list is reused, and linkMeter appends Mobile_Tel to it, so it has to be
						// cleared before each row.
						list.add(new BasicNameValuePair("Date", time));
						list.add(new BasicNameValuePair("Value", String.valueOf(blood)));
						list.add(new BasicNameValuePair("Type", String.valueOf(type)));
						
						if (!linkMeter(list)) {
							showMessageRes(R.string.str_sync_fail);
							cursor.close();
							return false;
						}
					}
					
					// Progress 55 to 100 counts every row, including skipped ones; e.g. row 5 of
					// 10 gives 55 + 22.5, shown as 77.
					setProgress((int)(55 + 45.0f * idx / cursor.getCount()));
					idx += 1;
				}while(cursor.moveToNext());
			}
			
			// 最后要记得关掉 cursor
			cursor.close();
		}
		setProgress(100);
		return true;
	}
	
	/**
	 * Appends Mobile_Tel to the caller's list. Any non-empty reply counts as success; its content
	 * is not checked.
	 */
	boolean linkMeter(List<NameValuePair> list) {
		list.add(new BasicNameValuePair("Mobile_Tel", account));
		String result = postRequest(meterLinkedUrl, list);
		if (!result.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Fetches the server's records and passes them to insertRecords; false on a failed request, a
	 * rejected status, bad JSON or an insert error.
	 */
	boolean downloadReport() {
		boolean ok = false;
		String result;//回应结果
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("Mobile_Tel", account));
		result = postRequest(diabeteReportUrl, list);
		if (!result.isEmpty()) {
			JSONObject json;
			try {
				json = new JSONObject(result);
				if (!json.getString("status").equals("success")) {
					String message = json.getString("message");
					Log.i("ServerUploadPage", "status:fail, message:" + message);
					ok = false;
					showMessage(message);
				} else {
					ok = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showMessageRes(R.string.str_sync_fail);
				return false;
			}
			
			if (ok) {
				ok = insertRecords(json);
			}
		}
		return ok;
	}
	
	/**
	 * runOnUiThread lets the worker-thread sync methods update the progress views safely.
	 */
	void setProgress(int percent) {
		activity.runOnUiThread(new ProgressUpdater(this, percent));
	}
	
	final void startUpload() {
		// The dialog is indeterminate and starts with "0%"; SyncTask does the work on a new thread
		// so the network calls do not block the UI thread.
		this.progressDialog = ProgressDialog.show(activity.appContext, "", "0%", true);
		new Thread(new SyncTask(this)).start();
	}

}
