/*
 * Fragment that collects the fields of a new patrol task and submits them to one of three add-task
 * endpoints. The fields are a target (a whole path or individual sites), a period (specific dates
 * or weekdays), a start/end window in minutes of the day, members, a daily count, order and
 * location flags, template photos and a remark. Picker activities return their results through
 * onActivityResult with request codes 1 (path or sites), 2 (members) and 3 (photos). In-place
 * dialogs update the period, the time window and the count. periodType decides which of dates or
 * weekDays is used, and submit validates everything before building the JSON payload.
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
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.BaseFragment;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.path.PathSitePickActivity;
import com.dalbevik.patrol.ui.user.MemberPickActivity;
import com.dalbevik.patrol.widget.TaskDatePickDialog;
import com.dalbevik.patrol.widget.TaskTimePickDialog;
import com.dalbevik.patrol.widget.WheelPickDialog;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;

import photo.picker.listener.PhotoActionListener;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;

/**
 * 添加任务
 */

public class TaskAddFragment extends BaseFragment implements View.OnClickListener, PhotoActionListener {

    //采集点
    private ArrayList<SiteInfo> sites = new ArrayList<>();
    /**
     * When non-null, the task targets this whole path and sites is kept empty. When null, sites
     * holds the individually picked sites. submit requires one of the two.
     */
    private PathInfo path;
    //模式
    private TextView tvName, tvPeriod;
    //任务周期
    private RecyclerView rvDays, rvWeeks;
    //选择日期
    private BaseQuickAdapter<DayInfo, BaseViewHolder> dayAdapter;
    //日期列表：单日任务
    private ArrayList<DayInfo> dates = new ArrayList<>();
    //周期任务
    private BaseQuickAdapter<Integer, BaseViewHolder> weekAdapter;
    //周期列表，任务周期
    private ArrayList<Integer> weekDays = new ArrayList<>();
    //选择日期的弹窗
    private TaskDatePickDialog datePickDialog;

    //执行时段
    private TextView tvTime;
    //开始时间和结束时间
    private int startMinute = 0, endMinute = 23 * 60 + 59;

    //巡检成员
    private TextView tvMemberCount;
    /**
     * An empty list means no assigned members: submit then sends passive=1, and a single-day task
     * is posted to the passive endpoint.
     */
    private ArrayList<MemberInfo> members = new ArrayList<>();

    //巡检次数
    private TextView tvCount;
    //巡检次数
    private int count = 1;

    //是否按顺序
    private CheckBox switchOrder;

    //是否定位签到
    private CheckBox switchLocation;

    //模板照片
    private RecyclerView rvPhoto;
    /**
     * Shows the files list. onActivityResult appends picked photos to files and then calls
     * notifyDataSetChanged on this adapter.
     */
    private TaskPhotoAdapter photoAdapter;
    /**
     * Template photos, also counted against PatrolUtils.getMaxThumbCount() in onPhotoAction.
     * Only entries with a non-empty url reach the payload.
     */
    private ArrayList<SiteFile> files = new ArrayList<>();

    //备注
    private EditText etRemark;

    //任务类型，  0没选中、1单日任务 、2周期任务
    private int periodType = 0;

    /**
     * Row that opens the period dialog. Both chip lists forward their touches to it, so tapping a
     * date or weekday chip behaves like tapping the row.
     */
    private View periodView;

    @Override
    protected int getLayoutId() {
        return R.layout.frag_task_add;
    }

