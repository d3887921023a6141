/*
 * Shows one patrol task fetched from the server and lets a dispatch-role user edit it. The edit
 * covers the path or free sites, day, time window, assigned member, the in-order and location
 * flags, the remark and the photos; the user can also delete the task. The screen opens read-only;
 * a first tap on the commit view switches to edit mode and a second tap submits. Shared fields
 * hold the edited state between pickers, dialogs and submit: path or sites, selectedDate with
 * startMinute/endMinute, member and photos. On submit, photos are uploaded, the task is updated
 * and a sync is tried; if the sync throws, the task is written to the local DAOs instead.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.store.SitePatrolDao;
import com.dalbevik.patrol.store.TaskDao;
import com.dalbevik.patrol.store.TaskListDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.path.PathSitePickActivity;
import com.dalbevik.patrol.ui.site.SiteSortActivity;
import com.dalbevik.patrol.ui.user.MemberPickActivity;
import com.dalbevik.patrol.widget.TaskDatePickDialog;
import com.dalbevik.patrol.widget.TaskTimePickDialog;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import photo.picker.listener.PhotoActionListener;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;

/**
 * Acts as its own click, refresh and photo-action listener. Child pickers report back through
 * onActivityResult using request codes 1 (path or sites), 2 (member) and 3 (photos).
 */
public class TaskEditActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,PhotoActionListener {
    /**
     * Stays 0 when the starting intent carries no "task_id" extra, because that extra is read with
     * the current value as its default.
     */
    long taskId;
    private RefreshView refreshView;
    private TextView commitView;
    private TextView statusView;
    private TextView nameView;
    private TextView periodView;
    private EditText remarkEdit;
    private TextView timeView;
    private TextView locationText;
    private TextView orderText;
    private View periodLayout;
    private View timeLayout;
    private View memberLayout;
    private View deleteView;
    private View orderLayout;
    private CheckBox orderSwitch;
    private View locationLayout;
    private CheckBox locationSwitch;
    private RecyclerView photoList;

    /**
     * A null path means the user picked individual sites, which are then held in sites. A non-null
     * path is sent by its id.
     */
    private PathInfo path;
    /**
     * Filled only from a site-only pick in onActivityResult. onRefresh and picking a path clear
     * it, so submit sends site ids just when path is null.
     */
    private ArrayList<SiteInfo> sites = new ArrayList<>();
    private ArrayList<SiteFile> photos = new ArrayList<>();

    private TaskPhotoAdapter photoAdapter;
    /**
     * After onRefresh this holds the task day's local midnight in epoch seconds. submit adds
     * startMinute * 60 and endMinute * 60 to it to rebuild the stamps.
     */
    private long selectedDate;
    private MemberInfo member = null;
    /**
     * Minutes after midnight; 0 is also read as unset by the time-row click handler.
     */
    private int startMinute = 0;
    /**
     * Defaults to 1439, which the "%02d:%02d" formatting shows as 23:59, so the default window
     * spans the whole day.
     */
    private int endMinute = 24 * 60 - 1;

    private TaskDatePickDialog datePickDialog;
    /**
     * Starts false, so every control opens read-only until the dispatch user taps commit.
     */
    private boolean editMode = false;

