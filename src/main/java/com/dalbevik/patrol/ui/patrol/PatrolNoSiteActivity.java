/*
 * Shows a blocking prompt when an offline check-in matched none of the cached sites. The dialog's
 * refresh button requests the site list, and the activity finishes when that request succeeds or
 * when the dialog is dismissed. Fade transitions are applied on entry and on exit.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.DialogInterface;
import android.os.Bundle;

import photo.picker.http.ErrorToastSubscriber;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;

import java.util.ArrayList;

/**
 * 离线打卡时在本地找不到匹配的点位，弹出该界面让用户刷新得到新的点位。
 */
public class PatrolNoSiteActivity extends BaseActivity {

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Shows the loading dialog and requests the site list, bound to this activity's lifecycle. On
     * a response it toasts SiteDao.count(), read at that moment rather than taken from the
     * returned list's size, and then finishes.
     */
    private boolean refreshSiteList() {
        loadingDialog.show("正在获取点位列表...");
        PatrolApiClient.getInstance()
                .getSiteList("", 0)
                .compose(bindToLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<SiteInfo>>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<ArrayList<SiteInfo>> result) {
                        ToastUtils.show("已刷新" + SiteDao.count() + "个点位");
                        finish();
                    }
                });
        return false;
    }

    private void onDismissDialog(DialogInterface dialog) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onCreate(savedInstanceState);

        CustomDialog customDialog = new CustomDialog(context);
        customDialog.setTitleText( "提示");
        customDialog.setContent( "离线打卡失败，与已缓存的" + SiteDao.count() + "个点位都不匹配，请在有网络时刷新点位列表，再重新打卡。");
        customDialog.setPositiveButton("刷新", () -> refreshSiteList());
        customDialog.setCanceledOnTouchOutside(false);
        // The back key closes the dialog only in debug builds. In other builds it has to be closed
        // through its button.
        customDialog.setCancelable(DebugSwitch.isDebug());
        customDialog.show();
        // Every dismissal finishes the activity, so it is not left open without its dialog.
        customDialog.setOnDismissListener(dialog -> onDismissDialog(dialog));
    }

}
