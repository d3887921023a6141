/*
 * Collects a one-off patrol task and submits it to the server: the dates, a minute-of-day window,
 * the patrol members, a location mode with an address, a remark and photos. A date dialog and a
 * time dialog write straight into selectedDays and startMinute/endMinute. The member picker, photo
 * picker and location picker return through onActivityResult with request codes 2, 3 and 1.
 * Tapping the address goes through LocationPermissionHelper, which calls back into
 * openLocationPicker or the denial handlers. saveTask checks this state, builds a JSON body,
 * uploads the photos off the main thread, posts the task, then refreshes alarms and closes the
 * host activity. Every other method reads views that initView assigns.
 */
package com.dalbevik.patrol.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.BaseFragment;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.SiteLocationActivity;
import com.dalbevik.patrol.ui.user.MemberPickActivity;
import com.dalbevik.patrol.widget.TaskDatePickDialog;
import com.dalbevik.patrol.widget.TaskTimePickDialog;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;

import photo.picker.listener.PhotoActionListener;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import permissions.dispatcher.PermissionRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;

public class TaskAddTempFragment extends BaseFragment implements View.OnClickListener, PhotoActionListener {

    private TextView periodText;//周期
    private RecyclerView daysRecycler;//日期
    private BaseQuickAdapter<DayInfo, BaseViewHolder> daysAdapter;
    private TextView timeText;//时间

    private TextView memberCountText;//巡更组
    private CheckBox locationSwitch;//定位开关
    private RadioButton manualAddressRadio;//手动输入地址
    private EditText addressEdit;
    private TextView addressText;

    private EditText remarkEdit;//备注

    private RecyclerView photoRecycler;
    private TaskPhotoAdapter photoAdapter;

    private View periodLayout;

    /**
     * Each DayInfo.date is in seconds since the epoch (other code multiplies by 1000 before using
     * it as millis). The date dialog keeps the list sorted by ascending date.
     */
    private ArrayList<DayInfo> selectedDays = new ArrayList<>();
    private ArrayList<MemberInfo> selectedMembers = new ArrayList<>();
    /**
     * The same list instance is handed to photoAdapter in initView, so photos added here and
     * photos deleted in the adapter change one shared list.
     */
    private ArrayList<SiteFile> selectedPhotos = new ArrayList<>();
    /**
     * Minutes since midnight. In onClick, 0 means "not chosen yet" and is replaced by the current
     * time plus 10 minutes.
     */
    private int startMinute = 0;
    /**
     * Defaults to 1439, i.e. 23:59, the last minute of the day.
     */
    private int endMinute = 60 * 24 - 1;

    /**
     * A value of 0 means no point has been picked. openLocationPicker only passes a starting point
     * when both are non-zero.
     */
    private double longitude, latitude;

    private TaskDatePickDialog datePickDialog;

    /**
     * True only when no dates, members, remark text or photos are present. The time window and the
     * address are not considered.
     */
    public boolean isFormEmpty() {
        return selectedDays.isEmpty() &&
                selectedMembers.isEmpty() &&
                remarkEdit.length() == 0 &&
                selectedPhotos.isEmpty();
    }

