/*
 * Shows one web page in an AgentWeb view placed inside a pull-to-refresh layout. onCreate reads
 * the url and back-navigation extras, wires the header, then calls onRefresh. onRefresh tears down
 * any previous AgentWeb and builds a fresh one each time, so agentWeb is set by the end of
 * onCreate, and the pause, resume, destroy and key overrides all forward to it. The header title
 * and the end of the refresh spinner are driven by the web clients' callbacks.
 */
package com.dalbevik.patrol.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.patrol.test.R;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;

public class WebActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {

    /** Intent extras read in onCreate: the page to open, and whether Back walks the web history first. */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_FLAG = "canGoBack";

    private SwipeRefreshLayout refreshLayout;
    private ViewGroup containerLayout;
    private TextView titleView;

    private AgentWeb agentWeb;
    private String pageUrl;
    /**
     * Stays true when the caller passes no canGoBack extra.
     */
    private boolean canGoBack = true;

    /**
     * 初始化布局容器
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener($ -> onBackPressed());
        titleView = findCachedView(R.id.tv_top_title);
        TextView refreshView = findCachedView(R.id.tv_top_commit);
        refreshView.setText(context.getString(R.string.refresh));
        refreshView.setOnClickListener($ -> {
            refreshLayout.setRefreshing(true);
            onRefresh();
        });

        containerLayout = findCachedView(R.id.container);
        refreshLayout = findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh may start only when the page cannot scroll further up; -1 asks about
        // upward scrolling.
        refreshLayout.setOnChildScrollUpCallback((parent, child) -> {
            WebView webView = agentWeb.getWebCreator().getWebView();
            return webView != null && webView.canScrollVertically(-1);
        });
    }

    @Override
    public void onBackPressed() {
        // With the flag set, Back first steps back through the page history and leaves the
        // activity only when AgentWeb reports nothing to go back to.
        if (canGoBack) {
            if (!agentWeb.back()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Intent intent = getIntent();
        pageUrl = intent.getStringExtra("url");
        canGoBack = intent.getBooleanExtra("canGoBack", canGoBack);

        initViews();
        // The first load goes through onRefresh, which creates agentWeb; the lifecycle overrides
        // below rely on it being non-null from here on.
        onRefresh();
    }

    @Override
    public void onDestroy() {
        agentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    /**
     * Keys go to AgentWeb first, and only the ones it does not handle reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 委托给 AgentWeb 处理
        return agentWeb.handleKeyEvent(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    public void onRefresh() {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // On a reload the old web layout is detached and its instance destroyed, so the container
        // never holds two web views.
        if (agentWeb != null) {
            containerLayout.removeView(agentWeb.getWebCreator().getWebParentLayout());
            agentWeb.getWebLifeCycle().onDestroy();
        }

        // A new AgentWeb is built on every refresh and loads pageUrl from scratch, using an error
        // layout and asking the user before opening other apps.
        agentWeb = AgentWeb.with(this).setAgentWebParent(containerLayout, lp).useDefaultIndicator()
                .setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                        titleView.setText(title);
                    }
                })
                .setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        String title = view.getTitle();
                        titleView.setText(title);
                        // Stops the spinner, whether the refresh was started by a pull or by the
                        // header refresh button.
                        refreshLayout.setRefreshing(false);
                    }
                })
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                .createAgentWeb()
                .ready()
                .go(pageUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        agentWeb.getWebLifeCycle().onResume();
    }
}
