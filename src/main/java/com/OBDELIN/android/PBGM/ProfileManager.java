/*
 * Keeps a list of named profiles, each a set of integer parameters, together with a table from
 * upper-cased model names to profile names, and tracks which profile is active. The constructor
 * makes the object the shared instance and prepares a profile folder under the app's files folder.
 * loadProfiles parses JSON from the stored copy or from the bundled profiles.json, swaps in the
 * new list and table, then calls applyProfile, which sets the current profile and notifies each
 * listener. The import methods replace the stored JSON or the html folder, and the profile list
 * reflects them only after the next load.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager {
	private static ProfileManager instance;
	/**
	 * Static and reset by every constructor. It picks the profile that stops parsing and becomes
	 * the default: 2 picks P0 and 1 picks P1.
	 */
	private static int profileType = 2;
	
	private Context context;
	private File externalProfileFile;
	private File htmlDir;
	
	private ArrayList<ProfileListener> listeners = new ArrayList<ProfileListener>();
	private ArrayList<Profile> profileList = new ArrayList<Profile>();
	private Profile currentProfile;

	private HashMap<String, String> matchTable = new HashMap<String, String>();
	
	public ProfileManager(Context context, int type) {
		// The most recently built manager is the one getInstance returns, and getInstance returns
		// null before any manager is built.
		instance = this;
		this.context = context;
		profileType = type;
		
		File filesDir = this.context.getFilesDir();
		File profileDir = new File(filesDir, "profile");
		if(profileDir.exists()) {
			// A plain file that has the folder's name is replaced with a directory.
			if(profileDir.isFile()) {
				profileDir.delete();
				profileDir.mkdir();
			}
		}
		else {
			profileDir.mkdir();
		}
		
		externalProfileFile = new File(profileDir, "extprofile.json");
		htmlDir = new File(profileDir, "html");
		if(!htmlDir.exists()) {
			htmlDir.mkdir();
		}
	}
	
	public static interface ProfileListener {
		void onProfileApplied();
	}
	
	public static ProfileManager getInstance() {
		return instance;
	}
	
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Returns false when the source is missing or is not a file, or when the copy throws. The
	 * copied data is not parsed here; it is used only once loadProfiles or reloadProfiles runs.
	 */
	public boolean loadExternalProfile(File file) {
		boolean success = false;

		if (file.exists() && file.isFile()) {
			if (externalProfileFile.exists()) {
				externalProfileFile.delete();
			}
			try {
				copyFile(file, externalProfileFile);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return success;
	}
	
	public boolean importHtmlFiles(File dir) {
		// The html folder is emptied before the copy, so its files are replaced rather than
		// merged, and the result is that of copyDir.
		FileUtils.clearDirectory(htmlDir, false);
		return FileUtils.copyDir(dir, htmlDir);
	}

	/**
	 * Unpacks the downloaded helper zip into a scratch folder and imports its html files.
	 */
	public boolean importHelperFile(File zipFile) {
		File dir = new File(context.getCacheDir(), "helper");
		FileUtils.clearDirectory(dir, true);
		// File.mkdirs returns false for a folder that already exists, so the clear just before
		// must leave the folder gone. Short-circuiting skips the unzip and the import once a step
		// fails, and the scratch folder is cleared again whatever the outcome.
		boolean success = dir.mkdirs() && FileUtils.unzip(zipFile, dir) && importHtmlFiles(dir);
		FileUtils.clearDirectory(dir, true);
		return success;
	}

	/** The compatibility data counts as downloaded once an external profile file is in place. */
	public boolean isDataDownloaded() {
		return externalProfileFile.exists();
	}

	private static void copyFile(File sourceFile, File targetFile)
			throws IOException {
		FileChannel in = null;
		FileChannel out = null;
		try {
			in = new FileInputStream(sourceFile).getChannel();
			out = new FileOutputStream(targetFile).getChannel();

			// Copies in.size() bytes into the target starting at position 0, and the finally block
			// closes both channels even when the transfer throws.
			out.transferFrom(in, 0, in.size());
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * These starting values hold only until loadProfiles overwrites every field from the JSON or
	 * from its defaults.
	 */
	public static class Profile {
		public Profile() {
		}

		public String name;
		public int sampleRate = -1;
		public int clock = -1;
		public int fakeByteNum = -1;
		public int intervalBetweenBytes = -1;
		public int intervalPrefixCmd = -1;
		public int intervalPostfixCmd = -1;
		public int splitCmd = -1;
		public int filter = -1;
		public int initValRedPer = 1;
		public int switchThreshold = 1;
		public int dctnum = 1;
		public int rres = 1;
		public int validVolMin = 1;
		public int validVolMax = 1;
		public int triggerThreshold = 1;
		public int fixVolumnType = 1;
		public int intervalPrefixGain = 1;
	}

	public ArrayList<Profile> getProfileList() {
		return profileList;
	}

	public Profile getCurrentProfile() {
		return currentProfile;
	}

	public boolean hasActiveProfile() {
		return currentProfile != null;
	}


	/**
	 * Looks first for a case-insensitive exact match, then for the first profile whose name is a
	 * case-insensitive prefix of the query. With P0 and P1 listed, "p1-ext" has no exact match and
	 * then matches P1 as a prefix. A null or empty name returns null.
	 */
	public Profile findProfile(String profileName) {
		Profile profile = null;
		if ((profileName == null) || profileName.isEmpty()) {
			return profile;
		}
		for (Profile p : profileList) {
			if (p.name.equalsIgnoreCase(profileName)) {
				profile = p;
				break;
			}
		}
		if (profile == null) {
			for (Profile p : profileList) {
				if (profileName.toLowerCase().startsWith(p.name.toLowerCase())) {
					profile = p;
					break;
				}
			}
		}
		return profile;
	}

	/**
	 * Listeners are told even when profile is null; then no profile is active.
	 */
	public boolean applyProfile(Profile profile) {
		Log.i("profileMgr", "Current profile: " + (profile != null ? profile.name : null));
		currentProfile = profile;

		// Listeners run on the calling thread after currentProfile is set, so getCurrentProfile
		// already returns the new value. This method always returns true.
		for (ProfileListener l : listeners) {
			l.onProfileApplied();
		}

		return true;
	}

	public boolean selectProfile(String profileName) {
		// An empty name clears the profile without telling listeners, whereas a name that matches
		// nothing goes through applyProfile with null and does notify them.
		if ((profileName == null) || profileName.isEmpty()) {
			currentProfile = null;
			return true;
		}
		return applyProfile(findProfile(profileName));
	}

	public void reloadProfiles() {
		loadProfiles(false);
	}

	public void loadProfiles(boolean loadDefault) {
		String profileJson = null;
		// The bundled asset is read when loadDefault is true or no stored copy exists.
		if (!loadDefault && externalProfileFile.exists()) {
			profileJson = readExternalProfile();
			Log.i("profileMgr", "Load external profile.");
		} else {
			profileJson = readAssetProfiles();
			Log.i("profileMgr", "Load default profile.");
		}

		// Null, meaning the read failed, or text shorter than two characters leaves the list, the
		// table and the current profile unchanged.
		if (profileJson == null || profileJson.length() < 2) {
			 return;
		}

		try {
			// Everything is parsed into temporaries, so a JSONException partway through leaves the
			// previous list and table in place.
			ArrayList<Profile> tmpProfileList = new ArrayList<Profile>();
			JSONObject rootObj = new JSONObject(profileJson);


			JSONArray profileListArray = rootObj.getJSONArray("profile_list");
			// This local hides the field, and the field changes only through applyProfile.
			Profile currentProfile = null;
			Profile profile;
			for(int i=0;i<profileListArray.length();i++) {
				JSONObject jp = profileListArray.getJSONObject(i);
				profile = new Profile();
				profile.name = jp.getString("name");
				
				Log.i("profileMgr", "Profile: " + profile.name);
				
				profile.sampleRate = optIntParam(jp, "sample_rate", 44100);
				profile.clock = optIntParam(jp, "clock", 1000);

				profile.fakeByteNum = optIntParam(jp, "fake_byte_num", 0);

				profile.intervalBetweenBytes = optIntParam(jp, "interval_between_bytes", 0);						
				
				profile.intervalPrefixCmd = optIntParam(jp, "interval_prefix_cmd", 0);														
				
				profile.intervalPostfixCmd = optIntParam(jp, "interval_postfix_cmd", 0);																		
				
				profile.splitCmd = optIntParam(jp, "split_cmd", 1);
				
				profile.filter = optIntParam(jp, "filter", 0);
				profile.initValRedPer = optIntParam(jp, "init_val_red_per", 1);
				profile.switchThreshold = optIntParam(jp, "switch_threshold", 10000);
				profile.dctnum = optIntParam(jp, "dctnum", 4);
				profile.rres = optIntParam(jp, "rres", 6);
				profile.validVolMin = optIntParam(jp, "valid_vol_min", 3000);
				profile.validVolMax = optIntParam(jp, "valid_vol_max", 10000);
				profile.triggerThreshold = optIntParam(jp, "trigger_threshold", 13500);
				profile.fixVolumnType = optIntParam(jp, "fix_volumn_type", 1);
				profile.intervalPrefixGain = optIntParam(jp, "interval_prefix_gain", 3000);
				
				tmpProfileList.add(profile);
				
				// The loop stops at the first profile named for profileType, so later entries are
				// never loaded. With profileType 2 and the list P1, P0, P2, only P1 and P0 are
				// kept.
				if((profileType == 2 && profile.name.equals("P0"))
					||
				   (profileType == 1 && profile.name.equals("P1"))) {
					currentProfile = profile;
					break;
				}
			}
			
			HashMap<String, String> tmpMatchTable = new HashMap<String, String>();
			
			JSONArray matchTableArray = rootObj.getJSONArray("match_table");
			for(int i=0;i<matchTableArray.length();i++) {
				JSONObject mp = matchTableArray.getJSONObject(i);
				// Models are stored upper-cased, while the profile names stay exactly as they
				// appear in the JSON.
				tmpMatchTable.put(mp.getString("model").toUpperCase(), mp.getString("profile"));
			}
			
			profileList = tmpProfileList;
			matchTable = tmpMatchTable;
			
			// A profile chosen on the profile page (ProfileSelectPage) is kept across loads.
			Profile chosen = findProfile(PreferenceManager.getDefaultSharedPreferences(context)
					.getString("pref_user_selected_profile", "none"));
			// When no stored choice matches, which includes the default "none" whenever
			// findProfile finds nothing for it, the profile picked during parsing is applied, and
			// it may be null.
			applyProfile(chosen != null ? chosen : currentProfile);
		} catch (JSONException e) {
			e.printStackTrace();
			// Falls back on the bundled asset only once, because the retry passes true and
			// therefore cannot retry again.
			if(!loadDefault) {
				Log.w("profileMgr", "External profile broken, Re-load default profile.");
				loadProfiles(true);
			}
		}
	}
	
	private int optIntParam(JSONObject p, String name, int defValue) {
		// optInt returns defValue when the key is missing or its value cannot be read as a number.
		return p.optInt(name, defValue);
	}

	private String readAssetProfiles() {
		String content = null;
		try {
			InputStream is = context.getAssets().open("profiles.json");
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Decoded as UTF-8. On IOException the method returns null, which loadProfiles treats
			// as nothing to load.
			content = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return content;
	}

	private String readExternalProfile() {
		String content = null;
		try {
			InputStream is = new FileInputStream(externalProfileFile);
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Same decoding and null-on-failure rule as readAssetProfiles, applied to the stored
			// copy.
			content = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return content;
	}
}