    @Override
    protected void initView() {
        //模式
        tvName = (TextView) findCachedView(R.id.tv_name);
        tvPeriod = (TextView) findCachedView(R.id.tv_period);
        //日期模式
        rvDays = (RecyclerView) findCachedView(R.id.rv_days);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        layoutManager.setAlignItems(2);
        layoutManager.setFlexWrap(1);
        rvDays.setLayoutManager(layoutManager);
        // Nested scrolling is off so the chip list scrolls with the enclosing page instead of on
        // its own.
        rvDays.setNestedScrollingEnabled(false);
        dayAdapter = new BaseQuickAdapter<DayInfo, BaseViewHolder>(R.layout.rv_item_days_weeks) {
            @Override
            protected void convert(BaseViewHolder holder, DayInfo item) {
                TextView tv = holder.getView(R.id.tv_date);
                // DayInfo.date holds epoch seconds in this fragment: submit builds today's value
                // as millis / 1000, and the success check multiplies by 1000 again.
                tv.setText(DateUtils2.formatTime2(item.date, "yyyy-MM-dd"));

                ViewGroup.LayoutParams params = tv.getLayoutParams();
                // A fixed 93dp width makes date chips equal in size, so the flex layout lines them
                // up in even rows. Weekday chips use 67dp below.
                params.width = ImageUtils.dpToPx(93);
                tv.setLayoutParams(params);
            }
        };
        rvDays.setAdapter(dayAdapter);
        //解决嵌套recyclerview的冲突，需要把事件提交给父部件处理
        rvDays.setOnTouchListener((v, event) -> periodView.onTouchEvent(event));

        //星期模式
        rvWeeks = (RecyclerView) findCachedView(R.id.rv_weeks);
        FlexboxLayoutManager weekLayoutManager = new FlexboxLayoutManager(context);
        weekLayoutManager.setAlignItems(2);
        weekLayoutManager.setFlexWrap(1);
        rvWeeks.setLayoutManager(weekLayoutManager);
        rvWeeks.setNestedScrollingEnabled(false);
        //每周：0或7代表周日，1~6代表周一至周六
        weekAdapter = new BaseQuickAdapter<Integer, BaseViewHolder>(R.layout.rv_item_days_weeks) {
            @Override
            protected void convert(BaseViewHolder holder, Integer item) {
                TextView tv = holder.getView(R.id.tv_date);
                if (item == 1) {
                    tv.setText(R.string.every_Monday);
                } else if (item == 2) {
                    tv.setText(R.string.every_Tuesday);
                } else if (item == 3) {
                    tv.setText(R.string.every_Wednesday);
                } else if (item == 4) {
                    tv.setText(R.string.every_Thursday);
                } else if (item == 5) {
                    tv.setText(R.string.every_Friday);
                } else if (item == 6) {
                    tv.setText(R.string.every_Saturday);
                } else if (item == 7 || item == 0) {
                    tv.setText(R.string.every_Sunday);
                }

                ViewGroup.LayoutParams params = tv.getLayoutParams();
                params.width = ImageUtils.dpToPx(67);
                tv.setLayoutParams(params);
            }
        };
        rvWeeks.setAdapter(weekAdapter);
        //解决嵌套recyclerview的冲突，需要把事件提交给父部件处理
        rvWeeks.setOnTouchListener((v, event) -> periodView.onTouchEvent(event));


        //时间
        tvTime = (TextView) findCachedView(R.id.tv_time);

        //人数
        tvMemberCount = (TextView) findCachedView(R.id.tv_member_count);

        //次数
        tvCount = (TextView) findCachedView(R.id.tv_count);

        //备注
        etRemark = (EditText) findCachedView(R.id.et_remark);

        //照片
        rvPhoto = (RecyclerView) findCachedView(R.id.rv_photo);
        rvPhoto.setLayoutManager(new GridLayoutManager(context, 4));
        rvPhoto.addItemDecoration(new RVDivider(context, R.color.transparent, 10.0F));
        rvPhoto.setNestedScrollingEnabled(false);
        photoAdapter = new TaskPhotoAdapter(context, files, true);
        photoAdapter.setOnPhotoActionListener(this);
        rvPhoto.setAdapter(photoAdapter);

        findCachedView(R.id.ll_name).setOnClickListener(this);
        periodView = findCachedView(R.id.ll_period);
        periodView.setOnClickListener(this);
        findCachedView(R.id.ll_time).setOnClickListener(this);
        findCachedView(R.id.ll_member).setOnClickListener(this);
        findCachedView(R.id.ll_count).setOnClickListener(this);

        switchOrder = (CheckBox) findCachedView(R.id.switch_order);
        switchLocation = (CheckBox) findCachedView(R.id.switch_location);

        //选择日期的弹窗
        datePickDialog = new TaskDatePickDialog(context);
        // Applying one mode always clears the other list and refreshes both adapters. Afterwards
        // only the list matching periodType is non-empty and only its RecyclerView is visible. An
        // empty selection shows a toast and returns false without changing periodType.
        datePickDialog.setPositiveListener(dialog -> {
            if (dialog.isDayPick()) {
                if (dialog.getSelects().isEmpty()) {
                    ToastUtils.showToast(getString(R.string.select_inspection_date));
                    return false;
                }
                dates.clear();
                dates.addAll(dialog.getSelects());
                // Sorts ascending by seconds, e.g. dates with values 200 and 100 become 100, 200.
                // The chips and date_stamps are then in calendar order.
                Collections.sort(dates, (o1, o2) -> Long.compare(o1.date, o2.date));

                periodType = 1;

                weekDays.clear();

                tvPeriod.setText(R.string.single_task);
                rvDays.setVisibility(View.VISIBLE);
                rvWeeks.setVisibility(View.GONE);
                dayAdapter.replaceData(dates);
                weekAdapter.replaceData(weekDays);

            } else {
                // An empty choice is refused before weekDays is touched. Otherwise weekDays is
                // replaced by the dialog's list, which weekAdapter receives through replaceData.
                ArrayList<Integer> checks = dialog.getWeekChecks();
                if (checks.isEmpty()) {
                    ToastUtils.showToast(context.getString(R.string.toast_cycle_task));
                    return false;
                }
                weekDays = checks;
                // Numeric sort, e.g. [5, 1, 3] becomes [1, 3, 5]. A Sunday stored as 0 sorts first
                // and one stored as 7 sorts last.
                Collections.sort(weekDays, (o1, o2) -> o1 - o2);

                periodType = 2;


                dates.clear();
                tvPeriod.setText(R.string.period_task);
                rvDays.setVisibility(View.GONE);
                rvWeeks.setVisibility(View.VISIBLE);
                dayAdapter.replaceData(dates);
                weekAdapter.replaceData(weekDays);
            }

            return true;
        });
    }