    /**
     * Checks run in this order and stop at the first failure with a toast: at least one date, a
     * start time not already past for today, at least one member, then start before end. Only then
     * is the request sent.
     */
    public void saveTask() {
        if (selectedDays.isEmpty()) {
            ToastUtils.showToast(getString(R.string.select_inspection_date));
            return;
        }
        // 判断选择的日期包含今天的情况下, 时间是否过期
        Calendar calendar = Calendar.getInstance();
        // Truncates now to local midnight. todayInfo then holds today's date in seconds, the same
        // unit as the picked dates, so contains can match it.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        DayInfo todayInfo = new DayInfo();
        todayInfo.date = calendar.getTimeInMillis() / 1000L;
        // The start of today's window. For example, with startMinute 540 this is 09:00. If today
        // is selected and it is already 09:30, the task is rejected.
        calendar.add(Calendar.MINUTE, startMinute);
        if (selectedDays.contains(todayInfo) && calendar.getTimeInMillis() < System.currentTimeMillis()) {
            ToastUtils.showToast(getString(R.string.time_has_passed));
            return;
        }
        if (selectedMembers.isEmpty()) {
            ToastUtils.showToast(getString(R.string.toast_select_patrol_member));
            return;
        }

        SafeJsonObject params = SafeJsonObject.create();

        JSONArray daysArray = new JSONArray();
        for (DayInfo info : selectedDays) {
            daysArray.put(info.date);
        }
        // Dates are sent in seconds, in the sorted order kept by the date dialog.
        params.putValue("date_stamps", daysArray);

        // Rejects empty and reversed windows. For example, start 600 and end 600 both mean 10:00,
        // so the task is rejected.
        if (startMinute >= endMinute) {
            ToastUtils.showToast(context.getString(R.string.toast_time_early));
            return;
        }
        params.putInt("start_minute", startMinute);
        params.putInt("end_minute", endMinute);

        JSONArray membersArray = new JSONArray();
        for (MemberInfo info : selectedMembers) {
            membersArray.put(info.id);
        }
        params.putValue("patrol_member_ids", membersArray);

        params.putInt("position", locationSwitch.isChecked() ? 1 : 0);
        params.putValue("remark", remarkEdit.getText().toString().trim());
        // Manual mode sends the typed text with zero coordinates. Otherwise it sends the picked
        // address text and the coordinates returned by the location picker.
        if (manualAddressRadio.isChecked()) {
            params.putValue("address", addressEdit.getText().toString().trim());
            params.putInt("latitude", 0);
            params.putInt("longitude", 0);
        } else {
            params.putValue("address", addressText.getText().toString().trim());
            params.putDouble("latitude", latitude);
            params.putDouble("longitude", longitude);
        }

        loadingDialog.show();
        // The params object itself travels through the chain as body. The photos array is added to
        // it inside the mapping step, after the uploads, so it is not present before that point.
        io.reactivex.Observable.just(params)
                .compose(PatrolRepository.ioScheduler())
                .compose(bindLifecycleAll())
                .flatMap((Function<SafeJsonObject, ObservableSource<HttpResult<String>>>) body -> {
                    // Runs inside the mapping step on the IO scheduler before the URLs are read.
                    // Any photo whose url is still empty afterwards is left out of the request.
                    PatrolUtils.uploadFiles(selectedPhotos,
                            new ArrayList<>(),
                            new ArrayList<>(),
                            new ArrayList<>(),
                            "",
                            loadingDialog);

                    JSONArray fileArray = new JSONArray();
                    body.putValue("photos", fileArray);
                    for (SiteFile file : selectedPhotos) {
                        if (TextUtils.isEmpty(file.url)) {
                            continue;
                        }
                        fileArray.put(file.url);
                    }

                    return PatrolApiClient.getInstance().addTempTask(body)
                            .compose(bindLifecycleAll());
                })
                .compose(bindLifecycleAll())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        ToastUtils.showToast(getString(R.string.add_success));
                        MobclickAgent.onEvent(context, "add_temp_task");
                        MobclickAgent.onEvent(context, "task_release");
                        // Becomes true only if some selected day is today and the current user's
                        // member id, from SharedPrefs, is among the selected members. Only then is
                        // the alarm refresh broadcast sent.
                        boolean isToday = false;
                        outer:
                        for (DayInfo info : selectedDays) {
                            if (!DateUtils.isToday(info.date * 1000L)) {
                                continue;
                            }
                            for (MemberInfo memberInfo : selectedMembers) {
                                if (memberInfo.id == SharedPrefs.getLong("user_member_id")) {
                                    isToday = true;
                                    break outer;
                                }
                            }
                        }
                        if (isToday) {
                            // 发送广播给闹钟
                            context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_alarm_refresh"));
                        }
                        // getActivity returns null once the fragment is detached, so the finish
                        // call is guarded.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                });
    }

    /**
     * Request code 1 is handled in onActivityResult, which writes the address text and the
     * coordinates back.
     */
    void openLocationPicker() {
        Intent intent = new Intent(context, SiteLocationActivity.class);
        if ((latitude != 0 && longitude != 0)) {
            intent.putExtra("latLng", new LatLng(latitude, longitude));
            intent.putExtra("address", addressText.getText().toString().trim());
        }
        startActivityForResult(intent, 1);
    }

    void onLocationPermissionDenied(){
        PermissionDialogs.showPermissionDisabledDialog(context, getString(R.string.position));
    }

