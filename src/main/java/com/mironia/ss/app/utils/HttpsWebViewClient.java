package com.mironia.ss.app.utils;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the payment buttons' pages inside their WebView, and loads https pages only.
 */
public class HttpsWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !url.startsWith("https://");
    }
}
