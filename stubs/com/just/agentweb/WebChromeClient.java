// Stand-in for AgentWeb's WebChromeClient (com.just.agentweb), written from the app's callers: the chrome client an
// app subclasses; this base moves the AgentWeb's progress indicator.
package com.just.agentweb;

import android.webkit.WebView;

public class WebChromeClient extends android.webkit.WebChromeClient {

    /** Set by the builder. */
    AgentWeb agentWeb;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (agentWeb != null) {
            agentWeb.onProgress(newProgress);
        }
    }
}
