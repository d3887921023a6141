/*
 * Loads the organisation's patrol ranking for one period and shows it as a flat list of members
 * with their patrol counts. initView reads the period and start arguments before the base class
 * setup runs. createRequest turns the grouped server response into one member list, and the
 * adapter shows each member's name and count.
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
 * First page of ReportPatrolCountActivity: every member of the organisation with the number of
 * patrols made in the period ("period", "daySecond" arguments) that starts at daySecond.
 */
public class PatrolCountFragment extends PageListFragment<RankInfo> {

    private int period;
    private long daySecond;

    @Override
    protected void initView() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing key keeps the field's current value, which is 0 unless it was set before.
            period = args.getInt("period", period);
            daySecond = args.getLong("daySecond", daySecond);
        }
        super.initView();
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        // The ranking comes in one response.
        return false;
    }

    @Override
    protected Observable<HttpResult<ArrayList<RankInfo>>> createRequest(int page) {
        // The page argument is unused, which matches the disabled load-more;
        // PatrolCountSummaryFragment makes the same call with the same arguments.
        return PatrolApiClient.getInstance()
                .getPatrolRankGroups(2, period, SharedPrefs.getLong("user_org_id"), daySecond)
                .map(result -> {
                    // The groups are flattened into one member list, in the server's order.
                    HttpResult<ArrayList<RankInfo>> members = new HttpResult<>();
                    // code and message are copied unchanged, so only data differs from the server
                    // reply.
                    members.code = result.code;
                    members.message = result.message;
                    members.data = new ArrayList<>();
                    // Example: group A with 2 members and group B with 3 give 5 rows, A's members
                    // first; a group with an empty member list adds nothing.
                    for (RankGroupInfo group : result.data) {
                        members.data.addAll(group.members);
                    }
                    return members;
                })
                .compose(bindLifecycleAll());
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return new RVDivider(context, R.color.divider, 1.0F);
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        return new BaseQuickAdapter<RankInfo, BaseViewHolder>(R.layout.rv_item_report_patrol_count, items) {
            @Override
            protected void convert(BaseViewHolder helper, RankInfo item) {
                helper.setText(R.id.tv_name, item.name);
                // The count is passed as the format argument of patrol_ge.
                helper.setText(R.id.tv_count, context.getString(R.string.patrol_ge, item.count));
            }
        };
    }
}
