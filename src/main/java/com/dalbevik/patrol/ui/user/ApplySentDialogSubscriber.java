/*
 * Once an application request succeeds, shows a confirmation dialog whose text is the
 * apply_have_sent string formatted with the organization description.
 */
package com.dalbevik.patrol.ui.user;

import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class ApplySentDialogSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final OrgAddActivity activity;

    ApplySentDialogSubscriber(OrgAddActivity activity, LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> o) {
        CustomDialog dialog = new CustomDialog(activity.context);
        dialog.setTitleText(activity.context.getString(R.string.tips));
        dialog.setContent(String.format(activity.context.getString(R.string.apply_have_sent),
                PatrolUtils.getOrgDescription(activity.context)));
        // The flow closes only through the confirm button, which sets shouldRefresh on the
        // activity before finishing it. The lambda returns true to CustomDialog.
        dialog.setPositiveButton(activity.context.getString(R.string.confirm), () -> {
            activity.shouldRefresh = true;
            activity.finish();
            return true;
        });
        dialog.show();
    }
}
