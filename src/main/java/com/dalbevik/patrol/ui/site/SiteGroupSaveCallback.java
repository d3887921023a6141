/*
 * Handles a successful site-group save response: the returned group is given the name the user
 * entered, stored through SiteGroupDao and shown first in the activity's list, while the loading
 * dialog is passed to the superclass.
 */
package com.dalbevik.patrol.ui.site;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.store.SiteGroupDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;

import photo.picker.http.ErrorToastSubscriber;

class SiteGroupSaveCallback extends ErrorToastSubscriber<HttpResult<SiteGroupInfo>> {

    final SiteGroupListActivity activity;
    final String groupName;

    SiteGroupSaveCallback(SiteGroupListActivity activity, LoadingDialog dialog, String groupName) {
        super(dialog);
        this.activity = activity;
        this.groupName = groupName;
    }

    @Override
    public void onNext(HttpResult<SiteGroupInfo> item) {
        SiteGroupInfo entity = item.data;
        entity.name = groupName;
        SiteGroupDao.saveSiteGroup(entity);

        // Index 0 puts the newest group at the top of the list.
        activity.groups.add(0, entity);
        activity.adapter.notifyDataSetChanged();
    }
}
