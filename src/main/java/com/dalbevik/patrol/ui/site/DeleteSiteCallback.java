/*
 * Finishes a site delete once the server reports success. It shows a toast, removes the site from
 * the local database and from its group's child list, then redraws the fragment's expandable list.
 */
package com.dalbevik.patrol.ui.site;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class DeleteSiteCallback extends ErrorToastSubscriber<HttpResult<String>> {

    final SiteMgrFragment.SiteGroupAdapter.SiteChildHolder holder;

    DeleteSiteCallback(SiteMgrFragment.SiteGroupAdapter.SiteChildHolder holder, LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.holder = holder;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        ToastUtils.showToast(holder.adapter.context.getString(R.string.toast_delete_success));
        SiteDao.deleteSite(holder.data.id);
        // The holder's group and child positions locate the site inside the adapter's group list.
        holder.adapter.items.get(holder.groupPosition).sites.remove(holder.childPosition);
        holder.adapter.fragment.adapter.notifyDataSetChanged();
    }
}
