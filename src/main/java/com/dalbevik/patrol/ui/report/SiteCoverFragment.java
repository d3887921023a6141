package com.dalbevik.patrol.ui.report;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.tab.PageListFragment;
import com.dalbevik.patrol.test.R;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One page of SiteCoverDetailActivity, chosen by the "index" argument: 0 the sites patrolled on
 * daySecond, 1 the sites missed, 2 the sites skipped. "scope" and "targetId" narrow the patrol logs
 * to a member or a department as in the other report screens.
 */
public class SiteCoverFragment extends PageListFragment<SiteLogInfo> {

    private int index;
    private int scope = 2;
    private long targetId;
    private long daySecond;

    @Override
    protected void initView() {
        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt("index", index);
            scope = args.getInt("scope", scope);
            targetId = args.getLong("targetId", targetId);
            daySecond = args.getLong("daySecond", daySecond);
        }
        super.initView();
    }

    @Override
    protected Observable<HttpResult<ArrayList<SiteLogInfo>>> createRequest(int page) {
        if (index == 1) {
            return PatrolApiClient.getInstance().getSiteMissLogs(daySecond, page).compose(bindLifecycleAll());
        }
        // The patrol logs hold both patrolled and skipped sites; each page keeps the kind of its tab.
        return PatrolApiClient.getInstance().getSiteLogs(scope, targetId, daySecond, page)
                .map(result -> {
                    Iterator<SiteLogInfo> it = result.data.iterator();
                    while (it.hasNext()) {
                        SiteLogInfo log = it.next();
                        if ((log.skipped != 0) != (index == 2)) it.remove();
                    }
                    return result;
                })
                .compose(bindLifecycleAll());
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return new RVDivider(context, R.color.divider, 1.0F);
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        return new BaseQuickAdapter<SiteLogInfo, BaseViewHolder>(R.layout.rv_item_report_site_cover, items) {
            @Override
            protected void convert(BaseViewHolder helper, SiteLogInfo item) {
                helper.setText(R.id.tv_name, item.site_name);
                helper.setText(R.id.tv_member_name, item.patrol_member_name);
                helper.setText(R.id.tv_time, item.patrol_stamp == 0 ? ""
                        : DateUtils2.formatTime2(item.patrol_stamp, "MM-dd HH:mm"));
            }
        };
    }
}
