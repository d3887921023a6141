// Stand-in for AgentWeb's WebViewClient (com.just.agentweb), written from the app's callers: the page client an app
// subclasses; this base shows the main-frame error view, and hands links that a browser page cannot open (tel:,
// mailto:, app schemes) to other apps as the AgentWeb was told (DefaultWebClient.OpenOtherPageWays).
package com.just.agentweb;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.net.URISyntaxException;

public class WebViewClient extends android.webkit.WebViewClient {

    /** Set by the builder. */
    AgentWeb agentWeb;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (agentWeb != null) {
            agentWeb.onPageStarted();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (agentWeb != null) {
            agentWeb.onPageFinished();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (agentWeb != null && failingUrl != null && failingUrl.equals(view.getUrl())) {
            agentWeb.onMainFrameError();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (agentWeb != null && request.isForMainFrame()) {
            agentWeb.onMainFrameError();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleOtherPage(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleOtherPage(view, request.getUrl().toString());
    }

    /** Web pages load in the view; any other scheme is offered to the app that handles it. */
    private boolean handleOtherPage(WebView view, String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
                || url.startsWith("about:") || url.startsWith("data:") || url.startsWith("javascript:")) {
            return false;
        }
        DefaultWebClient.OpenOtherPageWays ways = agentWeb == null ? DefaultWebClient.OpenOtherPageWays.ASK
                : agentWeb.openOtherPageWays;
        if (ways == DefaultWebClient.OpenOtherPageWays.DISALLOW) {
            return true;
        }
        final Intent intent;
        try {
            intent = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } catch (URISyntaxException e) {
            return true;
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (ways == DefaultWebClient.OpenOtherPageWays.DIRECT) {
            startOther(view, intent);
        } else {
            new AlertDialog.Builder(view.getContext())
                    .setMessage("Leave this page and open it in another app?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> startOther(view, intent))
                    .show();
        }
        return true;
    }

    private static void startOther(WebView view, Intent intent) {
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // No app takes the link; the page stays as it is.
        }
    }
}
