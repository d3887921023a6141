/*
 * Handles a successful path deletion for PathManageFragment. It shows the delete-success toast and
 * removes the row at the position captured when the delete was requested. The loading dialog is
 * passed on to the ErrorToastSubscriber superclass.
 */
package com.dalbevik.patrol.ui.path;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class PathDeleteSubscriber2 extends ErrorToastSubscriber<HttpResult<String>> {
    final PathManageFragment fragment;
    final BaseQuickAdapter adapter;
    final int position;

    PathDeleteSubscriber2(PathManageFragment fragment, LoadingDialog loadingDialog, BaseQuickAdapter adapter, int position) {
        super(loadingDialog);
        this.fragment = fragment;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onNext(HttpResult<String> data) {
        ToastUtils.showToast(fragment.context.getString(R.string.toast_delete_success));
        // Removal goes through the adapter, so its backing list and the visible rows change
        // together.
        adapter.remove(position);
    }
}
