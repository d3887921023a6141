/*
 * Free-report patrol screen, where the user picks the site here instead of arriving with one. When
 * siteLogInfo is set, updateViews puts the site name in the title and shows its inspection logs.
 * When it is not set, it logs an error and, only when DebugSwitch.canDebug() is true, makes the
 * title tappable to open a single-choice picker of sites from getSites. Choosing a site records
 * the current logs, checks patrol frequency, turns the site into a log with way 5 and hands it to
 * startSitePatrol in the base class.
 */
package com.dalbevik.patrol.ui.patrol;

import android.view.View;
import android.widget.TextView;

import photo.picker.http.ErrorToastSubscriber;

import com.amap.api.location.AMapLocationListener;
import com.dalbevik.libs.dialog.DialogItemBinder;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.CoordUtils;
import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

public class SitePatrolFreeActivity extends SitePatrolBaseActivity implements View.OnClickListener, AMapLocationListener {

    @Override
    protected int getPatrolWay() {
        // Reported to the base class as this screen's patrol way; a site chosen from the picker
        // gets way 5 on its log instead.
        return 4;
    }

    @Override
    protected void updateViews() {
        if(siteLogInfo != null) {
            topTitle.setText(getString(R.string.free_report) + "(" + siteLogInfo.site_name + ")");
            logAdapter.setLogs(siteLogInfo.inspection_logs);
        } else {
            boolean canDebug = DebugSwitch.canDebug();
            Logger.e("SitePatrolFreeActivity", "updateViews siteLogInfo is null, canDebug = " + canDebug);
            // When debugging is off the method returns early, so the title keeps its layout text
            // and does not respond to taps.
            if(!canDebug) {
                return;
            }
            topTitle.setText(R.string.free_report);
            topTitle.setOnClickListener(this::showSitePicker);
        }
    }

    private void showSitePicker(View view) {
        progressDialog.show(getString(R.string.getting_list_of_sites));
        // The request is tied to the activity lifecycle, so a response that arrives after the
        // screen closes does not open the picker.
        PatrolApiClient.getInstance().getSites("", 0).compose(bindToLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<SiteInfo>>>(progressDialog) {
                    @Override
                    public void onNext(HttpResult<ArrayList<SiteInfo>> result) {
                        new MultiChoiceDialog<SiteInfo>(activity).setSingleChoice()
                                .setTitleText(getString(R.string.site_pick))
                                .setRightButton(dialog -> true)
                                .setItemBinder(new DialogItemBinder<SiteInfo>() {
                                    @Override
                                    public void bindItem(TextView textView, SiteInfo o) {
                                        // Sites with coordinates get a leading icon; sites without
                                        // coordinates show only their name.
                                        if(CoordUtils.isNotEmpty(o.latitude, o.longitude)) {
                                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.site_list_icon,
                                                    0, 0, 0);
                                        }
                                        textView.setText(o.name);
                                    }
                                })
                                .setItems(result.data)
                                .setOnItemClickListener((dialog, which) -> onSiteChosen(dialog, which))
                                .show();
                    }
                });
    }

    /**
     * Any logs of the site already open are recorded before the frequency check, so they are saved
     * even when the new choice is refused. The method returns false when patrolling is too
     * frequent and true after starting the patrol.
     */
    private boolean onSiteChosen(MultiChoiceDialog dialog, int which) {
        if (siteLogInfo != null) {
            PatrolUtils.recordInspectionLogs(siteLogInfo.inspection_logs);
        }
        SiteInfo info = (SiteInfo) dialog.getItem(which);

        if(PatrolUtils.isPatrolTooFrequent()) {
            ToastUtils.show(getString(R.string.tips_patrol_too_frequently));
            return false;
        }

        // The chosen site replaces siteLogInfo, so a later choice records this site's logs first.
        siteLogInfo = info.convertLog();
        siteLogInfo.way = 5;
        startSitePatrol(siteLogInfo);
        return true;
    }
}
