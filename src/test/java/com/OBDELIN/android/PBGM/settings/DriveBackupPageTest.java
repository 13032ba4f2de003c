/*
 * Drives the Drive backup page the way a user reaches it (Settings tab, row 4 of its list, then
 * the Drive button) against a DriveStandIn that serves a temporary folder, with accounts and auth
 * tokens held in Robolectric's shadow AccountManager. Each test seeds one reading into the
 * provider, then checks account picking, an upload that backs up files and merges the Drive data
 * file both ways, the consent round trip, failures and logout. Uploads answer on worker threads,
 * so runUntil turns the main looper until the page's state leaves uploading. tearDown stops the
 * server after each test.
 */
package com.OBDELIN.android.PBGM.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.OBDELIN.android.PBGM.AppDriver;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM.settings.DriveBackupPage.UploadState;
import com.OBDELIN.android.SmartPBGM.R;
import com.OBDELIN.android.cloud.drive.DriveStandIn;
import com.OBDELIN.android.cloud.drive.DriveUploader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupPageTest {
    /**
     * Auth token type the tests pass to setAuthToken; the tests that expect success set their
     * token under exactly this string.
     */
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    DriveStandIn drive;
    Account account = new Account("user@gmail.com", "com.google");
    AccountManager manager;
    ShadowAccountManager accounts;
    PbgmActivity main;

    @Before
    public void setUp() throws Exception {
        // A fresh Drive for each test, rooted in a new temporary folder; the tests that succeed
        // set the same "drive-token" string for the account.
        drive = new DriveStandIn(folder.newFolder("drive"), "drive-token");
        // Publishes the server's root URL in the pbgm.drive.rootUrl system property before any
        // page is opened.
        System.setProperty("pbgm.drive.rootUrl", drive.rootUrl());
        manager = AccountManager.get(RuntimeEnvironment.getApplication());
        accounts = shadowOf(manager);
        accounts.addAccount(account);
        // One reading, at 20240420083000 with value 123, is in the provider for every test: a
        // first backup's data file then has exactly this entry, and merging it with one Drive
        // entry gives two.
        ContentValues reading = new ContentValues();
        reading.put("time", "20240420083000");
        reading.put("blood_sugar", 123);
        reading.put("type", 0xff01);
        RuntimeEnvironment.getApplication().getContentResolver().insert(InformationContract.CONTENT_URI, reading);
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    /** Settings tab, health cloud row, Google Drive, as the user opens the page. */
    DriveBackupPage openDrivePage(boolean accountKept) {
        // AppDriver.start sets main; the tests later use AppDriver.controller to pause and resume
        // that activity.
        main = AppDriver.start();
        // With the account kept in this preference the page opens ready to upload; without it the
        // page starts the account picker instead.
        if (accountKept) {
            main.getPrefs().edit().putString("pref_google_drive_account", account.name).commit();
        }
        main.findViewById(R.id.settings).performClick();
        ((ListView) main.findViewById(R.id.lv_settings)).performItemClick(null, 4, 4);
        // Each click pushes a page onto BasePage's page stack, so the page on top is always the
        // one just opened.
        BasePage.getPageStack().peek().getContentView().findViewById(R.id.btnGoogleDrive).performClick();
        return (DriveBackupPage) BasePage.getPageStack().peek();
    }

    /** Runs the UI thread while the upload's worker threads go on, until the condition holds. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 120000 ms, two minutes; a timeout returns quietly and leaves the caller's
        // assertions to report the failure.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs main-thread work posted by the upload's threads, and the 10 ms sleep
            // gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle, so work posted just as the condition came true has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void upload(DriveBackupPage page) throws InterruptedException {
        page.uploadButton.performClick();
        // Any end state ends the wait; callers assert which one was reached.
        runUntil(() -> page.state != UploadState.uploading);
    }

    String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(drive.root, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void withNoAccountThePickerIsStartedAndTheChoiceKept() {
        DriveBackupPage page = openDrivePage(false);
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The result must come back under the request code the page asked with, asserted here as
        // 257.
        assertEquals(257, picker.requestCode);
        // Pausing before the result and resuming after follows the platform order, in which
        // onActivityResult arrives before onResume.
        AppDriver.controller.pause();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        AppDriver.controller.resume();
        // The chosen account moves the pager to item 23 and is written to
        // pref_google_drive_account.
        assertEquals(23, page.pager.getCurrentItem());
        assertEquals(account.name, main.getPrefs().getString("pref_google_drive_account", ""));
        // Only the part of the account name before the @ is shown.
        assertEquals("user", page.accountText.getText().toString());
    }

    @Test
    public void uploadBacksUpTheHistoryAndMergesDriveData() throws Exception {
        // With a token already set for the scope, the token request succeeds without a consent
        // screen.
        manager.setAuthToken(account, SCOPE, "drive-token");
        new File(drive.root, "pbgmdata").mkdir();
        // Drive already holds a data file with one other reading, its type written as hex text, so
        // the upload has to merge in both directions.
        Files.write(new File(drive.root, "pbgmdata/data.json").toPath(),
                "{\"20240101070000\":{\"value\":150,\"type\":\"0xff02\"}}".getBytes(StandardCharsets.UTF_8));
        DriveBackupPage page = openDrivePage(true);
        upload(page);

        assertEquals(UploadState.success, page.state);
        // A successful upload takes the page off the stack.
        assertFalse(BasePage.getPageStack().contains(page));
        // A backup folder is named eight digits, underscore, four digits, then _BGHD, as in
        // 20240420_0830_BGHD; exactly one must exist.
        File[] backups = drive.root.listFiles((dir, name) -> name.matches("\\d{8}_\\d{4}_BGHD"));
        assertEquals(1, backups.length);
        // One file per URI the page collected in fileUris.
        assertEquals(page.fileUris.size(), backups[0].list().length);
        assertTrue(backups[0].list()[0].matches("\\d{8}_\\d{4}_.*"));

        // SQLite itself compares the meal type, as a number (the cursor's getInt would read "0x…" text too).
        Cursor restored = main.getContentResolver().query(InformationContract.CONTENT_URI, null,
                "time = ? AND type = ?", new String[] {"20240101070000", String.valueOf(0xff02)}, null);
        assertTrue(restored.moveToFirst());
        assertEquals(150, restored.getInt(restored.getColumnIndex("blood_sugar")));
        restored.close();
        // The Drive data file now holds the Drive entry and the seeded local one, the local type
        // written as the hex text 0xff01.
        JSONObject merged = new JSONObject(read("pbgmdata/data.json"));
        assertEquals(2, merged.length());
        assertEquals("0xff01", merged.getJSONObject("20240420083000").getString("type"));
    }

    @Test
    public void firstBackupWritesTheDataFile() throws Exception {
        manager.setAuthToken(account, SCOPE, "drive-token");
        DriveBackupPage page = openDrivePage(true);
        upload(page);

        // With no data file on Drive, the upload creates pbgmdata/data.json holding just the
        // seeded reading, value 123.
        assertEquals(UploadState.success, page.state);
        JSONObject data = new JSONObject(read("pbgmdata/data.json"));
        assertEquals(1, data.length());
        assertEquals(123, data.getJSONObject("20240420083000").getInt("value"));
    }

    @Test
    public void aTokenThatNeedsConsentStartsItsScreenAndTheUploadAgain() throws Exception {
        // An authenticator for the account type but no token set, so the token request answers
        // with a consent intent, asserted below under request code 258.
        accounts.addAuthenticator("com.google");
        DriveBackupPage page = openDrivePage(true);
        page.uploadButton.performClick();
        // Waits for the consent activity instead of the upload's end, which cannot come until
        // consent is given.
        runUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(258, consent.requestCode);
        // While consent is pending the page still counts itself as uploading.
        assertTrue(page.uploading);

        // The token exists by the time consent comes back, so the upload started again by the
        // result now succeeds.
        manager.setAuthToken(account, SCOPE, "drive-token");
        AppDriver.controller.pause();
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        AppDriver.controller.resume();
        runUntil(() -> page.state != UploadState.uploading);
        assertEquals(UploadState.success, page.state);
        assertTrue(new File(drive.root, "pbgmdata/data.json").isFile());
    }

    @Test
    public void driveAnsweringAnErrorShowsTheFailure() throws Exception {
        // A token the server does not accept, so Drive answers with an error.
        manager.setAuthToken(account, SCOPE, "expired-token");
        DriveBackupPage page = openDrivePage(true);
        upload(page);

        assertEquals(UploadState.fail, page.state);
        // The status shows str_update_fail, and nothing at all is written into the Drive folder.
        assertEquals(main.getString(R.string.str_update_fail), page.statusText.getText().toString());
        assertEquals(0, drive.root.list().length);
        // After a failure goBack closes the page.
        page.goBack();
        assertFalse(BasePage.getPageStack().contains(page));
    }

    /** Drive answering the folder and each file at once, on the asking thread. */
    static class AnswersAtOnce extends DriveUploader {
        /**
         * Result that every uploadFile reports; createDirectory reports success every time.
         */
        final boolean result;

        AnswersAtOnce(boolean result) {
            // Passes null to DriveUploader's constructor; the overrides below only call the
            // listener.
            super(null);
            this.result = result;
        }

        @Override
        public void createDirectory(String name, UploadListener listener) {
            // Calls back before returning, on the asking thread, which the page has to handle as
            // well as an answer that comes later.
            listener.onComplete(true);
        }

        @Override
        public void uploadFile(Uri fileUri, UploadListener listener) {
            listener.onComplete(result);
        }
    }

    @Test
    public void fileUploadsAnsweredAtOnceEndWithTheirResult() throws Exception {
        manager.setAuthToken(account, SCOPE, "drive-token");
        DriveBackupPage page = openDrivePage(true);
        // Replaces the uploader after the page opened, so only the uploads that follow use it.
        page.uploader = new AnswersAtOnce(false);
        upload(page);
        assertEquals(UploadState.fail, page.state);
        // A failed file upload leaves Drive without the data folder: the data file is not written.
        assertFalse(new File(drive.root, "pbgmdata").exists());

        // The same page uploads again after a failure, and this time succeeds.
        page.uploader = new AnswersAtOnce(true);
        upload(page);
        assertEquals(UploadState.success, page.state);
        assertTrue(new File(drive.root, "pbgmdata/data.json").isFile());
    }

    @Test
    public void theServerPageOpenedWithNoNetworkCanBeResumed() {
        main = AppDriver.start();
        // No active network before the Server page is opened.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.settings).performClick();
        ((ListView) main.findViewById(R.id.lv_settings)).performItemClick(null, 4, 4);
        BasePage.getPageStack().peek().getContentView().findViewById(R.id.btnServer2).performClick();
        BasePage page = BasePage.getPageStack().peek();
        assertTrue(page instanceof ServerUploadPage);
        // as when a page above it goes back
        page.onResume2();
        // After the resume the pager still stands at item 23.
        assertEquals(23, page.pager.getCurrentItem());
    }

    @Test
    public void logoutForgetsTheAccount() {
        DriveBackupPage page = openDrivePage(true);
        // Logout removes the kept account name entirely, rather than blanking it, and closes the
        // page.
        page.logoutButton.performClick();
        assertFalse(main.getPrefs().contains("pref_google_drive_account"));
        assertFalse(BasePage.getPageStack().contains(page));
    }
}
