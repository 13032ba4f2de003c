/*
 * Application subclass that builds process-wide objects when the app starts: a ProfileManager,
 * whose profiles are reloaded at once, and a DocManager for app settings. The rest of the app
 * reaches both through static fields. It also seeds seven schedule times in the default shared
 * preferences, writing only the keys that are still unset.
 */
package com.OBDELIN.android.PBGM;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PbgmApp extends Application {
    public static DocManager appSettings;
    public static ProfileManager meterManager;
    public static boolean debugEnabled = false;
    public static boolean rdTestBuild;
    public static boolean glucomailBuild;
    public static boolean smartBgmBuild;

    static {
        rdTestBuild = "smartBGM".equals("RDTest");
        glucomailBuild = "smartBGM".equals("Glucomail");
        smartBgmBuild = "smartBGM".equals("smartBGM");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The checks below pass -1 as the default to getInt, so -1 means the key is absent and a
        // stored value is kept.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        meterManager = new ProfileManager(getApplicationContext(), 1);
        meterManager.reloadProfiles();

        appSettings = new DocManager(this);

        // Store default schedule times where none are set yet
        if (prefs.getInt("pref_schedule_a", -1) == -1)
            editor.putInt("pref_schedule_a", 300);
        if (prefs.getInt("pref_schedule_b", -1) == -1)
            editor.putInt("pref_schedule_b", 420);
        if (prefs.getInt("pref_schedule_c", -1) == -1)
            editor.putInt("pref_schedule_c", 660);
        if (prefs.getInt("pref_schedule_d", -1) == -1)
            editor.putInt("pref_schedule_d", 780);
        if (prefs.getInt("pref_schedule_e", -1) == -1)
            editor.putInt("pref_schedule_e", 1020);
        if (prefs.getInt("pref_schedule_f", -1) == -1)
            editor.putInt("pref_schedule_f", 1140);
        if (prefs.getInt("pref_schedule_g", -1) == -1)
            editor.putInt("pref_schedule_g", 1320);

        // Commit runs even when nothing was put, and it writes the defaults synchronously before
        // onCreate returns.
        editor.commit();

    }
}
