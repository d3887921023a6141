/*
 * Fills the inspection-add screen with the departments loaded from the server, passing the
 * activity's existing inspections to the adapter. On the first run it shows a guide dialog. A load
 * failure shows the API error in the refresh view.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Intent;
import android.view.View;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;
import com.dalbevik.libs.base.BaseDialog;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;

class DepartmentLoadCallback extends BaseSubscriber<HttpResult<ArrayList<DepartmentInfo>>> {
    final SiteInspectionAddActivity activity;

    DepartmentLoadCallback(SiteInspectionAddActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<ArrayList<DepartmentInfo>> result) {
        // The commit button is revealed only after data has arrived.
        activity.refreshView.hide();
        activity.commitView.setVisibility(View.VISIBLE);
        activity.adapter.loadData(result.data, activity.site.inspections);
        //引导只显示一次
        if (!SharedPrefs.getBoolean("tips_site_inspection_add")) {
            final BaseDialog dialog = new BaseDialog(activity.context);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_tips_site_inspection_add);
            dialog.setClickIds(R.id.iv_close, R.id.iv_next_step);
            // Either button marks the guide as seen. Closing also marks the inspection-pick tip as
            // seen. Next step leaves that tip unseen and, when at least one department exists,
            // opens the picker for the first department with request code 3.
            dialog.setOnClickListener((di, viewId) -> {
                di.dismiss();
                SharedPrefs.putBoolean("tips_site_inspection_add", true);
                if (viewId == R.id.iv_close) {
                    SharedPrefs.putBoolean("tips_inspection_pick", true);
                } else if (viewId == R.id.iv_next_step) {
                    SharedPrefs.putBoolean("tips_inspection_pick", false);
                    if (activity.adapter.getItems().size() > 0) {
                        // groupPosition is set first because the inspections sent to the picker
                        // are read from the group at that position.
                        activity.groupPosition = 0;
                        Intent intent = new Intent(activity.context, InspectionPickActivity.class);
                        intent.putExtra("infos", ((DepartmentInfo) activity.adapter.getGroup(activity.groupPosition)).inspections);
                        activity.startActivityForResult(intent, 3);
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        // The base class handles the error first, then the refresh view shows the extracted
        // message.
        activity.refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
    }
}
