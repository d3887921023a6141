package com.dalbevik.patrol.ui.patrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.base.RVAdapter;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.store.SiteLogDao;
import com.dalbevik.patrol.store.SitePatrolDao;
import com.dalbevik.patrol.store.TaskDao;
import com.dalbevik.patrol.store.TaskListDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.share.TaskShareActivity;

/**
 * The current task opened from the patrol tab's task card (extra "info", a TaskInfo): its route
 * and the list of its sites with each one's state. An open site is patrolled
 * (SitePatrolActivity, request 1) or skipped with a reason (SiteSkipEditActivity, request 2).
 * The same gates as the patrol tab apply: an expired service blocks patrolling, an in-order task
 * only accepts its next open site, and a site patrolled too often is refused. When no site is
 * left open the task is marked finished and can be shared.
 */
public class TaskPatrolActivity extends BaseActivity implements View.OnClickListener {

    private TaskInfo taskInfo;
    private TextView progressText;
    private View shareView;
    private RVAdapter<SiteLogInfo> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_patrol);
        taskInfo = (TaskInfo) getIntent().getSerializableExtra("info");
        // The card can be tapped before any task is loaded; there is nothing to show then.
        if (taskInfo == null) {
            ToastUtils.showToast(getString(R.string.no_task));
            finish();
            return;
        }

        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView titleView = findCachedView(R.id.tv_top_title);
        titleView.setText(taskInfo.name);
        TextView pathView = findCachedView(R.id.tv_path);
        pathView.setText(taskInfo.path != null ? taskInfo.path.name : "");
        progressText = findCachedView(R.id.tv_progress);
        shareView = findCachedView(R.id.tv_share);
        shareView.setOnClickListener(this);

        RecyclerView recyclerView = findCachedView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(PatrolUtils.createSmallDivider(context));
        adapter = new RVAdapter<SiteLogInfo>(context, taskInfo.site_logs) {
            @Override
            public RVHolder<SiteLogInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
                return new SiteHolder(inflater.inflate(R.layout.rv_item_task_patrol_site, parent, false));
            }
        };
        recyclerView.setAdapter(adapter);
        refreshTask();
    }

    /**
     * Counts the done sites (patrolled or skipped) and finds the first open one, as the patrol
     * tab does. With none open the task is marked finished locally unless offline records of it
     * are still waiting to be sent.
     */
    private void refreshTask() {
        taskInfo.nextPatrolPosition = -1;
        int completeCount = 0;
        for (int i = 0; i < taskInfo.site_logs.size(); i++) {
            SiteLogInfo log = taskInfo.site_logs.get(i);
            if (log.patrol_stamp != 0 || log.skip != null) {
                completeCount++;
            } else if (taskInfo.nextPatrolPosition == -1) {
                taskInfo.nextPatrolPosition = i;
            }
        }
        progressText.setText(completeCount + "/" + taskInfo.site_logs.size());
        shareView.setVisibility(View.GONE);
        if (taskInfo.nextPatrolPosition == -1 && !SitePatrolDao.hasPatrolRecords(taskInfo.task_id)) {
            TaskListDao.markTaskListFinished(taskInfo.task_id);
            TaskDao.markTaskFinished(taskInfo.task_id);
            shareView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks the gates for the open site at position and lets the user patrol or skip it.
     */
    void onSiteClick(int position) {
        final SiteLogInfo siteLog = taskInfo.site_logs.get(position);
        if (siteLog.patrol_stamp != 0 || siteLog.skip != null) {
            return;
        }
        long expireDate = SharedPrefs.getLong("org_service_expire");
        if (System.currentTimeMillis() / 1000 > expireDate) {
            if (expireDate == 0L) {
                ToastUtils.showToast(String.format(getString(R.string.tips_had_expired_software),
                        PatrolUtils.getOrgDescription(context)));
            } else {
                ToastUtils.showToast(String.format(getString(R.string.tips_expired_software_s_s),
                        PatrolUtils.getOrgDescription(context), DateUtils2.formatTime2(expireDate, "yyyy-MM-dd")));
            }
            return;
        }
        if (taskInfo.in_order == 1 && position != taskInfo.nextPatrolPosition) {
            ToastUtils.showToast(getString(R.string.toast_patrol_in_order));
            return;
        }
        if (SiteLogDao.isPatrolLimited(siteLog.site_id, taskInfo.type)) {
            ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
            return;
        }
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(siteLog.site_name);
        dialog.setContent(getString(R.string.not_inspect));
        dialog.setPositiveButton(getString(R.string.inspection_execution), () -> {
            Intent intent = new Intent(context, SitePatrolActivity.class);
            intent.putExtra("info", siteLog);
            intent.putExtra("needLocation", taskInfo.position == 1);
            startActivityForResult(intent, 1);
            return true;
        });
        dialog.setNegativeButton(getString(R.string.finish_point), () -> {
            Intent intent = new Intent(context, SiteSkipEditActivity.class);
            intent.putExtra("info", siteLog);
            startActivityForResult(intent, 2);
            return true;
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null || resultCode != RESULT_OK || (requestCode != 1 && requestCode != 2)) {
            return;
        }
        SiteLogInfo info = (SiteLogInfo) data.getSerializableExtra("info");
        // SiteLogInfo is equal by site, so the returned log replaces the one it was made from.
        int index = taskInfo.site_logs.indexOf(info);
        if (index >= 0) {
            taskInfo.site_logs.set(index, info);
            refreshTask();
        }
        // The patrol tab holds its own copy of the task and reloads it on this broadcast.
        sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_change"));
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.tv_share) {
            Intent intent = new Intent(context, TaskShareActivity.class);
            intent.putExtra("task_id", taskInfo.task_id);
            startActivity(intent);
        }
    }

    private class SiteHolder extends RVHolder<SiteLogInfo> implements View.OnClickListener {
        private final TextView indexView;
        private final TextView nameView;
        private final TextView statusView;

        SiteHolder(View itemView) {
            super(itemView);
            indexView = getView(R.id.tv_index);
            nameView = getView(R.id.tv_name);
            statusView = getView(R.id.tv_status);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bind() {
            indexView.setText(String.valueOf(getAdapterPosition() + 1));
            nameView.setText(info.site_name);
            if (info.patrol_stamp != 0) {
                // summary_situation 1 (no abnormal item) is normal; any other value is shown as
                // an exception, as in the site log rows.
                statusView.setText(info.summary_situation == 1 ? R.string.site_log_normal : R.string.site_log_exception);
            } else if (info.skip != null) {
                statusView.setText(R.string.site_log_skip_patrol);
            } else {
                statusView.setText(R.string.not_inspect);
            }
        }

        @Override
        public void onClick(View v) {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            onSiteClick(getAdapterPosition());
        }
    }
}
