/*
 * Follows the first launch. The splash animation finishes, PbgmActivity opens, and the licence
 * screen decides whether the app stays open. Later checks withdraw the licence and get asked for
 * it again. Finally each of the four tabs moves the pager, checks its own icon and opens its menu,
 * whose rows lead to deeper pages.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.OBDELIN.android.SmartPBGM.R;
import com.OBDELIN.android.lib.ui.CheckableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The tab order matches pager items 0 to 3, which eachTabOpensItsPageAndMenu checks.
     */
    static final int[] TABS = {R.id.measurement, R.id.history, R.id.settings, R.id.about};

    @Test
    public void splashOpensLicenceAndAcceptingReachesTheTabs() {
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(splash.get().welcomeAnimation.isRunning());
        // Four seconds of looper time let the splash finish itself and start PbgmActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(PbgmActivity.class.getName(), next.getComponent().getClassName());

        // Once the app is started through AppDriver with the splash's intent, the licence counts
        // as accepted.
        PbgmActivity main = AppDriver.start(next);
        assertTrue(AppPrefs.isLicenseAccepted(main));
        assertFalse(main.isFinishing());
        for (int tab : TABS) {
            assertTrue(main.findViewById(tab).isShown());
        }
        assertTrue(((CheckableImageView) main.findViewById(R.id.measurement)).isChecked());
    }

    @Test
    public void backAtTheLicenceClosesTheApp() {
        // The activity is built directly rather than through AppDriver.start, so the test handles
        // the licence screen by hand.
        AppDriver.controller = Robolectric.buildActivity(PbgmActivity.class).setup();
        PbgmActivity main = AppDriver.controller.get();
        LicenseActivity license = AppDriver.openLicense(main);
        WebView agreement = (WebView) ((ViewGroup) license.findViewById(R.id.licenseContent)).getChildAt(0);
        assertEquals(license.getString(R.string.uri_agreement), shadowOf(agreement).getLastLoadedUrl());
        // Done stays disabled before Accept is pressed.
        assertFalse(license.findViewById(R.id.btnDone).isEnabled());
        // Backing out finishes the licence, and on return the main activity finishes too, with the
        // licence still unaccepted.
        license.onBackPressed();
        assertTrue(license.isFinishing());
        AppDriver.returnFromLicense(main, license);
        assertTrue(main.isFinishing());
        assertFalse(AppPrefs.isLicenseAccepted(main));
    }

    @Test
    public void aWithdrawnLicenceIsAskedForAgainOnTheMeasurementTab() {
        PbgmActivity main = AppDriver.start();
        main.findViewById(TABS[3]).performClick();
        // The licence is withdrawn while on About, so pressing Measurement must reopen it.
        AppPrefs.setLicenseAccepted(main, false);
        main.findViewById(TABS[0]).performClick();
        LicenseActivity license = AppDriver.openLicense(main);
        license.findViewById(R.id.btnAccept).performClick();
        license.findViewById(R.id.btnDone).performClick();
        AppDriver.returnFromLicense(main, license);
        // After accepting, moving to History unchecks Measurement, so the tabs work normally
        // again.
        main.findViewById(TABS[1]).performClick();
        assertFalse(((CheckableImageView) main.findViewById(TABS[0])).isChecked());
    }

    @Test
    public void eachTabOpensItsPageAndMenu() {
        PbgmActivity main = AppDriver.start();
        int[] lists = {R.id.lv_historys, R.id.lv_settings, R.id.lv_abouts};
        // The rows array holds each menu's size, row holds the item clicked, and pages holds the
        // pager item that item opens.
        int[] rows = {2, 5, 5};
        int[] row = {1, 0, 0};
        int[] pages = {28, 4, 19};
        // A 0 skips the back-button label check, as for the About page.
        int[] backLabels = {R.string.menu_history, R.string.menu_settings, 0};
        for (int i = 1; i <= 3; i++) {
            main.findViewById(TABS[i]).performClick();
            assertEquals(i, main.pager.getCurrentItem());
            assertTrue(((CheckableImageView) main.findViewById(TABS[i])).isChecked());
            ListView list = (ListView) main.findViewById(lists[i - 1]);
            assertEquals(rows[i - 1], list.getAdapter().getCount());
            list.performItemClick(null, row[i - 1], row[i - 1]);
            assertEquals(pages[i - 1], main.pager.getCurrentItem());
            if (backLabels[i - 1] != 0) {
                View page = ((PbgmActivity.PageAdapter) main.pager.getAdapter()).getPageView(pages[i - 1]);
                assertEquals(main.getString(backLabels[i - 1]),
                        ((TextView) page.findViewById(R.id.btnBack)).getText().toString());
            }
        }
        main.findViewById(TABS[0]).performClick();
        assertEquals(0, main.pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.main_window).isShown());
    }
}
