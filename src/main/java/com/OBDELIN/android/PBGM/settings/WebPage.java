/*
 * Shows a web address inside the page's container. The constructor builds a WebView on the
 * application context with zoom controls, single-column layout and JavaScript enabled, loads the
 * URL and adds the view to the container. onPause2 detaches and destroys that view.
 */
package com.OBDELIN.android.PBGM.settings;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import android.support.v4.view.ViewPager;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.SmartPBGM.R;

public class WebPage extends BasePage {
    private WebView webView;
    private FrameLayout container;

    public WebPage(PbgmActivity activity, ViewPager pager, int pageId, int backPageId, String url) {
        super(activity, pager, pageId, backPageId);

        loadPage(url);
    }

    @Override
    public void onResume2() {

    }

    @Override
    public void onPause2() {
        // The view is removed from its container before destroy; loadPage is the only method here
        // that builds a new one.
        container.removeAllViews();
        webView.destroy();
    }


    public void loadPage(String url){

        // Set listener
        View btnBack = getContentView().findViewById(R.id.btnBack);
        if(btnBack!=null) btnBack.setOnClickListener(new WebPageBackListener(this));

        // Set container
        container = (FrameLayout)getContentView().findViewById(R.id.context);

        // Declare webview
        webView = new WebView(activity.getApplicationContext());
        // All settings are applied before loadUrl, so the first load already uses them.
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setJavaScriptEnabled(true);

        // Load webpage
        webView.loadUrl(url);

        container.addView(webView);
    }

}
