package com.brirolio.misclib;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MiscWebView
{
    // Loads url in the web view, its links staying in it; javascript switches JavaScript on.
    public static void init(WebView wv, String url, boolean javascript)
    {
        wv.getSettings().setJavaScriptEnabled(javascript);
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(url);
    }
}
