/*
 * Shows the details of one patrol task and lets its assigned patrol member start or resume it. On
 * each refresh the task is fetched over HTTP, then reloaded from TaskDao by taskId, and every
 * section of the screen is rebuilt from that copy. The sections are the creator, the planned time,
 * the address, the remark and photos, and the patrol result. The same refresh decides whether the
 * top-bar action is shown and whether it reads "start" or "go on", using the task's process value,
 * the current time in seconds and the stored current task id. Tapping that action checks the time
 * window again, stores this task as the current one, sends a broadcast and returns to
 * MainActivity.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.SpanTextBuilder;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.TaskDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.ui.patrol.SitePhotoVideoAdapter;
import com.dalbevik.patrol.ui.patrol.VoiceEditAdapter;
import com.dalbevik.patrol.ui.patrol.VoicePlayer;
import com.dalbevik.patrol.ui.site.LocationShowActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements both refresh and click listeners itself, so the swipe layout, the refresh view and
 * several views all call back into this one object.
 */
public class TaskTempDetailActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener {
    /**
     * Seconds-based task id used for the HTTP fetch, the TaskDao lookup and the stored current
     * task; an id inside the "info" extra overrides the "task_id" extra.
     */
    private long taskId;
    /**
     * Null until an intent extra or a refresh supplies it; replaced wholesale by the TaskDao copy
     * on each successful refresh, so click handlers check it for null.
     */
    private TaskInfo taskInfo;

    private TextView topTitleView;
    /**
     * Top-bar action, hidden by default; onRefresh alone decides when it shows and sets its label.
     */
    private TextView commitView;

    /**
     * Covers the first load and shows failure tips; the swipe layout below handles
     * pull-to-refresh, and both route to onRefresh.
     */
    private RefreshView refreshView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ImageView createMemberAvatar;
    private TextView createMemberName;
    private TextView timeView;
    private TextView addressView;
    private TextView remarkView;
    private RecyclerView photoRecycler;
    private TaskPhotoAdapter photoAdapter;

    private ImageView patrolMemberAvatar;
    private TextView patrolMemberName;
    private TextView patrolTimeView;
    private TextView statusView;
    private TextView patrolAddressView;

