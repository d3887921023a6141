/*
 * Shows one patrol task: its member, time window, per-site check-in results and summary counts,
 * plus a top-bar button to start or resume the task and a share button. onCreate wires the views
 * and starts a load. onRefresh fetches the task, reloads it through TaskDao, then decides the
 * button states and fills the header and the SiteLogAdapter. SiteLogAdapter puts each site log in
 * an expandable group whose children are its inspection logs. The shared VoicePlayer is handed to
 * every child holder's voice list and stopped in onDestroy.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.InspectionOptionLog;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.TaskDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.ui.patrol.SitePhotoVideoAdapter;
import com.dalbevik.patrol.ui.patrol.VoiceEditAdapter;
import com.dalbevik.patrol.ui.patrol.VoicePlayer;
import com.dalbevik.patrol.ui.share.TaskShareActivity;
import com.dalbevik.patrol.ui.site.LocationShowActivity;
import com.dalbevik.patrol.ui.user.MemberDetailActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;

/**
 * Serves as the refresh listener for both the RefreshView and the SwipeRefreshLayout, and as the
 * click listener for the commit button only. Share, back and member clicks use lambdas set in
 * initViews.
 */
public class TaskDetailActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Comes from the "task_id" extra, or from the serialized task when one is passed. Every later
     * fetch, share and check-in uses this id.
     */
    private long taskId;
    /**
     * Created once in onCreate and shared with all inspection-log holders through
     * SiteLogAdapter.setVoiceHost, so every voice list plays through this one player.
     */
    private VoicePlayer patrolHelper;
    private TextView titleText;
    private TextView commitView;
    private View shareView;
    private RefreshView refreshView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null until a serialized task arrives or onRefresh succeeds. The commit and member click
     * handlers check for null before using it.
     */
    private TaskInfo task;
    private ExpandableListView expandableList;
    private ImageView avatarView;
    private TextView nameView;
    private TextView timeView;
    private TextView patrolTimeView;
    private TextView missSiteCountView;
    private TextView problemSiteCountView;
    /**
     * The group holders read the task field of the outer activity when binding, so group status
     * text depends on the last loaded task.
     */
    private SiteLogAdapter siteLogAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        initViews();

        // The current field value (0 on a fresh instance) is the default, so a missing extra
        // leaves taskId at 0 unless a task object overrides it below.
        taskId = getIntent().getLongExtra("task_id", taskId);
        // A passed TaskInfo takes precedence: its task_id replaces any "task_id" extra.
        task = (TaskInfo) getIntent().getSerializableExtra("info");
        if (task!=null){
            taskId = task.task_id;
        }

        // The adapter starts with an empty list and receives site logs only after onRefresh
        // succeeds.
        siteLogAdapter = new SiteLogAdapter(context);
        patrolHelper = new VoicePlayer();
        // This must come before any child holder is built, because InspectionLogHolder reads
        // voiceHost once, in its constructor.
        siteLogAdapter.setVoiceHost(patrolHelper);
        expandableList.setAdapter(siteLogAdapter);
        // Both top-bar actions stay hidden until onRefresh has worked out whether this member may
        // act on the task.
        commitView.setVisibility(View.GONE);
        shareView.setVisibility(View.GONE);
        // Starts the first load through refreshView. initViews registered this activity as its
        // refresh listener.
        refreshView.onRefresh();
    }

    @Override
    protected void onDestroy() {
        // Stops voice playback before the activity is torn down, so audio does not outlive the
        // screen.
        patrolHelper.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the analytics page started in onResume under the same string, so each visible
        // period is paired.
        MobclickAgent.onPageEnd(context.getString(R.string.view_task_record));
        MobclickAgent.onPause(context);
    }
    @Override
    public void onClick(View v) {
        // Drops rapid repeat taps on the same view so the dialog or navigation is not triggered
        // twice.
        if (RepeatCallFilter.isRepeatedCall(v))
            return;
        if (v==commitView){
            // With no task loaded there is nothing to start, so the button is simply hidden.
            if (task==null){
                commitView.setVisibility(View.GONE);
                return;
            }
            // Task stamps are compared in whole seconds, so the current time is converted from
            // milliseconds.
            long now = System.currentTimeMillis() / 1000;
            if (task.process==0) {
                // The allowed start is moved earlier by the timeout. For example, with a start
                // stamp of 32400 and a timeout of 600, tapping before 31800 shows the waiting
                // dialog with that earlier time.
                long prescribedStart = task.prescribed_start_stamp - PatrolUtils.getTimeoutSeconds();
                if (prescribedStart > now) {
                    CustomDialog dialog = new CustomDialog(context);
                    dialog.setTitleText(context.getString(R.string.tips));
                    dialog.setMessage(String.format(context.getString(R.string.waiting_task), DateUtils2.formatTime2(prescribedStart, "HH:mm ")));
                    dialog.setConfirmListener(() -> true);
                    dialog.show();
                    return;
                }
                // A process-0 task whose end stamp is already past can no longer start, so the
                // button is hidden and the end time is shown.
                if (task.prescribed_end_stamp < now) {
                    commitView.setVisibility(View.GONE);
                    CustomDialog dialog = new CustomDialog(context);
                    dialog.setTitleText(context.getString(R.string.tips));
                    dialog.setMessage(String.format(context.getString(R.string.task_time_exceeded), DateUtils2.formatTime2(task.prescribed_end_stamp, "HH:mm ")));
                    dialog.setConfirmListener(() -> true);
                    dialog.show();
                    return;
                }
            } else if (1==task.process){
                // A process-1 task past its end is reported with the task_finish message instead,
                // and the button is hidden. Other process values pass straight through to the
                // check-in switch.
                if (task.prescribed_end_stamp < now) {
                    commitView.setVisibility(View.GONE);
                    CustomDialog dialog = new CustomDialog(context);
                    dialog.setTitleText(context.getString(R.string.tips));
                    dialog.setMessage(String.format(context.getString(R.string.task_finish), DateUtils2.formatTime2(task.prescribed_end_stamp, "HH:mm ")));
                    dialog.setConfirmListener(() -> true);
                    dialog.show();
                    return;
                }
            }

            // 执行打卡操作前先执行设置当前操作任务为新任务操作,并切换到巡更列表界面
            SharedPrefs.putLong("current_task_id", taskId);
            // After current_task_id is saved, listeners get a broadcast, and MainActivity is
            // brought to the front with CLEAR_TOP, which removes activities stacked above it.
            context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_patrol"));
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        PatrolApiClient.getInstance()
                .getPathTask(taskId)
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<TaskInfo>>() {
                    @Override
                    public void onNext(HttpResult<TaskInfo> response) {
                        refreshView.hide();
                        swipeRefreshLayout.setRefreshing(false);
                        // The shown data comes from TaskDao.getTaskWithStatus for this id, not
                        // from the response body.
                        task = TaskDao.getTaskWithStatus(taskId);
                        // Resets both actions and the button label each time, so the branches
                        // below only need to turn things on.
                        commitView.setVisibility(View.GONE);
                        commitView.setText(context.getString(R.string.go_on));
                        shareView.setVisibility(View.GONE);
                        // Only the patrolling member gets the start/continue button or the share
                        // icon. Other viewers see the details with no actions.
                        if (SharedPrefs.getLong("user_member_id") == task.patrol_member_id) { // 如果是本人的任务,可以切换提交任务或者继续执行这个任务
                            long now = System.currentTimeMillis() / 1000;
                            long currentTaskId = SharedPrefs.getLong("current_task_id");
                            // Process 0 before the end stamp: if this task is already the saved
                            // current task, the button shows "go on". Otherwise it shows "start",
                            // but only once now passes the start stamp minus the timeout.
                            if (task.process==0) {
                                if (task.prescribed_end_stamp > now) {
                                    if (currentTaskId == task.task_id) { // 继续执行该任务
                                        commitView.setVisibility(View.VISIBLE);
                                    } else {
                                        // Uses the same timeout-shifted start as onClick. With
                                        // start 32400 and timeout 600, "start" appears from 31801
                                        // onward, because the comparison is strict.
                                        long prescribedStart = task.prescribed_start_stamp - PatrolUtils.getTimeoutSeconds();
                                        if (now > prescribedStart) { // 任务已经到打卡时间,可以提交打卡任务
                                            commitView.setVisibility(View.VISIBLE);
                                            commitView.setText(context.getString(R.string.start));
                                        }
                                    }
                                }
                            } else if (1 == task.process){
                                // Process 1 keeps the "go on" button until the end stamp, then
                                // shows share instead.
                                if (task.prescribed_end_stamp > now) {
                                    commitView.setVisibility(View.VISIBLE);
                                } else {
                                    shareView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Any other process value shows only the share icon.
                                shareView.setVisibility(View.VISIBLE);
                            }
                        }
                        titleText.setText(task.name);
                        // 显示巡更人员的个人信息
                        ImageUtils.loadRelativeImage(avatarView, task.patrol_member.avatar);
                        nameView.setText(task.patrol_member.name);
                        // Formats the window as "MM/dd HH:mm-" of the start followed by "HH:mm" of
                        // the end, for one combined line.
                        String time = DateUtils2.formatTime2(task.prescribed_start_stamp, "MM/dd HH:mm-") + DateUtils2.formatTime2(task.prescribed_end_stamp, "HH:mm");
                        timeView.setText(time);

                        // 显示巡更列表,并且更新巡更统计信息
                        siteLogAdapter.setItems(task.site_logs);
                        // Sites with a positive patrol_stamp count as visited. Every other site
                        // counts as missed. A visited site counts as a problem site when its
                        // inspection_problem_count is positive.
                        int missSiteCount = 0;
                        int problemSiteCount = 0;
                        long patrollingStamp = 0; // 巡更开始的时刻
                        long patrolledStamp = 0; // 巡更结束的时刻
                        // The loop tracks the earliest and latest positive patrol stamps. A zero
                        // start value means unset, because visited stamps are always positive.
                        for (SiteLogInfo siteLog : task.site_logs) {
                            if (siteLog.patrol_stamp>0) {
                                if (patrollingStamp==0 || patrollingStamp>siteLog.patrol_stamp)
                                    patrollingStamp = siteLog.patrol_stamp;
                                if (patrolledStamp==0) {
                                    patrolledStamp = siteLog.patrol_stamp;
                                } else if (patrolledStamp<siteLog.patrol_stamp){
                                    patrolledStamp = siteLog.patrol_stamp;
                                }
                                if (siteLog.inspection_problem_count>0){
                                    problemSiteCount++;
                                }
                            } else {
                                missSiteCount++;
                            }
                        }
                        // With no visited sites, or only one, both stamps are equal or zero, so
                        // the duration is 0 seconds.
                        long seconds = patrolledStamp - patrollingStamp;
                        // Durations over 60 seconds show whole minutes by integer division: 150 s
                        // shows as 2 minutes. Exactly 60 shows as 60 seconds.
                        if (seconds>60){
                            patrolTimeView.setText((seconds/60) + context.getString(R.string.minute));
                        }else{
                            patrolTimeView.setText(seconds + context.getString(R.string.second));
                        }
                        long timeStamp = System.currentTimeMillis() / 1000;
                        // For process 0 or 1, the missed count stays "0" until the end stamp
                        // passes, because sites can still be visited. For any other process the
                        // real count shows at once. Problem counts always show.
                        if (task.process==0) {
                            if (task.prescribed_end_stamp > timeStamp) { // 任务到结束时间后才显示漏巡点数
                                missSiteCountView.setText("0");
                            } else {
                                missSiteCountView.setText(""+missSiteCount);
                            }
                            problemSiteCountView.setText(""+problemSiteCount);
                        } else if (task.process==1){
                            if (task.prescribed_end_stamp > timeStamp) {
                                missSiteCountView.setText("0");
                            } else {
                                missSiteCountView.setText(""+missSiteCount);
                            }
                            problemSiteCountView.setText(""+problemSiteCount);
                        } else {
                            missSiteCountView.setText(""+missSiteCount);
                            problemSiteCountView.setText(""+problemSiteCount);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure, the previous task and list stay as they were. Only the error
                        // message is shown and the spinner stopped.
                        super.onError(e);
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics page under the same string that onPause ends.
        MobclickAgent.onPageStart(context.getString(R.string.view_task_record));
        MobclickAgent.onResume(context);
    }
    private void initViews() {
        // Views are fetched through findCachedView and assigned to fields here, so initViews must
        // run before anything reads those fields.
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        titleText = (TextView) findCachedView(R.id.tv_top_title);
        titleText.setText(context.getString(R.string.task_detail));
        commitView = (TextView) findCachedView(R.id.tv_top_commit);
        commitView.setOnClickListener(this);
        shareView = findCachedView(R.id.iv_top_share);
        // Share opens TaskShareActivity with the current taskId. It does not need a loaded task,
        // but it is only visible after a successful refresh.
        shareView.setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v))
                return;
            MobclickAgent.onEvent(context, "share_at_detail");
            Intent intent = new Intent(context, TaskShareActivity.class);
            intent.putExtra("task_id", taskId);
            startActivity(intent);
        });
        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        expandableList = (ExpandableListView) findCachedView(R.id.elv);
        // The member summary and statistics live in a list header, so they scroll with the site
        // groups. Their views are found inside the header rather than the activity layout.
        View header = View.inflate(context, R.layout.elv_header_task_detail, null);
        expandableList.addHeaderView(header);

        // Opening the member page needs patrol_member_id, so taps before the first successful load
        // are ignored.
        header.findViewById(R.id.layout_member).setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v))
                return;
            if (task == null)
                return;
            Intent intent = new Intent(context, MemberDetailActivity.class);
            intent.putExtra("member_id", task.patrol_member_id);
            startActivity(intent);
        });
        avatarView = (ImageView) header.findViewById(R.id.iv_avatar);
        nameView = (TextView) header.findViewById(R.id.tv_name);
        timeView = (TextView) header.findViewById(R.id.tv_time);
        patrolTimeView = (TextView) header.findViewById(R.id.tv_patrol_time);
        missSiteCountView = (TextView) header.findViewById(R.id.tv_miss_site_count);
        problemSiteCountView = (TextView) header.findViewById(R.id.tv_problem_site_count);
    }

    /**
     * Groups are site logs and children are inspection logs. ELVAdapter builds the holders, and
     * this class decides which children a group exposes.
     */
    private class SiteLogAdapter extends ELVAdapter<SiteLogInfo, InspectionLog> {
        /**
         * Read once by each InspectionLogHolder constructor. It is not pushed to holders that
         * already exist.
         */
        private VoicePlayer voiceHost;

        public SiteLogAdapter(Context context) {
            super(context, new ArrayList<>());
        }

        public void setVoiceHost(VoicePlayer voiceHost) {
            this.voiceHost = voiceHost;
        }

        @Override
        protected ArrayList<InspectionLog> getChildItems(SiteLogInfo item) {
            // Unvisited sites expose no children, so expanding them shows only the group card.
            return item.patrol_stamp > 0 ? item.inspection_logs : new ArrayList<>();
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupPos) {
            return new SiteLogHolder(View.inflate(context, R.layout.elv_group_site_log, null));
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int groupPos) {
            return new InspectionLogHolder(View.inflate(context, R.layout.elv_child_inspection_log, null));
        }

        /**
         * Binds one site card. The card's look depends on whether the group can expand, whether it
         * is expanded and whether it has children, so that the group and its children read as one
         * card.
         */
        private class SiteLogHolder extends ELVGroupHolder<SiteLogInfo> implements View.OnClickListener {
            private ImageView expandIcon;
            private TextView nameText;
            private TextView addressText;
            private RoundTextView statusText;
            private RoundViewDelegate statusDelegate;
            private View skipLayout;
            private TextView reasonText;
            private TextView remarkText;
            RecyclerView photoList;
            SitePhotoVideoAdapter photoAdapter;
            /**
             * This field initializer runs after super(itemView) returns, so getView can already
             * find views in the item.
             */
            View cardLayout = getView(R.id.layout_card_item);

            public SiteLogHolder(View itemView) {
                super(itemView);
                expandIcon = getView(R.id.iv_expand);
                nameText = getView(R.id.tv_name);
                addressText = getView(R.id.tv_address);
                addressText.setOnClickListener(this);
                statusText = getView(R.id.tv_status);
                statusDelegate = statusText.getDelegate();
                // Clicking the whole card toggles expansion. The address line has its own click
                // that opens the map.
                itemView.setOnClickListener(this);

                skipLayout = getView(R.id.layout_skip);
                reasonText = getView(R.id.tv_reason);
                remarkText = getView(R.id.tv_remark);
                photoList = getView(R.id.rv_photo_video);
                // The photo grid sits inside the list row, so nested scrolling is turned off to
                // keep scrolling with the outer list.
                photoList.setLayoutManager(PatrolUtils.createGridLayoutManager(context));
                photoList.addItemDecoration(PatrolUtils.createDivider(context, 10));
                photoList.setNestedScrollingEnabled(false);
                photoAdapter = new SitePhotoVideoAdapter(context);
                photoList.setAdapter(photoAdapter);
            }

            @Override
            public void bind() {
                if (expanded) {
                    if (data.canExpand) {
                        if (!data.isExpand)
                            expandableList.collapseGroup(groupPosition);
                    }else{
                        expandableList.collapseGroup(groupPosition);
                    }
                }else{
                    if (data.canExpand && data.isExpand){
                        expandableList.expandGroup(groupPosition);
                    }
                }
                // When a group is expanded with children, it uses the top-card background and no
                // bottom padding, so its children continue the card. Every other state gets a full
                // card with 7dp of bottom padding.
                int padding = ImageUtils.dpToPx(5);
                if (data.canExpand) {
                    expandIcon.setVisibility(View.VISIBLE);
                    if (data.isExpand) {
                        expandIcon.setRotation(90);
                        // An expanded group with zero children must close its own card, otherwise
                        // it would look open at the bottom.
                        if (getChildrenCount(groupPosition)==0){
                            cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                            cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                        }else{
                            cardLayout.setBackgroundResource(R.drawable.card_item_bg_top);
                            cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                        }
                    } else {
                        expandIcon.setRotation(0);
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                        cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                    }
                } else {
                    expandIcon.setVisibility(View.GONE);
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                    cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                }
                nameText.setText(data.site_name);
                // A label prefix is added to a non-empty address. An empty address hides the line,
                // which also removes its map click.
                if (TextUtils.isEmpty(data.patrol_address)){
                    addressText.setVisibility(View.GONE);
                } else {
                    addressText.setVisibility(View.VISIBLE);
                    addressText.setText(context.getString(R.string.location_colon)+ data.patrol_address);
                }
                // The skip panel is hidden first, so a reused holder does not keep a previous
                // site's skip details. Only an expanded skipped site shows it again.
                skipLayout.setVisibility(View.GONE);
                // Status order: a visited site shows its time and result. A skipped site shows its
                // skip time. Any other site shows a miss label or nothing.
                if (data.patrol_stamp > 0) {
                    statusText.setVisibility(View.VISIBLE);
                    if (data.inspection_problem_count == 0) {
                        statusText.setText(DateUtils2.formatTime2(data.patrol_stamp, "HH:mm ") + context.getString(R.string.state_normal));
                        statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                    } else if (data.inspection_fix_count == data.inspection_problem_count) {
                        statusText.setText(DateUtils2.formatTime2(data.patrol_stamp, "HH:mm ") + context.getString(R.string.state_fixed));
                        statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                    } else {
                        statusText.setText(DateUtils2.formatTime2(data.patrol_stamp, "HH:mm ") + context.getString(R.string.exception));
                        statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.red_ff));
                    }
                } else if (data.skip != null) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(DateUtils2.formatTime2(data.skip.skip_stamp, "HH:mm ") + context.getString(R.string.finish_point));
                    statusDelegate.setBackgroundColor(0xffb2b2b2);
                    // Skip details are bound only when the group is marked expanded, so collapsed
                    // skipped sites do no photo binding.
                    if (data.isExpand) {
                        skipLayout.setVisibility(View.VISIBLE);
                        // Type codes 1, 2 and 3 map to their own reason strings. Any other value
                        // falls back to the generic reason.
                        if (data.skip.type == 1){
                            reasonText.setText(context.getString(R.string.missing_hardware));
                        } else if (data.skip.type == 2){
                            reasonText.setText(context.getString(R.string.hardware_damaged));
                        } else if (data.skip.type == 3){
                            reasonText.setText(context.getString(R.string.assign_other_task));
                        } else{
                            reasonText.setText(context.getString(R.string.other_reasons));
                        }
                        remarkText.setText(data.skip.remark);
                        // Skip records supply only photos, so the video and signature lists are
                        // passed empty.
                        photoAdapter.setData(data.skip.photoFiles, new ArrayList<>(), new ArrayList<>());
                        if (photoAdapter.getItemCount()==0){
                            photoList.setVisibility(View.GONE);
                        }else{
                            photoList.setVisibility(View.VISIBLE);
                        }
                    }
                } else{
                    // Unvisited, unskipped sites show the miss label when the task process is 4 or
                    // the end stamp has passed. Before that the badge is hidden, since the site
                    // may still be visited.
                    if (task.process==4){
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText("--:--" + "  " + context.getString(R.string.miss_inspection));
                        statusDelegate.setBackgroundColor(0xffb2b2b2);
                    } else if ( task.prescribed_end_stamp< System.currentTimeMillis()/1000) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText("--:--" + "  " + context.getString(R.string.miss_inspection));
                        statusDelegate.setBackgroundColor(0xffb2b2b2);
                    } else {
                        statusText.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // Expansion changes both data.isExpand and the list, so the next bind sees
                // matching states and does not reverse the change.
                if (v == itemView) {
                    // Groups that cannot expand ignore card clicks completely.
                    if (data.canExpand) {
                        data.isExpand = !data.isExpand;
                        if (data.isExpand) {
                            expandIcon.setRotation(90);
                            expandableList.expandGroup(groupPosition);
                        } else {
                            expandIcon.setRotation(0);
                            expandableList.collapseGroup(groupPosition);
                        }
                    }
                } else if (v == addressText) {
                    if (RepeatCallFilter.isRepeatedCall(v))
                        return;
                    // A coordinate pair of exactly (0, 0) is taken as no location, and no map is
                    // opened.
                    if (data.patrol_latitude==0 && data.patrol_longitude==0){
                        return;
                    }
                    LatLng latLng = new LatLng(data.patrol_latitude, data.patrol_longitude);
                    Intent intent = new Intent(context, LocationShowActivity.class);
                    intent.putExtra("location", latLng);
                    intent.putExtra("address", data.patrol_address);
                    startActivity(intent);
                }
            }
        }

        /**
         * Binds one inspection item inside a site card. It shows status, and for expandable items
         * also the entered value, chosen options, remark, device checks, media and voice notes.
         */
        private class InspectionLogHolder extends ELVChildHolder<InspectionLog> {
            /**
             * These initializers run after super(itemView), so getView already works on the
             * inflated child view.
             */
            View cardLayout = getView(R.id.layout_card_item);
            View divider = getView(R.id.iv_divider);
            TextView nameText = getView(R.id.tv_name);
            RoundTextView statusText = getView(R.id.tv_status);
            TextView valueText = getView(R.id.tv_value);
            RecyclerView optionList;
            BaseQuickAdapter<InspectionOptionLog, BaseViewHolder> optionAdapter;
            View detailLayout;
            TextView remarkText;
            RecyclerView checkList;
            BaseQuickAdapter<InspectionOptionLog, BaseViewHolder> checkAdapter;
            RecyclerView photoList;
            SitePhotoVideoAdapter photoAdapter;
            RecyclerView voiceList;
            VoiceEditAdapter voiceAdapter;

            /**
             * Each nested RecyclerView gets its own adapter once, here. bind only replaces their
             * data.
             */
            public InspectionLogHolder(View itemView) {
                super(itemView);
                optionList = getView(R.id.rv_option);
                optionList.setLayoutManager(new LinearLayoutManager(context));
                optionList.setNestedScrollingEnabled(false);
                // The option list shows only each option's description. bind filters which options
                // reach it.
                optionAdapter = new BaseQuickAdapter<InspectionOptionLog, BaseViewHolder>(R.layout.rv_item_site_inspection_option) {
                    @Override
                    protected void convert(BaseViewHolder helper, InspectionOptionLog item) {
                        TextView nameText = helper.getView(R.id.tv_name);
                        nameText.setText(item.description);
                    }
                };
                optionList.setAdapter(optionAdapter);
                detailLayout = getView(R.id.layout_detail);
                remarkText = getView(R.id.tv_remark);
                checkList = getView(R.id.rv_check);
                // Device check options wrap as chips in a flex layout instead of a vertical list.
                FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
                layoutManager.setAlignItems(2);
                checkList.setLayoutManager(layoutManager);
                checkList.setNestedScrollingEnabled(false);
                checkAdapter = new BaseQuickAdapter<InspectionOptionLog, BaseViewHolder>(R.layout.rv_item_site_inspection_check) {
                    @Override
                    protected void convert(BaseViewHolder helper, InspectionOptionLog item) {
                        TextView nameText = helper.getView(R.id.tv_name);
                        nameText.setText(item.description);
                    }
                };
                checkList.setAdapter(checkAdapter);
                photoList = getView(R.id.rv_photo_video);
                photoList.setLayoutManager(PatrolUtils.createGridLayoutManager(context));
                photoList.addItemDecoration(PatrolUtils.createDivider(context, 10));
                photoList.setNestedScrollingEnabled(false);
                photoAdapter = new SitePhotoVideoAdapter(context);
                photoList.setAdapter(photoAdapter);
                voiceList = getView(R.id.rv_voice);
                voiceList.setLayoutManager(new LinearLayoutManager(context));
                voiceList.addItemDecoration(PatrolUtils.createSmallDivider(context));
                voiceList.setNestedScrollingEnabled(false);
                voiceAdapter = new VoiceEditAdapter(context);
                // Takes the player current at construction, so setVoiceHost must already have been
                // called.
                voiceAdapter.setPlayer(voiceHost);
                voiceList.setAdapter(voiceAdapter);
            }

            @Override
            public void bind() {
                int padding = ImageUtils.dpToPx(5);
                if (isLastChild) {
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    cardLayout.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                }else{
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                    cardLayout.setPadding(padding, 0, padding, 0);
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
                // The first child's divider uses 15dp margins on both sides. Later children use
                // 40dp left and 17dp right.
                if (childPosition==0) {
                    layoutParams.leftMargin = layoutParams.rightMargin = ImageUtils.dpToPx(15);
                }else{
                    layoutParams.leftMargin = ImageUtils.dpToPx(40);
                    layoutParams.rightMargin = ImageUtils.dpToPx(17);
                }
                divider.setLayoutParams(layoutParams);
                nameText.setText(data.inspection_name);
                RoundViewDelegate statusDelegate =  statusText.getDelegate();
                // normal == 1 means a normal badge. Otherwise situation == 1 shows fixed in the
                // normal colors, and any other value shows unrepaired in red.
                if (data.normal==1){
                    statusText.setText(context.getString(R.string.state_normal));
                    statusText.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                    statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.site_status_normal_bg_light));
                }else{
                    if (data.situation==1) {
                        statusText.setText(context.getString(R.string.state_fixed));
                        statusText.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                        statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.site_status_normal_bg_light));
                    }else{
                        statusText.setText(context.getString(R.string.state_unrepaired));
                        statusText.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
                        statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.site_status_exception_bg_light));
                    }
                }
                // Despite its name, hasDetail stays true only while nothing is shown. Any remark,
                // checked device option, media file or voice note sets it false, and that shows
                // detailLayout.
                boolean hasDetail = true;
                if (data.canExpand) {
                    // The entered value is shown only for value-entry items with non-empty text.
                    if (data.isEditValue() && !TextUtils.isEmpty(data.value)) {
                        valueText.setVisibility(View.VISIBLE);
                        valueText.setText(data.value);
                    } else {
                        valueText.setVisibility(View.GONE);
                    }
                    // Choice items list only their checked options. With none checked, the list is
                    // visible but empty.
                    if (data.isSingleChoice() || data.isMultiChoice()) {
                        optionList.setVisibility(View.VISIBLE);
                        ArrayList<InspectionOptionLog> options = new ArrayList<>();
                        // The same checked-option filter runs again below for device items, this
                        // time feeding the chip list.
                        for (InspectionOptionLog option : data.option_logs) {
                            if (option.isChecked()) {
                                options.add(option);
                            }
                        }
                        optionAdapter.replaceData(options);
                    } else {
                        optionList.setVisibility(View.GONE);
                    }
                    if (TextUtils.isEmpty(data.remark)){
                        remarkText.setVisibility(View.GONE);
                    } else {
                        remarkText.setVisibility(View.VISIBLE);
                        remarkText.setText(data.remark);
                        hasDetail = false;
                    }
                    // For device items the chip list is hidden when no option is checked, so an
                    // empty list never forces detailLayout to show.
                    if (data.isDevice()) {
                        ArrayList<InspectionOptionLog> checkedOptions = new ArrayList<>();
                        for (InspectionOptionLog option : data.option_logs) {
                            if (option.isChecked())
                                checkedOptions.add(option);
                        }
                        checkAdapter.replaceData(checkedOptions);
                        if (checkedOptions.isEmpty()){
                            checkList.setVisibility(View.GONE);
                        } else {
                            checkList.setVisibility(View.VISIBLE);
                            hasDetail = false;
                        }
                    } else {
                        checkList.setVisibility(View.GONE);
                    }
                    // Photos, videos and signatures share one grid. An empty combined count hides
                    // the grid.
                    photoAdapter.setData(data.photoFiles, data.videoFiles, data.signatureFiles);
                    if (photoAdapter.getItemCount() == 0) {
                        photoList.setVisibility(View.GONE);
                    }else{
                        photoList.setVisibility(View.VISIBLE);
                        hasDetail = false;
                    }
                    // Voice notes play through the shared player, and an empty list hides the
                    // voice section.
                    voiceAdapter.setData(data.voiceFiles);
                    if (data.voiceFiles.isEmpty()) {
                        voiceList.setVisibility(View.GONE);
                    } else {
                        voiceList.setVisibility(View.VISIBLE);
                        hasDetail = false;
                    }
                    if (hasDetail){
                        detailLayout.setVisibility(View.GONE);
                    } else{
                        detailLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    // Items that cannot expand show only name and status. Value, options and the
                    // detail area are all hidden, even on reused holders.
                    valueText.setVisibility(View.GONE);
                    optionList.setVisibility(View.GONE);
                    detailLayout.setVisibility(View.GONE);
                }
            }
        }

    }

}
