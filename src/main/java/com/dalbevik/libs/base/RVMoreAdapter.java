/*
 * Base RecyclerView adapter that adds a load-more footer and asks an OnLoadMoreListener for the
 * next page as rows near the end are bound. onBindViewHolder fills each holder and then calls
 * autoLoadMore. autoLoadMore fires the listener at most once until the owner answers with
 * setHasMore (a page arrived) or loadMoreFail. The inner footer holder reads the shared hasMore,
 * loading and loadFailed flags to pick its text, and retries when tapped after a failure.
 * Subclasses supply rows through getItem and onCreateItemViewHolder.
 */
package com.dalbevik.libs.base;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import com.dalbevik.libs.R;
import com.dalbevik.libs.listener.OnLoadMoreListener;

public abstract class RVMoreAdapter extends RecyclerView.Adapter<RVHolder> {

    /**
     * loading is set before the listener runs, so further binds near the end do not request the
     * same page again. loadFailed blocks auto-loading until the footer is tapped or setHasMore is
     * called.
     */
    private boolean hasMore = false, loading = false, loadFailed = false;
    private boolean footerVisible = true;

    private OnLoadMoreListener loadMoreListener;

    protected Context context;
    protected LayoutInflater inflater;

    public RVMoreAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * All four conditions must hold: a listener is set, no request is in flight, no failure is
     * pending and more data exists.
     */
    private void autoLoadMore(int position) {
        if (loadMoreListener != null && !loading && !loadFailed && hasMore) {
            if (isNearBottom(position)) {
                loading = true;
                loadMoreListener.onLoadMore();
            }
        }
    }

    /**
     * Example: with getItemCount() of 10, binding position 8 or 9 triggers a load. If
     * getItemCount() is 0 or 1, the threshold is negative and any position qualifies.
     */
    protected boolean isNearBottom(int position) {
        return position >= getItemCount() - 2;
    }

    /**
     * onCreateViewHolder routes any view type equal to this value to the footer, so it must not
     * match a type that onCreateItemViewHolder handles.
     */
    protected int getLoadMoreViewType() {
        return 6688;
    }

    /**
     * One footer row while a listener is set, none otherwise.
     */
    protected int getLoadMoreViewCount() {
        return loadMoreListener == null ? 0 : 1;
    }

    public void setHasMore(boolean hasMore) {
        loading = false;
        loadFailed = false;

        this.hasMore = hasMore;
        footerVisible = true;
        super.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RVHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == getLoadMoreViewType()) {
            return new LoadMoreHolder(inflater.inflate(R.layout.item_load_more, parent, false));
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void loadMoreFail() {
        loading = false;
        loadFailed = true;
        super.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RVHolder holder, int position) {
        // getItem is called for every bound position, including the footer's, before bind and the
        // load check.
        holder.info = getItem(position);
        holder.bind();
        autoLoadMore(position);
    }

    protected abstract Object getItem(int position);

    protected abstract RVHolder onCreateItemViewHolder(@NonNull ViewGroup parent, int viewType);

    private class LoadMoreHolder extends RVHolder implements View.OnClickListener {

        private ProgressBar progressBar;
        private TextView tipView;

        LoadMoreHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            progressBar = (ProgressBar) getView(R.id.progress_bar);
            tipView = (TextView) getView(R.id.tv_tip);
        }

        @Override
        public void bind() {
            // The loading state takes precedence, then failure, then hasMore. The loading and
            // has-more branches show the same spinner and text.
            if (loading) {
                progressBar.setVisibility(View.VISIBLE);
                tipView.setVisibility(View.VISIBLE);
                tipView.setText(R.string.loading);
                tipView.setTextColor(Color.BLACK);
            } else if (loadFailed) {
                progressBar.setVisibility(View.GONE);
                tipView.setVisibility(View.VISIBLE);
                tipView.setText(R.string.load_failed);
                tipView.setTextColor(ContextCompat.getColor(context, R.color.text_error));
            } else {
                if (hasMore) {
                    progressBar.setVisibility(View.VISIBLE);
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText(R.string.loading);
                    tipView.setTextColor(Color.BLACK);
                } else {
                    progressBar.setVisibility(View.GONE);
                    if (footerVisible)
                        tipView.setVisibility(View.VISIBLE);
                    else tipView.setVisibility(View.GONE);
                    tipView.setText(R.string.no_more);
                    tipView.setTextColor(0xFFAAAAAA);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // loadFailed must be cleared before autoLoadMore, because autoLoadMore refuses to fire
            // while it is set. bind() then redraws just this footer from the new state, without
            // notifying the whole adapter.
            if (loadFailed) {
                loadFailed = false;
                // 自动加载更多一次
                autoLoadMore(getAdapterPosition());
                bind();
            }
        }
    }
}
