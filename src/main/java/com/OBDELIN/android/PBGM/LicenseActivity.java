/*
 * Shows a license agreement in a zoomable, single-column WebView and lets the user confirm it with
 * a Done button. The result starts as canceled. The Done button carries an AcceptLicenseListener,
 * and the Accept check box drives a CheckBoxEnabler that is tied to that same button, so
 * acceptance goes through those two listeners.
 */
package com.OBDELIN.android.PBGM;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.OBDELIN.android.SmartPBGM.R;

public class LicenseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_sw_license);

        // Sets canceled as the default result, so leaving the screen without another setResult
        // reports no acceptance.
        setResult(RESULT_CANCELED);

        //Set up the WebView to display the content of agreement
        FrameLayout content = (FrameLayout)findViewById(R.id.licenseContent);

        // The WebView is created in code with the application context and then added to the
        // licenseContent frame.
        WebView webView = new WebView(getApplicationContext());

        WebSettings webSettings = webView.getSettings();

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        String localeAgreementUri;

        // A valid meter ID selects the meter-specific agreement URI from the settings. Otherwise
        // the generic URI from string resources is loaded.
        if (PbgmApp.appSettings.isMeterIdValid())
            localeAgreementUri = PbgmApp.appSettings.getAgreementUri();
        else
            localeAgreementUri = getString(R.string.uri_agreement);

        webView.loadUrl(localeAgreementUri);

        content.addView(webView);

        //Set up the Done button's listener
        View licenseDialogDone = findViewById(R.id.btnDone);
        licenseDialogDone.setOnClickListener(new AcceptLicenseListener(this));

        CheckBox boxAccept = (CheckBox)findViewById(R.id.btnAccept);
        boxAccept.setOnCheckedChangeListener(new CheckBoxEnabler(this, licenseDialogDone));
    }
}
