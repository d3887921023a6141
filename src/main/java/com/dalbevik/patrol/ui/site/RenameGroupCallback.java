/*
 * Applies a server-confirmed group rename. The new name is written to the holder's model and to
 * the local database, then the row is rebound to show it.
 */
package com.dalbevik.patrol.ui.site;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.store.SiteGroupDao;

import photo.picker.http.ErrorToastSubscriber;

class RenameGroupCallback extends ErrorToastSubscriber<HttpResult<String>> {
    final SiteGroupListActivity.SiteGroupAdapter.SiteGroupHolder holder;
    final String name;

    RenameGroupCallback(SiteGroupListActivity.SiteGroupAdapter.SiteGroupHolder holder, LoadingDialog loadingDialog, String name) {
        super(loadingDialog);
        this.holder = holder;
        this.name = name;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        // The name is set on the model first, so the database call and the rebind both use it.
        holder.data.name = name;
        SiteGroupDao.renameSiteGroup(holder.data.id, holder.data.name);
        holder.bind();
    }
}
