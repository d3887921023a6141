/*
 * Shows a paged list of task plans for one day, whose start is given in epoch seconds, and passes
 * that day to every page request. Each row shows the plan's creator, its time window, its name and
 * its weekdays. Tapping a row sends guests to a read-only detail screen, fetched first through
 * PlanShowCallback. Everyone else goes to the edit screen. When the edit screen returns,
 * onActivityResult updates or removes the matching item in place.
 */
package com.dalbevik.patrol.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.haibin.calendarview.CalendarLayout;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.PlanInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.task.PlanEditActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 任务方案列表
 */

public class PlanListFragment extends PageListFragment<PlanInfo>
        implements CalendarLayout.CalendarScrollView {
    // 传入的时段
    private long dayStartSecond = 0;
    /**
     * Kept after createAdapter so onActivityResult can refresh rows without reloading the list.
     */
    private BaseQuickAdapter<PlanInfo, BaseViewHolder> planAdapter;

    @Override
    public boolean isScrollToTop() {
        // This is false until listView exists, so a view that is not built yet never counts as
        // scrolled to the top.
        return listView != null
                && listView.computeVerticalScrollOffset() == 0;
    }

    @Override
    protected void initView() {
        // 获取参数
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The current value is the default, so a day set through setDayStartSecond before the
            // view exists survives unless the arguments carry daySecond.
            dayStartSecond = arguments.getLong("daySecond", dayStartSecond);
        }
        // Zero means no day was given, so today's local midnight is used. Milliseconds are not
        // cleared, but dividing by 1000 drops them: 00:00:00.750 gives the same second as
        // 00:00:00.000.
        if (dayStartSecond == 0) {
            Calendar calendar=Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            dayStartSecond = calendar.getTimeInMillis()/1000;
        }

        super.initView();
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        int padding = ImageUtils.dpToPx(10);
        // Only left and right get 10dp, so the list still scrolls to its top and bottom edges.
        listView.setPadding(padding,0,padding,0);
        return new RVDivider(context, R.color.gray_light_bg, 7.0f);
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        (planAdapter = new BaseQuickAdapter<PlanInfo, BaseViewHolder>(R.layout.rv_item_plan, items) {
            @Override
            protected void convert(BaseViewHolder helper, PlanInfo item) {
                ImageView ivAvatar = helper.getView(R.id.iv_avatar);
                TextView tvName = helper.getView(R.id.tv_member_name);
                TextView tvTime = helper.getView(R.id.tv_time);
                TextView tvPeriod = helper.getView(R.id.tv_period);
                TextView tvTaskName = helper.getView(R.id.tv_name);

                ImageUtils.loadRelativeImage(ivAvatar, item.create_member_avatar);

                tvName.setText(item.create_member_name);

                // Minutes since midnight become hours and minutes: start 510 and end 1050 show as
                // 08:30-17:30.
                tvTime.setText(String.format("%02d:%02d-%02d:%02d",
                        item.prescribed_start_minute / 60,
                        item.prescribed_start_minute % 60,
                        item.prescribed_end_minute / 60,
                        item.prescribed_end_minute % 60));

                tvTaskName.setText(item.name);

                // A plan with no weekdays is shown under the weekday of the selected day instead.
                if( item.week_days.isEmpty() ) {
                    // 显示所选日期的星期
                    tvPeriod.setText(DateUtils2.formatTime2(dayStartSecond,"EE"));
                } else {
                    String[] week_strs = getResources().getStringArray(R.array.week_strs);
                    // The modulo keeps each index inside the array. If the array has 7 names, a
                    // stored 7 maps to index 0.
                    tvPeriod.setText(week_strs[item.week_days.get(0) % week_strs.length]+"");
                    for ( int i=1; i<item.week_days.size(); i++ ) {
                        tvPeriod.append("、"+week_strs[item.week_days.get(i) % week_strs.length]);
                    }
                }
            }
        }).setOnItemClickListener((adapter, view, position) -> {
            //考虑快速点击的情况
            if (RepeatCallFilter.isRepeatedCall(view)) {
                return;
            }
            PlanInfo item = items.get(position);

            if (com.dalbevik.patrol.auth.PatrolUtils.isGuestRole()) {
                // 游客，直接访问详情
                loadingDialog.showWithTitle(context.getString(R.string.getting_detail));
                // The detail request is bound to the fragment's lifecycle and shows loadingDialog
                // while it runs. The callback opens the detail screen.
                PatrolApiClient.getInstance().getPlanDetail(item.id)
                        .compose(bindLifecycleAll())
                        .subscribe(new PlanShowCallback(this,loadingDialog));

            } else {
                Intent intent = new Intent(context, PlanEditActivity.class);
                intent.putExtra("plan_id", item.id);
                // Request code 1 is the only code onActivityResult handles.
                startActivityForResult(intent, 1);
            }
        });
        return planAdapter;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without result data there is nothing to apply, so the list stays unchanged.
        if( data == null ) {
            return;
        }

        if( requestCode == 1 ) {
            if( data.getBooleanExtra("isDelete", false) ) {
                // 编辑界面点击删除按钮
                long deleteId = data.getLongExtra("plan_id", 0);
                PlanInfo deleteItem = new PlanInfo();
                deleteItem.id = deleteId;
                // A new PlanInfo holding only the returned id is the search key, so the match
                // depends on how PlanInfo defines equality.
                items.remove(deleteItem);
                planAdapter.notifyDataSetChanged();
            } else {
                // 编辑界面点击编辑按钮
                PlanInfo editInfo = (PlanInfo)data.getSerializableExtra("info");
                // This again uses PlanInfo equality. The existing item's fields are copied over
                // rather than replaced, and a plan that is not found is ignored.
                int editePos = items.indexOf(editInfo);
                if( editePos >= 0 ) {
                    PlanInfo item = items.get(editePos);
                    item.name = editInfo.name;
                    item.week_days = editInfo.week_days;
                    item.prescribed_start_minute = editInfo.prescribed_start_minute;
                    item.prescribed_end_minute = editInfo.prescribed_end_minute;
                    planAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    protected io.reactivex.Observable<HttpResult<ArrayList<PlanInfo>>> createRequest(int page) {
        PatrolApiClient client = PatrolApiClient.getInstance();
        // Each page is requested for the current dayStartSecond, so changing the day and
        // refreshing starts a new list.
        return client.getPlanList(dayStartSecond, page);
    }


    // 设置过滤时间
    public void setDayStartSecond(long dayStartSecond) {
        // Setting the same day again does nothing, so no reload is triggered.
        if( this.dayStartSecond == dayStartSecond )
            return;
        this.dayStartSecond = dayStartSecond;
        // Before the view exists the value is only stored, and the first load will use it.
        if( rootView == null )
            return;
        refreshView.onRefresh();
    }
}
