/*
 * Handles the site list loaded for IssueAddActivity and passes the loading dialog to the base
 * subscriber. On success it shows a single-choice dialog of sites by name. Picking one swaps the
 * activity's current site log for a new one built from that site.
 */
package com.dalbevik.patrol.ui.patrol;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.store.SiteLogDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class SitePickSubscriber extends ErrorToastSubscriber<HttpResult<ArrayList<SiteInfo>>> {

    final IssueAddActivity activity;

    SitePickSubscriber(IssueAddActivity activity, LoadingDialog dialog) {
        super(dialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<ArrayList<SiteInfo>> result) {
        MultiChoiceDialog<SiteInfo> dialog = new MultiChoiceDialog<>(activity.context);
        dialog.setSingleChoice();
        dialog.setTitleText(activity.getString(R.string.site_pick));
        dialog.setChoiceFilter(picker -> true);
        dialog.setChoiceTextConverter(item -> item.name);
        dialog.setItems(result.data);
        dialog.setOnItemSelectListener((picker, position) -> {
            SiteInfo current = picker.getItem(position);
            // A site that SiteLogDao reports as limited is refused with a toast and returns false,
            // leaving the activity's log and list as they were.
            if (SiteLogDao.isPatrolLimited(current.id, 4)) {
                ToastUtils.showToast(activity.getString(R.string.tips_patrol_too_frequently));
                return false;
            } else {
                if (activity.siteLogInfo != null) {
                    // Files of the log that the new one replaces are deleted.
                    PatrolUtils.deleteLogFiles(activity.siteLogInfo.inspection_logs);
                }
                // The new log replaces the old one only after the old log's files were deleted;
                // the title and adapter are then refreshed from it so the screen shows the chosen
                // site's inspection items.
                activity.siteLogInfo = current.convertLog();
                activity.siteLogInfo.way = 5;
                activity.titleView.setText(activity.getString(R.string.free_report) + "(" + activity.siteLogInfo.site_name + ")");
                activity.adapter.setLogs(activity.siteLogInfo.inspection_logs);
                return true;
            }
        });
        dialog.show();
    }
}
