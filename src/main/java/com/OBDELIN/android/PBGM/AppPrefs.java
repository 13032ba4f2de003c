/*
 * Reads and writes app settings in the default shared preferences: meter code and model, strip
 * model, the versions of five documents, license acceptance, a debug flag and seven schedule
 * times. Helpers also turn the schedule times into a slot code and build the log folder and the
 * log zip name. The setters use commit, so each write has finished before they return. The zip
 * name includes a stamp that initLogTimestamp must set first.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.OBDELIN.android.SmartPBGM.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppPrefs {
	
	public static final String[] defaultProfiles = new String[] {"P1"};
	
	/**
	 * Puts delim only between elements, so {"a","b"} with "," gives "a,b" and an empty array gives
	 * an empty string.
	 */
	public static String joinStrings(String[] strings, String delim) {
		StringBuffer s = new StringBuffer();
		
		for(int i=0;i<strings.length;i++) {
			if (i != 0) {
				s.append(delim);
			}
            s.append(strings[i]);
		}
		
		return s.toString();
	}
	
	public static boolean isDebugRecordLog(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		return prefs.getBoolean(context.getString(R.string.pref_debug_record_log), false);
	}
		
	/**
	 * Returns seven times as minutes after midnight, and each missing key falls back on its own
	 * default; for example 5*60 = 300 is 05:00 and 22*60 = 1320 is 22:00.
	 */
	public static int[] loadScheduleTimes(Context context) {
		final String[] keys = {
			"pref_schedule_a", "pref_schedule_b", 
			"pref_schedule_c", "pref_schedule_d", 
			"pref_schedule_e", "pref_schedule_f", 
			"pref_schedule_g" 
		};
		
		final int[] times 	 = {
			5*60,
			7*60,
			11*60,
			13*60,
			17*60,
			19*60,
			22*60
		};
		
		final int[] scheduels = new int[7];
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for(int i=0;i<scheduels.length;i++) {
			scheduels[i] = prefs.getInt(keys[i], times[i]);
		}
		
		return scheduels;
	}
	
	// Returns the code of the schedule slot that contains the given minute of the day.
	public static int scheduleCodeFor(int[] scheduels, int minutes) {
		final int errorCode = 0xff00;
		final int defaultCode = 0x7708;
		final int[] measCodes = {0xff01, 0x7701, 0xff02, 0x7702, 0xff04, 0x7704};
		
		// Fewer than seven times gives the error code, and entries past the seventh are ignored.
		if (scheduels.length < 7) {
			return errorCode;
		}
	
		// Slot i-1 lies strictly between times i-1 and i, so a minute equal to a time, or after
		// the last time and before the first, falls through to the default code. With the default
		// times, minute 480 fails for i=1 (480 is not below 420) and matches i=2, giving 0x7701,
		// while minute 420 matches nothing and gives 0x7708.
		for(int i=1;i<7;i++) {
			// The second test covers a pair whose later time is smaller, which spans midnight:
			// times 1380 then 60 match minutes above 1380 or below 60.
			if ((scheduels[i] > scheduels[i-1] && minutes > scheduels[i-1] && minutes < scheduels[i])
				|| (scheduels[i] < scheduels[i-1] && (minutes > scheduels[i-1] || minutes < scheduels[i]))) {
				return measCodes[i-1];
			}			
		}
				
		return defaultCode;
	}
	
	
	public static boolean setMeterCode(Context context, int code) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_meter_code", code);
		// Returns the result of commit, which is false if the write failed.
		return editor.commit();
	}
	
	public static final int getMeterCode(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		// 255 means no code has been stored, and MeterModelTable maps 255 to its NA entry.
		return prefs.getInt("pref_meter_code", 255);
	}	
	
	public static boolean setMeterModel(Context context, String model) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_meter_model", model);
		return editor.commit();		
	}
		
	public static final String getMeterModel(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when no model has been stored, as getStripModel also does.
		return prefs.getString("pref_meter_model", "");
	}
	
	
	public static boolean setStripModel(Context context, String model) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_strip_model", model);
		return editor.commit();		
	}	
	
	public static final String getStripModel(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		return prefs.getString("pref_strip_model", "");
	}
	
	
	/**
	 * Shared by the five document-version setters, which drop its commit result.
	 */
	private static boolean putLongPref(Context context, String name, long ver) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(name, ver);
		return editor.commit();
	}
	
	public static void setAgreementVer(Context context, long ver) {
		putLongPref(context, "pref_document_agreement_ver", ver);
	}
		
	public static void setInstructionVer(Context context, long ver) {
		putLongPref(context, "pref_document_instruction_ver", ver);
	}
	
	public static void setMeterAboutVer(Context context, long ver) {
		putLongPref(context, "pref_document_meter_about_ver", ver);
	}
	
	public static void setAppAboutVer(Context context, long ver) {
		putLongPref(context, "pref_document_app_about_ver", ver);
	}
	
	public static void setCompanyAboutVer(Context context, long ver) {
		// This key string must stay identical to the one read in getCompanyAboutVer.
		putLongPref(context, "pref_document_compacy_about_ver", ver);
	}
	
	private static final long getLongPref(Context context, String name) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns -1 when the version has never been stored.
		return prefs.getLong(name, -1);
	}
	
	public static final long getAgreementVer(Context context) {
		return getLongPref(context, "pref_document_agreement_ver");
	}
	
	public static final long getInstructionVer(Context context) {
		return getLongPref(context, "pref_document_instruction_ver");
	}
	
	public static final long getMeterAboutVer(Context context) {
		return getLongPref(context, "pref_document_meter_about_ver");
	}
	
	public static final long getAppAboutVer(Context context) {
		return getLongPref(context, "pref_document_app_about_ver");
	}
	
	public static final long getCompanyAboutVer(Context context) {
		return getLongPref(context, "pref_document_compacy_about_ver");
	}
	
	public static void setLicenseAccepted(Context context, boolean accept_license) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_sw_license", accept_license);
		// Unlike the meter setters, this one does not return the commit result.
		editor.commit();		
	}
	
	public static boolean isLicenseAccepted(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_sw_license", false);		
	}
	
	/**
	 * Null until initLogTimestamp runs; if it has not run, getLogZipFile writes the text null into
	 * the file name.
	 */
	private static String logTimestamp;
	public static File getLogDir() {
		File logDir;

		// The folder is only named here, not created, and the fallback needs
		// PbgmActivity.appContext to be set already.
		if(FileUtils.hasExternalStorage()) {
			logDir = new File(Environment.getExternalStorageDirectory(), "pbgm_log");
		}
		else {
			logDir = new File(PbgmActivity.appContext.getFilesDir(), "pbgm_log");
		}
		
		return logDir;
	}
	
	public static void initLogTimestamp() {
		// The stamp is to the minute, so zip names built within the same minute are equal.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
		logTimestamp = fmt.format(new Date().getTime());
	}
	
	public static File getLogZipFile(File logDir) {
		if(logDir == null) {
			// A null folder falls back on getLogDir.
			logDir = getLogDir();
		}
		
		// Dots are removed from the release, so 8.1.0 becomes 810. Spaces are then removed from
		// the whole name, so a model with spaces still yields one unbroken name.
		String logName = String.format("%s_%s_%s_%s_logs.zip",
				Build.MANUFACTURER, Build.MODEL,
				Build.VERSION.RELEASE.replace(".", ""),
				logTimestamp);
		logName = logName.replace(" ", "");
		return new File(logDir, logName);
	}
}
