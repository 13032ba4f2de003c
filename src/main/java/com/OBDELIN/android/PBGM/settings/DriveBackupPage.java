/*
 * Backs up glucose readings to Google Drive and merges in readings already stored there. The chain
 * runs across threads: startUpload runs PrepareUploadThread, which exports CSV files and creates a
 * dated folder. UploadThread uploads those files one by one; then a data folder is created, the
 * remote JSON is fetched and merged by importRecords, exportJson writes all local rows, and
 * uploadExportFile sends that file. The uploading flag blocks leaving the page while the chain
 * runs; the success path and the failure paths clear it. The chosen account is kept in
 * preferences, and the account picker is launched when there is none or its session cannot be
 * restored.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v4.view.ViewPager;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.SmartPBGM.R;
import com.OBDELIN.android.cloud.drive.DriveAccess;
import com.OBDELIN.android.cloud.drive.DriveFileOperator;
import com.OBDELIN.android.cloud.drive.DriveUploader;
import com.google.api.client.http.HttpResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveBackupPage extends BasePage implements PbgmActivity.ActivityResultListener
{   
	public enum UploadState
	{
		/**
		 * login_fail makes onResume2 leave the page; StateRunnable hides the status text for it,
		 * unlike fail, which shows it in red.
		 */
		none, uploading, success, fail, login_fail
	};
	
	View logoutButton, uploadButton;
	TextView accountText, statusText;
	ProgressBar progressBar;
	ImageView mainImage;
	/**
	 * Written from worker threads and callbacks and read by canGoBack; set true by
	 * PrepareUploadThread.
	 */
	boolean uploading = false;
	/**
	 * Assigned inside StateRunnable on the UI thread, so it lags behind a setState call until that
	 * runnable has run.
	 */
	UploadState state;
	SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
	
	//上傳用暫存
	ArrayList<Uri> fileUris;
	/**
	 * Drive folder name for this backup: the current time in the pattern yyyyMMdd_HHmm plus the
	 * _BGHD suffix, set by PrepareUploadThread.
	 */
	String backupName;
	/**
	 * Local JSON file to send. Null means exportJson found no rows, and uploadExportFile then
	 * finishes without uploading.
	 */
	private Uri exportUri = null;
	
	private ContentResolver resolver;
	
	//Cloud objects
	private DriveAccess driveClient;
	DriveUploader uploader;
	DriveFileOperator fileManager;
	String account;
	DriveUploader.UploadListener backupFolderListener = new BackupFolderCallback(this);
	DriveFileOperator.FileOperationListener dataFolderListener = new DataFolderCallback(this);

	/**
	 * 頁面組態自訂
	 * @param activity
	 * @param pager
	 * @param pageID
	 * @param parentID 父頁面的 ID
	 */
	public DriveBackupPage(PbgmActivity activity, ViewPager pager, int pageID, int parentID)
	{
		super(activity, pager, pageID, parentID);

		//get previous user
		account = activity.getPrefs().getString("pref_google_drive_account", "");

		//create managers
		driveClient = new DriveAccess(activity);
		uploader = new DriveUploader(driveClient);
		fileManager = new DriveFileOperator(driveClient);

		//init managers
		if(account == null || account.isEmpty())
		{
			//沒有選定使用者，跳轉頁面
			activity.setSyncSession(this);
			// Registers this page so that the account picker's result can reach it.
			activity.setActivityResultListener(this);
			driveClient.launchAccountPicker();
		}
		else
		{
			//使用者已選定，恢復 session
			driveClient.setAccountName(account);
			
			// When the stored account's session cannot be restored, the picker is shown again, as
			// on a first run.
			if(!driveClient.restoreSession())
			{
				//無法恢復，重新選定使用者
				activity.setSyncSession(this);
				activity.setActivityResultListener(this);
				driveClient.launchAccountPicker();
			}
		}

		initViews();
	}

	@Override
	public void onResume2()
	{
		activity.setSyncSession(null);
		// A login failure recorded while the page was away makes it leave at once.
		refresh();
		
		if(state.equals(UploadState.login_fail))
		{
			goBack();
		}
	}

	@Override
	public void onPause2()
	{
		activity.setActivityResultListener(null);
		activity.setSyncSession(null);
	}
	
	/**
	 * 是否可以返回上一頁
	 * @return
	 */
	@Override
	protected boolean canGoBack()
	{
		// Leaving is refused while the upload chain runs.
		return !uploading;
	}

	/**
	 * 初始上頁面元件
	 */
	private void initViews()
	{
		View backBtn = getContentView().findViewById(R.id.btnBack);
		// Views are looked up with null checks, so a listener is attached only when the layout has
		// that view.
		if(backBtn != null)
			backBtn.setOnClickListener(new DriveBackupBackListener(this));
		
		mainImage = (ImageView)getContentView().findViewById(R.id.mainView);
		
		//註冊按鈕事件
		uploadButton = getContentView().findViewById(R.id.btnUpload);
		if(uploadButton != null)
			uploadButton.setOnClickListener(new UploadClickListener(this));
		
		logoutButton = getContentView().findViewById(R.id.btnLogout);
		if(logoutButton != null)
			logoutButton.setOnClickListener(new DriveLogoutClickListener(this));
		
		//檢查是否有舊使用者
		accountText = (TextView)getContentView().findViewById(R.id.textAccount);
		if(account != null && !account.isEmpty())
			showAccount(account);
		
		statusText = (TextView)getContentView().findViewById(R.id.textStatus);
		progressBar = (ProgressBar)getContentView().findViewById(R.id.progressBar);
		
		// Puts the status text and progress bar in their hidden starting state; the change is
		// posted to the UI thread.
		setState(UploadState.none);
		
		// Needed by importRecords and exportJson, which run later in the upload chain.
		resolver = activity.getContentResolver();
	}

	final void startUpload()
	{
		// Export and Drive calls run on a new thread. UploadClickListener calls this, and onResult
		// calls it again after a successful login.
		Thread thread = new PrepareUploadThread(this);
		thread.start();
	}

	@Override
	public void onResultWithIntent(boolean result, Intent intent)
	{
		if(result)
		{
			//選定使用者完成，同步並檢查目標資料夾
			String newAccount = driveClient.handleAuthResult(intent);
			
			// handleAuthResult may return null; the stored account and its label then stay
			// unchanged.
			if(newAccount != null)
			{
				// commit writes synchronously, so the account is saved before the method returns.
				activity.getPrefs().edit().putString("pref_google_drive_account", newAccount).commit();
				showAccount(newAccount);
			}
		}
		else
		{
			// A cancelled or failed pick records login_fail, and onResume2 then leaves the page.
			setState(UploadState.login_fail);
			activity.setActivityResultListener(null);
		}
	}
	
	/**
	 * 顯示選定的帳號名稱
	 * @param name
	 */
	public void showAccount(String name)
	{
		account = name;

		// Only the part before the first @ is shown; for a@b the label is a, while the full name
		// stays in account.
		name = account.split("@")[0];
		accountText.setText(name);
	}
	
	@Override
	public void onResult(boolean result)
	{
		// Result of a login made during an upload. Success restarts the chain from startUpload;
		// failure clears the flag so the page can be left.
		if(result)
		{
			//登入成功，開始上傳
			startUpload();
		}
		else
		{
			//登入失敗，停止上傳
			uploading = false;
			setState(UploadState.login_fail);
			activity.setActivityResultListener(null);
		}
	}
	
	/**
	 * Ends the upload chain with the given state, so the page can be left again.
	 */
	void endUpload(UploadState endState)
	{
		setState(endState);
		activity.setActivityResultListener(null);
		uploading = false;
	}
	
	void setState(UploadState newState)
	{
		// Callable from any thread, because the change to the views and to state happens in
		// StateRunnable on the UI thread.
		activity.runOnUiThread(new StateRunnable(this, newState));
	}
	
	/**
	 * Merges a downloaded JSON backup keyed by time string into the provider, for example
	 * {"20240102030405":{"value":120,"type":"0xff01"}}.
	 */
	void importRecords(HttpResponse webFile)
	{
		try
		{
			// The whole body is read before parsing. An IOException here skips the import, but
			// FetchCallback still goes on to export and upload.
			String json = readStream(webFile.getContent());

			try
			{
				// 解析下載的資料
				JSONObject root = new JSONObject(json);
				Iterator keys = root.keys();

				while(keys.hasNext())
				{
					String time = (String)keys.next();
					// Each value must be an object with value and type fields. A malformed entry
					// throws JSONException and stops the rest of the import, though rows inserted
					// before it remain.
					JSONObject entry = (JSONObject)root.get(time);
					
					String value = entry.getString("value");
					String type = entry.getString("type");

					ContentValues newValues = new ContentValues();
					// The type is written as hex text ("0xff01"), the column holds the number.
					newValues.put("type", Integer.decode(type));
					newValues.put("time", time);
					newValues.put("blood_sugar", value);

					String condition = "time = ?";
					// If a row with the same time already exists, it is kept and the downloaded
					// one is dropped, so repeated syncs do not duplicate readings.
					Cursor cursor = resolver.query(InformationContract.CONTENT_URI, null, condition, new String[] { time }, null);
					boolean duplicateData = false;

					// A null cursor counts as no match, so the entry is inserted.
					if(cursor != null)
					{
						duplicateData = (cursor.getCount() > 0);
						cursor.close();
					}

					if(!duplicateData)
					{
						// 將數值存入資料庫
						resolver.insert(InformationContract.CONTENT_URI, newValues);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private static String readStream(InputStream is) {
	    BufferedReader bufferedReader = null;
	    StringBuilder stringBuilder = new StringBuilder();
	    
	    try {
	        bufferedReader = new BufferedReader( new InputStreamReader(is));
	        String line;
	        // readLine drops line breaks, so lines are joined with nothing between them, which
	        // JSON still parses. On a read error the text read so far is returned.
	        while (( line = bufferedReader.readLine()) != null) {
	        	stringBuilder.append(line);
	        }
	    } catch (IOException ex) {
	    	ex.printStackTrace();
	    } finally {
	        if (bufferedReader != null) {
	            try {
	            	bufferedReader.close();
	            } catch (IOException ex) {
	            	ex.printStackTrace();
	            }
	        }
	    }
	    return stringBuilder.toString();
	}
	
	/**
	 * Writes every local record as JSON, newest first, keyed by time. The output has the same
	 * shape importRecords reads, so a backup can be imported again. False when the file could not
	 * be written.
	 */
	final boolean exportJson()
	{
		// Casting time to an integer sorts it as a number rather than as text.
		Cursor cursor = resolver.query(InformationContract.CONTENT_URI, null, null, null, "CAST( time AS INTEGER) DESC");
		boolean hasData = false;
		JSONObject root = new JSONObject();
		
		// Cleared first, so uploadExportFile writes nothing when there are no rows.
		exportUri = null;
		
		if(cursor != null)
		{
			hasData = cursor.getCount() > 0;

			if(hasData)
			{
				cursor.moveToFirst();
				
				do
				{
					int valueIndex = cursor.getColumnIndex("blood_sugar");
					int timeIndex = cursor.getColumnIndex("time");
					int typeIndex = cursor.getColumnIndex("type");
					int value = cursor.getInt(valueIndex);
					String time = cursor.getString(timeIndex);
					// The type is written back as hex text, so 65281 becomes 0xff01, which
					// importRecords decodes.
					String type = "0x" + Integer.toHexString(cursor.getInt(typeIndex));
					
					JSONObject entry = new JSONObject();
					
					try
					{
						entry.put("value", value);
						entry.put("type", type);
						// Rows with the same time overwrite one another in root, so each time
						// appears only once in the file.
						root.put(time, entry);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					
				} while(cursor.moveToNext());
			}

			cursor.close();
		}
		
		// With no rows, nothing is written, true is returned and exportUri stays null.
		if(hasData)
		{
			//將 json 資料寫入檔案
			File appDir = activity.getFilesDir();
			// The file is kept in app-private storage and overwritten on each export.
			File path = new File(appDir, "PBGM_json");
			
			if(!path.exists())
				path.mkdirs();
			
			File jsonFile = new File(path, "data.json");
			exportUri = Uri.fromFile(jsonFile);

			try (FileOutputStream out = new FileOutputStream(jsonFile))
			{
				out.write(root.toString().getBytes());
				out.flush();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	final void uploadExportFile()
	{
		if(exportUri != null)
		{
			// UploadDoneCallback runs once the file upload reports back and finishes the chain.
			fileManager.uploadFile(exportUri, new UploadDoneCallback(this));
		}
		else
		{
			// No readings here or on Drive: nothing to write back.
			new UploadDoneCallback(this).onFileResult(true, null, null);
		}
	}
}
