/*
 * Checks for updated document and compatibility packages, lets the user start a download, and
 * installs each package in turn. The constructor disables the activity's buttons and starts
 * IndexSyncThread. The results of that thread and of ResInfoSyncThread come back as numbered
 * messages to MessageHandler, which picks the view to show. The download button starts a chain of
 * DownloadTask runs, one per entry in updateMgr's paired missing-dir and missing-name lists, and
 * each run is started from the previous run's onPostExecute. The ready flag blocks going back
 * while a check or download runs. The finished, failed and nothing-to-update states each schedule
 * message 1, which goes back after two seconds.
 */
package com.OBDELIN.android.PBGM.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.AppPrefs;
import com.OBDELIN.android.PBGM.DocManager;
import com.OBDELIN.android.PBGM.FileUtils;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.PBGM.ResourceDownloader;
import com.OBDELIN.android.PBGM.model.ResourceInfo;
import com.OBDELIN.android.SmartPBGM.R;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class UpdatePage extends BasePage {
    private DocManager updateMgr;
    private ResourceDownloader docStore;

    private static final String tag = UpdatePage.class.getSimpleName();
    /**
     * Meter index read in showUpdateState. It is assigned only outside compatibility mode, and
     * applyDownloaded reads the document versions from it.
     */
    private ResourceInfo indexInfo;
    /**
     * Set while handling message 2. It is true when the meter id is 255, which limits the check to
     * the compatibility package and hides the document rows.
     */
    private boolean compatibilityMode;
    /**
     * False while a check or download runs, and canGoBack returns it. Both the index thread and
     * the UI thread write it.
     */
    private boolean ready = true;
    private LinearLayout infoLayout;
    private TextView checkingText;
    private TextView noUpdateText;
    private TextView updateFailedText;
    private TextView updatingText;
    private TextView meterAboutText;
    private TextView appAboutText;
    private TextView companyAboutText;
    private TextView agreementText;
    private TextView instructionText;
    private TextView compatibilityText;
    private TextView downloadButton;
    private TextView cancelButton;
    /**
     * Built in the constructor with the constructing thread's looper. Background threads send
     * result codes to it, and the delayed go-back messages also run through it.
     */
    private Handler handler;

    public UpdatePage(PbgmActivity activity, ViewPager pager,
            int pageIdx, int backPageIdx) {
        super(activity, pager, pageIdx, backPageIdx);
        // The buttons stay disabled until the cancel button or onPause2 enables them again.
        this.activity.setButtonsEnabled(false);

        bindViews();
        bindClickListeners();

        // The handler must exist before startUpdateCheck, because the sync thread sends to it as
        // soon as its fetch returns.
        handler = new Handler(new MessageHandler());
        updateMgr = PbgmApp.appSettings;
        docStore = updateMgr.getDocStore();
        startUpdateCheck();
    }

    @Override
    public void onResume2() {
    }

    @Override
    public void onPause2() {
        activity.setButtonsEnabled(true);
        // Dropping the queued messages stops a pending delayed go-back (code 1), or a late sync
        // result, from acting on a paused page.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected boolean canGoBack() {
        return ready;
    }

    private void bindViews() {

        View root = getContentView();
        checkingText = (TextView)root.findViewById(R.id.view_check_connectivity);
        noUpdateText = (TextView)root.findViewById(R.id.view_no_update);
        updateFailedText = (TextView)root.findViewById(R.id.view_update_failed);
        updatingText = (TextView)root.findViewById(R.id.view_updating);
        infoLayout = (LinearLayout)root.findViewById(R.id.layout_dl_info);
        meterAboutText = (TextView)root.findViewById(R.id.view_dl_meter_about);
        appAboutText = (TextView)root.findViewById(R.id.view_dl_app_about);
        companyAboutText = (TextView)root.findViewById(R.id.view_dl_company_about);
        agreementText = (TextView)root.findViewById(R.id.view_dl_agreement);
        instructionText = (TextView)root.findViewById(R.id.view_dl_instruction);
        compatibilityText = (TextView)root.findViewById(R.id.view_dl_compatibility);
        downloadButton = (TextView) root.findViewById(R.id.view_dl_btn);
        cancelButton = (TextView) root.findViewById(R.id.view_cancel_btn);
    }

    private void bindClickListeners() {
        downloadButton.setOnClickListener(new DownloadClickListener(this));
        cancelButton.setOnClickListener(new CancelClickListener(this));
    }

    private void startUpdateCheck() {
        if (FileUtils.isNetworkAvailable(activity)) {
            // Cleared here; IndexSyncThread sets it back once its fetch ends, whatever the result.
            ready = false;
            (new IndexSyncThread()).start();
        } else {
            // With no network the failure view shows at once, and the page goes back two seconds
            // later.
            onUpdateFailed();
        }
    }

    /**
     * Starts the first download at index 0; onResult chains the later files. At least one entry
     * must be in both missing lists, since get(0) is called on each.
     */
    final void startDownload() {
        ready = false;
        showUpdating();
        String dirName = updateMgr.getMissingDocDirs().get(0);
        String packageUrl = updateMgr.getMissingDocNames().get(0);
        (new DownloadTask(activity, dirName, 0)).execute(packageUrl);
    }

    /**
     * Downloads one package into a cache temp file, installs it for its key, and on success starts
     * the task for the next index. doInBackground returns null on success or an error text
     * otherwise.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        /**
         * Position of this file in the paired missing lists; it also sets where this file's share
         * of the progress starts.
         */
        private int index;
        /**
         * Directory name such as agreement or compatibility, which selects how installFile and
         * applyDownloaded treat the file.
         */
        private String key;
        private PowerManager.WakeLock wakeLock;
        private File tempFile = null;

        @Override
        protected String doInBackground(String... params) {
            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        public DownloadTask(Context context, String dirName, int index) {
            this.context = context;
            this.key = dirName;
            this.index = index;
        }

        protected String downloadFile(String... url) {
            boolean success = false;
            boolean extractReady = false;
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection c = null;

            // For the compatibility package the external profile must load first; if it does not,
            // nothing is fetched and an error text is returned.
            if (key.equals("compatibility")) {
                if (!loadProfile()) {
                    return "compatible error";
                }
            }

            try {
                URL fileUrl = new URL(url[0]);
                c = (HttpURLConnection)fileUrl.openConnection();
                // Fifteen-second limits for connecting and for each read, so a stalled server ends
                // in the catch block.
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                c.setDoInput(true);
                c.setRequestMethod("GET");
                c.connect();
                // Any status other than 200 returns its code and message as the error. The finally
                // block still disconnects, and since no temp file exists yet nothing is installed.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return
                        "Server returned HTTP " + c.getResponseCode() +
                        " " + c.getResponseMessage();
                }

                int contentLength = c.getContentLength();
                success = true;
                // A missing (-1) or zero length counts as failure. The loop below then never runs,
                // so the empty temp file is only deleted.
                if (contentLength < 1) {
                    success = false;
                }

                tempFile = File.createTempFile("pbgm", ".tmp", context.getCacheDir());
                in = c.getInputStream();
                out = new FileOutputStream(tempFile);
                byte[] buffer = new byte[2048];

                long total = 0;
                int cnt;
                // Each file gets an equal share of 100 percent. For example, four files give
                // round(1/4*100) = 25, and three files give 33 each.
                int multiplier = Math.round(1f / updateMgr.getMissingDocNames().size() * 100);
                while ((cnt = in.read(buffer)) != -1 && contentLength > 0) {
                    total += cnt;
                    if (contentLength > 0) {
                        // The percent is the share times the fraction read, plus the shares of
                        // earlier files. For example, share 25, index 1, and 512 of 1024 bytes
                        // read give 25*512/1024 = 12 (long division) + 25 = 37 %.
                        publishProgress(Math.round(multiplier * total / contentLength + index * multiplier));
                    }
                    out.write(buffer, 0, cnt);
                }
            } catch (Exception e) {
                Log.e(tag, "download exception: " + e.toString());
                success = false;
            } finally {
                // Installation happens here, after the loop or an exception. Only a download still
                // marked successful is installed, and the temp file is deleted either way.
                try {
                    if (tempFile != null) {
                        if (success)
                            extractReady = installFile();
                        tempFile.delete();
                    }
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignored) {
                }

                if (c != null) {
                    c.disconnect();
                }
            }

            // A download failure is reported first. A good download whose install failed reports
            // the unzip error, and null means both steps worked.
            if (success == false) {
                return "download failed";
            } else if (extractReady == false) {
                return "unzip failed";
            }

            return null;
        }


        /**
         * Empties the key's directory and unzips the temp file into it; for compatibility, it
         * hands the file to the meter manager instead. An unknown key leaves outDir null, so the
         * method returns false.
         */
        private boolean installFile() {
            File outDir = null;

            if (key.equals("agreement")) {
                outDir = updateMgr.getAgreementDir();
                FileUtils.clearDirectory(outDir, false);
                FileUtils.unzip(tempFile, outDir);
            }
            else if (key.equals("instruction")) {
                outDir = updateMgr.getInstructionDir();
                FileUtils.clearDirectory(outDir, false);
                FileUtils.unzip(tempFile, outDir);
            }
            else if (key.equals("meter-about")) {
                outDir = updateMgr.getMeterAboutDir();
                FileUtils.clearDirectory(outDir, false);
                FileUtils.unzip(tempFile, outDir);
            }
            else if (key.equals("app-about")) {
                outDir = updateMgr.getAppAboutDir();
                FileUtils.clearDirectory(outDir, false);
                FileUtils.unzip(tempFile, outDir);
            }
            else if (key.equals("company-about")) {
                outDir = updateMgr.getCompanyAboutDir();
                FileUtils.clearDirectory(outDir, false);
                FileUtils.unzip(tempFile, outDir);
            }
            else if (key.equals("compatibility")) {
                if (!PbgmApp.meterManager.importHelperFile(tempFile)) {
                    Log.e(tag, "setCompatibleHtml failed");
                    return false;
                }
                return true;
            }

            // listFiles returns null when the directory is missing or cannot be read; an empty
            // directory still passes this check.
            if (outDir == null || outDir.listFiles() == null) {
                Log.e(tag, "File unzip failed");
                return false;
            }

            return true;
        }

        /**
         * Called through onProgressUpdate on the UI thread, and shows the percent in the updating
         * text.
         */
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            updatingText.setText(progress[0] + " %");
        }

        /**
         * Runs on the UI thread after doInBackground and releases the wake lock taken in
         * onPreExecute. On error it cleans the failed key's directory and shows the failure;
         * otherwise it records the version and starts the next file.
         */
        protected void onResult(String error) {
            wakeLock.release();

            if (error != null) {
                Log.e(tag, "Download error:" + error);
                updateMgr.cleanDocDir(key);
                onUpdateFailed();
            } else {
                // The local index is the next position, checked against freshly read lists. For
                // example, with two files the task at index 1 computes 2, which is not below 2, so
                // the download finishes.
                int index = this.index + 1;
                List<String> urls = updateMgr.getMissingDocNames();
                List<String> dirNames = updateMgr.getMissingDocDirs();
                // A version is recorded only after its file installed without error, and before
                // the next task starts.
                applyDownloaded();
                if (index < urls.size()) {
                    String url = urls.get(index);
                    String dirName = dirNames.get(index);
                    (new DownloadTask(activity, dirName,
                            index)).execute(url);
                } else {
                    onDownloadFinished();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }

        /**
         * Loads the external profile package from docStore and reloads the profile list. It
         * returns false when the package file is absent or fails to load.
         */
        private boolean loadProfile() {
            SharedPreferences prefs = activity.getPrefs();
            File packageFile = docStore.getPackageFile();
            if (packageFile != null) {
                if (PbgmApp.meterManager.loadExternalProfile(packageFile)) {
                    PbgmApp.meterManager.reloadProfiles();
                    String currProfile =
                            prefs.getString("pref_user_selected_profile", "none");
                    // reset a selected profile that is no longer available
                    if (!PbgmApp.meterManager.hasActiveProfile() && !currProfile.equals("none")) {
                        // The stored name is reset only when it matches no loaded profile; the
                        // none default is never looked up.
                        if (PbgmApp.meterManager.findProfile(currProfile) == null) {
                            prefs.edit().putString("pref_user_selected_profile", "none").commit();
                        }
                    }
                    return true;
                } else {
                    Log.e(tag, "sProfileMgr.setExtProfile failed");
                }
            } else {
                Log.e(tag, "downloadCompatibleInfo failed");
            }
            return false;
        }

        /**
         * Stores the installed version for the key. Document keys read it from indexInfo, while
         * the compatibility key does not use indexInfo and stores docStore's latest version, which
         * isCompatibilityOutdated compares against next time.
         */
        private void applyDownloaded() {
            if (key.equals("agreement")) {
                // A newly installed agreement marks the license as not accepted.
                AppPrefs.setLicenseAccepted(activity, false);
                updateMgr.setAgreementVersion(indexInfo.agreement.version);
            } else if (key.equals("instruction")) {
                if (indexInfo.instruction != null)
                    updateMgr.setInstructionVersion(indexInfo.instruction.version);
            } else if (key.equals("meter-about")) {
                updateMgr.setMeterAboutVersion(indexInfo.meterAbout.version);
            } else if (key.equals("app-about")) {
                updateMgr.setAppAboutVersion(indexInfo.appAbout.version);
            } else if (key.equals("company-about")) {
                updateMgr.setCompanyAboutVersion(indexInfo.companyAbout.version);
            } else if (key.equals("compatibility")) {
                SharedPreferences prefs = activity.getPrefs();
                long ver = docStore.getLatestVersion();
                prefs.edit().putLong("pref_compatible_info_ver", ver).commit();
            }
        }
    }

    private void startIndexCheck() {
        (new ResInfoSyncThread()).start();
    }

    /**
     * Fetches the document index off the UI thread and reports 2 on success or 4 on failure to the
     * handler.
     */
    class IndexSyncThread extends Thread {
        public void run() {
            if (updateMgr.fetchDocInfo() == true) {
                handler.sendEmptyMessage(2);
            } else {
                Log.e(tag, "downloadIndexSync() failed");
                handler.sendEmptyMessage(4);
            }
            // Going back is allowed again once the index fetch ends, even though ResInfoSyncThread
            // may still run afterwards.
            ready = true;
        }
    }

    /**
     * Fetches meter info after a normal (non-compatibility) index result, and sends 8 on success
     * or 22 on failure.
     */
    class ResInfoSyncThread extends Thread {
        public void run() {
            if (updateMgr.fetchMeterInfo() == true) {
                handler.sendEmptyMessage(8);
            } else {
                Log.e(tag, "downloadResInfoIndexSyn failed");
                handler.sendEmptyMessage(22);
            }
        }
    }

    /**
     * Runs on the thread whose looper the handler was built with. The codes are 2 for index ready,
     * 4 and 22 for failed fetches, 8 for meter info ready and 1 for go back; any other code
     * throws.
     */
    class MessageHandler implements android.os.Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            default:
                throw new IllegalArgumentException("unknown event");
            case 2:
                Log.d("test123", "mMeterMgr.getMeterCode() : " + updateMgr.getMeterId());
                Log.d("test123", "equal? : " + (updateMgr.getMeterId() == 255));
                // A meter id of 255 skips the meter info fetch and checks only the compatibility
                // package.
                if (updateMgr.getMeterId() == 255){
                	compatibilityMode = true;
                	showUpdateState();
                }
                else{
                	compatibilityMode = false;
                	startIndexCheck();
                }                
                break;
            case 4:
            case 22:
                onUpdateFailed();
                break;
            case 1:
                goBack();
                break;
            case 8:
                showUpdateState();
                break;
            }
            return true;
        }
    }

    /**
     * True only when all five document sets report ready; each flag is logged in that order.
     */
    private boolean hasAllFiles() {
        boolean hasAgreement = updateMgr.isAgreementReady();
        boolean hasInstruction = updateMgr.isInstructionReady();
        boolean hasMeterAbout = updateMgr.isMeterAboutReady();
        boolean hasAppAbout = updateMgr.isAppAboutReady();
        boolean hasCompanyAbout = updateMgr.isCompanyAboutReady();
        Log.i("updatepage", hasAgreement + "," + hasInstruction + ","
                + hasMeterAbout + "," + hasAppAbout + ","
                + hasCompanyAbout);
        return hasAgreement && hasInstruction && hasMeterAbout && hasAppAbout
                && hasCompanyAbout;
    }

    /**
     * True when any document set is outdated or updateMgr reports a pending download.
     */
    private boolean hasPendingUpdate(){
        boolean needsUpdateAgreement = updateMgr.isAgreementOutdated();
        boolean needsUpdateInstruction = updateMgr.isInstructionOutdated();
        boolean needsUpdateMeterAbout = updateMgr.isMeterAboutOutdated();
        boolean needsUpdateAppAbout = updateMgr.isAppAboutOutdated();
        boolean needsUpdateCompanyAbout = updateMgr.isCompanyAboutOutdated();
        boolean needsUpdateCompatibleInfo = updateMgr.isDownloadPending();
        Log.i("updatepage", needsUpdateAgreement + ","
                + needsUpdateInstruction + "," + needsUpdateMeterAbout + ","
                + needsUpdateAppAbout + "," + needsUpdateCompanyAbout + ","
                + needsUpdateCompatibleInfo);
        return needsUpdateAgreement || needsUpdateInstruction
                || needsUpdateMeterAbout || needsUpdateAppAbout
                || needsUpdateCompanyAbout || needsUpdateCompatibleInfo;
    }

    /**
     * Refreshes indexInfo in normal mode, then shows either the download details or a no-update
     * message that goes back after two seconds.
     */
    private void showUpdateState() {
        if (!compatibilityMode) {
            indexInfo = updateMgr.getMeterInfo();
        }
        if (needsUpdate()) {
            showUpdateDetails();
        } else {
            showNoUpdateAndRetry();
        }
    }

    /**
     * Compatibility mode looks only at the package version. Normal mode needs an update when
     * anything is outdated or any document set is absent.
     */
    private boolean needsUpdate() {
        return compatibilityMode ? isCompatibilityOutdated() : (hasPendingUpdate() || !hasAllFiles());
    }

    /**
     * Same rule as the data update page: the index's package is newer than the stored one (none
     * stored counts as 0). The package is then listed for download.
     */
    private boolean isCompatibilityOutdated() {
        // For example, latest 5 with stored 3 lists the package for download, while latest 3 with
        // stored 3 does not.
        if (docStore.getLatestVersion() <= activity.getPrefs().getLong("pref_compatible_info_ver", 0)) {
            return false;
        }
        // The dir and the URL are appended together, so index i of both lists describes the same
        // file for DownloadTask.
        updateMgr.getMissingDocDirs().add("compatibility");
        updateMgr.getMissingDocNames().add(docStore.getIndex().payload.helperUrl);
        return true;
    }

    private void showUpdateFailed() {
        checkingText.setVisibility(View.GONE);
        noUpdateText.setVisibility(View.GONE);
        updateFailedText.setVisibility(View.VISIBLE);
        updatingText.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
    }

    private void showNoUpdate() {
        checkingText.setVisibility(View.GONE);
        noUpdateText.setVisibility(View.VISIBLE);
        updateFailedText.setVisibility(View.GONE);
        updatingText.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
    }

    private void showUpdating() {
        checkingText.setVisibility(View.GONE);
        noUpdateText.setVisibility(View.GONE);
        updateFailedText.setVisibility(View.GONE);
        updatingText.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.GONE);
        // Resets any percent left from an earlier download.
        updatingText.setText("0 %");
    }

    /**
     * Reuses the checking text to show the download-done message.
     */
    private void showDownloadDone() {
        checkingText.setVisibility(View.VISIBLE);
        noUpdateText.setVisibility(View.GONE);
        updateFailedText.setVisibility(View.GONE);
        updatingText.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
        String statusMessage =
                activity.getString(R.string.str_download_done);
        checkingText.setText(statusMessage);
    }

    /**
     * Last step of the chain: allows going back and schedules message 1 two seconds later.
     */
    private void onDownloadFinished() {
        ready = true;
        showDownloadDone();
        handler.sendEmptyMessageDelayed(1, 2000L);
    }

    /**
     * Shared failure path for no network, failed fetches and failed downloads; it also goes back
     * after two seconds.
     */
    private void onUpdateFailed() {
        ready = true;
        showUpdateFailed();
        handler.sendEmptyMessageDelayed(1, 2000L);
    }

    /**
     * Shows one row for each key found in the missing dir list. In compatibility mode only the
     * compatibility row can appear.
     */
    private void showUpdateDetails() {
        checkingText.setVisibility(View.GONE);
        noUpdateText.setVisibility(View.GONE);
        updateFailedText.setVisibility(View.GONE);
        updatingText.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
        List<String> missingDirs = updateMgr.getMissingDocDirs();
        if (compatibilityMode) {
            if (missingDirs.contains("compatibility")) {
                compatibilityText.setVisibility(View.VISIBLE);
            } else {
                compatibilityText.setVisibility(View.GONE);
            }

            agreementText.setVisibility(View.GONE);
            instructionText.setVisibility(View.GONE);
            meterAboutText.setVisibility(View.GONE);
            appAboutText.setVisibility(View.GONE);
            companyAboutText.setVisibility(View.GONE);
        } else {
            if (missingDirs.contains("agreement")) {
                agreementText.setVisibility(View.VISIBLE);
            } else {
                agreementText.setVisibility(View.GONE);
            }

            if (missingDirs.contains("instruction")) {
                instructionText.setVisibility(View.VISIBLE);
            } else {
                instructionText.setVisibility(View.GONE);
            }
            if (missingDirs.contains("meter-about")) {
                meterAboutText.setVisibility(View.VISIBLE);
            } else {
                meterAboutText.setVisibility(View.GONE);
            }
            if (missingDirs.contains("app-about")) {
                appAboutText.setVisibility(View.VISIBLE);
            } else {
                appAboutText.setVisibility(View.GONE);
            }
            if (missingDirs.contains("company-about")) {
                companyAboutText.setVisibility(View.VISIBLE);
            } else {
                companyAboutText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the no-update message, then goes back through message 1 after two seconds.
     */
    private void showNoUpdateAndRetry() {
        showNoUpdate();
        handler.sendEmptyMessageDelayed(1, 2000L);
    }
}