    /**
     * Divider and detailLayout are always shown or hidden together, and only when the first
     * inspection log has some remark, media or voice content.
     */
    private View dividerView;
    private View detailLayout;
    private TextView logRemarkView;
    private RecyclerView photoVideoRecycler;
    SitePhotoVideoAdapter photoVideoAdapter;
    private RecyclerView voiceRecycler;
    VoiceEditAdapter voiceAdapter;
    /**
     * Stopped in onDestroy so no audio outlives the screen.
     */
    private VoicePlayer voiceController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, because findCachedView looks views up in this layout.
        setContentView(R.layout.activity_task_temp_detail);
        initViews();
        // The current field value, which is 0 at this point, is the fallback when the extra is
        // absent.
        taskId=getIntent().getLongExtra("task_id",taskId);
        // A serialized TaskInfo, when passed, takes precedence over the plain id extra.
        taskInfo= (TaskInfo) getIntent().getSerializableExtra("info");
        if(taskInfo!=null){
            taskId=taskInfo.task_id;
        }
        voiceController=new VoicePlayer();
        // Kept hidden until the first refresh has applied the visibility rules.
        commitView.setVisibility(View.GONE);
        // Starts the first load through refreshView, whose refresh listener is this activity.
        refreshView.onRefresh();
    }

    @Override
    protected void onDestroy() {
        voiceController.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the same page name that onResume starts, so the two calls stay paired.
        MobclickAgent.onPageEnd(context.getString(R.string.view_task_record));
        MobclickAgent.onPause(context);
    }

    @Override
    public void onRefresh() {
        // The request is tied to the activity lifecycle through bindLifecycle before subscribing.
        PatrolApiClient.getInstance()
                .getTask(taskId)
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<TaskInfo>>() {

                    @Override
                    public void onNext(HttpResult<TaskInfo> result) {
                        // Both indicators are cleared, since either one may have started this
                        // refresh.
                        refreshView.hide();
                        swipeRefreshLayout.setRefreshing(false);
                        // The HTTP result object is not read; the screen is built from the task
                        // that TaskDao returns for taskId.
                        taskInfo= TaskDao.getTaskWithStatus(taskId);
                        // Resets the button to hidden with the "go on" label so that a "start"
                        // label from an earlier refresh does not linger.
                        commitView.setVisibility(View.GONE);
                        commitView.setText(context.getString(R.string.go_on));
                        // Only the member assigned to patrol the task can see the action; every
                        // other viewer keeps it hidden.
                        if(SharedPrefs.getLong("user_member_id")==taskInfo.patrol_member_id){
                            long curStamp=System.currentTimeMillis()/1000;
                            long currentTaskId=SharedPrefs.getLong("current_task_id");
                            // Process 0 before the end: "go on" if this is already the current
                            // task, otherwise "start" once inside the early window. For example,
                            // with a 600-second timeout and a start of 10000, "start" shows at
                            // 9401 but not at 9400.
                            if(taskInfo.process==0){
                                if(taskInfo.prescribed_end_stamp>curStamp){
                                    if(currentTaskId==taskInfo.task_id){
                                        commitView.setVisibility(View.VISIBLE);
                                    }else if(curStamp>taskInfo.prescribed_start_stamp-PatrolUtils.getTimeoutSeconds()){
                                        commitView.setVisibility(View.VISIBLE);
                                        commitView.setText(context.getString(R.string.start));
                                    }
                                }
                            }else if(1==taskInfo.process){
                                if(taskInfo.prescribed_end_stamp>curStamp){
                                    commitView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // Replaces the generic title set in initViews with the task name.
                        topTitleView.setText(taskInfo.name);
                        // An empty MemberInfo stands in so the avatar and name lines below never
                        // dereference null.
                        if(taskInfo.create_member==null){
                            taskInfo.create_member=new MemberInfo();
                        }
                        ImageUtils.loadRelativeImage(createMemberAvatar,taskInfo.create_member.avatar);
                        createMemberName.setText(taskInfo.create_member.name);

                        // Joins the start as "MM-dd HH:mm-" with the end as "HH:mm", so only the
                        // start carries a date.
                        String timeText=DateUtils2.formatTime2(taskInfo.prescribed_start_stamp,"MM-dd HH:mm-")+DateUtils2.formatTime2(taskInfo.prescribed_end_stamp,"HH:mm");
                        // The year is prefixed only when the start year differs from the current
                        // year, giving a label like "YYYY-MM-dd HH:mm-HH:mm".
                        Calendar c=Calendar.getInstance();
                        int curY=c.get(Calendar.YEAR);
                        // Stamps are in seconds; the long multiplier keeps the conversion to
                        // milliseconds in long arithmetic.
                        c.setTimeInMillis(taskInfo.prescribed_start_stamp*1000L);
                        int startY=c.get(Calendar.YEAR);
                        if(startY!=curY)timeText=startY+"-"+timeText;
                        timeView.setText(timeText);

                        // The label is coloured grey, and the value is appended after it unstyled,
                        // or a placeholder when the value is empty.
                        SpanTextBuilder addressLabel=new SpanTextBuilder(context.getString(R.string.task_position)+":");
                        addressLabel.withColor(ContextCompat.getColor(context,R.color.text_99));
                        addressView.setText(addressLabel);
                        addressView.append(TextUtils.isEmpty(taskInfo.address)?context.getString(R.string.null_content):taskInfo.address);

                        remarkView.setVisibility(View.VISIBLE);
                        // Uses a full-width colon here, while the address label uses an ASCII
                        // colon.
                        SpanTextBuilder remarkLabel=new SpanTextBuilder(context.getString(R.string.task_describe)+"\uff1a");
                        remarkLabel.withColor(ContextCompat.getColor(context,R.color.text_99));
                        remarkView.setText(remarkLabel);
                        remarkView.append(TextUtils.isEmpty(taskInfo.remark)?context.getString(R.string.null_content):taskInfo.remark);

                        // Hides the task photo grid for both a null and an empty list.
                        if(taskInfo.photoFiles==null || taskInfo.photoFiles.isEmpty()){
                            photoRecycler.setVisibility(View.GONE);
                        }else{
                            photoRecycler.setVisibility(View.VISIBLE);
                            photoAdapter.setPhotos(taskInfo.photoFiles);
                        }

                        // Same placeholder as for the creator, so an unassigned patrol member
                        // shows blank.
                        if(taskInfo.patrol_member==null){
                            taskInfo.patrol_member=new MemberInfo();
                        }
                        ImageUtils.loadRelativeImage(patrolMemberAvatar,taskInfo.patrol_member.avatar);
                        patrolMemberName.setText(taskInfo.patrol_member.name);
                        // Recomputed here because the earlier curStamp lives only inside the
                        // member check.
                        long curStamp=System.currentTimeMillis()/1000;
                        // Process 4 shows the outcome from the first site log only; other process
                        // values show no result.
                        if(taskInfo.process==4){
                            patrolTimeView.setVisibility(View.VISIBLE);
                            statusView.setVisibility(View.VISIBLE);

                            SiteLogInfo log=null;
                            if(taskInfo.site_logs!=null && !taskInfo.site_logs.isEmpty()){
                                log=taskInfo.site_logs.get(0);
                            }
                            // A missing log or a zero patrol_stamp is shown as a missed
                            // inspection, and every detail row is hidden.
                            if(log==null || log.patrol_stamp==0){
                                patrolAddressView.setVisibility(View.GONE);
                                dividerView.setVisibility(View.GONE);
                                detailLayout.setVisibility(View.GONE);
                                patrolTimeView.setText(context.getString(R.string.not_inspect));
                                statusView.setText(context.getString(R.string.miss_inspection));
                                statusView.setTextColor(ContextCompat.getColor(context,R.color.text_66));
                                statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.site_log_status_miss,0,0,0);
                            }else{
                                patrolTimeView.setText(DateUtils2.formatTime2(log.patrol_stamp,"MM-dd HH:mm"));
                                // Zero problems means normal; otherwise the state is fixed only
                                // when the fix count equals the problem count. For example, 3
                                // problems with 2 fixed shows unrepaired in red.
                                if(log.inspection_problem_count==0){
                                    statusView.setText(context.getString(R.string.state_normal));
                                    statusView.setTextColor(ContextCompat.getColor(context,R.color.top_bar_bg));
                                    statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.site_log_status_normal,0,0,0);
                                }else{
                                    if(log.inspection_fix_count==log.inspection_problem_count){
                                        statusView.setText(context.getString(R.string.state_fixed));
                                        statusView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                                        statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.site_log_status_fixed, 0, 0, 0);
                                    }else{
                                        statusView.setText(context.getString(R.string.state_unrepaired));
                                        statusView.setTextColor(ContextCompat.getColor(context,R.color.red_ff));
                                        statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.site_log_status_exception,0,0,0);
                                    }
                                }

                                // The patrol address row appears only when the log has an address.
                                if(TextUtils.isEmpty(log.patrol_address)){
                                    patrolAddressView.setVisibility(View.GONE);
                                }else{
                                    patrolAddressView.setVisibility(View.VISIBLE);
                                    patrolAddressView.setText(context.getString(R.string.position)+":"+log.patrol_address);
                                }

                                // Only the first inspection log feeds the detail section.
                                InspectionLog InspectionLog=null;
                                if(log.inspection_logs!=null && !log.inspection_logs.isEmpty()){
                                    InspectionLog=log.inspection_logs.get(0);
                                }
                                if(InspectionLog==null){
                                    dividerView.setVisibility(View.GONE);
                                    detailLayout.setVisibility(View.GONE);
                                }else{
                                    // Stays true unless the remark, the photo/video list or the
                                    // voice list has content; if it stays true, the divider and
                                    // detail layout are hidden.
                                    boolean noContent=true;
                                    if(TextUtils.isEmpty(InspectionLog.remark)){
                                        logRemarkView.setVisibility(View.GONE);
                                    }else{
                                        noContent=false;
                                        logRemarkView.setVisibility(View.VISIBLE);
                                        logRemarkView.setText(InspectionLog.remark);
                                    }

                                    // Photos, videos and signatures share one adapter, and its
                                    // item count after setData decides the grid's visibility.
                                    photoVideoAdapter.setData(InspectionLog.photoFiles,InspectionLog.videoFiles,InspectionLog.signatureFiles);
                                    if(photoVideoAdapter.getItemCount()==0){
                                        photoVideoRecycler.setVisibility(View.GONE);
                                    }else{
                                        noContent=false;
                                        photoVideoRecycler.setVisibility(View.VISIBLE);
                                    }
                                    voiceAdapter.setData(InspectionLog.voiceFiles);
                                    if(InspectionLog.voiceFiles.isEmpty()){
                                        voiceRecycler.setVisibility(View.GONE);
                                    }else{
                                        noContent=false;
                                        voiceRecycler.setVisibility(View.VISIBLE);
                                    }
                                    if(noContent){
                                        dividerView.setVisibility(View.GONE);
                                        detailLayout.setVisibility(View.GONE);
                                    }else{
                                        dividerView.setVisibility(View.VISIBLE);
                                        detailLayout.setVisibility(View.VISIBLE);
                                    }

                                }

                            }

                        }else{
                            // Without a result, the status rows stay hidden before the prescribed
                            // end and show as missed after it.
                            patrolAddressView.setVisibility(View.GONE);
                            dividerView.setVisibility(View.GONE);
                            detailLayout.setVisibility(View.GONE);
                            if(taskInfo.prescribed_end_stamp>curStamp){
                                patrolTimeView.setVisibility(View.GONE);
                                statusView.setVisibility(View.GONE);
                            }else{
                                patrolTimeView.setVisibility(View.VISIBLE);
                                statusView.setVisibility(View.VISIBLE);
                                patrolTimeView.setText(context.getString(R.string.not_inspect));
                                statusView.setText(context.getString(R.string.miss_inspection));
                                statusView.setTextColor(ContextCompat.getColor(context,R.color.text_66));
                                statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.site_log_status_miss,0,0,0);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Shows the message extracted from the error and clears the pull indicator
                        // so the user can retry.
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(context.getString(R.string.view_task_record));
        MobclickAgent.onResume(context);
    }

    private void initViews(){
        // The back arrow simply finishes this screen.
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        topTitleView = findCachedView(R.id.tv_top_title);
        topTitleView.setText(context.getString(R.string.task_detail));
        commitView = findCachedView(R.id.tv_top_commit);
        commitView.setOnClickListener(this);

        refreshView = findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        swipeRefreshLayout = findCachedView(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        createMemberAvatar=findCachedView(R.id.iv_create_member_avatar);
        createMemberName=findCachedView(R.id.tv_create_member_name);
        timeView=findCachedView(R.id.tv_time);
        addressView=findCachedView(R.id.tv_task_address);
        // Opens the map screen only when a task is loaded and its coordinates are not both zero;
        // the filter drops rapid repeated taps.
        addressView.setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) return;
            if(taskInfo!=null &&(taskInfo.latitude!=0 || taskInfo.longitude!=0)){
                LatLng latLng=new LatLng(taskInfo.latitude,taskInfo.longitude);
                Intent showLocation=new Intent(context, LocationShowActivity.class);
                showLocation.putExtra("location",latLng);
                showLocation.putExtra("address",taskInfo.address);
                startActivity(showLocation);
            }
        });
        remarkView=findCachedView(R.id.tv_task_remark);
        photoRecycler=findCachedView(R.id.rv_task_photo);
        photoRecycler.setNestedScrollingEnabled(false);
        // Task photos are laid out four per row.
        photoRecycler.setLayoutManager(new GridLayoutManager(context,4));
        photoRecycler.addItemDecoration(new RVDivider(context,R.color.transparent,10.0F));
        photoAdapter=new TaskPhotoAdapter(context,new ArrayList<>(),false);
        photoRecycler.setAdapter(photoAdapter);
        patrolMemberAvatar=findCachedView(R.id.iv_patrol_member_avatar);
        patrolMemberName=findCachedView(R.id.tv_patrol_member_name);
        patrolTimeView=findCachedView(R.id.tv_patrol_time);
        statusView=findCachedView(R.id.tv_status);
        patrolAddressView=findCachedView(R.id.tv_address);
        // Routed to onClick, which acts only for commitView, so a tap here returns after the
        // repeat filter.
        patrolAddressView.setOnClickListener(this);
        dividerView=findCachedView(R.id.iv_divider);
        detailLayout=findCachedView(R.id.layout_detail);
        logRemarkView=findCachedView(R.id.tv_remark);
        photoVideoRecycler=findCachedView(R.id.rv_photo_video);
        // Grid layout and spacing for inspection media come from PatrolUtils helpers.
        photoVideoRecycler.setLayoutManager(PatrolUtils.createGridLayoutManager(context));
        photoVideoRecycler.addItemDecoration(PatrolUtils.createDivider(context,10.0F));
        photoVideoRecycler.setNestedScrollingEnabled(false);
        photoVideoAdapter=new SitePhotoVideoAdapter(context);
        photoVideoRecycler.setAdapter(photoVideoAdapter);
        voiceRecycler=findCachedView(R.id.rv_voice);
        voiceRecycler.setLayoutManager(new LinearLayoutManager(context));
        voiceRecycler.addItemDecoration(PatrolUtils.createSmallDivider(context));
        voiceRecycler.setNestedScrollingEnabled(false);
        voiceAdapter=new VoiceEditAdapter(context);
        voiceAdapter.setPlayer(voiceController);
        voiceRecycler.setAdapter(voiceAdapter);
    }

    @Override
    public void onClick(View v) {
        // Drops rapid repeated taps before any checks run.
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        if(v==commitView){
            // With nothing loaded there is no window to check, so the button is hidden and the tap
            // ignored.
            if(taskInfo==null){
                commitView.setVisibility(View.GONE);
                return;
            }
            //校验时间段
            long curStamp=System.currentTimeMillis()/1000;
            // Process 0 repeats the early-start rule from onRefresh, because time may have passed
            // since the button was shown.
            if(taskInfo.process==0){
                long startAllowedStamp=taskInfo.prescribed_start_stamp-PatrolUtils.getTimeoutSeconds();
                // Too early: the dialog reports the earliest allowed time. For example, a start of
                // 10000 minus a 600-second timeout gives 9400.
                if(startAllowedStamp>curStamp){
                    CustomDialog dialog=new CustomDialog(context);
                    dialog.setTitleText(context.getString(R.string.tips));
                    dialog.setContent(String.format(context.getString(R.string.waiting_task),DateUtils2.formatTime2(startAllowedStamp,"HH:mm ")));
                    dialog.setOnConfirmListener(() -> {
                        return true;
                    });
                    dialog.show();
                    return;
                }
                // Past the end: the button is hidden and a dialog reports the end time instead of
                // starting.
                if(taskInfo.prescribed_end_stamp<curStamp){
                    commitView.setVisibility(View.GONE);
                    CustomDialog dialog=new CustomDialog(context);
                    dialog.setTitleText(context.getString(R.string.tips));
                    dialog.setContent(String.format(context.getString(R.string.task_time_exceeded),DateUtils2.formatTime2(taskInfo.prescribed_end_stamp,"HH:mm ")));
                    dialog.setOnConfirmListener(() -> {
                        return true;
                    });
                    dialog.show();
                    return;
                }
            }else if(1==taskInfo.process){
                // Process 1 past its end is refused the same way, with the task_finish message.
                if(taskInfo.prescribed_end_stamp<curStamp){
                    commitView.setVisibility(View.GONE);
                    CustomDialog dialog=new CustomDialog(context);
                    dialog.setTitleText(context.getString(R.string.tips));
                    dialog.setContent(String.format(context.getString(R.string.task_finish),DateUtils2.formatTime2(taskInfo.prescribed_end_stamp,"HH:mm ")));
                    dialog.setOnConfirmListener(() -> {
                        return true;
                    });
                    dialog.show();
                    return;
                }
            }
            // Marks this task as current; onRefresh compares against this value to offer "go on".
            SharedPrefs.putLong("current_task_id",taskId);
            // Announces the patrol start by broadcast before navigating.
            context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_patrol"));
            Intent task2Main=new Intent(context,MainActivity.class);
            // With CLEAR_TOP, an existing MainActivity in the task is brought forward and
            // activities above it, including this screen, are finished.
            task2Main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(task2Main);
        }
    }
}
