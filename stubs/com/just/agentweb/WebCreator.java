// Stand-in for AgentWeb's WebCreator (com.just.agentweb), written from the app's callers: hands out the WebView an
// AgentWeb made.
package com.just.agentweb;

import android.webkit.WebView;

public class WebCreator {

    private final WebView webView;

    WebCreator(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
