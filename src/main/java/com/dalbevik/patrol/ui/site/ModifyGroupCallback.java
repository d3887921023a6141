/*
 * Applies a server-confirmed move of the activity's selected sites into one group. Each site not
 * already in that group is removed from its old group, given the new group id, appended to the
 * target group and saved to the database. Afterwards every group's selection count is zero, the
 * selection is cleared and the commit text is reset.
 */
package com.dalbevik.patrol.ui.site;

import android.support.v4.util.LongSparseArray;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class ModifyGroupCallback extends ErrorToastSubscriber<HttpResult<String>> {

    final SiteGroupListActivity activity;
    final SiteGroupInfo group;

    ModifyGroupCallback(SiteGroupListActivity activity, LoadingDialog loadingDialog, SiteGroupInfo group) {
        super(loadingDialog);
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        ToastUtils.showToast(activity.context.getString(R.string.modify_success));

        // Groups are indexed by id, so each site's old group is found without scanning the list.
        LongSparseArray<SiteGroupInfo> groupsArray = new LongSparseArray();
        for (SiteGroupInfo g : activity.groups) {
            g.selectCount = 0;
            groupsArray.put(g.id, g);
        }
        for (SiteInfo site : activity.selectedSites) {
            // Sites already in the target group are skipped, so they are never added twice.
            if (site.group_id != group.id) {
                SiteGroupInfo oldGroup = groupsArray.get(site.group_id);
                // A site whose old group id is not in the list is still moved.
                if (oldGroup != null) {
                    oldGroup.sites.remove(site);
                }
                site.group_id = group.id;
                group.sites.add(site);
                SiteDao.moveSiteToGroup(site.id, site.group_id);
            }
        }
        activity.adapter.notifyDataSetChanged();
        activity.selectedSites.clear();
        activity.commitView.setText(activity.context.getString(R.string.remove_0));
    }
}
