/*
 * Removes the row at position from the adapter once the request succeeds. It extends
 * BaseSubscriber rather than ErrorToastSubscriber and takes no loading dialog.
 */
package com.dalbevik.patrol.ui.user;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.patrol.model.entity.HttpResult;

import photo.picker.http.BaseSubscriber;

class RemoveItemSubscriber extends BaseSubscriber<HttpResult<String>> {

    final MemberMsgListActivity activity;
    final BaseQuickAdapter adapter;
    /**
     * The index is captured when the request starts and is used unchanged when the response
     * arrives.
     */
    final int position;

    RemoveItemSubscriber(MemberMsgListActivity activity, BaseQuickAdapter adapter, int position) {
        this.activity = activity;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onNext(HttpResult<String> stringHttpResult) {
        adapter.remove(position);
    }
}
