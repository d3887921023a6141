/*
 * A form for creating a recurring patrol plan. Each row opens a picker screen with its own request
 * code (1 sites, 2 members, 3 photos, 4 time window and weekdays), and onActivityResult stores
 * what comes back in the fields and refreshes the matching label. commitPlan checks the form in a
 * fixed order and builds the request parameters. On a background chain it then calls
 * PatrolUtils.uploadFiles for the photos, adds their URLs and posts the plan, closing the screen
 * on success. Pressing back asks for confirmation unless isFormEmpty reports nothing entered.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ParamsBuilder;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.user.MemberPickActivity;
import com.dalbevik.patrol.ui.site.SitePickActivity;
import com.dalbevik.patrol.widget.WheelPickDialog;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import photo.picker.listener.PhotoActionListener;
import photo.picker.http.ErrorToastSubscriber;

import org.json.JSONArray;

public class PlanAddActivity extends BaseActivity implements View.OnClickListener, PhotoActionListener {
    /**
     * Shows the names of the chosen sites joined with commas, filled when request code 1 returns.
     */
    private TextView nameText;//路径名称
    /**
     * Shows either "N people" or the task-group label when the member picker returns an empty
     * list.
     */
    private TextView memberCountText;//执行人员

    private TextView timeText;//周期
    private TextView countText;//执行次数
    private EditText nameInput;//标题

    private RecyclerView photoList;//照片列表
    private TaskPhotoAdapter photoAdapter;

    //时间段选择
    private View timeLayout;
    /**
     * Minutes from midnight, both 0 until the period picker returns. endMinute may go past 24*60
     * to mean a time on the next day.
     */
    private int startMinute, endMinute;
    private RecyclerView weekList;
    /**
     * Lists selectedWeekDays as fixed-width chips. Day numbers run 1 to 7, and 0 is also read as
     * Sunday.
     */
    private BaseQuickAdapter<Integer, BaseViewHolder> weekAdapter;

    private CheckBox orderSwitch;
    private EditText remarkEdit;

    /**
     * The three selection lists start empty and are replaced by each picker result, not merged.
     */
    private ArrayList<SiteInfo> selectedSites = new ArrayList<>();
    private ArrayList<MemberInfo> selectedMembers = new ArrayList<>();
    /**
     * Photo entries shown by photoAdapter. New picks are appended here and the adapter is notified
     * afterwards.
     */
    private ArrayList<SiteFile> photoFiles = new ArrayList<>();

    private ArrayList<Integer> selectedWeekDays = new ArrayList<>();//选中的周期 星期几
    /**
     * Runs per day, 1 to 12 from the wheel dialog, starting at 1.
     */
    private int count = 1;

    /**
     * Hands touches on the weekday chips to timeLayout's own touch handling, so a tap on the chips
     * is treated like a tap on the time row that opens the period picker.
     */
    private boolean onRecyclerTouch(View view, MotionEvent motionEvent) {
        return timeLayout.onTouchEvent(motionEvent);
    }

    /**
     * Used as the exit dialog's positive action. It finishes the screen without asking again.
     */
    private boolean closeActivity() {
        finish();
        return true;
    }

    //选中次数
    private void applyCountSelection(WheelPickDialog dialog, WheelPickDialog dialog1) {
        dialog.dismiss();
        count = 1 + dialog.getSelectPosition();
        countText.setText(count + getString(R.string.times_ci));
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(this);
        TextView titleText = findView(R.id.tv_top_title);
        titleText.setText("添加周期任务");
        TextView textView = findView(R.id.tv_top_commit);
        textView.setText(activity.getString(R.string.release));
        textView.setOnClickListener(this);

        //标题
        nameInput = findView(R.id.et_name);

        //路径名
        nameText = findView(R.id.tv_name);
        timeText = findView(R.id.tv_time);

        //周期
        weekList = findView(R.id.rv_weeks);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(activity);
        flexboxLayoutManager.setAlignItems(2);
        flexboxLayoutManager.setFlexWrap(1);
        weekList.setLayoutManager(flexboxLayoutManager);
        weekList.setNestedScrollingEnabled(false);
        // Maps each day number to its label. A value outside 0 to 7 sets no text, and every chip
        // gets the same 67dp width.
        weekAdapter = new BaseQuickAdapter<Integer, BaseViewHolder>(R.layout.rv_item_days_weeks) {
            @Override
            protected void convert(BaseViewHolder baseViewHolder, Integer integer) {
                TextView dateText = baseViewHolder.getView(R.id.tv_date);
                if (integer == 1) {
                    dateText.setText(activity.getString(R.string.every_Monday));
                } else if (integer == 2) {
                    dateText.setText(activity.getString(R.string.every_Tuesday));
                } else if (integer == 3) {
                    dateText.setText(activity.getString(R.string.every_Wednesday));
                } else if (integer == 4) {
                    dateText.setText(activity.getString(R.string.every_Thursday));
                } else if (integer == 5) {
                    dateText.setText(activity.getString(R.string.every_Friday));
                } else if (integer == 6) {
                    dateText.setText(activity.getString(R.string.every_Saturday));
                } else if (integer == 7 || integer == 0) {
                    dateText.setText(activity.getString(R.string.every_Sunday));
                }
                ViewGroup.LayoutParams layoutParams = dateText.getLayoutParams();
                layoutParams.width = ImageUtils.dp2px(67);
                dateText.setLayoutParams(layoutParams);
            }
        };
        weekList.setAdapter(weekAdapter);
        weekList.setOnTouchListener((view, motionEvent) -> onRecyclerTouch(view, motionEvent));

        //执行人员
        memberCountText = findView(R.id.tv_member_count);

        //执行次数
        countText = findView(R.id.tv_count);

        remarkEdit = findView(R.id.et_remark);

        //照片
        photoList = findView(R.id.rv_photo);
        // Four photos per row, with a transparent 10-unit gap from RVDivider.
        photoList.setLayoutManager(new GridLayoutManager(activity, 4));
        photoList.addItemDecoration(new RVDivider(activity, R.color.transparent, 10));
        photoList.setNestedScrollingEnabled(false);
        photoAdapter = new TaskPhotoAdapter(activity, photoFiles, true);
        photoAdapter.setOnPhotoActionListener(this);
        photoList.setAdapter(photoAdapter);

        findView(R.id.ll_name).setOnClickListener(this);
        timeLayout = findView(R.id.ll_time);
        timeLayout.setOnClickListener(this);
        findView(R.id.ll_member).setOnClickListener(this);
        findView(R.id.ll_count).setOnClickListener(this);
        orderSwitch = findView(R.id.switch_order);//是否顺序打卡
    }

    /**
     * Runs inside flatMap after the switch to PatrolRepository.ioSchedulers(), so uploadFiles is
     * called off the main thread before the request is built. Only photos whose url is non-empty
     * after that call go into "files". The returned addPlan observable is bound to the activity
     * lifecycle.
     */
    private ObservableSource<HttpResult<String>> uploadAndSubmit(ParamsBuilder paramsBuilder) throws Exception {
        PatrolUtils.uploadFiles("task", photoFiles, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "", loadingDialog);
        JSONArray files = new JSONArray();
        paramsBuilder.put("files", files);
        for (SiteFile file : photoFiles) {
            if (!TextUtils.isEmpty(file.url)) {
                files.put(file.url);
            }
        }
        return PatrolApiClient.getInstance().addPlan(paramsBuilder).compose(bindToLifecycle());
    }

    @Override
    public void onPhotoAction(int cameraType, int position) {
        // Example: with a limit of 9 and 4 photos already added, the picker is told it may return
        // at most 5 more.
        int max = PatrolUtils.getMaxPhotoCount();
        //如果照片已经达到最大数量了
        if (photoFiles.size() >= max) {
            ToastUtils.show(String.format(activity.getString(R.string.added_picture_at_most), max));
            return;
        }
        Intent intent = new Intent(activity, PhotoPickActivity.class);
        intent.putExtra("key_max_count", max - photoFiles.size());
        startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (requestCode == 1) {
            //选择的巡更路线
            selectedSites = (ArrayList<SiteInfo>) data.getSerializableExtra("infos");
            // A missing extra becomes an empty list, so later isEmpty checks and isFormEmpty can
            // rely on a non-null list.
            if (selectedSites == null) selectedSites = new ArrayList<>();
            if (selectedSites.isEmpty()) {
                ToastUtils.show(getString(R.string.no_path_selected));
                return;
            }
            // Builds labels such as "A,B,C" from the site names in picker order.
            StringBuilder siteNames = new StringBuilder(selectedSites.get(0).name);
            for (int i = 1; i < selectedSites.size(); i++) {
                siteNames.append(",").append(selectedSites.get(i).name);
            }
            nameText.setText(siteNames.toString());
        } else if (requestCode == 2) {
            //选中的执行人员
            selectedMembers = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
            if (selectedMembers.isEmpty()) {
                memberCountText.setText(R.string.task_group);
            } else {
                memberCountText.setText(selectedMembers.size() + getString(R.string.people));
            }
        } else if (requestCode == 3) {
            ArrayList<PhotoInfo> photoList = (ArrayList<PhotoInfo>) data.getSerializableExtra("key_selected");
            if (photoList != null) {
                for (PhotoInfo info : photoList) {
                    // Each pick becomes a SiteFile with status 1 and a local path. contains relies
                    // on SiteFile.equals to skip a photo already in the list.
                    SiteFile siteFile = new SiteFile();
                    siteFile.status = 1;
                    siteFile.path = info.path;
                    if (!photoFiles.contains(siteFile)) {
                        photoFiles.add(siteFile);
                    }
                }
                photoAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 4) {
            //周期时间选中
            startMinute = data.getIntExtra("startMinutes", startMinute);
            endMinute = data.getIntExtra("endMinutes", endMinute);
            selectedWeekDays = data.getIntegerArrayListExtra("weekChecks");
            if (selectedWeekDays == null) selectedWeekDays = new ArrayList<>();
            weekAdapter.replaceData(selectedWeekDays);

            //设置时间文本
            timeText.setText(String.format("%02d:%02d - ", startMinute / 60, startMinute % 60));
            if (endMinute > 24 * 60) {
                timeText.append(String.format("次日%02d:%02d", endMinute / 60 % 24, endMinute % 60));
            } else {
                timeText.append(String.format("%02d:%02d", endMinute / 60, endMinute % 60));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The title text, count and time window are not part of isFormEmpty, so a typed title
        // alone still lets back close without the dialog.
        if (isFormEmpty()) {
            super.onBackPressed();
        } else {
            //弹框提醒
            CustomDialog dialog = new CustomDialog(activity);
            dialog.setTitleText(activity.getString(R.string.confirm_exit_order));
            dialog.setContent(activity.getString(R.string.tips_task_not_releast));
            dialog.setPositiveButton(activity.getString(R.string.exit), () -> closeActivity());
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Drops repeated taps within RepeatCallFilter's window, so a picker or a submit is not
        // started twice.
        if (RepeatCallFilter.isFastClick(v)) return;
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            onBackPressed();
        } else if (id == R.id.ll_name) {
            MobclickAgent.onEvent(activity, "aim_task");
            Intent intent = new Intent(activity, SitePickActivity.class);
            // The current selection is sent under the same "infos" key the result is read back
            // from.
            intent.putExtra("infos", selectedSites);
            startActivityForResult(intent, 1);
        } else if (id == R.id.ll_time) {
            //巡更时间
            Intent intent = new Intent(activity, PlanPeriodActivity.class);
            intent.putExtra("startMinutes", startMinute);
            intent.putExtra("endMinutes", endMinute);
            intent.putIntegerArrayListExtra("weekChecks", selectedWeekDays);
            startActivityForResult(intent, 4);
        } else if (id == R.id.ll_member) {
            //执行人员
            Intent intent = new Intent(activity, MemberPickActivity.class);
            intent.putExtra("infos", selectedMembers);
            startActivityForResult(intent, 2);
        } else if (id == R.id.ll_count) {
            //执行次数
            ArrayList<String> data = new ArrayList<>();
            // Options "1" to "12" followed by the times suffix. Option index i-1 stands for count
            // i.
            for (int i = 1; i <= 12; i++) {
                data.add(i + getString(R.string.times_ci));
            }

            final WheelPickDialog<String> dialog = new WheelPickDialog<>(activity);
            dialog.setTitle(getString(R.string.daily_inspections));
            dialog.setData(data);
            // Preselects the current count, for example count 3 selects wheel position 2.
            if (count != -1) {
                dialog.setSelectPosition(count - 1);
            }
            dialog.setPositiveListener(dialog1 -> applyCountSelection(dialog, dialog1));
            dialog.show();
        } else if (id == R.id.tv_top_commit) {
            //提交
            commitPlan();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_add);
        initViews();
    }

    /**
     * True only when sites, weekdays, members, photos and the remark are all empty.
     */
    public boolean isFormEmpty() {
        return selectedSites.isEmpty() && selectedWeekDays.isEmpty() && selectedMembers.isEmpty() && photoFiles.isEmpty() && remarkEdit.length() == 0;
    }

    /**
     * 提交巡更计划
     */
    public void commitPlan() {

        // Checks run in the order name, sites, weekdays, time window, count. Each failure shows a
        // toast and returns before loadingDialog is shown or any request starts.
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show(getString(R.string.hint_task_name));
            return;
        }

        if (selectedSites.isEmpty()) {
            ToastUtils.show(activity.getString(R.string.hint_select_path_first));
            return;
        }

        ParamsBuilder builder = ParamsBuilder.create();
        builder.put("name", name);//标题
        if (selectedWeekDays.isEmpty()) {
            ToastUtils.show(activity.getString(R.string.toast_cycle_task));
            return;
        }
        JSONArray days = new JSONArray();
        for (Integer weekDay : selectedWeekDays) {
            days.put(weekDay.intValue());
        }
        // "period" is always sent as 1 from this screen.
        builder.put("period", 1);
        builder.put("days", days);
        // Both minutes start at 0, so this check fails until a time window with an end after its
        // start has been picked. 22:00 to 次日01:30 (1320 to 1530) passes.
        if (endMinute <= startMinute) {
            ToastUtils.show("结束时间必须大于开始时间");
            return;
        }

        JSONArray siteIds = new JSONArray();
        for (SiteInfo site : selectedSites) {
            siteIds.put(site.id);
        }
        builder.put("site_ids", siteIds);
        builder.put("start_minute", startMinute);
        builder.put("end_minute", endMinute);
        JSONArray userIds = new JSONArray();
        for (MemberInfo member : selectedMembers) {
            userIds.put(member.user_id);
        }
        builder.put("patrol_user_ids", userIds);
        // With no members chosen, "passive" is 1 and "patrol_user_ids" is an empty array.
        builder.put("passive", userIds.length() == 0 ? 1 : 0);
        if (count == -1) {
            ToastUtils.show(getString(R.string.hint_times));
            return;
        }
        builder.put("count", count);
        builder.put("in_order", orderSwitch.isChecked() ? 1 : 0);
        builder.put("remark", remarkEdit.getText().toString().trim());
        // The loading dialog is handed to ErrorToastSubscriber, which is expected to dismiss it on
        // completion or error.
        loadingDialog.show();

        //提交时，先上传照片，上传完成后再提交任务
        Observable.just(builder)
                .compose(PatrolRepository.ioSchedulers())
                .compose(bindToLifecycle())
                //封装照片等
                .flatMap(paramsBuilder -> uploadAndSubmit(paramsBuilder))
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<String> httpResult) {
                        // Runs on the main thread after a successful response: shows the toast,
                        // logs the release event and closes the form.
                        ToastUtils.show(getString(R.string.add_success));
                        MobclickAgent.onEvent(activity, "task_release");
                        finish();
                    }
                });

    }

}
