/*
 * Handles the department list response for SiteEditActivity by writing straight into its views and
 * adapter. Success hides the loading view, reveals the commit button and loads the departments
 * into the adapter; failure shows the error text on the refresh view.
 */
package com.dalbevik.patrol.ui.site;

import android.view.View;

import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionInfo;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;

class DepartmentLoadSubscriber extends BaseSubscriber<HttpResult<ArrayList<DepartmentInfo>>> {

    final SiteEditActivity activity;

    DepartmentLoadSubscriber(SiteEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<ArrayList<DepartmentInfo>> result) {
        activity.refreshView.hide();
        activity.commitView.setVisibility(View.VISIBLE);
        // A null siteInfo means there is no existing site, so the adapter gets an empty inspection
        // list instead of the site's own inspections.
        if (activity.siteInfo == null) {
            activity.adapter.setData(result.data, new ArrayList<InspectionInfo>());
        } else {
            activity.adapter.setData(result.data, activity.siteInfo.inspections);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        super.onError(throwable);
        activity.refreshView.showFailedWithTips(ApiException.getErrorMessage(throwable));
    }
}
