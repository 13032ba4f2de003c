/*
 * Keeps one meter's downloadable documents (agreement, instruction, meter about, app about,
 * company about) in step with a server index. fetchDocInfo and fetchMeterInfo pull the index and
 * this meter's resource info through ResourceDownloader. The isXReady and isXOutdated checks then
 * compare the local directories and saved versions with that info. Each failed check records the
 * document name and its directory name in two parallel missing lists, which callers read and which
 * fetchDocInfo and clearMissingDocs empty. Meter id, model keys and versions come from AppPrefs at
 * construction and go back through the setters, so they survive restarts. The checks dereference
 * meterInfo, so fetchMeterInfo must succeed before they are called.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.OBDELIN.android.PBGM.model.DownloadIndex;
import com.OBDELIN.android.PBGM.model.ResourceInfo;
import com.OBDELIN.android.SmartPBGM.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocManager {

    /** Log tag. */
    private static final String logTag = DocManager.class.getSimpleName();

    /** Application context. */
    private Context context;

    /** Class that handles doc downloading. */
    private ResourceDownloader docStore;
    public ResourceDownloader getDocStore() {
        return docStore;
    }

    /** Resource index from the server. */
    private DownloadIndex docInfo;

    /** Dynamic resource info. */
    private ResourceInfo meterInfo;
    /**
     * meterInfo is only assigned by fetchMeterInfo, so this throws until a fetch has stored
     * non-null info.
     */
    public ResourceInfo getMeterInfo() {
        if (meterInfo == null) {
            // force crash rather than silent failure
            throw new RuntimeException("MeterResourceInfoObj null");
        }
        return meterInfo;
    }

    /** Meter ID code. */
    private int meterId;
    public int getMeterId() {
        return meterId;
    }

    /** Version numbers for dynamic docs. */
    private long agreementVersion, instructionVersion,
            meterAboutVersion, appAboutVersion, companyAboutVersion;
    public long getAgreementVersion() {
        return agreementVersion;
    }

    public long getInstructionVersion() {
        return instructionVersion;
    }

    public long getMeterAboutVersion() {
        return meterAboutVersion;
    }

    public long getAppAboutVersion() {
        return appAboutVersion;
    }

    public long getCompanyAboutVersion() {
        return companyAboutVersion;
    }

    /** Meter and strip model keys from the resource info. */
    private String meterModel, stripModel;

    /** Dynamically downloaded resources directory structure. */
    private String docRoot;
    /**
     * Each doc directory is a child of rootDir named with the same string that the missing-dir
     * list and cleanDocDir use; for example agreementDir is docRoot plus "/agreement".
     */
    private File rootDir;
    private File agreementDir;
    private File instructionDir;
    private File meterAboutDir;
    private File appAboutDir;
    private File companyAboutDir;

    /** List of names of missing/outdated resources. */
    private List<String> missingDocNames;
    /**
     * Kept parallel to missingDocDirs: entries are always added and cleared in pairs, so index i
     * of both lists describes the same document.
     */
    public List<String> getMissingDocNames() {
        return missingDocNames;
    }

    /** List of names of the missing/outdated resource directories. */
    private List<String> missingDocDirs;
    public List<String> getMissingDocDirs() {
        return missingDocDirs;
    }

    /** Directories to monitor required documents. */
    public File getAgreementDir() {
        return agreementDir;
    }

    public File getInstructionDir() {
        return instructionDir;
    }

    public File getMeterAboutDir() {
        return meterAboutDir;
    }

    public File getAppAboutDir() {
        return appAboutDir;
    }

    public File getCompanyAboutDir() {
        return companyAboutDir;
    }



    public DocManager(Context context) {
        this.context = context;

        // init service to fetch index and other files
        docStore = new ResourceDownloader(this.context);

        // restore saved configuration
        meterId = AppPrefs.getMeterCode(this.context);
        meterModel = AppPrefs.getMeterModel(this.context);
        stripModel = AppPrefs.getStripModel(this.context);
        // Saved versions let the URI getters and outdated checks use earlier downloads after a
        // restart without fetching again.
        agreementVersion = AppPrefs.getAgreementVer(this.context);
        instructionVersion = AppPrefs.getInstructionVer(this.context);
        meterAboutVersion = AppPrefs.getMeterAboutVer(this.context);
        appAboutVersion = AppPrefs.getAppAboutVer(this.context);
        companyAboutVersion = AppPrefs.getCompanyAboutVer(this.context);

        // init resource directory
        docRoot = Environment.getExternalStorageDirectory().toString() + "/PBGM_DOC";
        // Both lists start empty and fill only when the readiness or outdated checks run.
        missingDocNames = new ArrayList<>();
        missingDocDirs = new ArrayList<>();

        // The root is ensured before the subdirectories because mkdir creates only the last path
        // level, so a child could not be made under a missing root.
        rootDir = new File(docRoot);
        ensureDir(rootDir);

        agreementDir = new File(docRoot + "/agreement");
        ensureDir(agreementDir);
        instructionDir = new File(docRoot + "/instruction");
        ensureDir(instructionDir);
        meterAboutDir = new File(docRoot + "/meter-about");
        ensureDir(meterAboutDir);
        appAboutDir = new File(docRoot + "/app-about");
        ensureDir(appAboutDir);
        companyAboutDir = new File(docRoot + "/company-about");
        ensureDir(companyAboutDir);
    }



    /** Callback for the loaded doc info. */
    public interface DocInfoCallback {
        void onDocInfoLoaded(DownloadIndex info);
    }

    /**
     * Optional listener; when it is null, fetchDocInfo just stores the index.
     */
    private DocInfoCallback docInfoCallback;

    /** Callback for the loaded meter info. */
    public interface MeterInfoCallback {
        void onMeterInfoLoaded(ResourceInfo info);
    }

    private MeterInfoCallback meterInfoCallback;

    /** Gets the resource index. If server found, callback activity. */
    public boolean fetchDocInfo() {
        // The stored index is replaced only when the download reports success, so a failure keeps
        // the previous docInfo.
        boolean indexFetched = docStore.downloadInfoIndex();

        if (indexFetched) {
            docInfo = docStore.getIndex();

            if (docInfoCallback != null) {
                docInfoCallback.onDocInfoLoaded(docInfo);
            }
        }

        // Runs on success and failure alike, so after any fetch the missing lists are empty and
        // must be rebuilt by the checks.
        clearMissingDocs();

        return indexFetched;
    }

    /** Gets the meter info (package IDs) and reports it to the callback. */
    public boolean fetchMeterInfo() {
        // download the resource info for this meter
        if (!docStore.downloadResInfo(meterId)) {
            // On a failed download, meterInfo, the model keys and the callback are left untouched.
            return false;
        }

        meterInfo = docStore.getResInfo(meterId);

        // The callback is told before the null check below, so it receives whatever getResInfo
        // returned, null included.
        if (meterInfoCallback != null) {
            meterInfoCallback.onMeterInfoLoaded(meterInfo);
        }

        if (meterInfo != null) {
            // A null or empty model key keeps the previously saved value; for example a reply with
            // stripModel "" leaves both the field and its pref unchanged.
            if (meterInfo.meterModel != null && !meterInfo.meterModel.isEmpty()) {
                meterModel = meterInfo.meterModel;
                AppPrefs.setMeterModel(context, meterModel);
            }

            if (meterInfo.stripModel != null && !meterInfo.stripModel.isEmpty()) {
                stripModel = meterInfo.stripModel;
                AppPrefs.setStripModel(context, stripModel);
            }
        }

        return true;
    }

    /** Switches to another meter and resets its saved docs. */
    public void switchMeter(int code) {
        // set meterId code
        meterId = code;
        // Persisted at once, so the next constructor restores the new meter.
        AppPrefs.setMeterCode(context, code);

        // clear package Ids, reset versions
        AppPrefs.setMeterModel(context, "");
        // Only the saved prefs are blanked here; the in-memory meterModel and stripModel are
        // replaced on the next fetchMeterInfo that returns non-empty keys.
        AppPrefs.setStripModel(context, "");
        // With zero versions, every outdated check mismatches any nonzero server version, and the
        // URI getters return their remote addresses.
        setAgreementVersion(0);
        setInstructionVersion(0);
        setMeterAboutVersion(0);
        setAppAboutVersion(0);
        setCompanyAboutVersion(0);

        // clear all doc dirs
        FileUtils.clearDirectory(agreementDir, false);
        // Emptied directories make the readiness checks report each document as missing.
        FileUtils.clearDirectory(instructionDir, false);
        FileUtils.clearDirectory(meterAboutDir, false);
        FileUtils.clearDirectory(appAboutDir, false);
        FileUtils.clearDirectory(companyAboutDir, false);

        // The lists are emptied because their entries described the previous meter.
        missingDocDirs.clear();
        missingDocNames.clear();
    }

    /** Gets various document URIs, prefers the local copy if ready. */
    public String getAgreementUri() {
        // A local copy is used only when a version has been saved and the file named by ext_uri
        // exists in the directory; version 0 or a deleted file returns the uri_agreement string.
        // The four getters below follow the same rule with their own directory and fallback.
        if (agreementVersion > 0) {
            File agreementFile = new File(agreementDir,
                    context.getString(R.string.ext_uri));
            if (agreementFile.exists()) {
                return Uri.fromFile(agreementFile).toString();
            }
        }
        return context.getString(R.string.uri_agreement);
    }

    public String getInstructionUri() {
        if (instructionVersion > 0) {
            File instructionFile = new File(instructionDir,
                    context.getString(R.string.ext_uri));
            if (instructionFile.exists()) {
                return Uri.fromFile(instructionFile).toString();
            }
        }
        return context.getString(R.string.uri_instruction);
    }

    public String getMeterManualUri() {
        if (meterAboutVersion > 0) {
            File meterManualFile = new File(meterAboutDir,
                    context.getString(R.string.ext_uri));
            if (meterManualFile.exists()) {
                return Uri.fromFile(meterManualFile).toString();
            }
        }
        return context.getString(R.string.uri_meter_manual);
    }

    public String getAppManualUri() {
        if (appAboutVersion > 0) {
            File appManualFile = new File(appAboutDir,
                    context.getString(R.string.ext_uri));
            if (appManualFile.exists()) {
                return Uri.fromFile(appManualFile).toString();
            }
        }
        return context.getString(R.string.uri_app_manual);
    }

    public String getCompanyAboutUri() {
        if (companyAboutVersion > 0) {
            File companyAboutFile = new File(companyAboutDir,
                    context.getString(R.string.ext_uri));
            if (companyAboutFile.exists()) {
                return Uri.fromFile(companyAboutFile).toString();
            }
        }
        return context.getString(R.string.uri_about_company);
    }

    /**
     * The pref is written before the field, so both hold the same value once the call returns.
     */
    public void setAgreementVersion(long version) {
        AppPrefs.setAgreementVer(context, version);
        agreementVersion = version;
    }

    public void setInstructionVersion(long version) {
        AppPrefs.setInstructionVer(context, version);
        instructionVersion = version;
    }

    public void setMeterAboutVersion(long version) {
        AppPrefs.setMeterAboutVer(context, version);
        meterAboutVersion = version;
    }

    public void setAppAboutVersion(long version) {
        AppPrefs.setAppAboutVer(context, version);
        appAboutVersion = version;
    }

    public void setCompanyAboutVersion(long version) {
        AppPrefs.setCompanyAboutVer(context, version);
        companyAboutVersion = version;
    }

    /**
     * Ready means the directory holds at least one entry of any kind; ensureDir runs first so the
     * directory exists when it is listed. On failure the document name is added once, matched by
     * name, together with the "agreement" dir.
     */
    public boolean isAgreementReady() {
        boolean ready = true;
        ensureDir(agreementDir);
        if (agreementDir == null
                || agreementDir.listFiles().length < 1) {
            ready = false;
            if (!missingDocNames.contains(meterInfo.agreement.name)) {
                missingDocNames.add(meterInfo.agreement.name);
                missingDocDirs.add("agreement");
            }
        }
        return ready;
    }

    public boolean isInstructionReady() {
        boolean ready = true;
        ensureDir(instructionDir);
        // The instruction is optional: without an instruction entry in the meter info, the check
        // reports ready whatever the directory holds.
        if (meterInfo.instruction != null
                && (instructionDir == null
                || instructionDir.listFiles().length < 1)) {
            ready = false;
            if (!missingDocNames.contains(meterInfo.instruction.name)) {
                missingDocNames.add(meterInfo.instruction.name);
                missingDocDirs.add("instruction");
            }
        }
        return ready;
    }

    public boolean isMeterAboutReady() {
        boolean ready = true;
        ensureDir(meterAboutDir);
        if (meterAboutDir == null
                || meterAboutDir.listFiles().length < 1) {
            ready = false;
            if (!missingDocNames.contains(meterInfo.meterAbout.name)) {
                missingDocNames.add(meterInfo.meterAbout.name);
                missingDocDirs.add("meter-about");
            }
        }
        return ready;
    }

    public boolean isAppAboutReady() {
        boolean ready = true;
        ensureDir(appAboutDir);
        if (appAboutDir == null
                || appAboutDir.listFiles().length < 1) {
            ready = false;
            if (!missingDocNames.contains(meterInfo.appAbout.name)) {
                missingDocNames.add(meterInfo.appAbout.name);
                missingDocDirs.add("app-about");
            }
        }
        return ready;
    }

    public boolean isCompanyAboutReady() {
        boolean ready = true;
        ensureDir(companyAboutDir);
        if (companyAboutDir == null
                || companyAboutDir.listFiles().length < 1) {
            ready = false;
            if (!missingDocNames.contains(meterInfo.companyAbout.name)) {
                missingDocNames.add(meterInfo.companyAbout.name);
                missingDocDirs.add("company-about");
            }
        }
        return ready;
    }

    /** Makes sure that the directory exists. */
    private void ensureDir(File dir) {
        if (dir.isFile()) {
            dir.delete();
            dir.mkdir();
        } else if (!isDir(dir)) {
            dir.mkdir();
        }
    }

    private boolean isDir(File dir) {
        return dir.exists() && dir.isDirectory();
    }

    /**
     * Any difference counts, not only a newer server version; saved 3 against server 2 is also
     * outdated. After switchMeter the saved 0 mismatches any nonzero server version.
     */
    public boolean isAgreementOutdated() {
        boolean outdated = false;
        if (getAgreementVersion() != meterInfo.agreement.version) {
            outdated = true;
            if (!missingDocNames.contains(meterInfo.agreement.name)) {
                missingDocNames.add(meterInfo.agreement.name);
                missingDocDirs.add("agreement");
            }
        }
        return outdated;
    }

    public boolean isInstructionOutdated() {
        boolean outdated = false;

        // Without an instruction entry nothing is compared or recorded, and the result stays
        // false.
        if (meterInfo.instruction == null) {
            /// There is no instruction info for the meter
        } else if (getInstructionVersion() != meterInfo.instruction.version) {
            outdated = true;
            if (!missingDocNames.contains(meterInfo.instruction.name)) {
                missingDocNames.add(meterInfo.instruction.name);
                missingDocDirs.add("instruction");
            }
        }

        return outdated;
    }

    public boolean isMeterAboutOutdated() {
        boolean outdated = false;
        if (getMeterAboutVersion() != meterInfo.meterAbout.version) {
            outdated = true;
            if (!missingDocNames.contains(meterInfo.meterAbout.name)) {
                missingDocNames.add(meterInfo.meterAbout.name);
                missingDocDirs.add("meter-about");
            }
        }
        return outdated;
    }

    public boolean isAppAboutOutdated() {
        boolean outdated = false;
        if (getAppAboutVersion() != meterInfo.appAbout.version) {
            outdated = true;
            if (!missingDocNames.contains(meterInfo.appAbout.name)) {
                missingDocNames.add(meterInfo.appAbout.name);
                missingDocDirs.add("app-about");
            }
        }
        return outdated;
    }

    public boolean isCompanyAboutOutdated() {
        boolean outdated = false;
        if (getCompanyAboutVersion() != meterInfo.companyAbout.version) {
            outdated = true;
            if (!missingDocNames.contains(meterInfo.companyAbout.name)) {
                missingDocNames.add(meterInfo.companyAbout.name);
                missingDocDirs.add("company-about");
            }
        }
        return outdated;
    }

    public boolean isDownloadPending() {
        return false;
    }

    /**
     * Empties both lists together so their indexes stay aligned.
     */
    public void clearMissingDocs() {
        missingDocDirs.clear();
        missingDocNames.clear();
    }

    /** Deletes or cleans up docs on download error. */
    public void cleanDocDir(String dirName) {
        // Matched by substring against the names put in missingDocDirs; each of the five names
        // reaches only its own branch, and any other string is just logged.
        if (dirName.contains("agreement")) {
            FileUtils.clearDirectory(agreementDir, false);
        } else if (dirName.contains("instruction")) {
            FileUtils.clearDirectory(instructionDir, false);
        } else if (dirName.contains("app-about")) {
            FileUtils.clearDirectory(appAboutDir, false);
        } else if (dirName.contains("company-about")) {
            FileUtils.clearDirectory(companyAboutDir, false);
        } else if (dirName.contains("meter-about")) {
            FileUtils.clearDirectory(meterAboutDir, false);
        } else {
            Log.e(logTag, "Unknown doc dir in cleanDocDir: " + dirName);
        }
    }

    boolean isMeterIdValid() {
        // Accepts 0 through 254; for example 0xFF (255) and -1 are rejected.
        return (meterId >= 0 && meterId < 0xFF);
    }
}
