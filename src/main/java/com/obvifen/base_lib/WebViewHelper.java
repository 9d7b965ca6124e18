package com.obvifen.base_lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app browser: a full-screen WebView that loads the extra "url". Links open in the same view.
 */
public class WebViewHelper extends Activity {
    private static final String TAG = "WebViewHelper";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        Log.i(TAG, "load url: " + url);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }
}
