/*
 * Base screen for network-paged lists. Subclasses supply the adapter and a request per page, and
 * this class wires a recycler view, a swipe refresh layout and a RefreshView status overlay around
 * them. onCreate hooks pull-to-refresh and the overlay's retry to loadPage(1), and load-more to
 * loadPage(page). loadPage keeps at most one request in flight, merges each result into items and
 * advances page. Hooks such as onIntentReceived, onViewReady, onPageLoaded and onPageLoadFailed
 * let subclasses act at fixed points.
 */
package com.dalbevik.patrol.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class RecyclerListActivity<T extends Serializable> extends SwipeBackActivity {

    protected ArrayList<T> items = new ArrayList<>();
    /**
     * Next page that load-more asks for. After each success with load-more on, it becomes the
     * loaded page plus one.
     */
    protected int page = 1;
    protected BaseQuickAdapter adapter;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    public RefreshView refreshView;
    private Disposable disposable;
    // Names the older list screens (and their callbacks) use for the same objects.
    protected ArrayList<T> dataList = items;
    protected android.app.Activity activity = this;
    public SwipeRefreshLayout refreshLayout;

    protected RecyclerView.ItemDecoration createDivider(int colorId, float heightDp) {

        return new RVDivider(context, colorId, heightDp);
    }

    protected abstract BaseQuickAdapter createAdapter();

    protected abstract Observable<HttpResult<ArrayList<T>>> createRequest(int page);

    protected int getLayoutId() {

        return R.layout.activity_rv_page;
    }

    protected String getPageTitle() {

        return "";
    }

    protected boolean isAutoRefresh() {

        return true;
    }

    protected boolean isLoadMoreEnabled() {

        return true;
    }

    public void loadPage(int page) {

        // Drops any earlier request first, so a slow response for an old page cannot land after a
        // newer refresh.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
        // With load-more off, the request always gets page 0. The page argument still decides
        // below whether the list is cleared.
        Observable<HttpResult<ArrayList<T>>> request = createRequest(isLoadMoreEnabled() ? page : 0);
        // A subclass returning null gets the empty state and a stopped spinner, with no network
        // call.
        if (request == null) {
            refreshView.showEmpty();
            swipeRefreshLayout.setRefreshing(false);
        } else {
            disposable = request.subscribe((Consumer<HttpResult<ArrayList<T>>>) result -> {
                swipeRefreshLayout.setRefreshing(false);
                // Page 1 or lower replaces the list, and later pages append to it. So loadPage(1)
                // after two loaded pages drops all old rows before adding the new ones.
                if (page <= 1) {
                    items.clear();
                }
                items.addAll(result.data);
                adapter.notifyDataSetChanged();
                if (items.isEmpty()) {
                    refreshView.showEmpty();
                } else {
                    refreshView.hide();
                }
                onPageLoaded(page);
                if (isLoadMoreEnabled()) {
                    if (result.hasNextPage) {
                        // A page that reports more data but arrives empty is ended like the last
                        // page.
                        if (result.data.isEmpty()) {
                            adapter.loadMoreEnd();
                        } else {
                            adapter.loadMoreComplete();
                        }
                    } else {
                        adapter.loadMoreEnd();
                    }
                    // For example, a successful loadPage(2) sets page to 3, so the next load-more
                    // calls loadPage(3).
                    this.page = page + 1;
                }
            }, (Consumer<Throwable>) t -> {
                t.printStackTrace();
                swipeRefreshLayout.setRefreshing(false);
                // If the first page fails and the list is empty, the error shows in the overlay.
                // If rows are already on screen, they stay and the message goes to a toast. A
                // failed later page only marks load-more as failed.
                if (page <= 1) {
                    if (items.isEmpty()) {
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(t));
                    } else {
                        refreshView.hide();
                        ToastUtils.showToast(ApiException.getErrorMessage(t));
                    }
                } else {
                    adapter.loadMoreFail();
                }
                onPageLoadFailed(page);
            });
        }
    }

    protected void onIntentReceived(Intent intent) {

    }

    protected void onPageLoaded(int page) {

    }

    protected void onPageLoadFailed(int page) {

    }

    protected void onViewReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout is set before any view lookup. onIntentReceived runs before getPageTitle and
        // createAdapter are called, so subclasses can read extras first.
        setContentView(getLayoutId());
        onIntentReceived(getIntent());
        recyclerView = (RecyclerView) findCachedView(R.id.rv);
        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        swipeRefreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        refreshLayout = swipeRefreshLayout;
        ImageView iv = (ImageView) findCachedView(R.id.iv_top_back);
        if (iv != null) {
            iv.setOnClickListener(v -> onBackPressed());
        }
        TextView tv = (TextView) findCachedView(R.id.tv_top_title);
        if (tv != null) {
            tv.setText(getPageTitle());
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        RecyclerView.ItemDecoration divider = createDivider(R.color.divider, 1.0F);
        if (divider != null) {
            recyclerView.addItemDecoration(divider);
        }
        adapter = createAdapter();
        if (isLoadMoreEnabled()) {
            adapter.setOnLoadMoreListener(() -> loadPage(page), recyclerView);
        }
        recyclerView.setAdapter(adapter);
        refreshView.setOnRefreshListener(() -> loadPage(1));
        swipeRefreshLayout.setOnRefreshListener(() -> loadPage(1));
        onViewReady();
        // Triggered only after every refresh listener is set and onViewReady has run.
        if (isAutoRefresh()) {
            refreshView.onRefresh();
        }
    }

    @Override
    protected void onDestroy() {

        // Stops the in-flight request so its callbacks do not touch views after the screen is
        // destroyed.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
        super.onDestroy();
    }
}
