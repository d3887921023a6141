/*
 * Shows one temporary patrol task loaded from the server and, for dispatch-role users, lets it
 * switch into an edit mode where date, time window, assignee, address, location requirement,
 * remark and photos can be changed, then submitted or the task deleted. onCreate binds views and
 * the date dialog, then starts onRefresh, which fills the shared fields (dateStamp, startMinute,
 * endMinute, member, longitude, latitude) that the click handlers and submitChanges later read.
 * Picker results come back through onActivityResult under request codes 1 (map), 2 (member) and 3
 * (photos). setEditable flips the whole screen between its read-only and editing layouts.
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.store.SitePatrolDao;
import com.dalbevik.patrol.store.TaskDao;
import com.dalbevik.patrol.store.TaskListDao;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.LocationShowActivity;
import com.dalbevik.patrol.ui.site.SiteLocationActivity;
import com.dalbevik.patrol.ui.user.MemberPickActivity;
import com.dalbevik.patrol.widget.TaskDatePickDialog;
import com.dalbevik.patrol.widget.TaskTimePickDialog;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import photo.picker.listener.PhotoActionListener;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;

public class TaskTempEditActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, PhotoActionListener {

    /**
     * Read from the "task_id" extra in onCreate; the field itself is the default, so it stays 0
     * when the extra is missing.
     */
    long taskId;

    private TextView commitText;
    private TextView statusText;
    private RefreshView refreshView;

    private View deleteLayout;
    private View periodLayout;
    private TextView periodText;
    private View timeLayout;
    private TextView timeText;
    private View memberLayout;
    private View locationLayout;
    private TextView locationText;
    private CheckBox locationSwitch;
    private View addressSrcLayout;
    private TextView addressSrcText;
    private View addressEditLayout;
    private RadioButton manualAddressRadio;
    private RadioButton mapAddressRadio;
    private EditText manualAddressEdit;
    private TextView mapAddressText;
    private EditText remarkEdit;
    private RecyclerView photoRecycler;

    /**
     * The single assigned member; null until onRefresh or the picker sets it, and submitChanges
     * refuses to submit while it is null.
     */
    private MemberInfo member = null;
    /**
     * The task window as minutes after midnight of dateStamp; the defaults cover the whole day, 0
     * to 1439 (23:59).
     */
    private int startMinute = 0;
    private int endMinute = 24 * 60 - 1;
    /**
     * Midnight of the task date in epoch seconds, not milliseconds; submitted stamps are dateStamp
     * + minutes * 60.
     */
    private long dateStamp;
    private TaskDatePickDialog datePickDialog;
    /**
     * Starts false, so the screen opens read-only; only setEditable changes it, and back, member
     * and commit handling branch on it.
     */
    private boolean editable = false;

    /**
     * 照片相关
     */
    private TaskPhotoAdapter photoAdapter;
    /**
     * Holds both loaded and newly picked photos; onPhotoAction caps its size and submitChanges sends
     * the url of every entry that has one.
     */
    private ArrayList<SiteFile> photoFiles = new ArrayList<>();


    /**
     * 经纬度相关
     */
    private double longitude;
    /**
     * Both coordinates at 0 mean no map location: onRefresh then picks the manual address mode and
     * the address row ignores taps.
     */
    private double latitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_temp_edit);

        // Views must be bound first, because the dialog listener, adapter setup and setEditable
        // below all write into them.
        initViews();

        taskId = getIntent().getLongExtra("task_id", taskId);

        datePickDialog = new TaskDatePickDialog(context);
        datePickDialog.setWeekPickVisible(false);
        datePickDialog.setMultiDayPickEnable(false);
        // Only the first selection is used, since multi-day picking is turned off above; an empty
        // selection shows a toast and returns false instead of updating the date.
        datePickDialog.setPositiveListener(taskDatePickDialog -> {
            ArrayList<DayInfo> selects = taskDatePickDialog.getSelects();
            if (selects.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.select_inspection_date));
                return false;
            }
            dateStamp = selects.get(0).date;
            periodText.setText(DateUtils2.formatTime2(dateStamp, "yyyy-MM-dd"));
            return true;
        });

        // The adapter must exist before setEditable, which calls setShowAddButton and getItemCount
        // on it.
        photoAdapter = new TaskPhotoAdapter(context, photoFiles, editable);
        photoAdapter.setOnPhotoActionListener(this);
        photoRecycler.setAdapter(photoAdapter);

        setEditable(editable);

        // Starts the first load through the refresh view, whose listener is this activity's
        // onRefresh.
        refreshView.onRefresh();
    }

    @Override
    public void onRefresh() {
        // Fetches the task, hides the refresh view and fills the form on success; on failure the
        // refresh view shows the error message.
        PatrolApiClient.getInstance().getTask(taskId).compose(
                bindLifecycle()).subscribe(new BaseSubscriber<HttpResult<TaskInfo>>() {
            @Override
            public void onNext(HttpResult<TaskInfo> taskInfoHttpResult) {
                refreshView.hide();

                TaskInfo info = taskInfoHttpResult.data;

                // Splits the start stamp into a date and minutes, e.g. a start at 09:30 local time
                // gives that day's midnight as dateStamp and startMinute = 34200 / 60 = 570, shown
                // as "09:30"; milliseconds are not cleared but the division by 1000 drops them.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(info.prescribed_start_stamp * 1000);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                dateStamp = calendar.getTimeInMillis() / 1000;
                startMinute = (int) ((info.prescribed_start_stamp - dateStamp) / 60);
                // Measured from the same midnight, so an end on the following day gives a value
                // above 1439 and an hour above 23 in the text.
                endMinute = (int) ((info.prescribed_end_stamp - dateStamp) / 60);

                periodText.setText(DateUtils2.formatTime2(dateStamp, "yyyy-MM-dd"));
                timeText.setText(String.format("%02d:%02d - %02d:%02d",
                        startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60));

                member = info.patrol_member;

                addressSrcText.setText(info.address);
                // Zero coordinates mean the address was typed by hand, so it goes into the edit
                // field; otherwise it is shown as the map-picked address.
                if (info.longitude == 0 && info.latitude == 0) {
                    manualAddressRadio.setChecked(true);
                    manualAddressEdit.setText(info.address);
                } else {
                    mapAddressRadio.setChecked(true);
                    mapAddressText.setText(info.address);
                }
                longitude = info.longitude;
                latitude = info.latitude;

                locationSwitch.setChecked(info.position == 1);
                // An empty remark is shown as the "no remarks" text only in read-only mode;
                // setEditable removes that text again when editing starts.
                if (TextUtils.isEmpty(info.remark)) {
                    if (editable) {
                        remarkEdit.setText("");
                    } else {
                        remarkEdit.setText(context.getString(R.string.no_remarks));
                    }
                } else {
                    remarkEdit.setText(info.remark);
                }

                // The recycler is only made visible here, never hidden; hiding an empty list is
                // left to setEditable.
                photoAdapter.setPhotos(info.photoFiles);
                if (photoAdapter.getItemCount() > 0) {
                    photoRecycler.setVisibility(View.VISIBLE);
                }

                // 巡检过的不允许删除计划
                if (SitePatrolDao.hasPatrolRecords(taskId)) {
                    // With patrol records present the commit button stays hidden, so neither
                    // editing nor deleting can be reached, and the status comes from the locally
                    // stored task rather than the server copy.
                    commitText.setVisibility(View.GONE);
                    // 任务是否已完成
                    info = TaskDao.getTaskWithStatus(taskId);
                    // process 1 counts as finished only once its end stamp in seconds has passed,
                    // otherwise as in progress; any other process value is shown as finished.
                    if (info.process == 1) {
                        if (info.prescribed_end_stamp < System.currentTimeMillis() / 1000) {
                            // 过期任务
                            statusText.setText(context.getString(R.string.have_finished));
                        } else {
                            // 进行中任务
                            statusText.setText(context.getString(R.string.processing_));
                        }
                    } else {
                        // 已完成
                        statusText.setText(context.getString(R.string.have_finished));
                    }
                } else {
                    // 调度角色才有编辑和删除权限
                    if (PatrolUtils.isDispatchRole()) {
                        commitText.setVisibility(View.VISIBLE);
                    } else {
                        commitText.setVisibility(View.GONE);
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


    @Override
    public void onClick(View v) {
        // Ignores a tap when RepeatCallFilter reports it as a repeat on the same view.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            onBackPressed();
        } else if (id == R.id.ll_period) {
            // Preselects the current date in the dialog as a one-item list.
            ArrayList<DayInfo> list = new ArrayList<>();
            DayInfo dayInfo = new DayInfo();
            dayInfo.date = dateStamp;
            list.add(dayInfo);
            datePickDialog.setDayPick();
            datePickDialog.setSelects(list);
            datePickDialog.show();
        } else if (id == R.id.ll_time) {
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // With no start set, the start defaults to ten minutes from now, e.g. 14:05 gives 14 *
            // 60 + 5 + 10 = 855; at 23:55 it would be 1445, past the default end of 1439, so the
            // next check resets it to 0.
            if (startMinute == 0) {
                startMinute = hour * 60 + minute + 10;
            }
            if (startMinute > endMinute) {
                startMinute = 0;
            }
            TaskTimePickDialog dialog = new TaskTimePickDialog(context);
            dialog.setDate(startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60);
            // The dialog is dismissed and the time text updated only when start is before end;
            // otherwise a toast is shown and the dialog stays.
            dialog.setPositiveListener((taskTimePickDialog, which) -> {
                startMinute = taskTimePickDialog.getHourStart() * 60 + taskTimePickDialog.getMinuteStart();
                endMinute = taskTimePickDialog.getHourEnd() * 60 + taskTimePickDialog.getMinuteEnd();
                if (startMinute >= endMinute) {
                    ToastUtils.showToast(context.getString(R.string.toast_time_early));
                    return;
                }
                taskTimePickDialog.dismiss();
                timeText.setText(String.format("%02d:%02d - %02d:%02d",
                        startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60));
            });
            dialog.show();
        } else if (id == R.id.ll_member) {
            // The current member goes out as a one-item "infos" list so either screen can show it.
            Intent intent = new Intent();
            if (member != null) {
                ArrayList<MemberInfo> list = new ArrayList<>();
                list.add(member);
                intent.putExtra("infos", list);
            }
            // Editing opens a single, mandatory member picker whose result returns under request
            // code 2; read-only mode only shows the member.
            if (editable) {
                intent.setClass(context, MemberPickActivity.class);
                intent.putExtra("mustPick", true);
                intent.putExtra("isSingle", true);
                startActivityForResult(intent, 2);
            } else {
                intent.setClass(context, TaskMemberActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.ll_address_src) {
            // Without map coordinates there is no point to show, so the tap does nothing.
            if (latitude == 0 && longitude == 0) {
                return;
            }
            LatLng latLng = new LatLng(latitude, longitude);
            Intent intent = new Intent(context, LocationShowActivity.class);
            intent.putExtra("location", latLng);
            intent.putExtra("address", mapAddressText.getText().toString().trim());
            startActivity(intent);
        } else if (id == R.id.tv_address) {
            // Location access goes through LocationPermissionHelper2 before the map picker can
            // open.
            LocationPermissionHelper2.requestLocationPermission(this);
        } else if (id == R.id.iv_delete) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setContent(context.getString(R.string.confirm_delete));
            // On confirm, shows the loading dialog and calls deleteTemporaryTask;
            // TaskTempEditDeleteCallback receives the result along with this activity and the
            // dialog.
            dialog.setRightButton(() -> {
                loadingDialog.showWithTitle(context.getString(R.string.deleting));
                PatrolApiClient.getInstance().deleteTemporaryTask(taskId).compose(bindLifecycle()).subscribe(new TaskTempEditDeleteCallback(this, loadingDialog));
                return true;
            });
            dialog.show();
        } else if (id == R.id.tv_top_commit) {
            // Non-dispatch users only get a toast; for others the first tap turns on edit mode and
            // the next tap submits.
            if (!PatrolUtils.isDispatchRole()) {
                ToastUtils.showToast(context.getString(R.string.no_permission_modify));
                return;
            }
            if (editable) {
                submitChanges();
            } else {
                setEditable(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker that returns no intent is ignored; resultCode is not checked.
        if (data == null) {
            return;
        }
        if (requestCode == 2) {
            // Member picker result: an empty list keeps the previous member and shows a toast.
            ArrayList<MemberInfo> infos = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
            if (infos.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.not_selecte_repairman));
            } else {
                member = infos.get(0);
            }
        } else if (requestCode == 3) {
            ArrayList<PhotoInfo> infos = (ArrayList<PhotoInfo>) data.getSerializableExtra("key_selected");
            if (infos != null) {
                for (PhotoInfo info : infos) {
                    // New photos get status 1 and only a local path; duplicates are skipped
                    // according to SiteFile's equals.
                    SiteFile photo = new SiteFile();
                    photo.status = 1;
                    photo.path = info.path;
                    if (!photoFiles.contains(photo)) {
                        photoFiles.add(photo);
                    }
                }
                photoAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 1) {
            // Map picker result: missing coordinate extras keep the previous values.
            mapAddressText.setText(data.getStringExtra("address"));
            longitude = data.getDoubleExtra("longitude", longitude);
            latitude = data.getDoubleExtra("latitude", latitude);
        }
    }

    private void submitChanges() {
        // 时间判断
        if (dateStamp + startMinute * 60 < System.currentTimeMillis() / 1000) {
            ToastUtils.showToast(context.getString(R.string.time_has_passed));
            return;
        }
        if (startMinute >= endMinute) {
            ToastUtils.showToast(context.getString(R.string.toast_time_early));
            return;
        }
        // 检验“指派任务人员”
        if (member == null) {
            ToastUtils.showToast(context.getString(R.string.select_repaireman));
            return;
        }
        SafeJsonObject body = SafeJsonObject.create();
        body.put("task_id", taskId);
        body.put("prescribed_start_stamp", dateStamp + startMinute * 60);
        body.put("prescribed_end_stamp", dateStamp + endMinute * 60);
        body.put("patrol_member_id", member.id);
        body.put("position", locationSwitch.isChecked() ? 1 : 0);
        body.put("remark", remarkEdit.getText().toString().trim());
        // 经纬度地址跟随所选的地址方式
        boolean manualAddress = manualAddressRadio.isChecked();
        // A manual address sends zero coordinates, which onRefresh later reads back as manual
        // mode.
        body.put("longitude", manualAddress ? 0.0 : longitude);
        body.put("latitude", manualAddress ? 0.0 : latitude);
        body.put("address", manualAddress ? manualAddressEdit.getText().toString().trim()
                : mapAddressText.getText().toString().trim());
        loadingDialog.showWithTitle(context.getString(R.string.submitting));
        // The body moves onto the schedulers from PatrolRepository; inside, photos are uploaded
        // synchronously first, then the form is posted with the uploaded urls.
        Observable.just(body).compose(PatrolRepository.applySchedulers()).compose(bindLifecycle()).flatMap((Function) ((Function<SafeJsonObject, ObservableSource>) body1 -> {
            // 先上传图片
            PatrolUtils.uploadSiteFiles(photoFiles, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), "", loadingDialog);
            // 上传表单： photos字段是JSONArray，手动创建
            JSONArray photoArray = new JSONArray();
            body1.put("photos", photoArray);
            // Only files that ended up with a url are listed; entries still without one are left
            // out of "photos".
            for (SiteFile file : photoFiles) {
                if (!TextUtils.isEmpty(file.url)) {
                    photoArray.put(file.url);
                }
            }
            return PatrolApiClient.getInstance().submitForm(body1).compose(bindLifecycle());
        })).compose(bindLifecycle()).observeOn(Schedulers.io()).doOnNext((Consumer<HttpResult>) result -> {
            // 同步到org版
            try {
                // If this org sync throws, the task cached in TaskDao is updated with the edited
                // values and saved to both the task list and task stores under the current org id;
                // the HTTP result itself is not inspected here.
                PatrolApiClient.getInstance().syncTaskToOrg(SharedPrefs.getLong("user_org_id"), taskId);
            } catch (Exception e) {
                e.printStackTrace();
                TaskInfo info = TaskDao.getTask(taskId);
                if (info == null) {
                    return;
                }
                info.prescribed_start_stamp = dateStamp + startMinute * 60;
                info.prescribed_end_stamp = dateStamp + endMinute * 60;
                info.position = locationSwitch.isChecked() ? 1 : 0;
                info.remark = remarkEdit.getText().toString().trim();
                info.process = 0;
                info.patrol_member_id = member.id;
                info.patrol_member = member;
                info.abnormal = 0;
                info.omissive = 0;

                // 经纬度地址
                if (manualAddressRadio.isChecked()) {
                    info.longitude = 0;
                    info.latitude = 0;
                    info.address = manualAddressEdit.getText().toString().trim();
                } else {
                    info.longitude = longitude;
                    info.latitude = latitude;
                    info.address = mapAddressText.getText().toString().trim();
                }

                // 存到本地
                long orgId = SharedPrefs.getLong("user_org_id");
                TaskListDao.saveTaskList(orgId, info);
                TaskDao.saveTask(orgId, info);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
            @Override
            public void onNext(HttpResult<String> result) {
                // On success: a toast, a broadcast so task alarms refresh, then the screen closes.
                ToastUtils.showToast(context.getString(R.string.modify_success));
                context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_alarm_refresh"));
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on so the location helper can go on to the picker or a denial hint.
        LocationPermissionHelper2.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Binds cached views and their listeners; the commit button starts hidden until onRefresh
     * decides by patrol records and role.
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView title = (TextView) findCachedView(R.id.tv_top_title);
        title.setText(context.getString(R.string.task));
        commitText = (TextView) findCachedView(R.id.tv_top_commit);
        commitText.setOnClickListener(this);
        commitText.setVisibility(View.GONE);

        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        statusText = (TextView) findCachedView(R.id.tv_status);
        deleteLayout = findCachedView(R.id.iv_delete);
        deleteLayout.setOnClickListener(this);
        periodLayout = findCachedView(R.id.ll_period);
        periodLayout.setOnClickListener(this);
        periodText = (TextView) findCachedView(R.id.tv_period);
        timeLayout = findCachedView(R.id.ll_time);
        timeLayout.setOnClickListener(this);
        timeText = (TextView) findCachedView(R.id.tv_time);
        memberLayout = findCachedView(R.id.ll_member);
        memberLayout.setOnClickListener(this);
        addressSrcLayout = findCachedView(R.id.ll_address_src);
        addressSrcLayout.setOnClickListener(this);
        addressSrcText = (TextView) findCachedView(R.id.tv_address_src);
        addressEditLayout = findCachedView(R.id.ll_address_edit);
        manualAddressRadio = (RadioButton) findCachedView(R.id.rb_address_1);
        // Switches between the manual field and the map text; isPressed separates a real tap on
        // the map radio, which opens the map picker at once, from setChecked calls such as those
        // in onRefresh.
        manualAddressRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                manualAddressEdit.setVisibility(View.VISIBLE);
                mapAddressText.setVisibility(View.GONE);
            } else {
                manualAddressEdit.setVisibility(View.GONE);
                mapAddressText.setVisibility(View.VISIBLE);
                if (mapAddressRadio.isPressed()) {
                    onClick(mapAddressText);
                }
            }
        });
        mapAddressRadio = (RadioButton) findCachedView(R.id.rb_address_2);
        manualAddressEdit = (EditText) findCachedView(R.id.et_address);
        mapAddressText = (TextView) findCachedView(R.id.tv_address);
        mapAddressText.setVisibility(View.GONE);
        mapAddressText.setOnClickListener(this);
        remarkEdit = (EditText) findCachedView(R.id.et_remark);
        photoRecycler = (RecyclerView) findCachedView(R.id.rv_photo);
        photoRecycler.setLayoutManager(new GridLayoutManager(context, 4));
        photoRecycler.addItemDecoration(new RVDivider(context, R.color.transparent, 10.0F));
        photoRecycler.setNestedScrollingEnabled(false);
        locationLayout = findCachedView(R.id.ll_location);
        // The whole row toggles the checkbox, whose listener keeps the yes/no text shown in
        // read-only mode in step.
        locationLayout.setOnClickListener(v -> locationSwitch.setChecked(!locationSwitch.isChecked()));
        locationText = (TextView) findCachedView(R.id.tv_location);
        locationSwitch = (CheckBox) findCachedView(R.id.switch_location);
        locationSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                locationText.setText(isChecked ? context.getString(R.string.yes) : context.getString(R.string.no)));
    }

    void openLocationPicker() {
        Intent intent = new Intent(context, SiteLocationActivity.class);
        // The earlier point and address are preselected only when both coordinates are non-zero;
        // the result returns under request code 1.
        if (latitude != 0 && longitude != 0) {
            intent.putExtra("latLng", new LatLng(latitude, longitude));
            intent.putExtra("address", mapAddressText.getText().toString().trim());
        }
        startActivityForResult(intent, 1);
    }

    void showLocationPermissionTip() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    void showLocationPermissionHint() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    /**
     * Switches every input and visibility between modes; in read-only mode the delete button is
     * INVISIBLE rather than GONE, so it still takes up its space in the layout.
     */
    private void setEditable(boolean editable) {
        this.editable = editable;
        periodLayout.setEnabled(editable);
        timeLayout.setEnabled(editable);
        locationLayout.setEnabled(editable);
        remarkEdit.setEnabled(editable);
        photoAdapter.setShowAddButton(editable);
        String remark = remarkEdit.getText().toString().trim();
        if (editable) {
            commitText.setText(context.getString(R.string.complement));
            deleteLayout.setVisibility(View.VISIBLE);
            addressSrcLayout.setVisibility(View.GONE);
            addressEditLayout.setVisibility(View.VISIBLE);
            locationSwitch.setVisibility(View.VISIBLE);
            locationText.setVisibility(View.GONE);
            // Removes the read-only placeholder so it is not submitted as a real remark.
            if (context.getString(R.string.no_remarks).equals(remark)) {
                remarkEdit.setText("");
            }
            photoRecycler.setVisibility(View.VISIBLE);
            periodText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_gray, 0);
            timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_gray, 0);
        } else {
            commitText.setText(context.getString(R.string.modify));
            deleteLayout.setVisibility(View.INVISIBLE);
            addressSrcLayout.setVisibility(View.VISIBLE);
            addressEditLayout.setVisibility(View.GONE);
            locationSwitch.setVisibility(View.GONE);
            locationText.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(remark)) {
                remarkEdit.setText(context.getString(R.string.no_remarks));
            }
            // Read-only mode hides an empty photo grid; editing always shows it so the add button
            // can be reached.
            if (photoAdapter.getItemCount() == 0) {
                photoRecycler.setVisibility(View.GONE);
            } else {
                photoRecycler.setVisibility(View.VISIBLE);
            }
            periodText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // While editing, leaving needs confirmation, and finish() then drops any unsaved changes.
        if (editable) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setContent(context.getString(R.string.confirm_leave));
            dialog.setRightButton(() -> {
                finish();
                return true;
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    void requestLocationPermission(permissions.dispatcher.PermissionRequest onGranted) {
        // Shows the location permission request dialog and hands onGranted to it.
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.position), onGranted);
    }

    @Override
    public void onPhotoAction(int count, int must) {
        // Passes on the remaining allowance, e.g. a cap of 9 with 4 photos lets the picker choose
        // 5; at or over the cap only a toast is shown. The result returns under request code 3.
        int maxCount = PatrolUtils.getMaxThumbCount();
        if (photoFiles.size() >= maxCount) {
            ToastUtils.showToast(String.format(context.getString(R.string.added_picture_at_most), maxCount));
            return;
        }
        Intent intent = new Intent(context, PhotoPickActivity.class);
        intent.putExtra("key_max_count", maxCount - photoFiles.size());
        startActivityForResult(intent, 3);
    }
}