    void onLocationPermissionNeverAsk() {
        PermissionDialogs.showPermissionDisabledDialog(context, getString(R.string.position));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker that returns no data intent (for example, when cancelled) leaves all state
        // untouched, for every request code.
        if (data == null) {
            return;
        }

        if (requestCode == 2) { // 巡更组
            // The returned list replaces the field rather than merging into it. The label shows
            // the count, a separator and a suffix, or the default text when the list is empty.
            selectedMembers = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
            if (selectedMembers.isEmpty()) {
                memberCountText.setText(R.string.task_group);
            } else {
                memberCountText.setText(selectedMembers.size() +
                        getString(R.string.english_splite_blank_space) +
                        getString(R.string.times_ci));
            }
        } else if (requestCode == 3) { // 照片
            // Each picked photo becomes a SiteFile with status 1 and a local path. Entries that
            // selectedPhotos already contains are skipped, so picking the same image again does
            // not duplicate it.
            ArrayList<PhotoInfo> list = (ArrayList<PhotoInfo>) data.getSerializableExtra("key_selected");
            if (list != null) {
                for (PhotoInfo info : list) {
                    SiteFile file = new SiteFile();
                    file.status = 1;
                    file.path = info.path;
                    if (!selectedPhotos.contains(file)) {
                        selectedPhotos.add(file);
                    }
                }
                photoAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 1) {//地址
            addressText.setText(data.getStringExtra("address"));
            // The current value is the fallback, so a result without coordinates keeps the
            // previous point.
            longitude = data.getDoubleExtra("longitude", longitude);
            latitude = data.getDoubleExtra("latitude", latitude);
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps on the same view are dropped.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.ll_period) {
            datePickDialog.setDayPick();
            datePickDialog.setSelects(selectedDays);
            datePickDialog.show();
        } else if (id == R.id.ll_time) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Seeds the start with the current time plus 10 minutes. For example, 14:25 gives 865
            // (14:25) + 10 = 875, i.e. 14:35. After 23:49 the result exceeds endMinute 1439 and
            // falls back to 0.
            if (startMinute == 0) {
                startMinute = hour * 60 + minute + 10;
            }
            if (startMinute > endMinute) {
                startMinute = 0;
            }
            TaskTimePickDialog pickDialog = new TaskTimePickDialog(context);
            pickDialog.setDate(
                    startMinute/60,
                    startMinute%60,
                    endMinute/60,
                    endMinute%60
                    );
            pickDialog.setPositiveListener((picker, which) -> {
                // The fields are overwritten before validation. After an invalid pick the dialog
                // stays open, but the bad values stay stored, and saveTask rejects them again.
                startMinute = picker.getHourStart() * 60 + picker.getMinuteStart();
                endMinute = picker.getHourEnd() * 60 + picker.getMinuteEnd();
                if (startMinute >= endMinute) {
                    ToastUtils.showToast(getString(R.string.toast_time_early));
                    return;
                }
                picker.dismiss();
                timeText.setText(String.format("%02d:%02d - %02d:%02d",
                        startMinute/60,
                        startMinute%60,
                        endMinute/60,
                        endMinute%60));
            });
            pickDialog.show();
        } else if (id == R.id.ll_member) {
            Intent intent1 = new Intent(context, MemberPickActivity.class);
            intent1.putExtra("infos", selectedMembers);
            startActivityForResult(intent1, 2);
        } else if (id == R.id.tv_address) {
            // Opens the location picker directly or after a permission step. Either way the result
            // arrives in onActivityResult with code 1.
            LocationPermissionHelper.requestLocationPermission(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 30, the one used by LocationPermissionHelper, is acted on there.
        LocationPermissionHelper.handleLocationPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void initView() {

        periodText = findCachedView(R.id.tv_period);
        periodText.setText(R.string.single_task);

        daysRecycler = findCachedView(R.id.rv_days);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setAlignItems(2);
        layoutManager.setFlexWrap(1);
        daysRecycler.setLayoutManager(layoutManager);
        daysRecycler.setNestedScrollingEnabled(false);

        daysAdapter = new BaseQuickAdapter<DayInfo, BaseViewHolder>(R.layout.rv_item_days_weeks) {
            @Override
            protected void convert(BaseViewHolder helper, DayInfo item) {
                TextView textView = helper.getView(R.id.tv_date);
                textView.setText(DateUtils2.formatTime2(item.date, "yyyy-MM-dd"));
                ViewGroup.LayoutParams params = textView.getLayoutParams();
                params.width = ImageUtils.dpToPx(93);
                textView.setLayoutParams(params);
            }
        };
        daysRecycler.setAdapter(daysAdapter);

        // Touches on the date list are forwarded to periodLayout, so tapping a shown date also
        // opens the date dialog. periodLayout is assigned further down, before any touch can
        // arrive.
        daysRecycler.setOnTouchListener((v, event) -> {
            return periodLayout.onTouchEvent(event);
        });

        timeText = findCachedView(R.id.tv_time);
        memberCountText = findCachedView(R.id.tv_member_count);
        manualAddressRadio = findCachedView(R.id.rb_address_1);
        // Turning manual mode off shows the picked-address text and at once calls onClick on it,
        // starting the permission and location flow. The listener uses addressEdit, which is
        // assigned just below, before any check change can fire.
        manualAddressRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                addressEdit.setVisibility(View.VISIBLE);
                addressText.setVisibility(View.GONE);
            } else {
                addressEdit.setVisibility(View.GONE);
                addressText.setVisibility(View.VISIBLE);
                onClick(addressText);
            }
        });
        addressEdit = findCachedView(R.id.et_address);
        addressText = findCachedView(R.id.tv_address);
        // The picked-address text starts hidden, so the typed address field is what shows at
        // first.
        addressText.setVisibility(View.GONE);
        addressText.setOnClickListener(this);
        remarkEdit = findCachedView(R.id.et_remark);

        photoRecycler = findCachedView(R.id.rv_photo);
        photoRecycler.setLayoutManager(new GridLayoutManager(context, 4));
        photoRecycler.addItemDecoration(new RVDivider(context, R.color.transparent, 10.0F));
        photoRecycler.setNestedScrollingEnabled(false);

        periodLayout = findCachedView(R.id.ll_period);
        periodLayout.setOnClickListener(this);

        periodLayout.setOnClickListener(this);
        findCachedView(R.id.ll_time).setOnClickListener(this);
        findCachedView(R.id.ll_member).setOnClickListener(this);

        locationSwitch = findCachedView(R.id.switch_location);

        datePickDialog = new TaskDatePickDialog(context);
        datePickDialog.setWeekPickVisible(false);
        // Replaces the days with the dialog's selection and sorts them by date. It returns false
        // when nothing is selected and true otherwise. Each accepted selection also resets the
        // start to now plus 10 minutes (0 if that passes 23:59) and refreshes the time label.
        datePickDialog.setPositiveListener(picker -> {
            if (picker.isDayPick()) {
                selectedDays.clear();
                selectedDays.addAll(picker.getSelects());
                Collections.sort(selectedDays, (o1, o2) -> {
                    return Long.compare(o1.date, o2.date);
                });
                if (selectedDays.isEmpty()) {
                    ToastUtils.showToast(getString(R.string.select_inspection_date));
                    return false;
                }
                daysRecycler.setVisibility(View.VISIBLE);
                daysAdapter.replaceData(selectedDays);
                Calendar calendar = Calendar.getInstance();
                startMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) + 10;
                if (startMinute > endMinute) {
                    startMinute = 0;
                }
                timeText.setText(String.format("%02d:%02d - %02d:%02d",
                        startMinute/60,
                        startMinute%60,
                        endMinute/60,
                        endMinute%60));
            }
            return true;
        });

