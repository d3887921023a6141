/*
 * Shows one organization member's profile, their weekly patrol statistics and their latest site
 * logs, and lets the viewer like the member, change their department or role, remove them, or
 * leave the organization. onCreate fixes the current Monday-to-Sunday week and starts the first
 * load. onRefresh fetches the member and the like state. When the member arrives it fills the
 * profile, sets which controls the viewer's role allows, and, if the report area is visible, fires
 * the weekly and site-log requests by calling onClick on their retry texts. Later clicks read
 * memberInfo, so they depend on that first load having succeeded.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.RoleInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.StatisticsInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.patrol.SiteLogHistoryListActivity;
import com.dalbevik.patrol.ui.site.SiteDetailActivity;
import com.dalbevik.patrol.ui.task.TaskTempDetailActivity;
import com.dalbevik.patrol.widget.WeekPickDialog;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as the refresh listener for both refreshView (the first
 * full-screen load) and refreshLayout (pull to refresh), so every reload goes through onRefresh.
 */
public class MemberDetailActivity extends SwipeBackActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Stays null until getMemberInfo first succeeds; the department, role and "view all record"
     * handlers dereference it without a check.
     */
    MemberInfo memberInfo;
    /**
     * Read from the "member_id" intent extra, defaulting to 0; every request on this screen is
     * keyed by it.
     */
    long memberId;

    private ImageView avatarImage, avatarBgImage, sexImage;
    private TextView nameText, employeeNumberText, mobileText, levelText;
    /**
     * Package-visible, unlike most views; it shows likeCount with an icon that reflects liked.
     */
    TextView likeCountText;
    private TextView expandText;
    private View employeeNumberLabel, mobileLabel, levelLabel;

    /**
     * Package-visible; they are enabled or disabled and given or stripped of a dropdown arrow
     * according to the viewer's rights in onRefresh.
     */
    TextView departmentText, roleText;
    private TextView deleteText, exitOrgText;
    private TextView dateText, weeklyRetryText, taskCountText;
    private TextView taskPatrolPercentText, taskMissCountText, sitePatrolCountText, problemFixedCountText;

    private TextView siteLogRetryText;
    private RecyclerView siteLogRecycler;
    private BaseQuickAdapter<SiteLogInfo, BaseViewHolder> siteLogAdapter;

    private RefreshView refreshView;
    private SwipeRefreshLayout refreshLayout;

    private View reportLayout;
    private View noRightView;

    /**
     * Starts false, so onCreate hides the employee number, mobile and level rows until the expand
     * text is tapped.
     */
    private boolean expanded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be bound before the week label is written and before the first refresh,
        // since both touch them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);
        initViews();

        // A missing extra yields 0, which is then sent to the server and compared against the
        // stored user id like any real id.
        memberId = getIntent().getLongExtra("member_id", 0);

        // Clears the time part so the week starts at midnight, then moves to this week's Monday.
        // Because the first day of the week is set to Monday, a Sunday maps back to the Monday six
        // days earlier, not forward to the next one.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Kept in milliseconds; it is divided by 1000 before it goes to the weekly statistics
        // request.
        weekStartMillis = calendar.getTimeInMillis();
        String dateString = DateUtils2.formatTime(weekStartMillis, "yyyy.MM.dd");
        // Monday plus 6 days gives the Sunday that ends the label, so the text reads Monday's
        // date, then " - " and Sunday's date.
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        dateString += DateUtils2.formatTime(calendar.getTimeInMillis(), " - yyyy.MM.dd");
        dateText.setText(dateString);

        // Starts the first load through refreshView, whose listener is this activity.
        refreshView.onRefresh();
        // Applies the initial collapsed state to the detail rows and the expand text.
        setExpanded(expanded);
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(this);

        refreshView = (RefreshView) findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        avatarImage = (ImageView) findView(R.id.iv_avatar);
        avatarBgImage = (ImageView) findView(R.id.iv_avatar_bg);
        sexImage = (ImageView) findView(R.id.iv_sex);
        likeCountText = (TextView) findView(R.id.tv_like_count);
        // Liking sends likeMember for this member with the value 1. The repeat filter drops quick
        // double taps on the same view.
        likeCountText.setOnClickListener(view -> {
            if (RepeatCallFilter.isRepeatedCall(view)) return;

            // liked comes only from the getMemberLikes response, so before that response arrives a
            // tap always sends the request.
            if (liked) {
                ToastUtils.showToast(activity.getString(R.string.have_liked));
            } else {
                PatrolApiClient.getInstance().likeMember(memberId, 1)
                        .compose(PatrolRepository.schedulers())
                        .subscribe(new LikeMemberCallback(this));
            }
        });

        nameText = (TextView) findView(R.id.tv_name);
        employeeNumberText = (TextView) findView(R.id.tv_employee_number);
        employeeNumberLabel = findView(R.id.tv_employee_number_label);
        mobileText = (TextView) findView(R.id.tv_mobile);
        mobileLabel = findView(R.id.tv_mobile_label);
        levelText = (TextView) findView(R.id.tv_level);
        levelLabel = findView(R.id.tv_level_label);

        expandText = (TextView) findView(R.id.tv_expand);
        // Toggles between the two states; setExpanded stores the new value, so the next tap flips
        // it back.
        expandText.setOnClickListener(view -> {
            setExpanded(!expanded);
        });

        departmentText = (TextView) findView(R.id.tv_department_name);
        departmentText.setOnClickListener(this);
        roleText = (TextView) findView(R.id.tv_role_name);
        roleText.setOnClickListener(this);
        deleteText = (TextView) findView(R.id.tv_delete);
        deleteText.setOnClickListener(this);
        exitOrgText = (TextView) findView(R.id.tv_exit_org);
        exitOrgText.setOnClickListener(this);
        // Both actions stay hidden until onRefresh has decided what the viewer may do with this
        // member.
        deleteText.setVisibility(View.GONE);
        exitOrgText.setVisibility(View.GONE);

        // reportLayout and noRightView are shown as opposites: the statistics when the viewer may
        // see them, the no-right notice otherwise.
        reportLayout = findView(R.id.layout_report);
        noRightView = findView(R.id.tv_no_right);

        dateText = (TextView) findView(R.id.tv_date);
        dateText.setOnClickListener(this);
        weeklyRetryText = (TextView) findView(R.id.tv_report_weekly_retry);
        weeklyRetryText.setOnClickListener(this);
        taskCountText = (TextView) findView(R.id.tv_task_count);
        taskPatrolPercentText = (TextView) findView(R.id.tv_task_site_patrol_percent);
        taskMissCountText = (TextView) findView(R.id.tv_task_site_miss_count);
        sitePatrolCountText = (TextView) findView(R.id.tv_site_patrol_count);
        problemFixedCountText = (TextView) findView(R.id.tv_problem_fixed_count);

        // Opens the full history with "scope" 0 and this member's id; it reads memberInfo.id, so
        // it needs the member to have loaded first.
        findView(R.id.tv_view_all_record).setOnClickListener(view -> {
            if (RepeatCallFilter.isRepeatedCall(view)) return;
            Intent intent = new Intent(activity, SiteLogHistoryListActivity.class);
            intent.putExtra("scope", 0);
            intent.putExtra("targetId", memberInfo.id);
            startActivity(intent);
        });

        siteLogRetryText = (TextView) findView(R.id.tv_site_log_retry);
        siteLogRetryText.setOnClickListener(this);
        siteLogRecycler = (RecyclerView) findView(R.id.rv);
        siteLogRecycler.setLayoutManager(new LinearLayoutManager(activity));
        // Nested scrolling is turned off so the list scrolls along with the outer page instead of
        // by itself.
        siteLogRecycler.setNestedScrollingEnabled(false);
        // Each row shows the site name, a time and a coloured status pill; rows come from the
        // latest site logs request.
        siteLogAdapter = new BaseQuickAdapter<SiteLogInfo, BaseViewHolder>(R.layout.rv_item_member_site_log) {

            @Override
            protected void convert(BaseViewHolder helper, SiteLogInfo item) {
                TextView dateText = helper.getView(R.id.tv_date);
                TextView nameText = helper.getView(R.id.tv_name);
                RoundTextView statusText = helper.getView(R.id.tv_status);
                RoundViewDelegate delegate = statusText.getDelegate();

                // A site_id of 0 marks a temporary task: it gets the temporary task label in the
                // top bar colour instead of a site name. The click handler uses the same test to
                // choose the detail screen.
                if (item.site_id == 0) {
                    nameText.setText(activity.getString(R.string.temporary_task));
                    nameText.setTextColor(ContextCompat.getColor(activity, R.color.top_bar_bg));
                } else {
                    nameText.setText(item.site_name);
                    nameText.setTextColor(ContextCompat.getColor(activity, R.color.text_enable));
                }
                // A positive patrol_stamp means the site was patrolled. The status then depends on
                // the problem counts. For example, 3 problems with 3 fixed shows "fixed", 3
                // problems with 2 fixed shows "exception" in red, and 0 problems shows "normal".
                if (item.patrol_stamp > 0) {
                    dateText.setText(formatTime(item.patrol_stamp));
                    if (item.inspection_problem_count == 0) {
                        statusText.setText(activity.getString(R.string.state_normal));
                        delegate.setBackgroundColor(ContextCompat.getColor(activity, R.color.top_bar_bg));
                    } else if (item.inspection_fix_count == item.inspection_problem_count) {
                        statusText.setText(activity.getString(R.string.state_fixed));
                        delegate.setBackgroundColor(ContextCompat.getColor(activity, R.color.top_bar_bg));
                    } else {
                        statusText.setText(activity.getString(R.string.exception));
                        delegate.setBackgroundColor(ContextCompat.getColor(activity, R.color.red_ff));
                    }
                } else {
                    // An unpatrolled log with a skip record shows the skip time and the
                    // finish-point status; without one it is a missed inspection, dated by
                    // date_stamp with no time of day.
                    if (item.skip != null) {
                        dateText.setText(formatTime(item.skip.skip_stamp));
                        statusText.setText(activity.getString(R.string.finish_point));
                        delegate.setBackgroundColor(0xffb2b2b2);
                    } else {
                        dateText.setText(DateUtils2.formatTime2(item.date_stamp, "yyyy/MM/dd"));
                        statusText.setText(activity.getString(R.string.miss_inspection));
                        delegate.setBackgroundColor(0xffb2b2b2);
                    }
                }
            }

            // Chooses the row's time format by age: "今天 HH:mm" when the day difference is 0, "昨天
            // HH:mm" when it is 1, month and day when the stamp falls in the current year, and the
            // full date otherwise.
            private String formatTime(long time) {
                int days = DateUtils2.daysBetween(time * 1000, System.currentTimeMillis());
                if (days == 0) {
                    return DateUtils2.formatTime2(time, "今天 HH:mm");
                } else if (days == 1) {
                    return DateUtils2.formatTime2(time, "昨天 HH:mm");
                } else if (DateUtils2.isSameYear(time * 1000, System.currentTimeMillis())) {
                    return DateUtils2.formatTime2(time, "MM/dd HH:mm");
                } else {
                    return DateUtils2.formatTime2(time, "yyyy/MM/dd HH:mm");
                }
            }
        };
        // Temporary tasks open TaskTempDetailActivity by task_id. Site logs record an analytics
        // event and pass the whole SiteLogInfo as "info" to SiteDetailActivity.
        siteLogAdapter.setOnItemClickListener((adapter, view, position) -> {
            SiteLogInfo item = siteLogAdapter.getItem(position);
            // getItem can return null for a position outside the data, so the null check comes
            // before the repeat-call check and the navigation.
            if (item == null) return;
            if (RepeatCallFilter.isRepeatedCall(view)) return;
            Intent intent = new Intent();
            if (item.site_id == 0) {
                intent.setClass(activity, TaskTempDetailActivity.class);
                intent.putExtra("task_id", item.task_id);
            } else {
                MobclickAgent.onEvent(activity, "person_patrol_record");
                intent.setClass(activity, SiteDetailActivity.class);
                intent.putExtra("info", item);
            }
            startActivity(intent);
        });
        siteLogRecycler.setAdapter(siteLogAdapter);
    }

    /**
     * Shows or hides the six detail views as one group and swaps the toggle's text, keeping the
     * field in step with what is on screen.
     */
    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (expanded) {
            employeeNumberLabel.setVisibility(View.VISIBLE);
            employeeNumberText.setVisibility(View.VISIBLE);
            mobileText.setVisibility(View.VISIBLE);
            mobileLabel.setVisibility(View.VISIBLE);
            levelText.setVisibility(View.VISIBLE);
            levelLabel.setVisibility(View.VISIBLE);

            expandText.setText(R.string.collapse);
        } else {
            employeeNumberLabel.setVisibility(View.GONE);
            employeeNumberText.setVisibility(View.GONE);
            mobileText.setVisibility(View.GONE);
            mobileLabel.setVisibility(View.GONE);
            levelText.setVisibility(View.GONE);
            levelLabel.setVisibility(View.GONE);

            expandText.setText(R.string.expand);
        }
    }

    /**
     * Runs for the first load and for every pull to refresh. It sends two independent requests,
     * the member and the like state, and either may finish first.
     */
    @Override
    public void onRefresh() {
        // This request is the one that drives the page: success fills the views, sets the rights
        // and triggers the report loads; failure is reported through refreshLayout or refreshView.
        PatrolApiClient.getInstance().getMemberInfo(memberId)
                .compose(applyLifecycle())
                .subscribe(new BaseSubscriber<MemberInfo>() {
                    @Override
                    public void onNext(MemberInfo info) {
                        memberInfo = info;
                        // Passes the server's department id and name to DepartmentDao.updateName
                        // before any views are filled; the department picker later lists
                        // DepartmentDao.findAll().
                        DepartmentDao.updateName(info.department_id, info.department_name);

                        refreshView.hide();
                        refreshLayout.setRefreshing(false);

                        // sex 1 and 2 choose the man and woman icons; any other value sets a
                        // transparent colour resource, so no icon shows.
                        if (info.sex == 1) {
                            sexImage.setImageResource(R.drawable.sex_man);
                        } else if (info.sex == 2) {
                            sexImage.setImageResource(R.drawable.sex_woman);
                        } else {
                            sexImage.setImageResource(R.color.transparent);
                        }
                        // The same avatar path fills both the avatar and its background image.
                        ImageUtils.loadRelativeImage(avatarImage, info.avatar);
                        ImageUtils.loadRelativeImage(avatarBgImage, info.avatar);

                        // Only role ids 5, 8 and 6 get their own labels (org admin, org admin
                        // assistant, department admin); every other id, including 7, is shown as a
                        // member.
                        if (5L == info.role_id) {
                            roleText.setText(R.string.role_org_admin);
                        } else if (8L == info.role_id) {
                            roleText.setText(R.string.role_org_admin_assistant);
                        } else if (6L == info.role_id) {
                            roleText.setText(R.string.role_department_admin);
                        } else {
                            roleText.setText(R.string.role_member);
                        }

                        // An empty or null name shows the "unfilled" text instead of a blank.
                        if (TextUtils.isEmpty(info.name)) {
                            nameText.setText(activity.getString(R.string.unfilled));
                        } else {
                            nameText.setText(info.name);
                        }
                        employeeNumberText.setText(info.employee_number);
                        mobileText.setText(info.mobile);
                        String[] levelArray = getResources().getStringArray(R.array.level);
                        // The modulo keeps the index inside the array; with a four-entry array,
                        // level 5 shows entry 1.
                        levelText.setText(levelArray[info.level % levelArray.length]);
                        departmentText.setText(info.department_name);

                        // The viewer is looking at themselves when memberId matches the stored
                        // "user_member_id". They may not edit their own department or role or
                        // remove themselves, but they always see their report.
                        if (memberId == SharedPrefs.getLong("user_member_id")) {
                            // 查看本人信息
                            departmentText.setEnabled(false);
                            departmentText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            roleText.setEnabled(false);
                            roleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            deleteText.setVisibility(View.GONE);
                            if (PatrolUtils.isOrgOwner()) {
                                // 团队管理员无法离开团队
                                exitOrgText.setVisibility(View.GONE);
                            } else {
                                exitOrgText.setVisibility(View.VISIBLE);
                            }
                            reportLayout.setVisibility(View.VISIBLE);
                            noRightView.setVisibility(View.GONE);
                        } else {
                            exitOrgText.setVisibility(View.GONE);
                            // The branches run from most to least rights: org admin, then org
                            // admin assistant, then department admin, then everyone else. The
                            // first branch that matches decides the state.
                            if (PatrolUtils.isOrgOwner()) {
                                // 团队管理员可以改变任何人部门和角色
                                departmentText.setEnabled(true);
                                departmentText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_blue_fill, 0);
                                roleText.setEnabled(true);
                                roleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_blue_fill, 0);
                                deleteText.setVisibility(View.VISIBLE);
                                reportLayout.setVisibility(View.VISIBLE);
                                noRightView.setVisibility(View.GONE);
                            } else if (PatrolUtils.isOrgAdminAssistant()) {
                                // 内勤管理员不能改变团队管理员信息
                                if (5L == memberInfo.role_id ||
                                        8L == memberInfo.role_id) {
                                    // When the assistant views an org admin or another assistant
                                    // (role 5 or 8), everything is locked and the report is
                                    // replaced by the no-right notice.
                                    departmentText.setEnabled(false);
                                    departmentText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    roleText.setEnabled(false);
                                    roleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    deleteText.setVisibility(View.GONE);
                                    reportLayout.setVisibility(View.GONE);
                                    noRightView.setVisibility(View.VISIBLE);
                                } else {
                                    departmentText.setEnabled(true);
                                    departmentText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_blue_fill, 0);
                                    roleText.setEnabled(true);
                                    roleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_blue_fill, 0);
                                    deleteText.setVisibility(View.VISIBLE);
                                    reportLayout.setVisibility(View.VISIBLE);
                                    noRightView.setVisibility(View.GONE);
                                }
                            } else if (PatrolUtils.isDepartmentAdmin() && SharedPrefs.getLong("user_department_id") == info.department_id && 7L == info.role_id) {
                                departmentText.setEnabled(false);
                                departmentText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                roleText.setEnabled(false);
                                roleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                deleteText.setVisibility(View.VISIBLE);
                                reportLayout.setVisibility(View.VISIBLE);
                                noRightView.setVisibility(View.GONE);
                            } else {
                                // Any other viewer gets read-only fields, no delete action and the
                                // no-right notice instead of the report.
                                departmentText.setEnabled(false);
                                departmentText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                roleText.setEnabled(false);
                                roleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                deleteText.setVisibility(View.GONE);
                                reportLayout.setVisibility(View.GONE);
                                noRightView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The report requests start only after the rights are known, and only when
                        // the report is visible. They are fired by calling onClick on the retry
                        // texts, so they share the retry handlers' loading and error display.
                        if (reportLayout.getVisibility() == View.VISIBLE) {
                            onClick(weeklyRetryText);
                            onClick(siteLogRetryText);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // This check must run before the spinner is reset; resetting first would
                        // always send errors to refreshView.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                            ToastUtils.showToast(ApiException.getErrorMessage(e));
                        } else {
                            refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                        }
                    }
                });

        // The like state is loaded separately. It has no error handler of its own here, so on
        // failure the count and icon keep their previous values.
        PatrolApiClient.getInstance().getMemberLikes(memberId)
                .compose(PatrolRepository.schedulers())
                .subscribe(new BaseSubscriber<JSONObject>() {
                    @Override
                    public void onNext(JSONObject jsonObject) {
                        // optInt returns 0 for a missing key, so an incomplete response shows 0
                        // likes and the not-liked state.
                        likeCount = jsonObject.optInt("count");
                        // Only a "like" value of exactly 1 counts as already liked; this flag
                        // makes the next tap show a toast instead of sending another like.
                        liked = jsonObject.optInt("like") == 1;
                        likeCountText.setText("" + likeCount);
                        if (liked) {
                            likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.liked, 0, 0, 0);
                        } else {
                            likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unliked_white, 0, 0, 0);
                        }
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // This check also applies when onRefresh or the week picker call onClick directly with the
        // retry texts, since they pass through the same filter.
        if (RepeatCallFilter.isRepeatedCall(view)) return;
        switch (view.getId()) {
            case R.id.iv_top_back:
                finish();
                break;
            case R.id.tv_department_name:
                // The preselected department carries only the member's department id; no other
                // field is filled before it goes to setSelectedItems.
                DepartmentInfo department = new DepartmentInfo();
                department.id = memberInfo.department_id;
                MultiChoiceDialog<DepartmentInfo> dialog = new MultiChoiceDialog<>(activity);
                dialog.setSingleChoice();
                dialog.setTitleText(activity.getString(R.string.department_choose));
                dialog.setOnCancelClickListener(chooser -> true);
                dialog.setItemTextFormatter(info -> info.name);
                dialog.setItems(DepartmentDao.findAll());
                dialog.setSelectedItems(new DepartmentInfo[]{department});
                // Picking a department sends a one-element id array because
                // changeMembersDepartment takes a list of members. The picked DepartmentInfo goes
                // to the callback along with this activity.
                dialog.setOnItemPickListener((chooser, position) -> {
                    DepartmentInfo info = chooser.getItem(position);
                    JSONArray ids = new JSONArray();
                    ids.put(memberId);
                    PatrolApiClient.getInstance().changeMembersDepartment(ids, info.id)
                            .compose(applyLifecycle())
                            .subscribe(new DepartmentChangeCallback(this, info));
                    return true;
                });
                dialog.show();
                break;
            case R.id.tv_role_name:
                // This check runs before the viewer's own role is read, so an org admin target
                // ends the handler even for an org admin viewer.
                if (memberInfo.role_id == 5L) {
                    // can not change org admin role
                    return;
                }
                // The choices depend on the viewer's stored role. Role 5 may assign 8, 6 or 7;
                // role 8 may assign only 6 or 7; anyone else gets no dialog.
                long roleID = SharedPrefs.getLong("user_member_role_id");
                ArrayList<RoleInfo> roleArray = new ArrayList<>();
                if (roleID == 5L) {
                    roleArray.add(new RoleInfo(8L, activity.getString(R.string.role_org_admin_assistant), activity.getString(R.string.remark_role_admin)));
                    roleArray.add(new RoleInfo(6L, activity.getString(R.string.role_department_admin), activity.getString(R.string.remark_role_admin_depart)));
                    roleArray.add(new RoleInfo(7L, activity.getString(R.string.role_member), activity.getString(R.string.remark_role_admin_member)));
                } else if (roleID == 8L) {
                    roleArray.add(new RoleInfo(6L, activity.getString(R.string.role_department_admin), activity.getString(R.string.remark_role_admin_depart)));
                    roleArray.add(new RoleInfo(7L, activity.getString(R.string.role_member), activity.getString(R.string.remark_role_admin_member)));
                } else {
                    // 无权限,什么也不做
                    return;
                }
                // A custom row shows each role's name and remark. The radio mark is drawn on the
                // row whose id equals the member's current role, not on the dialog's own
                // selection.
                MultiChoiceDialog<RoleInfo> roleDialog = new MultiChoiceDialog<RoleInfo>(activity) {
                    @Override
                    protected RVHolder<RoleInfo> createHolder(LayoutInflater inflater, int viewType, ViewGroup parent) {
                        return new RVHolder<RoleInfo>(inflater.inflate(R.layout.rv_item_role_pick, parent, false)) {
                            @Override
                            public void bind() {
                                TextView nameText = (TextView) getView(R.id.tv_name);
                                TextView remarkText = (TextView) getView(R.id.tv_remark);
                                ImageView statusImage = (ImageView) getView(R.id.iv_status);

                                nameText.setText(info.name);
                                remarkText.setText(info.remark);
                                if (info.id == memberInfo.role_id) {
                                    statusImage.setImageResource(R.drawable.rb_single_choice_on);
                                } else {
                                    statusImage.setImageResource(R.drawable.rb_single_choice_off);
                                }
                            }
                        };
                    }
                };
                roleDialog.setSingleChoice();
                roleDialog.setOnCancelClickListener(chooser -> true);
                roleDialog.setTitleText(activity.getString(R.string.role_choose));
                roleDialog.setItems(roleArray);
                // The picked role id is sent for this member; the RoleInfo and this activity go to
                // the callback that receives the result.
                roleDialog.setOnItemPickListener((chooser, position) -> {
                    RoleInfo info = chooser.getItem(position);
                    PatrolApiClient.getInstance().changeMemberRole(memberId, info.id)
                            .compose(applyLifecycle())
                            .subscribe(new RoleChangeCallback(this, info));
                    return true;
                });
                roleDialog.show();
                break;
            case R.id.tv_delete:
                // The title and message are built from PatrolUtils.getOrgDescription, so the
                // wording follows the organization description.
                CustomDialog dialog1 = new CustomDialog(activity);
                dialog1.setTitleText(String.format(activity.getString(R.string.remove_s), PatrolUtils.getOrgDescription(activity)));
                dialog1.setContent(String.format(activity.getString(R.string.confirm_remove_member), PatrolUtils.getOrgDescription(activity)));
                // The shared loadingDialog is shown before the request and handed to the callback
                // along with this activity.
                dialog1.setOnConfirmListener(() -> {
                    loadingDialog.show(activity.getString(R.string.submitting));
                    PatrolApiClient.getInstance().removeMember(memberId)
                            .compose(applyLifecycle())
                            .subscribe(new RemoveMemberCallback(this, loadingDialog));
                    return true;
                });
                dialog1.show();
                break;
            case R.id.tv_exit_org:
                CustomDialog dialog2 = new CustomDialog(activity);
                dialog2.setTitleText(activity.getString(R.string.tips));
                dialog2.setContent(String.format(activity.getString(R.string.confirm_drop_out), PatrolUtils.getOrgDescription(activity)));
                dialog2.setOnConfirmListener(() -> {
                    loadingDialog.show(String.format(activity.getString(R.string.exiting), PatrolUtils.getOrgDescription(activity)));
                    // Leaving uses the stored "user_org_id", not memberId; this button is only
                    // made visible when the viewer is looking at themselves and is not the org
                    // admin.
                    PatrolApiClient.getInstance().exitOrg(SharedPrefs.getLong("user_org_id"))
                            .compose(applyLifecycle())
                            .subscribe(new DropOutMemberCallback(this, loadingDialog));
                    return true;
                });
                dialog2.show();
                break;
            // The picker opens on the week held in weekStartMillis and records an analytics event
            // when it is opened.
            case R.id.tv_date:
                MobclickAgent.onEvent(activity, "person_performance");
                WeekPickDialog weekPickDialog = new WeekPickDialog(activity);
                weekPickDialog.setDayMillis(weekStartMillis);
                // On a new week the dialog is dismissed, the new start is stored, the label is
                // rebuilt from the start and end the picker supplies, and the weekly statistics
                // reload for that week.
                weekPickDialog.setOnWeekChangeListener((adapter, startMillis, endMillis) -> {
                    weekPickDialog.dismiss();
                    weekStartMillis = startMillis;
                    String dateString = DateUtils2.formatTime(startMillis, "yyyy.MM.dd");
                    dateString += DateUtils2.formatTime(endMillis, " - yyyy.MM.dd");
                    dateText.setText(dateString);
                    onClick(weeklyRetryText);
                    return true;
                });
                weekPickDialog.show();
                break;
            // Tapping the retry text sets it to the loading text and sends the request. Success
            // hides it; failure shows it again with the error and a tap-again prompt, so the next
            // tap retries.
            case R.id.tv_report_weekly_retry:
                weeklyRetryText.setText(activity.getString(R.string.loading));
                // The server gets the week start in seconds: weekStartMillis divided by 1000.
                PatrolApiClient.getInstance().getMemberWeeklyStatistics(memberId, weekStartMillis / 1000)
                        .compose(applyLifecycle())
                        .subscribe(new BaseSubscriber<HttpResult<StatisticsInfo>>() {
                            @Override
                            public void onNext(HttpResult<StatisticsInfo> result) {
                                weeklyRetryText.setVisibility(View.GONE);

                                StatisticsInfo info = result.data;
                                taskCountText.setText(info.task_count + "");
                                // Missed sites are the task sites not patrolled; for example, 8
                                // task sites with 7 patrolled shows 1.
                                taskMissCountText.setText(info.task_site_count - info.task_patrol_site_count + "");
                                // With no task sites the rate would divide by zero, so a dash is
                                // shown instead.
                                if (info.task_site_count == 0) {
                                    taskPatrolPercentText.setText("-");
                                } else {
                                    // Multiplying by 100f first makes the division a float one: 7
                                    // patrolled of 8 gives 87.5, shown as "87.5%".
                                    float rate = info.task_patrol_site_count * 100f / info.task_site_count;
                                    taskPatrolPercentText.setText(String.format("%.1f%%", rate));
                                }
                                sitePatrolCountText.setText(info.site_log_patrol_count + "");
                                problemFixedCountText.setText(info.problem_handle_count + "");
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                weeklyRetryText.setVisibility(View.VISIBLE);
                                weeklyRetryText.setText(ApiException.getErrorMessage(e) + "\n" + activity.getString(R.string.click_again));
                            }
                        });
                break;
            // Loads the latest site logs with the same retry-text pattern as the weekly report. An
            // empty result leaves the text showing "no records", and a tap on it sends the request
            // again.
            case R.id.tv_site_log_retry:
                siteLogRetryText.setText(activity.getString(R.string.loading));
                // Sends this member's id with fixed values 0, 0 and 1 for the other arguments, the
                // same ones used every time.
                PatrolApiClient.getInstance().getSiteLogs(0, memberId, 0, 1)
                        .compose(applyLifecycle())
                        .subscribe(new BaseSubscriber<HttpResult<ArrayList<SiteLogInfo>>>() {
                            @Override
                            public void onNext(HttpResult<ArrayList<SiteLogInfo>> result) {
                                if (result.data.isEmpty()) {
                                    siteLogAdapter.replaceData(result.data);
                                    siteLogRetryText.setVisibility(View.VISIBLE);
                                    siteLogRetryText.setText(activity.getString(R.string.no_records));
                                } else {
                                    siteLogRetryText.setVisibility(View.GONE);
                                    // replaceData swaps the whole list for the new result, so a
                                    // reload never leaves rows from an earlier load behind.
                                    siteLogAdapter.replaceData(result.data);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                // The text is made visible again because an earlier success may
                                // have hidden it; the message is followed by the tap-again prompt.
                                siteLogRetryText.setVisibility(View.VISIBLE);
                                siteLogRetryText.setText(ApiException.getErrorMessage(e) + "\n" + activity.getString(R.string.click_again));
                            }
                        });
                break;
        }
    }

    // 周报表
    private long weekStartMillis;

    // 点赞
    int likeCount = 0;
    /**
     * Set only from the getMemberLikes response and read by the like click handler to decide
     * whether to send a like.
     */
    boolean liked = false;
}
