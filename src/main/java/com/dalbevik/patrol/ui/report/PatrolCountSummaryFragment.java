/*
 * Shows the same server ranking as PatrolCountFragment, but with one row per group holding the sum
 * of its members' counts. Arguments are read in initView before the base setup, and the request is
 * the same single unpaged call. The sum is not stored; the adapter computes it each time a row is
 * bound.
 */
package com.dalbevik.patrol.ui.report;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.RankGroupInfo;
import com.dalbevik.patrol.model.entity.RankInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.tab.PageListFragment;
import com.dalbevik.patrol.test.R;

import io.reactivex.Observable;

import java.util.ArrayList;

/**
 * Second page of ReportPatrolCountActivity: the patrol count of the same period summed per group
 * (department) of the ranking.
 */
public class PatrolCountSummaryFragment extends PageListFragment<RankGroupInfo> {

    private int period;
    private long daySecond;

    @Override
    protected void initView() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing key keeps the current value, 0 by default, so both pages show the same
            // period only when they are given the same arguments.
            period = args.getInt("period", period);
            daySecond = args.getLong("daySecond", daySecond);
        }
        super.initView();
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return false;
    }

    @Override
    protected Observable<HttpResult<ArrayList<RankGroupInfo>>> createRequest(int page) {
        // page is ignored; with load-more off, one response holds the whole list.
        return PatrolApiClient.getInstance()
                .getPatrolRankGroups(2, period, SharedPrefs.getLong("user_org_id"), daySecond)
                .compose(bindLifecycleAll());
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return new RVDivider(context, R.color.divider, 1.0F);
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        return new BaseQuickAdapter<RankGroupInfo, BaseViewHolder>(R.layout.rv_item_report_patrol_count, items) {
            @Override
            protected void convert(BaseViewHolder helper, RankGroupInfo item) {
                // Example: members with counts 3, 0 and 5 give 8; a group with no members shows 0.
                int total = 0;
                for (RankInfo member : item.members) {
                    total += member.count;
                }
                helper.setText(R.id.tv_name, item.name);
                helper.setText(R.id.tv_count, context.getString(R.string.patrol_ge, total));
            }
        };
    }
}
