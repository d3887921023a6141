/*
 * Shows a saved patrol plan as a read-only screen. onCreate reads the PlanInfo from the "info"
 * extra once and fills the name, period, time, count, order, location, remark, photo and member
 * rows from it. The name row and the member row open further screens from onClick, using the path
 * and members fields that onCreate fills, so onCreate must run before any click is handled.
 * Entering and finishing use the same fade animation.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.entity.PlanInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.SiteSortActivity;

import java.util.ArrayList;
import java.util.Locale;

public class PlanShowActivity extends BaseActivity implements View.OnClickListener {
    private PathInfo path;
    /**
     * Holds this screen's own copy of the plan's member list. It starts empty and is cleared and
     * refilled in onCreate, so when the plan has no members the member row does nothing.
     */
    private ArrayList<MemberInfo> members = new ArrayList<>();
    private TextView nameText, periodText, timeText, memberCountText, remarkText;
    private RecyclerView photoRecycler;
    private TaskPhotoAdapter photoAdapter;
    private TextView countText, orderText, locationText;

    private void initViews() {
        nameText = (TextView) findCachedView(R.id.tv_name);
        periodText = (TextView) findCachedView(R.id.tv_period);
        timeText = (TextView) findCachedView(R.id.tv_time);
        memberCountText = (TextView) findCachedView(R.id.tv_member_count);
        remarkText = (TextView) findCachedView(R.id.tv_remark);
        photoRecycler = (RecyclerView) findCachedView(R.id.rv_photo);
        // Lays the photos out four to a row. Nested scrolling is turned off below, so the grid
        // moves with its scrolling parent instead of scrolling on its own.
        photoRecycler.setLayoutManager(new GridLayoutManager(context, 4));
        photoRecycler.addItemDecoration(new RVDivider(context, R.color.transparent, 10.0F));
        photoRecycler.setNestedScrollingEnabled(false);
        findCachedView(R.id.ll_name).setOnClickListener(this);
        findCachedView(R.id.ll_member).setOnClickListener(this);
        findCachedView(R.id.iv_delete).setOnClickListener(this);
        countText = (TextView) findCachedView(R.id.tv_count);
        orderText = (TextView) findCachedView(R.id.tv_order);
        locationText = (TextView) findCachedView(R.id.tv_location);
    }

    @Override
    public void finish() {
        super.finish();
        // Uses the same fade as onCreate, so leaving mirrors entering.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        // Drops the click when the filter reports a repeated call on this view, so repeated taps
        // it catches start no second screen.
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        switch (v.getId()) {
            case R.id.ll_name:
                Intent show_intent = new Intent(context, SiteSortActivity.class);
                show_intent.putExtra("infos", path.sites);
                // Opens the site list with sorting switched off.
                show_intent.putExtra("canSort", false);
                startActivity(show_intent);
                break;
            case R.id.ll_member:
                // With no members there is nothing to show. This matches onCreate, which draws no
                // arrow on this row in that case.
                if (!members.isEmpty()) {
                    Intent intent = new Intent(context, TaskMemberActivity.class);
                    intent.putExtra("infos", members);
                    startActivity(intent);
                }
                break;
            case R.id.iv_delete:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_show);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        initViews();
        PlanInfo info = (PlanInfo) getIntent().getSerializableExtra("info");
        path = info.path;
        // A plan without a path gets an empty PathInfo, so the name row below can still be built.
        if (path == null) path = new PathInfo();
        // A temporary value of 0 shows the path's own name after the path label. Any other value
        // lists the names of the path's sites after the site label, so sites A, B and C give
        // "A,B,C".
        if (path.temporary == 0) {
            nameText.setText("【" + context.getString(R.string.path) + "】" + path.name);
        } else {
            StringBuilder ids = new StringBuilder();
            for (SiteInfo site : path.sites) {
                if (ids.length() == 0)
                    ids.append(site.name);
                else
                    ids.append(",").append(site.name);
            }
            nameText.setText("【" + context.getString(R.string.site) + "】" + ids);
        }
        // An empty week_days list shows the cycle-task text. Otherwise each day value indexes the
        // week string array and the names are joined with "、". The modulo keeps an index at or
        // above the array length in range: with a seven-entry array, a value of 7 wraps to entry
        // 0.
        if (info.week_days.isEmpty()) {
            periodText.setText(context.getString(R.string.cycle_task));
        } else {
            String[] week = getResources().getStringArray(R.array.week);
            periodText.setText(week[info.week_days.get(0) % week.length]);
            for (int i = 1; i < info.week_days.size(); i++)
                periodText.append("、" + week[info.week_days.get(i) % week.length]);
        }
        // Splits the start and end minute counts into hours and minutes, both zero-padded: 510
        // becomes 08:30 and 1050 becomes 17:30.
        String time = String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d",
                info.prescribed_start_minute / 60, info.prescribed_start_minute % 60,
                info.prescribed_end_minute / 60, info.prescribed_end_minute % 60);
        timeText.setText(time);
        countText.setText(info.count + context.getString(R.string.times_ci));
        // Only the value 1 shows yes, for both in_order and position; any other value shows no.
        if (info.in_order == 1)
            orderText.setText(context.getString(R.string.yes));
        else
            orderText.setText(context.getString(R.string.no));
        if (info.position == 1)
            locationText.setText(context.getString(R.string.yes));
        else
            locationText.setText(context.getString(R.string.no));
        if (TextUtils.isEmpty(info.remark))
            remarkText.setText(context.getString(R.string.no_remarks));
        else
            remarkText.setText(info.remark);
        photoAdapter = new TaskPhotoAdapter(context, info.photoFiles, false);
        photoRecycler.setAdapter(photoAdapter);
        members.clear();
        // A null member list is treated the same as an empty one.
        if (info.members != null) members.addAll(info.members);
        // An empty list shows the task-group text and clears any drawable. Otherwise the row shows
        // the head count with a right arrow, which is the same case in which onClick opens the
        // member screen.
        if (members.isEmpty()) {
            memberCountText.setText(context.getString(R.string.task_group));
            memberCountText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            memberCountText.setText(members.size() + context.getString(R.string.people));
            memberCountText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_gray, 0);
        }
    }
}
