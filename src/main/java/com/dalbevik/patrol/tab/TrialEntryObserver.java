/*
 * Decides where a trial request from the statistics home fragment goes once the unpaid-order count
 * arrives. Unpaid orders produce a toast and the order list; otherwise the trial-code screen
 * opens.
 */
package com.dalbevik.patrol.tab;

import android.content.Intent;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.order.OrderListActivity;
import com.dalbevik.patrol.ui.order.TrialCodeActivity;

import photo.picker.http.ErrorToastSubscriber;

class TrialEntryObserver extends ErrorToastSubscriber<Integer> {

    final StatisticsHomeFragment owner;

    TrialEntryObserver(StatisticsHomeFragment owner, LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.owner = owner;
    }

    @Override
    public void onNext(Integer count) {
        // A count of zero or below is treated as having no unpaid orders.
        if (count > 0) {
            ToastUtils.showToast(owner.context.getString(R.string.tips_have_unpaid_order));
            owner.startActivity(new Intent(owner.context, OrderListActivity.class));

        } else {
            owner.startActivity(new Intent(owner.context, TrialCodeActivity.class));
        }
    }

}