    /**
     * Builds the views, reads the task id and sets up a single-day date dialog. It creates the
     * photo adapter over the shared photos list, applies the read-only state and starts the first
     * load through the refresh view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_edit);
        initViews();
        taskId = getIntent().getLongExtra("task_id", taskId);
        datePickDialog = new TaskDatePickDialog(context);
        datePickDialog.setWeekPickVisible(false);
        datePickDialog.setMultiDayPickEnable(false);
        // An empty selection shows a toast and returns false. Otherwise the first selected day
        // becomes selectedDate and the period label is reformatted. Multi-day picking is disabled
        // just above, so only the first entry is read.
        datePickDialog.setPositiveListener(dialog -> {
            ArrayList<DayInfo> select = dialog.getSelects();
            if (select.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.select_inspection_date));
                return false;
            } else {
                selectedDate = select.get(0).date;
                periodView.setText(DateUtils2.formatTime2(selectedDate, "yyyy-MM-dd"));
                return true;
            }
        });
        // The adapter is built on the same photos list that onActivityResult appends to, which is
        // why notifyDataSetChanged there is enough to show new picks.
        photoAdapter = new TaskPhotoAdapter(context, photos, editMode);
        photoAdapter.setOnPhotoActionListener(this);
        photoList.setAdapter(photoAdapter);
        // Must run after photoAdapter exists, because setEditMode calls setShowAddButton on it.
        setEditMode(editMode);

        refreshView.onRefresh();
    }

    /**
     * Results with null data, such as a picker left without a result, are dropped before any
     * request code is checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (requestCode == 1) {
            // The path/site picker returns either a whole path under "info" or a list of sites
            // under "infos". A missing or empty list keeps the previous selection and only shows a
            // toast.
            path = (PathInfo) data.getSerializableExtra("info");
            if (path == null) {
                ArrayList<SiteInfo> infos = (ArrayList<SiteInfo>) data.getSerializableExtra("infos");
                if (infos == null || infos.isEmpty()) {
                    ToastUtils.showToast(context.getString(R.string.no_path_selected));
                    return;
                } else {
                    // Joins the site names with commas, for example sites A, B and C give "A,B,C"
                    // after the point prefix.
                    StringBuilder stringBuilder = new StringBuilder(infos.get(0).name);
                    for (int i = 1; i < infos.size(); i++) {
                        stringBuilder.append(",");
                        stringBuilder.append(infos.get(i).name);
                    }
                    nameView.setText(context.getString(R.string.point_brackets) + stringBuilder.toString());
                }
                sites.clear();
                sites.addAll(infos);
            } else {
                nameView.setText(context.getString(R.string.path_brackets) + path.name);
                sites.clear();
            }
            // Choosing a new target resets the start to ten minutes from now. At 14:35 it becomes
            // 875, shown as 14:45. At 23:55 the value is 1445, which exceeds endMinute 1439 when
            // the end is still the default, so it falls back to 0.
            Calendar calendar = Calendar.getInstance();
            startMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) + 10;
            if (startMinute > endMinute) {
                startMinute = 0;
            }
            timeView.setText(String.format("%02d:%02d - %02d:%02d",
                    startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60));

        } else if (requestCode == 2) {
            // The member picker is opened with isSingle, so just the first returned member is
            // kept. An empty result leaves the current member unchanged.
            ArrayList<MemberInfo> infos = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
            if (infos.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.not_selecte_repairman));
            } else {
                member = infos.get(0);
            }
        } else if (requestCode == 3) {
            // Each picked image path becomes a SiteFile with status 1. The contains check skips
            // any entry equal to one already in photos, so a repeated pick adds nothing.
            ArrayList<PhotoInfo> more = (ArrayList<PhotoInfo>) data.getSerializableExtra(
                    "key_selected");
            if (more != null) {
                for (PhotoInfo photoInfo : more) {
                    SiteFile photo = new SiteFile();
                    photo.status = 1;
                    photo.path = photoInfo.path;
                    if (!photos.contains(photo)) {
                        photos.add(photo);
                    }
                }
                photoAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * In edit mode, back asks for confirmation and finishes on confirm, discarding the unsaved
     * edits. In read-only mode it behaves as a normal back press.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            CustomDialog customDialog = new CustomDialog(context);
            customDialog.setTitleText(context.getString(R.string.tips));
            customDialog.setContent(context.getString(R.string.confirm_leave));
            customDialog.setConfirmListener(() -> {
                finish();
                return true;
            });
            customDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks the filter reports as repeated for the same view are ignored, so a double tap
        // cannot open two pickers or submit twice.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_top_back:
                onBackPressed();
                break;
            // The name and member rows are never disabled in setEditMode, so these branches check
            // editMode themselves. In edit mode the picker is seeded with the current selection:
            // free sites, a temporary path's sites, or the path itself. The read-only branch reads
            // path.sites and so needs a loaded path.
            case R.id.ll_name:
                if (editMode) {
                    MobclickAgent.onEvent(context, "aim_task");
                    Intent intent = new Intent(context, PathSitePickActivity.class);
                    if (this.path == null) {
                        intent.putExtra("infos", this.sites);
                    } else if (this.path.temporary == 1) {
                        intent.putExtra("infos", path.sites);
                    } else {
                        intent.putExtra("info", path);
                    }
                    startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(context, SiteSortActivity.class);
                    intent.putExtra("infos", this.path.sites);
                    intent.putExtra("canSort", false);
                    startActivity(intent);
                }
                break;
            case R.id.ll_period:
                // Seeds the dialog with the current selectedDate wrapped as one DayInfo, so it
                // opens on the task's day.
                ArrayList<DayInfo> logBeans = new ArrayList<>();
                DayInfo logBean = new DayInfo();
                logBean.date = selectedDate;
                logBeans.add(logBean);
                datePickDialog.setDayPick();
                datePickDialog.setSelects(logBeans);
                datePickDialog.show();
                break;
            case R.id.ll_time:
                Calendar calendar = Calendar.getInstance();
                int hourMinute = calendar.get(Calendar.HOUR_OF_DAY);
                int dayMinute = calendar.get(Calendar.MINUTE);
                // A start of 0, including a task that really starts at midnight, is treated as
                // unset and replaced by now plus ten minutes. The same overflow fallback to 0 as
                // in onActivityResult follows.
                if (startMinute == 0) {
                    startMinute = hourMinute * 60 + dayMinute + 10;
                }
                if (startMinute > endMinute) {
                    startMinute = 0;
                }
                TaskTimePickDialog dialog = new TaskTimePickDialog(context);
                dialog.setDate(startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60);
                // The fields are overwritten before the check. On start >= end the toast shows and
                // the dialog is not dismissed, so the user can correct the range. On success, for
                // example 9:30 to 17:00, the fields become 570 and 1020.
                dialog.setPositiveListener((dialog1, which) -> {
                    startMinute = dialog1.getHourStart() * 60 + dialog1.getMinuteStart();
                    endMinute = dialog1.getHourEnd() * 60 + dialog1.getMinuteEnd();
                    if (startMinute >= endMinute) {
                        ToastUtils.showToast(context.getString(R.string.toast_time_early));
                        return;
                    }
                    dialog1.dismiss();
                    timeView.setText(String.format("%02d:%02d - %02d:%02d",
                            startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60));
                });
                dialog.show();
                break;
            // The current member, if any, is passed as the preselection. Edit mode opens a single,
            // mandatory member picker that reports back with code 2; read-only mode just shows the
            // member.
            case R.id.ll_member:
                Intent intent = new Intent();
                if (member != null) {
                    ArrayList<MemberInfo> infos = new ArrayList<>();
                    infos.add(member);
                    intent.putExtra("infos", infos);
                }
                if (editMode) {
                    intent.setClass(context, MemberPickActivity.class);
                    intent.putExtra("mustPick", true);
                    intent.putExtra("isSingle", true);
                    startActivityForResult(intent, 2);
                } else {
                    intent.setClass(context, TaskMemberActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.iv_delete:
                CustomDialog customDialog = new CustomDialog(context);
                customDialog.setTitleText(context.getString(R.string.tips));
                customDialog.setContent(context.getString(R.string.confirm_delete));
                customDialog.setConfirmListener(() -> {
                    loadingDialog.showMessage(context.getString(R.string.deleting));
                    // TaskEditDeleteCallback receives the delete result together with the loading
                    // dialog shown just before. The call is bound to this activity's lifecycle.
                    PatrolApiClient.getInstance().deleteTask(taskId).compose(this.bindLifecycle()).subscribe(new TaskEditDeleteCallback(this, loadingDialog));
                    return true;
                });
                customDialog.show();
                break;
            // Users without the dispatch role get a toast. For others the first tap enters edit
            // mode and the second calls submit.
            case R.id.tv_top_commit:
                if (!PatrolUtils.isDispatchRole()) {
                    ToastUtils.showToast(context.getString(R.string.no_permission_modify));
                    break;
                }
                if (editMode) {
                    submit();
                } else {
                    setEditMode(true);
                }
                break;
        }
    }

    /**
     * Loads the task detail and copies it into the shared fields and views. A failed load shows
     * the error message on the refresh view.
     */
    @Override
    public void onRefresh() {
        PatrolApiClient.getInstance().getTaskDetail(taskId).compose(this.bindLifecycle()).subscribe(new BaseSubscriber<HttpResult<TaskInfo>>() {
            @Override
            public void onNext(HttpResult<TaskInfo> httpResult) {
                refreshView.hide();
                TaskInfo taskInfo = httpResult.data;
                // The loaded path replaces any earlier selection and sites is cleared, so a fresh
                // edit starts from the server's path.
                path = taskInfo.path;
                sites.clear();
                // A temporary value of 0 labels the task with the path name. Otherwise the path's
                // site names are joined with commas, without a leading comma.
                if (path.temporary == 0) {
                    nameView.setText(context.getString(R.string.path_brackets) + path.name);
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (SiteInfo site : path.sites) {
                        if (stringBuilder.length() == 0) {
                            stringBuilder.append(site.name);
                        } else {
                            stringBuilder.append(",");
                            stringBuilder.append(site.name);
                        }
                    }
                    nameView.setText(context.getString(R.string.point_brackets) + stringBuilder.toString());
                }

                // Splits the start stamp, given in seconds, into a local midnight and minute
                // offsets. A start at 09:30 and an end at 17:00 give startMinute 570 and endMinute
                // 1020. Milliseconds are not cleared, but stamp * 1000 has none.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(taskInfo.prescribed_start_stamp * 1000L);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                selectedDate = calendar.getTimeInMillis() / 1000;
                startMinute = (int) ((taskInfo.prescribed_start_stamp - selectedDate) / 60);
                endMinute = (int) ((taskInfo.prescribed_end_stamp - selectedDate) / 60);
                periodView.setText(DateUtils2.formatTime2(selectedDate, "yyyy-MM-dd"));
                timeView.setText(String.format("%02d:%02d - %02d:%02d",
                        startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60));
                member = taskInfo.patrol_member;
                orderSwitch.setChecked(taskInfo.in_order == 1);
                locationSwitch.setChecked(taskInfo.position == 1);

                // An empty remark is left blank in edit mode and shown as the no-remarks text in
                // read-only mode. setEditMode swaps that text back when the mode changes.
                if (TextUtils.isEmpty(taskInfo.remark)) {
                    if (editMode) {
                        remarkEdit.setText("");
                    } else {
                        remarkEdit.setText(context.getString(R.string.no_remarks));
                    }
                } else {
                    remarkEdit.setText(taskInfo.remark);
                }

                // The list is only made visible here. Hiding it when it is empty is left to
                // setEditMode.
                photoAdapter.setPhotos(taskInfo.photoFiles);
                if (photoAdapter.getItemCount() > 0) {
                    photoList.setVisibility(View.VISIBLE);
                }
                // The commit view stays hidden unless the task has not started, no local patrol
                // records exist and the user has the dispatch role.
                commitView.setVisibility(View.GONE);
                // Local patrol records take precedence over the server's process value. A stored
                // process of 1 counts as finished once its end stamp is before the current time in
                // seconds, and any other stored process counts as finished too.
                if (SitePatrolDao.hasPatrolRecords(taskId)) {
                    TaskInfo dbTask = TaskDao.getTaskWithStatus(taskId);
                    if (dbTask.process == 1) {
                        if (dbTask.prescribed_end_stamp < System.currentTimeMillis() / 1000) {
                            statusView.setText(context.getString(R.string.have_finished));
                        } else {
                            statusView.setText(context.getString(R.string.processing_));
                        }
                    } else {
                        statusView.setText(context.getString(R.string.have_finished));
                    }
                } else {
                    // Without local records, the server's process decides the label: 0 is not
                    // started, 1 is processing, and any other value is finished.
                    if (taskInfo.process == 0) {
                        statusView.setText(context.getString(R.string.not_start));
                        if (PatrolUtils.isDispatchRole())
                            commitView.setVisibility(View.VISIBLE);
                    } else if (taskInfo.process == 1) {
                        statusView.setText(context.getString(R.string.processing_));
                    } else {
                        statusView.setText(context.getString(R.string.have_finished));
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
            }
        });
    }

    /**
     * Validates, builds the update payload, uploads photos and updates the task, then syncs and
     * finishes on success. Each failed check shows a toast and returns before any request.
     */
    private void submit() {
        if (this.path == null && this.sites.isEmpty()) {
            ToastUtils.showToast(context.getString(R.string.hint_select_path_point));
            return;
        }
        // Rejects a start already in the past, in seconds. For example, a 570-minute start counts
        // as past once the current epoch second exceeds selectedDate + 34200.
        if (selectedDate + startMinute * 60 < System.currentTimeMillis() / 1000) {
            ToastUtils.showToast(context.getString(R.string.time_has_passed));
            return;
        }
        if (startMinute >= endMinute) {
            ToastUtils.showToast(context.getString(R.string.toast_time_early));
            return;
        }
        if (member == null) {
            ToastUtils.showToast(context.getString(R.string.select_repaireman));
            return;
        }
        // The payload carries either path_id with an empty site_ids array, or path_id 0 with the
        // chosen site ids.
        SafeJsonObject json = SafeJsonObject.create();
        json.putLong("task_id", taskId);

        JSONArray sitesIds = new JSONArray();
        if (this.path == null) {
            for (SiteInfo site : sites) {
                sitesIds.put(site.id);
            }
            json.putInt("path_id", 0);
        } else {
            json.putLong("path_id", path.id);
        }
        json.putObject("site_ids", sitesIds);

        // Both stamps are rebuilt from the midnight value plus minutes, so endMinute 1020 adds
        // 61200 seconds.
        json.putLong("prescribed_start_stamp", selectedDate + startMinute * 60);
        json.putLong("prescribed_end_stamp", selectedDate + endMinute * 60);

        json.putLong("patrol_member_id", member.id);

        json.putInt("in_order", orderSwitch.isChecked() ? 1 : 0);
        json.putInt("position", locationSwitch.isChecked() ? 1 : 0);

        json.putObject("remark", remarkEdit.getText().toString().trim());

        loadingDialog.showMessage(context.getString(R.string.submitting));

        // Chain order: the schedulers are applied first, then the flatMap uploads the photos and
        // calls updateTask. Next the sync runs on an io thread, and the result is delivered back
        // on the main thread. ErrorToastSubscriber receives the loading dialog for the error path.
        io.reactivex.Observable<SafeJsonObject> uploadObserver = io.reactivex.Observable.just(json);
        uploadObserver.compose(PatrolRepository.applySchedulers()).compose(this.bindLifecycle())
                .flatMap((Function) ((Function<SafeJsonObject, ObservableSource>) json100 -> {
                    // Runs inside the flatMap, so the upload happens before updateTask is
                    // requested.
                    PatrolUtils.uploadSiteFiles(photos, new ArrayList<SiteFile>(), new ArrayList<SiteFile>(), new ArrayList<SiteFile>(), "", loadingDialog);
                    // Only photos whose url is non-empty after the upload call go into the
                    // payload's photos array.
                    JSONArray photoArray = new JSONArray();
                    json100.putObject("photos", photoArray);
                    for (SiteFile photo : photos) {
                        if (!TextUtils.isEmpty(photo.url)) {
                            photoArray.put(photo.url);
                        }
                    }
                    return PatrolApiClient.getInstance().updateTask(json100).compose(this.bindLifecycle());
                }))
                .compose(this.bindLifecycle())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnNext((Consumer<HttpResult>) result -> {
                    // A thrown sync error is caught here and does not reach the subscriber, so the
                    // success toast and finish still follow.
                    try {
                        PatrolApiClient.getInstance().syncTask(SharedPrefs.getLong("user_org_id"), this.taskId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Sync failed: update the locally stored task instead
                        TaskInfo taskInfo = TaskDao.getTask(this.taskId);
                        // With no locally stored copy there is nothing to patch, and the fallback
                        // stops.
                        if (taskInfo == null) {
                            return;
                        }
                        taskInfo.prescribed_start_stamp = this.selectedDate + this.startMinute * 60;
                        taskInfo.prescribed_end_stamp = this.selectedDate + this.endMinute * 60;
                        taskInfo.in_order = orderSwitch.isChecked() ? 1 : 0;
                        taskInfo.position = locationSwitch.isChecked() ? 1 : 0;
                        taskInfo.remark = remarkEdit.getText().toString().trim();
                        // The edited task is reset to not started, with its abnormal and omissive
                        // counters cleared.
                        taskInfo.process = 0;
                        taskInfo.patrol_member_id = member.id;
                        taskInfo.patrol_member = this.member;
                        taskInfo.abnormal = 0;
                        taskInfo.omissive = 0;
                        long orgId = SharedPrefs.getLong("user_org_id");
                        // With free sites the first site's name is used and the local task is
                        // deleted. A temporary path is saved under its first site's name. A named
                        // path is saved when its id matches the stored path_id and deleted when it
                        // differs. The task list entry is saved in every case.
                        if (path == null) {
                            taskInfo.name = sites.get(0).name;
                            TaskDao.deleteTask(taskId);
                        } else if (path.temporary == 1) {
                            taskInfo.name = path.sites.get(0).name;
                            TaskDao.saveTask(orgId, taskInfo);
                        } else {
                            taskInfo.name = path.name;
                            if (path.id != taskInfo.path_id) {
                                TaskDao.deleteTask(taskId);
                            } else {
                                TaskDao.saveTask(orgId, taskInfo);
                            }
                        }
                        TaskListDao.saveTaskList(orgId, taskInfo);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                    // Shows the success toast, broadcasts the task alarm refresh action and closes
                    // the screen.
                    @Override
                    public void onNext(HttpResult<String> httpResult) {
                        ToastUtils.showToast(context.getString(R.string.modify_success));
                        context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_alarm_refresh"));
                        finish();
                    }
                });
    }

    /**
     * Looks up and caches every view and wires the click handlers. The order and location rows
     * toggle their checkboxes, and each checkbox mirrors its state as yes/no text for read-only
     * mode.
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);

        TextView titleView = ((TextView) findCachedView(R.id.tv_top_title));
        titleView.setText(context.getString(R.string.task));

        commitView = (TextView) findCachedView(R.id.tv_top_commit);
        commitView.setOnClickListener(this);
        commitView.setVisibility(View.GONE);

        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        statusView = (TextView) findCachedView(R.id.tv_status);

        nameView = (TextView) findCachedView(R.id.tv_name);
        periodView = (TextView) findCachedView(R.id.tv_period);
        timeView = (TextView) findCachedView(R.id.tv_time);
        remarkEdit = (EditText) findCachedView(R.id.et_remark);
        photoList = (RecyclerView) findCachedView(R.id.rv_photo);
        // Photos are laid out four per row, with nested scrolling off so the grid scrolls with the
        // page.
        photoList.setLayoutManager(new GridLayoutManager(context, 4));
        photoList.addItemDecoration(new RVDivider(context, R.color.transparent, 10.0F));
        photoList.setNestedScrollingEnabled(false);

        findCachedView(R.id.ll_name).setOnClickListener(this);

        periodLayout = findCachedView(R.id.ll_period);
        periodLayout.setOnClickListener(this);
        timeLayout = findCachedView(R.id.ll_time);
        timeLayout.setOnClickListener(this);
        memberLayout = findCachedView(R.id.ll_member);
        memberLayout.setOnClickListener(this);
        deleteView = findCachedView(R.id.iv_delete);
        deleteView.setOnClickListener(this);
        orderLayout = findCachedView(R.id.ll_order);
        orderLayout.setOnClickListener(v -> {
            orderSwitch.setChecked(!orderSwitch.isChecked());
        });
        orderText = (TextView) findCachedView(R.id.tv_order);
        orderSwitch = (CheckBox) findCachedView(R.id.switch_order);
        orderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            orderText.setText(isChecked ? R.string.yes : R.string.no);
        });
        locationLayout = findCachedView(R.id.ll_location);
        locationLayout.setOnClickListener(v -> {
            locationSwitch.setChecked(!locationSwitch.isChecked());
        });
        locationText = (TextView) findCachedView(R.id.tv_location);
        locationSwitch = (CheckBox) findCachedView(R.id.switch_location);
        locationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            locationText.setText(isChecked ? R.string.yes : R.string.no);
        });
    }

    /**
     * Switches every control between edit and read-only states. Disabled rows receive no clicks,
     * which keeps the period, time, order and location rows inert in read-only mode.
     */
    private void setEditMode(boolean editable) {
        this.editMode = editable;
        periodLayout.setEnabled(editable);
        timeLayout.setEnabled(editable);
        orderLayout.setEnabled(editable);
        locationLayout.setEnabled(editable);

        remarkEdit.setEnabled(editable);
        photoAdapter.setShowAddButton(editable);
        // Read before any change, so the no-remarks text can be detected and cleared on entering
        // edit mode, or restored on leaving it when the remark is blank.
        String remark = remarkEdit.getText().toString().trim();
        if (editable) {
            commitView.setText(context.getString(R.string.complement));

            deleteView.setVisibility(View.VISIBLE);

            orderSwitch.setVisibility(View.VISIBLE);
            orderText.setVisibility(View.GONE);
            locationSwitch.setVisibility(View.VISIBLE);
            locationText.setVisibility(View.GONE);

            if (context.getString(R.string.no_remarks).equals(remark)) {
                remarkEdit.setText("");
            }

            // In edit mode the grid stays visible even when empty, so the add button the adapter
            // shows can be reached.
            photoList.setVisibility(View.VISIBLE);

            periodView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_gray, 0);
            timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_gray, 0);
        } else {
            commitView.setText(context.getString(R.string.modify));

            deleteView.setVisibility(View.INVISIBLE);

            orderSwitch.setVisibility(View.GONE);
            orderText.setVisibility(View.VISIBLE);
            locationSwitch.setVisibility(View.GONE);
            locationText.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(remark)) {
                remarkEdit.setText(context.getString(R.string.no_remarks));
            }
            if (photoAdapter.getItemCount() == 0) {
                photoList.setVisibility(View.GONE);
            } else {
                photoList.setVisibility(View.VISIBLE);
            }
            periodView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * type and position are not read: any photo action opens the picker for the slots that remain.
     * With a limit of 9 and 4 photos, key_max_count is 5. A full list shows a toast instead.
     */
    @Override
    public void onPhotoAction(int type, int position) {
        int totalCount = PatrolUtils.getMaxThumbCount();
        if (photos.size() >= totalCount) {
            ToastUtils.showToast(String.format(context.getString(R.string.added_picture_at_most), totalCount));
            return;
        }
        Intent intent = new Intent(context, PhotoPickActivity.class);
        intent.putExtra("key_max_count", totalCount - photos.size());
        startActivityForResult(intent, 3);
    }
}
