package com.OBDELIN.android.PBGM;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.OBDELIN.android.SmartPBGM.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Shared test helper: starts the app and gets past the licence as a user does. */
public class AppDriver {
    /** The controller of the last PbgmActivity started, for pause/resume/destroy. */
    public static ActivityController<PbgmActivity> controller;

    /** Starts PbgmActivity, accepts the licence (tick, then Done) and returns it at its main screen. */
    public static PbgmActivity start() {
        return start(new Intent());
    }

    /** As start(), with the intent that started PbgmActivity (e.g. the splash's). */
    public static PbgmActivity start(Intent intent) {
        // setup() drives the activity through create, start and resume, during which PbgmActivity
        // asks for the licence screen.
        controller = Robolectric.buildActivity(PbgmActivity.class, intent).setup();
        PbgmActivity main = controller.get();
        LicenseActivity license = openLicense(main);
        // The tick has to come before Done, in the order a user follows.
        license.findViewById(R.id.btnAccept).performClick();
        license.findViewById(R.id.btnDone).performClick();
        returnFromLicense(main, license);
        return main;
    }

    /**
     * Presses No on the compatibility-data page (24), which PbgmActivity opens by itself on each
     * resume while no data is downloaded; the main screen (page 0) then shows.
     */
    public static void declineDataUpdate(PbgmActivity main) {
        ((PbgmActivity.PageAdapter) main.pager.getAdapter()).getPageView(24).findViewById(R.id.noBtn).performClick();
    }

    /** Takes the licence screen PbgmActivity asked for; PbgmActivity is paused behind it. */
    public static LicenseActivity openLicense(PbgmActivity main) {
        // Robolectric only records the request, so the licence screen is built here from the
        // recorded intent.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Pausing the main screen matches the real lifecycle while the licence is on top.
        controller.pause();
        return Robolectric.buildActivity(LicenseActivity.class, request).setup().get();
    }

    /** Hands the finished licence screen's result back to PbgmActivity and resumes it. */
    public static void returnFromLicense(PbgmActivity main, LicenseActivity license) {
        ShadowActivity shadow = shadowOf(license);
        // Passing the original request intent lets the result match PbgmActivity's pending
        // request, so onActivityResult runs.
        shadowOf(main).receiveResult(license.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // A refused licence can finish PbgmActivity; it is resumed only while it is still live.
        if (!main.isFinishing()) {
            controller.resume();
        }
    }
}
