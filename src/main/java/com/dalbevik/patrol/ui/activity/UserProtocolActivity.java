/*
 * Displays the user agreement page bundled in the app's assets in a WebView, with the top back
 * button closing the screen.
 */
package com.dalbevik.patrol.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.patrol.test.R;

public class UserProtocolActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_protocol);
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        WebView webView = (WebView) findCachedView(R.id.webView);
        webView.loadUrl("file:///android_asset/dalbevik_patrol_protocol.html");
    }

}
