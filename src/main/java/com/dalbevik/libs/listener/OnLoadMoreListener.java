package com.dalbevik.libs.listener;

/**
 * Called when a list reaches its end and the next page should be loaded.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
