// Stand-in for AgentWeb's WebCreator (com.just.agentweb), written from the app's callers: hands out the WebView an
// AgentWeb made and the frame that holds it in the parent.
package com.just.agentweb;

import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebCreator {

    private final WebView webView;
    private final FrameLayout webParentLayout;

    WebCreator(WebView webView, FrameLayout webParentLayout) {
        this.webView = webView;
        this.webParentLayout = webParentLayout;
    }

    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getWebParentLayout() {
        return webParentLayout;
    }
}