    /**
     * 表单是否为空
     */
    public boolean isFormEmpty() {
        // Only picked content counts. The time window, count and the two switches are not checked,
        // so changing only those still reports an empty form.
        return path == null && sites.isEmpty() && dates.isEmpty() && weekDays.isEmpty() && members.isEmpty() && files.isEmpty() && etRemark.length() == 0;
    }

    /**
     * Validation runs in a fixed order: target, period, time window, count. Each failure shows a
     * toast and returns before loadingDialog is shown or any request starts. params is filled step
     * by step along the way.
     */
    public void submit() {
        SafeJsonObject params = SafeJsonObject.create();
        if (path == null && sites.isEmpty()) {
            ToastUtils.showToast(context.getString(R.string.hint_select_path_first));
            return;
        }

        // 3 marks a weekly task and 1 a single-day task. returnType below may turn 1 into 2.
        int type = 0;
        if (periodType == 0) {
            ToastUtils.showToast(getString(R.string.please_select_task_period_type));
            return;
        } else if (periodType == 2) {
            if (weekDays.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.toast_cycle_task));
                return;
            }
            type = 3;
            JSONArray weekds = new JSONArray();
            for (Integer week : weekDays) {
                weekds.put(week.intValue());
            }
            params.putObject("week_days", weekds);

        } else {
            if (dates.isEmpty()) {
                ToastUtils.showToast(getString(R.string.select_inspection_date));
                return;
            }
            // Builds today's midnight and compares it with the picked dates. If today is among
            // them and today's start time (midnight + startMinute) has already passed, the task is
            // rejected. Example: at 14:30 with startMinute 600 (10:00), midnight+10:00 is earlier
            // than now, so the time_has_passed toast shows.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            DayInfo day = new DayInfo();
            day.date = calendar.getTimeInMillis() / 1000;
            calendar.add(Calendar.MINUTE, startMinute);
            if (dates.contains(day) && calendar.getTimeInMillis() < System.currentTimeMillis()) {
                ToastUtils.showToast(getString(R.string.time_has_passed));
                return;
            }
            type = 1;

            JSONArray days = new JSONArray();
            for (DayInfo d : dates) {
                days.put(d.date);
            }
            params.putObject("date_stamps", days);
        }

        // The start must be strictly before the end, e.g. 600 to 600 is rejected. The time dialog
        // checks this too, but it stores both values before its own check, so this check still
        // matters.
        if (startMinute >= endMinute) {
            ToastUtils.showToast(getString(R.string.toast_time_early));
            return;
        }

        JSONArray points = new JSONArray();
        // With a path, path_id carries its id and site_ids is sent as an empty array. Without one,
        // path_id is 0 and site_ids lists the picked sites.
        if (path == null) {
            for (SiteInfo s : sites) {
                points.put(s.id);
            }
            params.putInt("path_id", 0);

        } else {
            params.putLong("path_id", path.id);
        }

        params.putObject("site_ids", points);

        params.putInt("start_minute", startMinute);
        params.putInt("end_minute", endMinute);

        //成员
        JSONArray memberids = new JSONArray();
        for (MemberInfo member : members) {
            memberids.put(member.id);
        }
        params.putObject("patrol_member_ids", memberids);
        // passive is 1 exactly when no member ids were collected.
        params.putInt("passive", memberids.length() == 0 ? 1 : 0);

        //巡检次数
        if (count == -1) {
            ToastUtils.showToast(getString(R.string.hint_times));
            return;
        }
        params.putInt("count", count);

        params.putInt("in_order", switchOrder.isChecked() ? 1 : 0);

        params.putInt("position", switchLocation.isChecked() ? 1 : 0);

        params.putObject("remark", etRemark.getText().toString().trim());

        // 单日任务且未选择成员时按类型2提交
        final int returnType = (type == 1 && memberids.length() == 0) ? 2 : type;

        loadingDialog.show();
        // The chain starts from params. The step below receives it as payload, adds the photo URLs
        // and returns the request for the endpoint chosen by returnType. The final subscriber
        // handles success and passes loadingDialog on for errors.
        io.reactivex.Observable.just(params)
                .compose(PatrolRepository.applySchedulers())
                .compose(bindLifecycleAll())
                .flatMap((Function<SafeJsonObject, ObservableSource<HttpResult<String>>>) payload -> {
                    // PatrolUtils.uploadSiteFiles is called before the url fields are read. Files
                    // whose url is still empty afterwards are left out of photos.
                    PatrolUtils.uploadSiteFiles(files, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "", loadingDialog);

                    //模板中的图片
                    JSONArray photos = new JSONArray();
                    payload.putObject("photos", photos);
                    for (SiteFile data : files) {
                        if (!TextUtils.isEmpty(data.url)) {
                            photos.put(data.url);
                        }
                    }
                    if (returnType == 2) {
                        return PatrolApiClient.getInstance()
                                .addPassiveDayTask(payload)
                                .compose(bindLifecycleAll())
                                .doOnNext((Consumer<HttpResult>) result -> {
                                    // A passive single-day task always sends the refresh broadcast
                                    // on success, whatever the dates.
                                    context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_alarm_refresh"));
                                });
                    } else if (returnType == 3) {
                        // Weekly tasks send no refresh broadcast.
                        return PatrolApiClient.getInstance().addWeekTask(payload).compose(bindLifecycleAll());


                    } else {
                        return PatrolApiClient.getInstance()
                                .addDayTask(payload)
                                .compose(bindLifecycleAll())
                                .doOnNext((Consumer<HttpResult>) result -> {
                                    //判断是否是当天的，如果今天、并且当前成员在其中
                                    for (DayInfo date : dates) {
                                        // Seconds are converted to millis for DateUtils.isToday.
                                        // The outer loop stops at the first date that is today.
                                        // The broadcast is sent only if the logged-in member id
                                        // stored under "user_member_id" is among the picked
                                        // members.
                                        if (DateUtils.isToday(date.date * 1000L)) {
                                            for (MemberInfo m : members) {
                                                if (m.id == SharedPrefs.getLong("user_member_id")) {
                                                    context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_alarm_refresh"));
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                });
                    }
                })
                .compose(bindLifecycleAll())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<String> payload) {
                        // On success: toast, the analytics event "task_release", then the host
                        // activity is finished if the fragment is still attached.
                        ToastUtils.showToast(getString(R.string.add_success));
                        MobclickAgent.onEvent(context, "task_release");
                        Activity activity = getActivity();
                        if (activity != null) activity.finish();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data Intent is ignored. resultCode is not checked.
        if (data == null) return;

        //采集点
        if (requestCode == 1) {
            // A returned "info" path takes precedence and clears sites. Only when it is absent is
            // the "infos" site list read.
            PathInfo pickedPath = (PathInfo) data.getSerializableExtra("info");
            if (pickedPath == null) {
                ArrayList<SiteInfo> s = (ArrayList<SiteInfo>) data.getSerializableExtra("infos");
                if (s == null || s.isEmpty()) {
                    ToastUtils.showToast(getString(R.string.no_path_selected));
                    return;
                } else {

                    // Site names are joined with commas for display, e.g. sites A, B, C show as
                    // "A,B,C" after the site label.
                    StringBuilder sb = new StringBuilder(s.get(0).name);
                    for (int i = 1; i < s.size(); i++) {
                        sb.append(",").append(s.get(i).name);
                    }

                    tvName.setText("【" + getString(R.string.site) + "】" + sb.toString());
                    sites.clear();
                    sites.addAll(s);
                    path = null;
                }
            } else {
                path = pickedPath;
                tvName.setText("【" + getString(R.string.path) + "】" + path.name);
                sites.clear();
            }

            // Every target pick resets the start to ten minutes from now and keeps endMinute.
            // Example: at 23:55 the value is 1435 + 10 = 1445, which exceeds the default end of
            // 1439 (23:59), so start falls back to 0.
            Calendar calendar = Calendar.getInstance();
            int nowInMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            startMinute = nowInMinute + 10;
            if (startMinute > endMinute) startMinute = 0;
            tvTime.setText(String.format("%02d:%02d - %02d:%02d", startMinute / 60, startMinute % 60,
                    endMinute / 60, endMinute % 60));

        } else if (requestCode == 2) {
            // The picker's list replaces members entirely. Its size drives the label, and an empty
            // list shows the group label.
            members = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
            if (members.isEmpty()) {
                tvMemberCount.setText(R.string.task_group);
            } else {
                tvMemberCount.setText(members.size() + getString(R.string.people));
            }
        } else if (requestCode == 3) {
            // Each picked photo becomes a SiteFile with status 1 and a local path but no url yet.
            // Entries already in files, as judged by contains, are skipped.
            ArrayList<PhotoInfo> paths = (ArrayList<PhotoInfo>) data.getSerializableExtra("key_selected");
            if (paths != null) {
                for (PhotoInfo info : paths) {
                    SiteFile file = new SiteFile();
                    file.status = 1;
                    file.path = info.path;
                    if (!files.contains(file)) files.add(file);
                }
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated taps on the same view are dropped, so one tap opens only one picker or dialog.
        if (RepeatCallFilter.isRepeatedCall(v))
            return;

        int id = v.getId();
        if (id == R.id.ll_name) {
            MobclickAgent.onEvent(context, "aim_task");
            Intent intent = new Intent(context, PathSitePickActivity.class);
            // The current selection is handed to the picker: the path if one is set, otherwise the
            // site list.
            if (path == null) {
                intent.putExtra("infos", sites);
            } else {
                intent.putExtra("info", path);
            }
            startActivityForResult(intent, 1);

        } else if (id == R.id.ll_period) {
            // Reopens the dialog in the mode of the current selection with its items preselected.
            // With periodType 0 the dialog keeps whatever mode it last had.
            if (periodType == 1) {
                datePickDialog.setDayPick();
                datePickDialog.setSelects(dates);
            } else if (periodType == 2) {
                datePickDialog.setWeekDayPick();
                datePickDialog.setWeekChecks(weekDays);
            }
            datePickDialog.show();

        } else if (id == R.id.ll_time) {
            Calendar calendar = Calendar.getInstance();
            int nowInMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            // A start of 0 is treated as unset and defaulted to now + 10 minutes, e.g. 09:00 gives
            // 550, then clamped back to 0 if past endMinute.
            if (startMinute == 0) startMinute = nowInMinute + 10;
            if (startMinute > endMinute) startMinute = 0;

            TaskTimePickDialog dialog = new TaskTimePickDialog(context);
            dialog.setDate(startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60);
            // Both fields are assigned before validation. On an invalid window the toast shows,
            // the dialog stays open and the label is not updated.
            dialog.setPositiveListener((dialog3, which) -> {
                startMinute = dialog3.getHourStart() * 60 + dialog3.getMinuteStart();
                endMinute = dialog3.getHourEnd() * 60 + dialog3.getMinuteEnd();

                if (startMinute >= endMinute) {
                    ToastUtils.showToast(getString(R.string.toast_time_early));
                    return;
                }

                dialog3.dismiss();

                tvTime.setText(String.format("%02d:%02d - %02d:%02d", startMinute / 60, startMinute % 60,
                        endMinute / 60, endMinute % 60));
            });
            dialog.show();

        } else if (id == R.id.ll_member) {
            Intent intent = new Intent(context, MemberPickActivity.class);
            intent.putExtra("infos", members);
            startActivityForResult(intent, 2);

        } else if (id == R.id.ll_count) {
            ArrayList<String> s = new ArrayList<>();
            // Offers 1 to 12 inspections. Wheel index i maps to count i + 1, e.g. the third row
            // gives count 3.
            for (int i = 1; i <= 12; i++) {
                s.add(i + getString(R.string.times_ci));
            }

            WheelPickDialog<String> dialog = new WheelPickDialog<>(context);
            dialog.setTitle(getString(R.string.daily_inspections));
            dialog.setData(s);
            // Preselects the row for the current count, so 1 selects index 0.
            if (count != -1) dialog.setSelectPosition(count - 1);
            dialog.setPositiveListener(dialog2 -> {
                dialog.dismiss();

                count = dialog.getSelectPosition() + 1;
                tvCount.setText(count + getString(R.string.times_ci));
            });
            dialog.show();

        }
    }

    @Override
    public void onPhotoAction(int viewType, int position) {
        // Only the remaining slots are requested from the picker. Example: with a maximum of 9 and
        // 4 photos already added, at most 5 can be picked. Once files reaches the maximum, a toast
        // shows instead.
        int maxCount = PatrolUtils.getMaxThumbCount();
        if (files.size() >= maxCount) {
            ToastUtils.showToast(String.format(context.getString(R.string.added_picture_at_most), maxCount));
            return;
        }
        Intent intent = new Intent(context, PhotoPickActivity.class);
        intent.putExtra("key_max_count", maxCount - files.size());
        startActivityForResult(intent, 3);
    }
}
