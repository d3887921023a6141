/*
 * Mirrors a server-confirmed group delete locally. The group's sites are detached in the database,
 * set to group_id 0 and moved into the list's group with id 0, which is created if it is missing.
 * The deleted group is then dropped and the activity's list is redrawn.
 */
package com.dalbevik.patrol.ui.site;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.store.SiteGroupDao;

import photo.picker.http.ErrorToastSubscriber;

class DeleteGroupCallback extends ErrorToastSubscriber<HttpResult<String>> {

    final SiteGroupListActivity.SiteGroupAdapter.SiteGroupHolder holder;

    DeleteGroupCallback(SiteGroupListActivity.SiteGroupAdapter.SiteGroupHolder holder, LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.holder = holder;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        // Sites are detached from the group in the database before the group row itself is
        // deleted.
        SiteDao.clearSiteGroup(holder.data.id);
        SiteGroupDao.deleteSiteGroup(holder.data.id);
        //将所有site的group_id设为0
        for (SiteInfo site : holder.data.sites) {
            site.group_id = 0;
        }
        //如果group_id == 0只有在未分配组的group可能已经存在，否则就要新建。
        SiteGroupInfo unknownGroup = null;
        for (SiteGroupInfo group : holder.adapter.items) {
            if (group.id == 0) {
                unknownGroup = group;
                break;
            }
        }
        if (unknownGroup == null) {
            unknownGroup = new SiteGroupInfo();
            // Index 0 places the new unassigned group at the head of the list.
            holder.adapter.items.add(0, unknownGroup);
        }
        //装点上点
        unknownGroup.sites.addAll(holder.data.sites);
        // Selection counts carry over: 2 selected in the deleted group plus 1 already selected in
        // group 0 gives 3.
        unknownGroup.selectCount += holder.data.selectCount;
        //删除旧组
        holder.adapter.items.remove(holder.data);
        holder.adapter.activity.adapter.notifyDataSetChanged();
    }
}
