/*
 * Base for paged list screens: subclasses supply the request for a page, the adapter and an
 * optional item decoration, and this class drives the loading. initView wires refresh on both the
 * refresh view and the swipe layout to reload page 1. When load-more is enabled, it also wires the
 * adapter's load-more callback to load the page held in page. loadPage clears the earlier request
 * before starting a new one and appends results to the protected items list. It then updates the
 * empty or failed state, the load-more footer and the next page number.
 */
package com.dalbevik.patrol.tab;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.base.BaseFragment;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 支持分页的RecyclerView列表
 */
public abstract class PageListFragment<T extends Serializable> extends BaseFragment {
    /**
     * Rows gathered across pages; a load for page 1 or below clears it before adding.
     */
    protected ArrayList<T> items = new ArrayList<>();
    /**
     * Page the next load-more requests; each successful load sets it to the loaded page plus one.
     */
    protected int page = 1;
    protected RecyclerView listView;
    protected RefreshView refreshView;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * Result of the latest request call; loadPage checks and clears it before each new request,
     * and onDestroy does the same.
     */
    private io.reactivex.disposables.Disposable disposable;
    private BaseQuickAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.frag_rv_page;
    }

    @Override
    protected void initView() {
        listView = (RecyclerView) findCachedView(R.id.rv);
        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        listView.setLayoutManager(new LinearLayoutManager(context));
        RecyclerView.ItemDecoration itemDecoration = createItemDecoration();
        if (itemDecoration != null) {
            listView.addItemDecoration(itemDecoration);
        }
        adapter = createAdapter();
        // Load-more is wired only when enabled; it requests the page field, which the previous
        // success has already advanced.
        if (isLoadMoreEnabled()) {
            adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                @Override
                public void onLoadMoreRequested() {
                    loadPage(page);
                }
            }, listView);
        }
        listView.setAdapter(adapter);
        SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPage(1);
            }
        };
        refreshView.setOnRefreshListener(onRefreshListener);
        refreshLayout.setOnRefreshListener(onRefreshListener);
        // When auto refresh is on, the first load starts from refreshView.onRefresh() as soon as
        // the views are set up; subclasses can override isAutoRefresh to return false.
        if (isAutoRefresh()) {
            refreshView.onRefresh();
        }
    }

    public boolean isAutoRefresh() {
        return true;
    }

    @Override
    public void onDestroy() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
        super.onDestroy();
    }

    protected boolean isLoadMoreEnabled() {
        return true;
    }

    protected void loadPage(final int thisPage) {
        // With load-more off, the request always uses page 0 whatever number is passed;
        // loadPage(1) then asks createRequest(0). thisPage still decides whether items are
        // cleared.
        page = isLoadMoreEnabled() ? thisPage : 0;
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }

        Observable<HttpResult<ArrayList<T>>> request = createRequest(page);
        // A null request means there is nothing to load: the empty state shows and the spinner
        // stops, with items left unchanged.
        if (request == null) {
            refreshView.showEmpty();
            refreshLayout.setRefreshing(false);
            return;
        }
        disposable = request.subscribe(new Consumer<HttpResult<ArrayList<T>>>() {
            @Override
            public void accept(HttpResult<ArrayList<T>> data) {
                refreshLayout.setRefreshing(false);
                // thisPage, not the page field, decides replace versus append: 1 or less clears
                // first.
                if(thisPage <= 1) items.clear();
                items.addAll(data.data);
                adapter.notifyDataSetChanged();
                if (items.isEmpty()) {
                    refreshView.showEmpty();
                } else {
                    refreshView.hide();
                }
                onLoadSuccess(thisPage);
                if (isLoadMoreEnabled()) {
                    // If hasNextPage is true but the page is empty, load-more still ends, so an
                    // empty page cannot trigger further requests. A non-empty page completes this
                    // load so more can be requested, and a false flag ends it.
                    if (data.hasNextPage) {
                        if (data.data.isEmpty()) {
                            adapter.loadMoreEnd();
                        } else {
                            adapter.loadMoreComplete();
                        }
                    } else {
                        adapter.loadMoreEnd();
                    }
                    // page advances only on success, so a failed load-more requests the same page
                    // again.
                    page = thisPage + 1;
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                e.printStackTrace();
                refreshLayout.setRefreshing(false);
                // If the first page fails with an empty list, the failure view shows the error
                // message. If rows already exist, they are kept and the message is toasted. A
                // failed later page marks load-more as failed.
                if(thisPage <= 1){
                    if(items.isEmpty()){
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                    }else{
                        refreshView.hide();
                        ToastUtils.showToast(ApiException.getErrorMessage(e));
                    }
                }else{
                    adapter.loadMoreFail();
                }
                onLoadError(thisPage);
            }
        });
    }

    /**
     * Hook called after each successful load with the page number that was requested; empty by
     * default.
     */
    protected void onLoadSuccess(int page) {

    }

    /**
     * Hook called after each failed load with the page number that was requested; empty by
     * default.
     */
    protected void onLoadError(int page) {

    }

    /**
     * Builds the request for the given page; returning null makes loadPage show the empty state.
     */
    protected abstract Observable<HttpResult<ArrayList<T>>> createRequest(int page);

    public abstract RecyclerView.ItemDecoration createItemDecoration();

    protected abstract BaseQuickAdapter createAdapter();
}
