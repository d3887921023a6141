/*
 * After the server confirms a delete, removes the site from the local SiteDao store, stamps its
 * delete_time with the current Unix time in seconds and rebinds the group row so the row reflects
 * the change. The loading dialog is handed to the ErrorToastSubscriber base.
 */
package com.dalbevik.patrol.ui.site;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class SiteDeleteSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final SiteDetailActivity.SiteGroupHolder holder;

    SiteDeleteSubscriber(SiteDetailActivity.SiteGroupHolder holder, LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.holder = holder;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        ToastUtils.showToast(holder.activity.context.getString(R.string.toast_delete_success));
        SiteDao.deleteSite(((SiteInfo) holder.data).id);
        ((SiteInfo) holder.data).delete_time = System.currentTimeMillis() / 1000;
        holder.bind();
    }
}
