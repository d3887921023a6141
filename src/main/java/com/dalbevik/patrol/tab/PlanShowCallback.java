/*
 * Handles a successful plan-detail response by opening PlanShowActivity with the returned PlanInfo
 * under the "info" extra. The parent class receives the loading dialog, and the fragment is kept
 * to start the screen.
 */
package com.dalbevik.patrol.tab;

import android.content.Intent;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.PlanInfo;
import com.dalbevik.patrol.ui.task.PlanShowActivity;

import photo.picker.http.ErrorToastSubscriber;

/**
 * 获取方案详情的回调
 */

class PlanShowCallback extends ErrorToastSubscriber<HttpResult<PlanInfo>> {
    final PlanListFragment fragment;

    PlanShowCallback(PlanListFragment f, LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.fragment = f;
    }

    @Override
    public void onNext(HttpResult<PlanInfo> o) {
        Intent intent = new Intent(fragment.context, PlanShowActivity.class);
        intent.putExtra("info", o.data);
        fragment.startActivity(intent);
    }
}
