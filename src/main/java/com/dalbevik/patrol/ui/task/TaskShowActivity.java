/*
 * Shows a read-only detail page for the task passed in the "info" extra: status, path or site
 * names, date and time window, order and location flags, remark and photos. It fades in and out on
 * both open and close. Tapping the name row opens the path's sites in SiteSortActivity with
 * sorting off, and the delete icon only goes back.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.SiteSortActivity;

import java.util.Calendar;

public class TaskShowActivity extends BaseActivity implements View.OnClickListener {

    private TextView statusText;
    private TextView nameText;
    private TextView periodText;
    private TextView timeText;
    private TextView orderText;
    private TextView locationText;
    private TextView remarkText;
    private RecyclerView photoList;
    private PathInfo path;

    private TaskPhotoAdapter photoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_show);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        initViews();
        TaskInfo taskInfo = (TaskInfo) getIntent().getSerializableExtra("info");
        // Process 0 is not started. Process 1 counts as in progress until the set end time has
        // passed, and then it also shows as finished. Any other value is finished.
        if (taskInfo.process == 0) {
            statusText.setText(context.getString(R.string.not_start));
        } else if (1 == taskInfo.process) {
            if (taskInfo.prescribed_end_stamp < (System.currentTimeMillis() / 1000)) {
                statusText.setText(context.getString(R.string.have_finished));
            } else {
                statusText.setText(context.getString(R.string.processing_));
            }
        } else {
            statusText.setText(context.getString(R.string.have_finished));
        }

        this.path = taskInfo.path;
        // A task with no path gets an empty PathInfo, so the checks below and the name-row click
        // always have an object to read.
        if (null == path) {
            this.path = new PathInfo();
        }

        // A path with temporary 0 is shown by the task name. Any other path lists its sites joined
        // by commas, such as "A,B,C", with no comma before the first.
        if (path.temporary == 0) {
            nameText.setText(context.getString(R.string.path_brackets) + taskInfo.name);
        } else {
            StringBuilder sites = new StringBuilder();
            for (SiteInfo siteInfo : path.sites) {
                if (0 == sites.length()) {
                    sites.append(siteInfo.name);
                } else {
                    sites.append(",").append(siteInfo.name);
                }
            }
            nameText.setText(context.getString(R.string.point_brackets) + sites.toString());
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(1000 * taskInfo.prescribed_start_stamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Midnight, in seconds, of the day the task starts; both times below are counted in
        // minutes from it.
        long midStamp = calendar.getTimeInMillis() / 1000;
        // A start of 08:30 gives 510 minutes, shown as 08:30. An end past midnight goes over 24
        // hours, so 1500 minutes is shown as 25:00 and not as a time on the next day.
        int startMinute = (int) ((taskInfo.prescribed_start_stamp - midStamp) / 60);
        int endMinute = (int) ((taskInfo.prescribed_end_stamp - midStamp) / 60);
        periodText.setText(DateUtils2.formatTime2(midStamp, "yyyy-MM-dd"));
        timeText.setText(String.format("%02d:%02d - %02d:%02d", startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60));

        if (taskInfo.in_order == 1) {
            orderText.setText(context.getString(R.string.yes));
        } else {
            orderText.setText(context.getString(R.string.no));
        }

        if (taskInfo.position == 1) {
            locationText.setText(context.getString(R.string.yes));
        } else {
            locationText.setText(context.getString(R.string.no));
        }

        if (TextUtils.isEmpty(taskInfo.remark)) {
            remarkText.setText(context.getString(R.string.no_remarks));
        } else {
            remarkText.setText(taskInfo.remark);
        }

        // The photos come straight from the task, so the grid shows the same files the task holds.
        photoAdapter = new TaskPhotoAdapter(context, taskInfo.photoFiles, false);
        photoList.setAdapter(photoAdapter);
    }

    private void initViews() {
        statusText = (TextView) findCachedView(R.id.tv_status);
        nameText = (TextView) findCachedView(R.id.tv_name);
        periodText = (TextView) findCachedView(R.id.tv_period);
        timeText = (TextView) findCachedView(R.id.tv_time);
        remarkText = (TextView) findCachedView(R.id.tv_remark);
        photoList = (RecyclerView) findCachedView(R.id.rv_photo);
        // Four photos per row. Nested scrolling is off so the grid scrolls with the page and not
        // on its own.
        photoList.setLayoutManager(new GridLayoutManager(context, 4));
        photoList.addItemDecoration(new RVDivider(context, R.color.transparent, 10.0F));
        photoList.setNestedScrollingEnabled(false);
        findCachedView(R.id.ll_name).setOnClickListener(this);
        findCachedView(R.id.ll_member).setOnClickListener(this);
        findCachedView(R.id.iv_delete).setOnClickListener(this);
        orderText = (TextView) findCachedView(R.id.tv_order);
        locationText = (TextView) findCachedView(R.id.tv_location);
    }

    @Override
    public void finish() {
        super.finish();
        // Sets the fade again on close, so leaving uses the same transition as opening.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        // Ignores repeat taps so one quick double tap cannot start SiteSortActivity twice.
        if (RepeatCallFilter.isRepeatedCall(v))
            return;

        switch (v.getId()) {
            case R.id.ll_name:
                Intent intent = new Intent(context, SiteSortActivity.class);
                // Passes the path's sites with canSort false, so the sites are shown only for
                // reading.
                intent.putExtra("infos", path.sites);
                intent.putExtra("canSort", false);
                startActivity(intent);
                break;
            case R.id.iv_delete:
                onBackPressed();
                break;
        }
    }
}
