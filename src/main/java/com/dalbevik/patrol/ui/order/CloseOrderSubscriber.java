/*
 * Handles a successful close-order reply by showing a success toast and then marking the displayed
 * order closed: status becomes 0, the status label and icon switch to the closed look, and the
 * commit area is hidden. The loading dialog is passed to the ErrorToastSubscriber base.
 */
package com.dalbevik.patrol.ui.order;

import android.view.View;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class CloseOrderSubscriber extends ErrorToastSubscriber<HttpResult<String>> {
    final OrderDetailActivity activity;

    CloseOrderSubscriber(OrderDetailActivity activity, LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> httpResult) {
        ToastUtils.showToast(activity.context.getString(R.string.close_success));
        // 0 is the closed code, the same value OrderListFragment shows as closed.
        activity.orderInfo.status = 0;
        activity.statusView.setText(activity.context.getString(R.string.processed));
        activity.statusView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.order_status_close, 0, 0, 0);
        // Hiding the commit area stops a closed order from being acted on from this screen.
        activity.commitLayout.setVisibility(View.GONE);
    }
}
