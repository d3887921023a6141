/*
 * On a successful delete response, toasts success, sets the detail activity's modified flag and
 * finishes it; errors are left to the ErrorToastSubscriber base.
 */
package com.dalbevik.patrol.ui.site;

import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class InspectionDeleteSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final InspectionDetailActivity activity;

    InspectionDeleteSubscriber(InspectionDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        ToastUtils.showToast(activity.context.getString(R.string.toast_delete_success));
        // Set before finish, so the flag is already true while the activity closes.
        activity.modified = true;
        activity.finish();
    }
}