        // Passes the shared selectedPhotos list and shows the add button, so photo taps come back
        // through onPhotoAction.
        photoAdapter = new TaskPhotoAdapter(context, selectedPhotos, true);
        photoAdapter.setOnPhotoActionListener(this);
        photoRecycler.setAdapter(photoAdapter);
    }

    /**
     * The request object is handed on to the dialog. LocationPermissionHelper supplies one that
     * asks again or reports a denial.
     */
    void showLocationRationale(PermissionRequest request) {
        PermissionDialogs.showPermissionRequestDialog(context, getString(R.string.position), request);
    }

    @Override
    public void onPhotoAction(int position, int maxCount) {
        // Only the remaining slots are offered to the picker. For example, with a maximum of 6 and
        // 4 photos already chosen, key_max_count is 2.
        int maxPhotoCount = PatrolUtils.getMaxThumbCount();
        if (selectedPhotos.size() >= maxPhotoCount) {
            ToastUtils.showToast(String.format(context.getString(R.string.added_picture_at_most), maxPhotoCount));
        } else {
            Intent intent = new Intent(context, PhotoPickActivity.class);
            intent.putExtra("key_max_count", maxPhotoCount - selectedPhotos.size());
            startActivityForResult(intent, 3);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_task_add_temp;
    }
}
