/*
 * Shows one patrol plan loaded by id and lets a dispatcher switch into an edit mode to change its
 * path or sites, week days, time window, daily count, members, order and location flags, remark
 * and photos, then submit or delete it. onCreate wires the views, builds the week-day dialog and
 * photo adapter, applies the read-only look and starts the first load; onRefresh fills the shared
 * state (path, sites, weekDays, startMinute, endMinute, count, members) and the views from the
 * server. onClick opens pickers or other screens, and their results come back through
 * onActivityResult under request codes 1 (path or sites), 2 (members) and 3 (photos). submit
 * checks that state, builds a JSON request, uploads pending photos, sends the edit and hands a
 * summary PlanInfo back to the caller. While editing, the back key asks for confirmation before
 * leaving.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.entity.PlanInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.path.PathSitePickActivity;
import com.dalbevik.patrol.ui.site.SiteSortActivity;
import com.dalbevik.patrol.ui.user.MemberPickActivity;
import com.dalbevik.patrol.widget.TaskDatePickDialog;
import com.dalbevik.patrol.widget.TaskTimePickDialog;
import com.dalbevik.patrol.widget.WheelPickDialog;

import photo.picker.listener.PhotoActionListener;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;

public class PlanEditActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, PhotoActionListener {
    /**
     * Read from the "plan_id" extra in onCreate, falling back to its default of 0; it keys the
     * detail load and the delete call, and is sent as "instruction_id" on submit.
     */
    long planId;

    private RefreshView refreshView;
    private TextView commitText;
    private View deleteLayout;
    private TextView pathText;
    private View periodLayout;
    private TextView periodText;
    private TextView timeText;
    private TextView memberCountText;
    private View timeLayout;
    private View memberLayout;
    private EditText remarkEdit;
    private RecyclerView photoRecycler;
    private TextView countText;
    private View countLayout;
    private TextView orderText;
    private CheckBox orderSwitch;
    private View orderLayout;
    private View locationLayout;
    private CheckBox locationSwitch;
    private TextView locationText;
    private RecyclerView weekRecycler;

    /**
     * When null, the plan is a free list of sites held in sites; when set, submit sends its id and
     * an empty site list.
     */
    private PathInfo path;
    private ArrayList<SiteInfo> sites = new ArrayList<>();
    private ArrayList<MemberInfo> members = new ArrayList<>();
    private ArrayList<SiteFile> photoFiles = new ArrayList<>();
    /**
     * Both minute values count from midnight; the default end of 23 * 60 + 59 = 1439 is 23:59, and
     * the time text shows them as HH:MM.
     */
    private int startMinute = 0;
    private int endMinute = 23 * 60 + 59;
    /**
     * Daily inspection count, kept between 1 and 12 by the wheel picker and the clamp in
     * onRefresh.
     */
    private int count = 1;
    /**
     * Week-day numbers shown by weekAdapter, where 1 to 6 are Monday to Saturday and either 7 or 0
     * is Sunday.
     */
    private ArrayList<Integer> weekDays = new ArrayList<>();

    private TaskPhotoAdapter photoAdapter;
    private BaseQuickAdapter<Integer, BaseViewHolder> weekAdapter;
    private TaskDatePickDialog datePickDialog;

    /**
     * Starts false and is flipped only through setEditMode; it decides the back-key confirmation,
     * which screen the name and member rows open, and how the remark placeholder is shown.
     */
    private boolean editable = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without a result delivers no data, so all state is left as it was.
        if (data == null) {
            return;
        }
        // Code 1 comes from the name row in edit mode, returning either a path ("info") or a list
        // of sites ("infos").
        if (requestCode == 1) {
            path = (PathInfo) data.getSerializableExtra("info");
            // No path in the result means the picker returned loose sites; an empty list is
            // refused with a toast and leaves the previous selection.
            if (path == null) {
                ArrayList<SiteInfo> sites = (ArrayList<SiteInfo>) data.getSerializableExtra("infos");
                if (sites == null || sites.isEmpty()) {
                    ToastUtils.showToast(context.getString(R.string.not_sected_path_point));
                    return;
                }
                // Site names are joined with commas, so sites A, B and C show as "A,B,C" after the
                // site label.
                StringBuilder nameBuilder = new StringBuilder(sites.get(0).name);
                for (int i = 1; i < sites.size(); i++) {
                    nameBuilder.append(",").append(sites.get(i).name);
                }
                pathText.setText("【" + context.getString(R.string.site) + "】" + nameBuilder.toString());
                this.sites.clear();
                this.sites.addAll(sites);
            } else {
                pathText.setText("【" + context.getString(R.string.path) + "】" + path.name);
                // Clearing sites when a path is chosen makes submit send path_id with an empty
                // site_ids array.
                sites.clear();
            }
            Calendar calendar = Calendar.getInstance();
            // A new selection resets the start to ten minutes from now: at 14:30 it is 870 + 10 =
            // 880 (14:40); at 23:55 it would be 1445, past the end of 1439, so it falls back to 0
            // (00:00).
            startMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) + 10;
            if (startMinute > endMinute) {
                startMinute = 0;
            }
            timeText.setText(String.format("%02d:%02d - %02d:%02d",
                    startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60));
        } else if (requestCode == 2) {
            // The member field is replaced by the picker's list rather than filled in place.
            members = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
            if (members.isEmpty()) {
                // An empty member list shows the task-group label, and submit then sends passive
                // as 1.
                memberCountText.setText(context.getString(R.string.task_group));
            } else {
                memberCountText.setText(members.size() + context.getString(R.string.people));
            }
        } else if (requestCode == 3) {
            // Code 3 comes from onPhotoAction; each picked path becomes a local SiteFile with
            // status 1 and no URL until submit uploads it.
            ArrayList<PhotoInfo> photos = (ArrayList<PhotoInfo>) data.getSerializableExtra("key_selected");
            if (photos != null) {
                for (PhotoInfo photo : photos) {
                    SiteFile siteFile = new SiteFile();
                    siteFile.status = 1;
                    siteFile.path = photo.path;
                    // Duplicate detection relies on SiteFile.equals, so a photo picked twice is
                    // added once only if that method treats the two as equal.
                    if (!photoFiles.contains(siteFile)) {
                        photoFiles.add(siteFile);
                    }
                }
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only edit mode asks before leaving, so unsaved changes are not dropped by an accidental
        // back press.
        if (editable) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setContent(context.getString(R.string.confirm_leave));
            dialog.setConfirmListener(() -> {
                finish();
                return true;
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated taps on the same view are dropped before any dialog or screen opens twice.
        if (RepeatCallFilter.isRepeatedCall(v)){
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            onBackPressed();
        } else if (id == R.id.tv_top_commit) {
            // The same role check gates the commit button's visibility in onRefresh.
            if (!PatrolUtils.isDispatchRole()) {
                ToastUtils.showToast(context.getString(R.string.no_permission_modify));
                return;
            }
            // The commit button has two steps: the first tap enters edit mode, the second tap
            // submits.
            if (editable) {
                submit();
            } else {
                setEditMode(true);
            }
        } else if (id == R.id.ll_name) {
            // The picker is seeded with the current choice: loose sites, a temporary path's sites
            // as a list, or the named path itself; its answer arrives under request code 1.
            if (editable) {
                Intent intent = new Intent(context, PathSitePickActivity.class);
                if (path == null) {
                    intent.putExtra("infos", sites);
                } else if (path.temporary == 1){
                    intent.putExtra("infos", path.sites);
                } else {
                    intent.putExtra("info", path);
                }
                startActivityForResult(intent, 1);
            } else if (path != null) {
                Intent intent = new Intent(context, SiteSortActivity.class);
                intent.putExtra("infos", path.sites);
                intent.putExtra("canSort", false);
                startActivity(intent);
            }
        } else if (id == R.id.ll_period) {
            // The period row is disabled outside edit mode by setEditMode, so this only runs while
            // editing; the dialog opens with the current week days checked.
            datePickDialog.setWeekDayPick();
            datePickDialog.setWeekChecks(weekDays);
            datePickDialog.show();
        } else if (id == R.id.ll_time) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // A start of 0 is treated as unset and replaced by now plus ten minutes, e.g. 09:05
            // gives 545 + 10 = 555 (09:15), with the same wrap to 0 when that passes the end.
            if (startMinute == 0) {
                startMinute = hour * 60 + minute + 10;
            }
            if (startMinute > endMinute) {
                startMinute = 0;
            }
            TaskTimePickDialog dialog = new TaskTimePickDialog(context);
            dialog.setDate(startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60);
            dialog.setPositiveListener((picker, which) -> {
                startMinute = picker.getHourStart() * 60 + picker.getMinuteStart();
                endMinute = picker.getHourEnd() * 60 + picker.getMinuteEnd();
                // A window whose start is not before its end is refused with a toast and the
                // dialog is not dismissed.
                if (startMinute >= endMinute) {
                    ToastUtils.showToast(context.getString(R.string.toast_time_early));
                    return;
                }
                picker.dismiss();
                timeText.setText(String.format("%02d:%02d - %02d:%02d",
                        startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60));
            });
            dialog.show();
        } else if (id == R.id.ll_member) {
            // Edit mode opens the member picker under request code 2; read-only mode opens the
            // member list only when there are members.
            if (editable) {
                Intent intent = new Intent(context, MemberPickActivity.class);
                intent.putExtra("infos", members);
                startActivityForResult(intent, 2);
            } else if (!members.isEmpty()) {
                Intent intent = new Intent(context, TaskMemberActivity.class);
                intent.putExtra("infos", members);
                startActivity(intent);
            }
        } else if (id == R.id.ll_count) {
            // The wheel offers 1 to 12 times; position is count - 1, so a count of 3 selects index
            // 2 and index 2 picked gives back 3.
            ArrayList<String> datas = new ArrayList<>();
            for (int i = 1; i <= 12; i++) {
                datas.add(i + context.getString(R.string.times_ci));
            }
            WheelPickDialog<String> pickDialog = new WheelPickDialog<>(context);
            pickDialog.setTitle(context.getString(R.string.daily_inspections));
            pickDialog.setData(datas);
            pickDialog.setSelectPosition(count - 1);
            pickDialog.setPositiveListener(view -> {
                pickDialog.dismiss();
                count = pickDialog.getSelectPosition() + 1;
                countText.setText(count + context.getString(R.string.times_ci));
            });
            pickDialog.show();
        } else if (id == R.id.iv_delete) {
            // Deletion runs only after confirmation, showing the loading dialog and handing the
            // result to PlanDeleteObserver together with that dialog.
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setContent(context.getString(R.string.confirm_delete));
            dialog.setConfirmListener(() -> {
                loadingDialog.showWithTitle(context.getString(R.string.deleting));
                PatrolApiClient.getInstance().deletePlan(planId)
                        .compose(bindLifecycle())
                        .subscribe(new PlanDeleteObserver(this, loadingDialog));
                return true;
            });
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_edit);
        initViews();
        planId = getIntent().getLongExtra("plan_id", planId);
        datePickDialog = new TaskDatePickDialog(context);
        // Only the week-day part of the date dialog is used for a plan's cycle.
        datePickDialog.setDayPickVisible(false);
        datePickDialog.setPositiveListener(dialog -> {
            ArrayList<Integer> checks = dialog.getWeekChecks();
            // An empty week selection is refused with a toast and false is returned instead of
            // updating weekDays.
            if (checks.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.toast_check_cycle));
                return false;
            }
            weekDays = checks;
            // Days are kept ascending, so a pick of [5, 1, 3] shows as Monday, Wednesday, Friday.
            Collections.sort(weekDays, (o1, o2) -> o1 - o2);
            weekAdapter.replaceData(weekDays);
            return true;
        });
        // The adapter is built on photoFiles with the initial editable value, which is still false
        // here.
        photoAdapter = new TaskPhotoAdapter(context, photoFiles, editable);
        photoAdapter.setOnPhotoActionListener(this);
        photoRecycler.setAdapter(photoAdapter);
        // The read-only look is applied before any data arrives; the commit button stays hidden
        // until the load succeeds.
        setEditMode(editable);
        // Starts the initial load through the refresh view, which initViews registered with this
        // activity as its refresh listener.
        refreshView.onRefresh();
    }

    @Override
    public void onRefresh() {
        // Runs on the first load and on every refresh, overwriting all shared state with the
        // server's copy of the plan.
        PatrolApiClient.getInstance().getPlanDetail(planId)
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<PlanInfo>>() {
                    @Override
                    public void onNext(HttpResult<PlanInfo> result) {
                        refreshView.hide();
                        // Only the dispatch role gets the commit button, matching the permission
                        // check in onClick.
                        if (PatrolUtils.isDispatchRole()){
                            commitText.setVisibility(View.VISIBLE);
                        }
                        PlanInfo planInfo = result.data;
                        path = planInfo.path;
                        // A loaded plan always carries a path, so the loose site list is emptied;
                        // temporary 0 shows the path name, anything else lists the path's site
                        // names.
                        sites.clear();
                        if (path.temporary == 0) {
                            pathText.setText("【" + context.getString(R.string.path) + "】" + path.name);
                        } else {
                            StringBuilder nameBuilder = new StringBuilder();
                            for (SiteInfo siteInfo : path.sites) {
                                if (nameBuilder.length() == 0) {
                                    nameBuilder.append(siteInfo.name);
                                } else {
                                    nameBuilder.append(",").append(siteInfo.name);
                                }
                            }
                            pathText.setText("【" + context.getString(R.string.site) + "】" + nameBuilder.toString());
                        }
                        // weekDays is refilled in place so the adapter and the date dialog keep
                        // seeing the same list.
                        weekDays.clear();
                        weekDays.addAll(planInfo.week_days);
                        weekAdapter.replaceData(weekDays);
                        startMinute = planInfo.prescribed_start_minute;
                        endMinute = planInfo.prescribed_end_minute;
                        timeText.setText(String.format("%02d:%02d - %02d:%02d",
                                startMinute / 60, startMinute % 60, endMinute / 60, endMinute % 60));
                        count = planInfo.count;
                        // Non-positive counts are raised to 1 so the wheel's selected position
                        // count - 1 never goes below 0.
                        if (count <= 0) {
                            count = 1;
                        }
                        countText.setText(count + context.getString(R.string.times_ci));
                        orderSwitch.setChecked(planInfo.in_order == 1);
                        locationSwitch.setChecked(planInfo.position == 1);
                        // An empty remark shows the placeholder only in read-only mode;
                        // setEditMode clears that placeholder again when editing starts.
                        if (TextUtils.isEmpty(planInfo.remark)) {
                            if (editable) {
                                remarkEdit.setText("");
                            } else {
                                remarkEdit.setText(context.getString(R.string.no_remarks));
                            }
                        } else {
                            remarkEdit.setText(planInfo.remark);
                        }
                        // Server photos go to the adapter, and the grid is shown only when it ends
                        // up with items.
                        photoAdapter.setPhotos(planInfo.photoFiles);
                        if (photoAdapter.getItemCount() > 0) {
                            photoRecycler.setVisibility(View.VISIBLE);
                        }
                        members.clear();
                        // A null member list from the server is treated as empty.
                        if (planInfo.members != null) {
                            members.addAll(planInfo.members);
                        }
                        if (members.isEmpty()) {
                            memberCountText.setText(context.getString(R.string.task_group));
                            // The arrow appears only when there are members whose list can be
                            // opened.
                            memberCountText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        } else {
                            memberCountText.setText(members.size() + context.getString(R.string.people));
                            memberCountText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    R.drawable.arrow_right_gray, 0);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(t));
                    }
                });
    }

    private void submit() {
        // Submission needs a path or at least one site, at least one week day and a start strictly
        // before the end; each failure stops with a toast.
        if (path == null && sites.isEmpty()) {
            ToastUtils.showToast(context.getString(R.string.hint_select_path_first));
            return;
        }
        if (weekDays.isEmpty()) {
            ToastUtils.showToast(context.getString(R.string.toast_cycle_task));
            return;
        }
        if (startMinute >= endMinute) {
            ToastUtils.showToast(context.getString(R.string.toast_time_early));
            return;
        }
        SafeJsonObject params = SafeJsonObject.create();
        params.put("instruction_id", planId);
        JSONArray siteIds = new JSONArray();
        // Loose sites are sent as site_ids with path_id 0; a path is sent by its id with an empty
        // site_ids array.
        if (path == null) {
            for (SiteInfo siteInfo : sites) {
                siteIds.put(siteInfo.id);
            }
            params.put("path_id", 0);
        } else {
            params.put("path_id", path.id);
        }
        params.put("site_ids", siteIds);
        JSONArray weekDayArray = new JSONArray();
        for (Integer day : weekDays) {
            weekDayArray.put(day.intValue());
        }
        params.put("week_days", weekDayArray);
        params.put("start_minute", startMinute);
        params.put("end_minute", endMinute);
        JSONArray memberIds = new JSONArray();
        for (MemberInfo memberInfo : members) {
            memberIds.put(memberInfo.id);
        }
        params.put("patrol_member_ids", memberIds);
        // No selected members makes the plan passive (1); any member makes it 0.
        params.put("passive", memberIds.length() == 0 ? 1 : 0);
        params.put("count", count);
        // The switches are sent as 1 or 0, and the remark is trimmed before sending.
        params.put("in_order", orderSwitch.isChecked() ? 1 : 0);
        params.put("position", locationSwitch.isChecked() ? 1 : 0);
        params.put("remark", remarkEdit.getText().toString().trim());
        loadingDialog.showWithTitle(context.getString(R.string.submitting));
        // The request object is emitted once; inside flatMap the photos are uploaded, their URLs
        // are added, and editPlan is called; the result is observed on the main thread.
        io.reactivex.Observable.just(params)
                .compose(PatrolRepository.ioSchedulers())
                .compose(bindLifecycle())
                .flatMap((Function<SafeJsonObject, ObservableSource<HttpResult<String>>>) temp -> {
                    // Upload the pending photos first, then submit the plan with their URLs
                    PatrolUtils.uploadSiteFiles(photoFiles, new ArrayList<>(), new ArrayList<>(),
                            new ArrayList<>(), "", loadingDialog);
                    // Only files that have a URL after the upload step are listed, so photos still
                    // without one are left out of the request.
                    JSONArray photos = new JSONArray();
                    temp.put("photos", photos);
                    for (SiteFile photoFile : photoFiles) {
                        if (!TextUtils.isEmpty(photoFile.url)){
                            photos.put(photoFile.url);
                        }
                    }
                    return PatrolApiClient.getInstance().editPlan(temp).compose(bindLifecycle());
                })
                .compose(bindLifecycle())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        // On success a small PlanInfo is returned to the caller; its name is the
                        // first site's name or the path name, and the first-site lookup is safe
                        // because submit refused an empty site list without a path.
                        ToastUtils.showToast(context.getString(R.string.modify_success));
                        PlanInfo planInfo = new PlanInfo();
                        planInfo.id = planId;
                        if (path == null) {
                            planInfo.name = sites.get(0).name;
                        } else {
                            planInfo.name = path.name;
                        }
                        planInfo.prescribed_start_minute = startMinute;
                        planInfo.prescribed_end_minute = endMinute;
                        planInfo.week_days = weekDays;
                        Intent intent = new Intent();
                        intent.putExtra("info", planInfo);
                        // The caller receives RESULT_OK with the summary under "info" before this
                        // screen closes.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.task));
        commitText = findCachedView(R.id.tv_top_commit);
        commitText.setOnClickListener(this);
        // Hidden until a successful load confirms the dispatch role.
        commitText.setVisibility(View.GONE);
        refreshView = findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        pathText = findCachedView(R.id.tv_name);

        periodText = findCachedView(R.id.tv_period);
        periodText.setText(context.getString(R.string.cycle_task));
        weekRecycler = findCachedView(R.id.rv_weeks);
        FlexboxLayoutManager manager = new FlexboxLayoutManager(context);
        manager.setAlignItems(2);
        manager.setFlexWrap(1);
        weekRecycler.setLayoutManager(manager);
        weekRecycler.setNestedScrollingEnabled(false);
        weekAdapter = new BaseQuickAdapter<Integer, BaseViewHolder>(R.layout.rv_item_days_weeks) {

            @Override
            protected void convert(BaseViewHolder helper, Integer item) {
                TextView dateText = helper.getView(R.id.tv_date);
                // Each day number gets a label; a value outside 0 to 7 leaves the recycled view's
                // previous text.
                if (item == 1)
                    dateText.setText(context.getString(R.string.every_Monday));
                else if (item == 2)
                    dateText.setText(context.getString(R.string.every_Tuesday));
                else if (item == 3)
                    dateText.setText(context.getString(R.string.every_Wednesday));
                else if (item == 4)
                    dateText.setText(context.getString(R.string.every_Thursday));
                else if (item == 5)
                    dateText.setText(context.getString(R.string.every_Friday));
                else if (item == 6)
                    dateText.setText(context.getString(R.string.every_Saturday));
                else if (item == 7 || item == 0)
                    dateText.setText(context.getString(R.string.every_Sunday));
                // Each day chip is given a fixed width of 67 dp.
                ViewGroup.LayoutParams params = dateText.getLayoutParams();
                params.width = ImageUtils.dpToPx(67);
                dateText.setLayoutParams(params);
            }
        };
        weekRecycler.setAdapter(weekAdapter);
        // Touches on the day chips are passed to the period row, so tapping a chip acts like
        // tapping the row and is ignored while the row is disabled.
        weekRecycler.setOnTouchListener((v, event) -> periodLayout.onTouchEvent(event));

        timeText = findCachedView(R.id.tv_time);
        memberCountText = findCachedView(R.id.tv_member_count);
        remarkEdit = findCachedView(R.id.et_remark);
        photoRecycler = findCachedView(R.id.rv_photo);
        // Photos are laid out four per row with transparent dividers.
        photoRecycler.setLayoutManager(new GridLayoutManager(context, 4));
        photoRecycler.addItemDecoration(new RVDivider(context, R.color.transparent, 10));
        photoRecycler.setNestedScrollingEnabled(false);


        findCachedView(R.id.ll_name).setOnClickListener(this);
        periodLayout = findCachedView(R.id.ll_period);
        periodLayout.setOnClickListener(this);
        timeLayout = findCachedView(R.id.ll_time);
        timeLayout.setOnClickListener(this);
        memberLayout = findCachedView(R.id.ll_member);
        memberLayout.setOnClickListener(this);
        deleteLayout = findCachedView(R.id.iv_delete);
        deleteLayout.setOnClickListener(this);
        countText = findCachedView(R.id.tv_count);
        countLayout = findCachedView(R.id.ll_count);
        countLayout.setOnClickListener(this);
        orderLayout = findCachedView(R.id.ll_order);
        // Tapping the order row toggles its switch; the switch listener mirrors the state as yes
        // or no in the text shown in read-only mode.
        orderLayout.setOnClickListener(v -> orderSwitch.setChecked(!orderSwitch.isChecked()));
        orderText = findCachedView(R.id.tv_order);
        orderSwitch = findCachedView(R.id.switch_order);
        orderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> orderText.setText(isChecked ? R.string.yes : R.string.no));
        locationLayout = findCachedView(R.id.ll_location);
        // The location row works the same way as the order row, with its own switch and text.
        locationLayout.setOnClickListener(v -> locationSwitch.setChecked(!locationSwitch.isChecked()));
        locationText = findCachedView(R.id.tv_location);
        locationSwitch = findCachedView(R.id.switch_location);
        locationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> locationText.setText(isChecked ? R.string.yes : R.string.no));
    }

    private void setEditMode(boolean editMode) {
        // The name and member rows are not disabled here; onClick checks editable for them instead
        // because they also act in read-only mode.
        editable = editMode;
        periodLayout.setEnabled(editMode);
        timeLayout.setEnabled(editMode);
        countLayout.setEnabled(editMode);
        orderLayout.setEnabled(editMode);
        locationLayout.setEnabled(editMode);
        remarkEdit.setEnabled(editMode);
        // The add-photo button exists only in edit mode.
        photoAdapter.setShowAddButton(editMode);
        String remark = remarkEdit.getText().toString().trim();
        if (editMode) {
            commitText.setText(context.getString(R.string.complement));
            deleteLayout.setVisibility(View.VISIBLE);
            orderSwitch.setVisibility(View.VISIBLE);
            orderText.setVisibility(View.GONE);
            locationSwitch.setVisibility(View.VISIBLE);
            locationText.setVisibility(View.GONE);
            // The read-only placeholder is cleared when editing starts so it is not submitted as a
            // real remark.
            if (context.getString(R.string.no_remarks).equals(remark)){
                remarkEdit.setText("");
            }
            photoRecycler.setVisibility(View.VISIBLE);
            periodText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_gray, 0);
            timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_gray, 0);
            memberCountText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_gray, 0);
            countText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_gray, 0);
        } else {
            commitText.setText(context.getString(R.string.modify));
            // INVISIBLE keeps the delete button's space, so the layout does not shift between
            // modes.
            deleteLayout.setVisibility(View.INVISIBLE);
            orderSwitch.setVisibility(View.GONE);
            orderText.setVisibility(View.VISIBLE);
            locationSwitch.setVisibility(View.GONE);
            locationText.setVisibility(View.VISIBLE);
            // An empty remark shows the placeholder text in read-only mode.
            if (TextUtils.isEmpty(remark)) {
                remarkEdit.setText(context.getString(R.string.no_remarks));
            }
            // With no photos the grid is hidden in read-only mode, since there is no add button to
            // show.
            if (photoAdapter.getItemCount() == 0) {
                photoRecycler.setVisibility(View.GONE);
            } else {
                photoRecycler.setVisibility(View.VISIBLE);
            }
            // Removing the arrows marks the rows as not tappable for changes.
            periodText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            memberCountText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            countText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void onPhotoAction(int type, int position) {
        // The type and position arguments are not used; every call opens the picker for more
        // photos.
        int maxThumbCount = PatrolUtils.getMaxThumbCount();
        // Once the cap is reached only a toast is shown; otherwise the picker may add the
        // remainder, e.g. a cap of 9 with 7 photos allows 2 more.
        if (photoFiles.size() >= maxThumbCount) {
            ToastUtils.showToast(String.format(context.getString(R.string.added_picture_at_most), maxThumbCount));
            return;
        }
        Intent intent = new Intent(context, PhotoPickActivity.class);
        intent.putExtra("key_max_count", maxThumbCount - photoFiles.size());
        startActivityForResult(intent, 3);
    }
}
