package com.seltania.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.webapp.WAIPreFriendship;

import org.eu.ledo.android.BaseActivity;

/**
 * Shows the "url" extra (a manual notification's link). The page can open the friends-from-contacts
 * screen through the JavaScript bridge registered under JS_INTERFACE_NAME, for example
 * window.PreFriendship.showSplash(). The result is left alone.
 */
public class WebViewActivity extends BaseActivity {

    /** Name of the WAIPreFriendship bridge as seen by the page's JavaScript. */
    public static final String JS_INTERFACE_NAME = "PreFriendship";

    private WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        MyApp.initTracker(this);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen instead of the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WAIPreFriendship(this), JS_INTERFACE_NAME);

        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
