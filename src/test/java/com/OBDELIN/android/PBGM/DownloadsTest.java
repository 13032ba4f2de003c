/*
 * Drives the app through its download flows against a DownloadServer that serves files from a
 * folder. Each test starts the server, starts none, or gives it an empty root. It then launches
 * PbgmActivity through AppDriver and clicks the download buttons. Because downloads finish off the
 * main thread, waitFor polls the status text while pumping the main looper. The test then checks
 * what landed in PbgmApp.meterManager, the files dir and the prefs, and which pager page the app
 * returns to afterwards.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.OBDELIN.android.SmartPBGM.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Compatibility data (page 24), document update (page 25) and About pages (page 19) against the download server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * This stays null in tests that never start a server, which stopServer allows for.
     */
    DownloadServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    void startServer() throws Exception {
        server = new DownloadServer(new File("stubs/downloads")).start();
    }

    /**
     * Polls up to 1000 times, draining the main looper and sleeping 20 ms each round, which is
     * about 20 seconds in all. Background work posts its results to the looper, so the idle call
     * is what lets them show. If the condition still fails at the end, the test fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Advances the looper clock so that delayed posts run. The tests call this before checking
     * which page the app has moved to after a download ends.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Reads the view the pager adapter holds for a page index, so its widgets can be checked even
     * after the pager has moved on.
     */
    static View page(PbgmActivity main, int id) {
        return ((PbgmActivity.PageAdapter) main.pager.getAdapter()).getPageView(id);
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void compatibilityDataNoReturnsYesImportsTheLibrary() throws Exception {
        startServer();
        PbgmActivity main = AppDriver.start();
        // With no data imported yet, the app opens on the compatibility prompt, page 24.
        assertEquals(24, main.pager.getCurrentItem());
        AppDriver.declineDataUpdate(main);
        assertEquals(0, main.pager.getCurrentItem());
        // Declining lasts only until the activity resumes: after pause and resume the prompt is
        // back.
        AppDriver.controller.pause().resume();
        assertEquals(24, main.pager.getCurrentItem());

        View page = page(main, 24);
        page.findViewById(R.id.yesBtn).performClick();
        waitFor(() -> text(page, R.id.txtStatus).equals(main.getString(R.string.str_download_done)));
        assertTrue(PbgmApp.meterManager.isDataDownloaded());
        // The profile list now comes from the downloaded library, and its HTML is unpacked under
        // the files dir.
        assertEquals("P2", PbgmApp.meterManager.getProfileList().get(0).name);
        assertTrue(new File(main.getFilesDir(), "profile/html/index.html").exists());
        // Two seconds after the done message the app returns to page 0. Because the data is now
        // downloaded, a later resume no longer reopens the prompt.
        idle(2);
        assertEquals(0, main.pager.getCurrentItem());
        AppDriver.controller.pause().resume();
        assertEquals(0, main.pager.getCurrentItem());
    }

    @Test
    public void compatibilityDataWithTheServerUnreachableSaysItFailed() throws Exception {
        // No server is started here, so the download cannot connect. The app still leaves for page
        // 0 and records nothing as downloaded.
        PbgmActivity main = AppDriver.start();
        View page = page(main, 24);
        page.findViewById(R.id.yesBtn).performClick();
        waitFor(() -> text(page, R.id.txtStatus).equals(main.getString(R.string.str_download_fail)));
        idle(2);
        assertEquals(0, main.pager.getCurrentItem());
        assertFalse(PbgmApp.meterManager.isDataDownloaded());
    }

    @Test
    public void anErrorOrEmptyAnswerFailsTheUpdates() throws Exception {
        // An empty temporary root means every request misses until files are added below.
        File root = java.nio.file.Files.createTempDirectory("downloads").toFile();
        server = new DownloadServer(root).start();
        // no index: the server answers 404
        PbgmActivity main = AppDriver.start();
        View compat = page(main, 24);
        compat.findViewById(R.id.yesBtn).performClick();
        waitFor(() -> text(compat, R.id.txtStatus).equals(main.getString(R.string.str_download_fail)));
        idle(2);

        // the meter's resource info is an empty file
        new File(root, "Public").mkdir();
        new File(root, "res").mkdir();
        // The index names the entry 010 and points it at res/010.json, which createNewFile leaves
        // with an empty body.
        java.nio.file.Files.write(new File(root, "Public/pbgm_download_index.json").toPath(),
                "{\"client\": {\"010\": \"http://downloads.example/res/010.json\"}}".getBytes());
        new File(root, "res/010.json").createNewFile();
        // With meter 10 selected, About row 4 opens the update page 25, and the empty answer must
        // end in its failure view.
        PbgmApp.appSettings.switchMeter(10);
        openAbout(main, 4);
        View page = page(main, 25);
        waitFor(() -> page.findViewById(R.id.view_update_failed).isShown());
    }

    /**
     * Clicks the About tab, then the given row of its menu list. In these tests rows 0 to 3 open
     * document pages on page 19, and row 4 opens the update page 25.
     */
    static void openAbout(PbgmActivity main, int row) {
        main.findViewById(R.id.about).performClick();
        ((ListView) main.findViewById(R.id.lv_abouts)).performItemClick(null, row, row);
    }

    /** Opens each About page and returns the address its WebView loaded. */
    static String[] aboutPages(PbgmActivity main) {
        // Each row reloads the single page 19, so its URL is read right after opening and before
        // the next row.
        String[] urls = new String[4];
        for (int row = 0; row < 4; row++) {
            openAbout(main, row);
            assertEquals(19, main.pager.getCurrentItem());
            // The WebView is the first child of the page's context container.
            View web = ((ViewGroup) page(main, 19).findViewById(R.id.context)).getChildAt(0);
            urls[row] = shadowOf((android.webkit.WebView) web).getLastLoadedUrl();
        }
        return urls;
    }

    @Test
    public void documentUpdateDownloadsTheDocsThatAboutPagesThenOpen() throws Exception {
        startServer();
        PbgmApp.appSettings.switchMeter(10);
        PbgmActivity main = AppDriver.start();
        AppDriver.declineDataUpdate(main);
        String[] urls = aboutPages(main);
        // Before any update, the four rows load the built-in addresses from string resources, in
        // row order.
        int[] defaults = {R.string.uri_meter_manual, R.string.uri_app_manual, R.string.uri_about_company, R.string.uri_agreement};
        for (int i = 0; i < 4; i++) {
            assertEquals(main.getString(defaults[i]), urls[i]);
        }

        openAbout(main, 4);
        View page = page(main, 25);
        waitFor(() -> page.findViewById(R.id.layout_dl_info).isShown());
        // For a meter with a code, the offer lists the four documents but neither the instruction
        // nor the compatibility package.
        for (int id : new int[] {R.id.view_dl_agreement, R.id.view_dl_meter_about, R.id.view_dl_app_about, R.id.view_dl_company_about}) {
            assertTrue(page.findViewById(id).isShown());
        }
        assertFalse(page.findViewById(R.id.view_dl_instruction).isShown());
        assertFalse(page.findViewById(R.id.view_dl_compatibility).isShown());
        page.findViewById(R.id.view_dl_btn).performClick();
        waitFor(() -> text(page, R.id.view_check_connectivity).equals(main.getString(R.string.str_download_done)));
        idle(2);
        // After this update the app returns to page 3, the About tab, rather than page 0.
        assertEquals(3, main.pager.getCurrentItem());

        urls = aboutPages(main);
        String[] dirs = {"meter-about", "app-about", "company-about", "agreement"};
        // The documents sit in sibling folders of the agreement folder. Each page now loads the
        // ext_uri file in its own folder as a file URI.
        File root = PbgmApp.appSettings.getAgreementDir().getParentFile();
        for (int i = 0; i < 4; i++) {
            assertEquals(Uri.fromFile(new File(root, dirs[i] + "/" + main.getString(R.string.ext_uri))).toString(), urls[i]);
        }
        // the agreement changed: the measurement tab asks for the licence again
        main.findViewById(R.id.measurement).performClick();
        // The agreement changed, so the measurement tab asks for the licence again and starts
        // LicenseActivity for a result.
        assertEquals(LicenseActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void documentUpdateWithNoMeterCodeOffersTheCompatibilityPackage() throws Exception {
        startServer();
        // No meter is switched here, so there is no meter code, and the update page offers the
        // compatibility package instead.
        PbgmActivity main = AppDriver.start();
        AppDriver.declineDataUpdate(main);
        openAbout(main, 4);
        View page = page(main, 25);
        waitFor(() -> page.findViewById(R.id.view_dl_compatibility).isShown());
        page.findViewById(R.id.view_dl_btn).performClick();
        waitFor(() -> text(page, R.id.view_check_connectivity).equals(main.getString(R.string.str_download_done)));
        assertTrue(PbgmApp.meterManager.isDataDownloaded());
        // getLong falls back to 0 when the preference is absent, so reading 2 shows the download
        // stored a version.
        assertEquals(2, main.getPrefs().getLong("pref_compatible_info_ver", 0));
    }

    @Test
    public void documentUpdateForAMeterMissingFromTheIndexFails() throws Exception {
        startServer();
        // Meter 11 is used as a code the index does not list. The update page shows its failure
        // view and then goes back to page 3.
        PbgmApp.appSettings.switchMeter(11);
        PbgmActivity main = AppDriver.start();
        AppDriver.declineDataUpdate(main);
        openAbout(main, 4);
        View page = page(main, 25);
        waitFor(() -> page.findViewById(R.id.view_update_failed).isShown());
        idle(2);
        assertEquals(3, main.pager.getCurrentItem());
    }
}
