/*
 * A centred vertical state panel inflated with an icon, a tips text and a reload button. Every
 * show variant goes through show(), which makes the panel visible and sets all three views; every
 * hide variant makes it GONE. onRefresh is reached from startRefresh, load and a click on reload.
 * It shows the loading state and then calls the SwipeRefreshLayout listener. Nothing here leaves
 * the loading state by itself; only a later show or hide call does.
 */
package com.dalbevik.libs.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbevik.libs.R;

/**
 * 列表的加载状态视图：加载中、空数据、加载失败（可点击重新加载），数据加载完成后隐藏
 */
public class RefreshView extends LinearLayout implements View.OnClickListener {
    private ImageView iconView;
    private TextView tipsView;
    private TextView reloadView;
    /**
     * Used by showEmpty() with no argument; setEmptyTips replaces it. The loading text instead
     * comes from a string resource read in the constructor.
     */
    private String emptyTips = "暂无数据";
    private String loadingTips;
    private SwipeRefreshLayout.OnRefreshListener refreshListener;

    public RefreshView(Context context) {
        this(context, null);
    }

    public RefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Adds the layout's views as children of this panel; it must run before the findViewById
        // lookups below or they would find nothing.
        inflate(context, R.layout.layout_refresh_view, this);
        iconView = (ImageView) findViewById(R.id.iv_refresh_icon);
        tipsView = (TextView) findViewById(R.id.tv_refresh_tips);
        reloadView = (TextView) findViewById(R.id.tv_refresh_reload);
        reloadView.setOnClickListener(this);
        // Read once here; setLoadingTips can override it later.
        loadingTips = context.getString(R.string.lib_loading);
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Shows the loading state and asks the listener for the data.
     */
    public void onRefresh() {
        // The loading state is shown before the listener runs. If the listener answers at once
        // with showEmpty or hide, that answer is not overwritten by the loading state.
        showLoading();
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public void startRefresh() {
        onRefresh();
    }

    public void load() {
        onRefresh();
    }

    public void showLoading() {
        show(R.drawable.refresh_loading, loadingTips, false);
    }

    public void showEmpty() {
        show(R.drawable.refresh_empty, emptyTips, false);
    }

    public void showEmpty(String tips) {
        show(R.drawable.refresh_empty, tips, false);
    }

    public void showEmptyWithTips(String tips) {
        show(R.drawable.refresh_empty, tips, false);
    }

    /**
     * A failed load shows the reload button, which loads again (disabled while the view is).
     */
    public void showFailedWithTips(String tips) {
        show(R.drawable.refresh_failed, tips, true);
    }

    public void showError(String tips) {
        showFailedWithTips(tips);
    }

    public void showFailed() {
        // A fixed default message, unlike showEmpty, whose text can be changed.
        showFailedWithTips("加载失败");
    }

    /**
     * Hides the state view so the content under it shows.
     */
    public void hide() {
        setVisibility(GONE);
    }

    public void showContent() {
        hide();
    }

    public void finishRefresh() {
        hide();
    }

    public void stopRefresh() {
        hide();
    }

    public void setEmptyTips(String emptyTips) {
        this.emptyTips = emptyTips;
    }

    public void setLoadingTips(String loadingTips) {
        this.loadingTips = loadingTips;
    }

    private void show(int iconRes, String tips, boolean failed) {
        setVisibility(VISIBLE);
        iconView.setImageResource(iconRes);
        tipsView.setText(tips);
        // The reload button appears only for a failure and only if this view is enabled at that
        // moment. A later setEnabled does not change a button already shown until the next show
        // call.
        reloadView.setVisibility(failed && isEnabled() ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        // The only view registered with this listener here is the reload button, so a click
        // reloads.
        onRefresh();
    }
}
