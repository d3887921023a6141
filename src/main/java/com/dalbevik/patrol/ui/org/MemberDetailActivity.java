/*
 * Shows one organization member's profile, fetched by the "user_id" extra, and lets the viewer act
 * on it according to roles. onCreate wires the views, sets the report day to local midnight and
 * starts refreshView, which has this activity as its listener. onRefresh loads the member, fills
 * the header, and uses the viewer's and the member's role ids to decide which edit, delete, exit
 * and report controls appear. When the report area ends up visible, onRefresh goes through onClick
 * on the two retry views to fetch the daily report for dayMillis and today's site logs. The
 * department and role pickers, removal and leaving the organization each call ApiService and, on
 * success, update memberInfo, the caches and the labels.
 */
package com.dalbevik.patrol.ui.org;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;

import common.network.http.observer.ErrorMessages;
import common.network.http.observer.HttpObserver;
import common.network.http.observer.ProgressObserver;

import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.DensityUtils;
import com.dalbevik.libs.utils.ClickUtils;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.PrefUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.data.cache.MemberCache;
import com.dalbevik.patrol.data.cache.LevelUtils;
import com.dalbevik.patrol.data.cache.DepartmentCache;
import com.dalbevik.patrol.data.cache.CurrentOrgStore;
import com.dalbevik.patrol.helper.PatrolUtils;
import com.dalbevik.patrol.model.entity.DailyReportInfo;
import com.dalbevik.patrol.model.entity.DailyReportItem;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.RoleInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.UserOrgMember;
import com.dalbevik.patrol.model.http.ApiService;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.OrgEmptyActivity;
import com.dalbevik.patrol.ui.patrol.SiteLogHistoryListActivity;
import com.dalbevik.patrol.ui.patrol.ActivityResourceManager;
import com.dalbevik.patrol.widget.DayPickDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;

/**
 * 成员详情页面
 */
public class MemberDetailActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{

    /**
     * Both refresh widgets report to onRefresh. On error, onRefresh checks refreshLayout.isRefreshing() to
     * decide whether to toast the message or hand it to refreshView.
     */
    private RefreshView refreshView;
    private SwipeRefreshLayout refreshLayout;
    private ImageView avatarView, avatarBgView, genderView;
    /**
     * deleteView and exitOrgView start hidden. Only onRefresh shows them, once the member and the
     * viewer's role are known.
     */
    private TextView nameView, employeeNumberView, mobileView, departmentNameView, roleNameView, expandView,
            deleteView, exitOrgView, levelView, dateView,
            siteLogRetryView, weeklyRetryView;
    /**
     * onRefresh always sets reportLayout and noRightView to opposite visibilities, so exactly one
     * of the report area and the no-permission notice is shown.
     */
    private View reportLayout, employeeNumberLabel, mobileLabel, levelLabel, noRightView;

    //日报指标
    private TextView newProblemCountView, newProblemCountPercentView, problemHandleCountView, problemHandleCountPercentView
            , missCountPercentView, coverSiteCountPercentView, patrolCountView,
            patrolCountPercentView, taskCountView, taskCountPercentView, missCountView, coverSiteCountView;

    /**
     * Lists the member's site logs from today's midnight onward. The list is loaded by the
     * siteLogRetryView branch of onClick.
     */
    private RecyclerView recyclerView;
    private MemberSiteLogAdapter siteLogAdapter;
    /**
     * Taken from the "user_id" extra in onCreate, and 0 when the extra is absent. Every member
     * request on this page uses it.
     */
    private long userId;
    /**
     * Set only in onRefresh's success callback. The pickers, the role-dialog check marks, the
     * history button and exitOrg all read it, so they depend on a completed load.
     */
    private MemberInfo memberInfo;
    /**
     * Local midnight, in milliseconds, of the day whose daily report is shown. It is divided by
     * 1000 before it is sent to getDailyReport.
     */
    private long dayMillis;
    /**
     * The first argument to getDailyReport. Nothing in this class changes it from
     * reportScope_member.
     */
    private int reportScope = reportScope_member;
    private static final int reportScope_member = 0;
    /**
     * Whether the employee number, mobile and level rows are shown. It is flipped by the expand
     * text and applied through setExpanded.
     */
    private boolean expanded = false;

    /**
     * Must run right after setContentView and before anything reads the view fields. onCreate
     * relies on dateView and refreshView being assigned here.
     */
    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(this);
        refreshView = findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        refreshLayout = findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        avatarView = findView(R.id.iv_avatar);
        avatarBgView = findView(R.id.iv_avatar_bg);
        genderView = findView(R.id.iv_gender);
        nameView = findView(R.id.tv_name);
        employeeNumberView = findView(R.id.tv_employee_number);
        employeeNumberLabel = findView(R.id.tv_employee_number_label);
        mobileView = findView(R.id.tv_mobile);
        mobileLabel = findView(R.id.tv_mobile_label);
        levelView = findView(R.id.tv_level);
        levelLabel = findView(R.id.tv_level_label);
        expandView = findView(R.id.tv_expand);
        // Toggles the detail rows without the fast-click guard that onClick applies.
        expandView.setOnClickListener(v -> toggleExpand(v));
        departmentNameView = findView(R.id.tv_department_name);
        departmentNameView.setOnClickListener(this);
        roleNameView = findView(R.id.tv_role_name);
        roleNameView.setOnClickListener(this);
        deleteView = findView(R.id.tv_delete);
        deleteView.setOnClickListener(this);
        exitOrgView = findView(R.id.tv_exit_org);
        exitOrgView.setOnClickListener(this);
        // Hidden until onRefresh applies the permission rules, so neither action can be tapped
        // before the member's role is known.
        deleteView.setVisibility(View.GONE);
        exitOrgView.setVisibility(View.GONE);

        reportLayout = findView(R.id.layout_report);
        noRightView = findView(R.id.tv_no_right);

        dateView = findView(R.id.tv_date);
        dateView.setOnClickListener(this);
        weeklyRetryView = findView(R.id.tv_report_weekly_retry);
        // The retry view doubles as the trigger for loading the report. Both onRefresh and
        // onDayPicked call onClick with it to start a fetch.
        weeklyRetryView.setOnClickListener(this);

        patrolCountView = findView(R.id.tv_patrol_count);
        patrolCountPercentView = findView(R.id.tv_patrol_count_percent);
        taskCountView = findView(R.id.tv_task_count);
        taskCountPercentView = findView(R.id.tv_task_count_percent);
        missCountView = findView(R.id.tv_miss_count);
        missCountPercentView = findView(R.id.tv_miss_count_percent);
        coverSiteCountView = findView(R.id.tv_cover_site_count);
        coverSiteCountPercentView = findView(R.id.tv_cover_site_count_percent);
        newProblemCountView = findView(R.id.tv_new_problem_count);
        newProblemCountPercentView = findView(R.id.tv_new_problem_count_percent);
        problemHandleCountView = findView(R.id.tv_problem_handle_count);
        problemHandleCountPercentView = findView(R.id.tv_problem_handle_count_percent);
        findView(R.id.tv_view_all_record).setOnClickListener(v -> openSiteLogHistory(v));

        siteLogRetryView = findView(R.id.tv_site_log_retry);
        siteLogRetryView.setOnClickListener(this);
        recyclerView = findView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Nested scrolling is turned off so the list scrolls with the surrounding page instead of
        // on its own.
        recyclerView.setNestedScrollingEnabled(false);
        siteLogAdapter = new MemberSiteLogAdapter(context);
        recyclerView.setAdapter(siteLogAdapter);
    }

    private void toggleExpand(View v) {
        setExpanded(!expanded);
    }

    /**
     * Opens the full site-log history for this member. It passes the member's user_id from
     * memberInfo, which must already be loaded.
     */
    private void openSiteLogHistory(View v) {
        // Repeated fast taps are ignored so the history screen is not opened twice.
        if (ClickUtils.isFastClick(v)) {
            return;
        }
        Intent i = new Intent(context, SiteLogHistoryListActivity.class);
        i.putExtra("scope", 0);
        i.putExtra("targetId", memberInfo.user_id);
        startActivity(i);
    }

    /**
     * Called by DayPickDialog when a day is chosen. It stores the day, shows it in dateView, then
     * reloads the report through the weekly retry branch of onClick.
     */
    private boolean onDayPicked(long mills, boolean fromUser) {
        dayMillis = mills;
        dateView.setText(DateUtils2.format(dayMillis, "yyyy.MM.dd"));
        onClick(weeklyRetryView);
        return true;
    }

    /**
     * Moves this member to the department at the picked index. The request carries a JSON array
     * holding only userId.
     */
    private boolean onDepartmentPicked(MultiChoiceDialog d, final int index) {
        final DepartmentInfo departmentInfo = (DepartmentInfo)d.getItem(index);
        JSONArray ids = new JSONArray();
        ids.put(userId);
        ApiService.getInstance().setMembersDepartment(ids, departmentInfo.id).compose(bindLifecycle())
                .subscribe(new ProgressObserver<HttpResult<String>>() {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        // The label, memberInfo and MemberCache change only after the server
                        // succeeds, so a failed request leaves the page showing the old
                        // department.
                        departmentNameView.setText(departmentInfo.name);
                        memberInfo.department_id = departmentInfo.id;
                        MemberCache.updateDepartment(userId, departmentInfo.id);
                    }
                });
        return true;
    }

    /**
     * Assigns the picked role to the member, then mirrors the new role into memberInfo,
     * MemberCache and the label once the request succeeds.
     */
    private boolean onRolePicked(MultiChoiceDialog d, final int index) {
        final RoleInfo roleInfo = (RoleInfo) d.getItem(index);
        ApiService.getInstance().setMemberRole(userId, roleInfo.id).compose(bindLifecycle())
                .subscribe(new ProgressObserver<HttpResult<String>>() {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        // Updating memberInfo.role_id also drives the check marks the next time
                        // the role dialog is opened, because its holders compare against this
                        // field.
                        memberInfo.role_id = roleInfo.id;
                        MemberCache.updateRole(userId, memberInfo.role_id);
                        roleNameView.setText(roleInfo.name);
                    }
                });
        return true;
    }

    /**
     * Called from the remove confirmation dialog. It shows the loading dialog, which is handed to
     * the ProgressObserver, and returns true to the dialog.
     */
    private boolean removeMember() {
        loadingDialog.show(context.getString(R.string.submitting));
        ApiService.getInstance().removeMember(userId).compose(bindLifecycle())
                .subscribe(new ProgressObserver<HttpResult<String>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        ToastUtils.show(context.getString(R.string.remove_success));
                        // The member is dropped from MemberCache and the page closes only after
                        // the server confirms the removal.
                        MemberCache.delete(userId);
                        finish();
                    }
                });
        return true;
    }

    /**
     * Leaves the organization stored under the "user_org_id" preference, then chooses a new
     * current organization from what LevelUtils still holds.
     */
    private boolean exitOrg() {
        loadingDialog.show(String.format(context.getString(R.string.exiting), PatrolUtils.getOrgLabel(context)));
        ApiService.getInstance().exitOrg(PrefUtils.getLong("user_org_id")).compose(bindLifecycle())
                .subscribe(new ProgressObserver<HttpResult<String>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        ToastUtils.show(context.getString(R.string.drop_out_success));
                        // The departed organization is removed from CurrentOrgStore and LevelUtils
                        // before LevelUtils.getFirst() runs, so it cannot be picked again as the
                        // current one.
                        CurrentOrgStore.delete(PrefUtils.getLong("user_org_id"));
                        LevelUtils.delete(memberInfo.organization_id);
                        UserOrgMember newCurrentOrg = LevelUtils.getFirst();
                        PatrolUtils.setCurrentOrg(newCurrentOrg);
                        // If no organization remains, OrgEmptyActivity starts in a new task with
                        // the old task cleared, so the user cannot go back to screens of the
                        // departed organization. Otherwise an org_change broadcast goes out and
                        // this page closes.
                        if (newCurrentOrg == null) {
                            Intent i = new Intent(context, OrgEmptyActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        } else {
                            context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.org_change"));
                            finish();
                        }
                    }
                });
        return true;
    }

    /**
     * Shows or hides the employee number, mobile and level rows together with their labels, and
     * switches the toggle text between expand and collapse.
     */
    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (expanded) {
            employeeNumberLabel.setVisibility(View.VISIBLE);
            employeeNumberView.setVisibility(View.VISIBLE);
            mobileView.setVisibility(View.VISIBLE);
            mobileLabel.setVisibility(View.VISIBLE);
            levelView.setVisibility(View.VISIBLE);
            levelLabel.setVisibility(View.VISIBLE);
            expandView.setText(R.string.collapse);
        } else {
            employeeNumberLabel.setVisibility(View.GONE);
            employeeNumberView.setVisibility(View.GONE);
            mobileView.setVisibility(View.GONE);
            mobileLabel.setVisibility(View.GONE);
            levelView.setVisibility(View.GONE);
            levelLabel.setVisibility(View.GONE);
            expandView.setText(R.string.expand);
        }
    }

    /**
     * Writes today's count and a signed change since yesterday. For example, today 12 and
     * yesterday 15 give "12" and "较昨日-3". Equal counts give "较昨日+0", because %+d always prints a
     * sign.
     */
    private void setCountWithDiff(TextView countView, TextView diffView, int todayCount, int yesterdayCount) {
        countView.setText(todayCount + "");
        int dif = todayCount - yesterdayCount;
        diffView.setText(String.format("较昨日%+d", dif));
    }

    /**
     * Fills the six indicators from report.today and report.yesterday. onCreate also calls it with
     * a freshly constructed DailyReportInfo before any request.
     */
    private void bindDailyReport(DailyReportInfo report) {
        DailyReportItem today = report.today;
        DailyReportItem yesterday = report.yesterday;

        setCountWithDiff(patrolCountView, patrolCountPercentView, today.patrol_count, yesterday.patrol_count);
        setCountWithDiff(missCountView, missCountPercentView, today.prescribed_omission_count, yesterday.prescribed_omission_count);

        // Shows completed over total tasks, for example "3/5". The change since yesterday compares
        // completed tasks only, not the totals.
        taskCountView.setText(today.complete_task_count + "/" + today.task_count);
        int taskDif = today.complete_task_count - yesterday.complete_task_count;
        taskCountPercentView.setText(String.format("较昨日%+d", taskDif));

        // Shows covered over total sites. As with tasks, the change since yesterday is computed
        // from the covered counts only.
        coverSiteCountView.setText(today.cover_site_count + "/" + today.site_count);
        int siteDif = today.cover_site_count - yesterday.cover_site_count;
        coverSiteCountPercentView.setText(String.format("较昨日%+d", siteDif));

        setCountWithDiff(newProblemCountView, newProblemCountPercentView, today.problem_count, yesterday.problem_count);
        setCountWithDiff(problemHandleCountView, problemHandleCountPercentView, today.handled_problem_count, yesterday.handled_problem_count);

    }

    /**
     * Fetches the member and rebuilds the whole header. It is reached through refreshView and
     * refreshLayout, and through refreshView.startRefresh in onCreate.
     */
    @Override
    public void onRefresh() {
        ApiService.getInstance().getMemberInfo(userId).compose(bindLifecycle())
                .subscribe(new HttpObserver<MemberInfo>() {
                    @Override
                    public void onNext(MemberInfo result) {
                        memberInfo = result;
                        // Caches the department name under its id, so DepartmentCache holds this
                        // member's department.
                        DepartmentCache.put(result.department_id, result.department.name);
                        refreshView.finishRefresh();
                        refreshLayout.setRefreshing(false);

                        // Gender 1 and 2 select an icon. Any other value shows a transparent
                        // image, so no stale icon remains after a refresh.
                        if (result.gender == 1) {
                            genderView.setImageResource(R.drawable.gender_man);
                        } else if (result.gender == 2) {
                            genderView.setImageResource(R.drawable.sex_woman);
                        } else {
                            genderView.setImageResource(R.color.transparent);
                        }

                        DensityUtils.loadImage(avatarView, result.avatar);
                        DensityUtils.loadImage(avatarBgView, result.avatar);

                        // Role ids map to labels the same way onClick builds the role list: 5 is
                        // org admin, 8 is org admin assistant, 6 is department admin, and every
                        // other id falls back to member.
                        if (5L == result.role_id) {
                            roleNameView.setText(R.string.role_org_admin);
                        }else if(8L == result.role_id) {
                            roleNameView.setText(R.string.role_org_admin_assistant);
                        } else if (6L == result.role_id) {
                            roleNameView.setText(R.string.role_department_admin);
                        } else {
                            roleNameView.setText(R.string.role_member);
                        }

                        if (TextUtils.isEmpty(result.name)) {
                            nameView.setText(context.getString(R.string.unfilled));
                        } else {
                            nameView.setText(result.name);
                        }
                        employeeNumberView.setText(result.employee_number);
                        mobileView.setText(result.mobile);
                        String[] levels = getResources().getStringArray(R.array.level);
                        // The modulo keeps a non-negative level inside the array. With four
                        // entries, for example, level 5 would show entry 1.
                        levelView.setText(levels[result.level % levels.length]);
                        departmentNameView.setText(result.department.name);

                        // Permission rules. Viewing yourself locks department and role, hides
                        // delete, and offers exit only when you are not the org admin. Viewing
                        // others always hides exit. Org admins may edit anyone. Assistants may
                        // edit anyone except members with role 5 or 8. Everyone else may only
                        // delete and see reports of role-7 members in their own department, when
                        // they are a department admin.
                        if (userId == PrefUtils.getLong("user_id")) {
                            //it's me
                            departmentNameView.setEnabled(false);
                            // Passing zeros clears the drop-down arrow, so a disabled field does
                            // not look tappable.
                            departmentNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            roleNameView.setEnabled(false);
                            roleNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            deleteView.setVisibility(View.GONE);
                            if (PatrolUtils.isOrgAdmin()) {
                                exitOrgView.setVisibility(View.GONE);
                            } else {
                                exitOrgView.setVisibility(View.VISIBLE);
                            }
                            reportLayout.setVisibility(View.VISIBLE);
                            noRightView.setVisibility(View.GONE);
                        } else {
                            exitOrgView.setVisibility(View.GONE);
                            if (PatrolUtils.isOrgAdmin()) {
                                //it's admin
                                departmentNameView.setEnabled(true);
                                departmentNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_blue_fill, 0);
                                roleNameView.setEnabled(true);
                                roleNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_blue_fill, 0);
                                deleteView.setVisibility(View.VISIBLE);
                                reportLayout.setVisibility(View.VISIBLE);
                                noRightView.setVisibility(View.GONE);
                            } else if(PatrolUtils.isOrgAdminAssistant()){
                                //it's org admin assistant
                                if (5L == memberInfo.role_id || 8L == memberInfo.role_id) {
                                    departmentNameView.setEnabled(false);
                                    departmentNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    roleNameView.setEnabled(false);
                                    roleNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    deleteView.setVisibility(View.GONE);
                                    reportLayout.setVisibility(View.GONE);
                                    noRightView.setVisibility(View.VISIBLE);
                                } else {
                                    departmentNameView.setEnabled(true);
                                    departmentNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_blue_fill, 0);
                                    roleNameView.setEnabled(true);
                                    roleNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_blue_fill, 0);
                                    deleteView.setVisibility(View.VISIBLE);
                                    reportLayout.setVisibility(View.VISIBLE);
                                    noRightView.setVisibility(View.GONE);
                                }
                            } else {
                                //it's department admin or member
                                departmentNameView.setEnabled(false);
                                departmentNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                roleNameView.setEnabled(false);
                                roleNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                // All three conditions must hold: the viewer is a department
                                // admin, the member's department matches the "user_department_id"
                                // preference, and the member's role id is 7.
                                if (PatrolUtils.isDepartmentAdmin() && PrefUtils.getLong("user_department_id") == result.department_id && 7L == result.role_id) {
                                    //a department admin viewing a member of the own department: show delete button and report layout
                                    deleteView.setVisibility(View.VISIBLE);
                                    reportLayout.setVisibility(View.VISIBLE);
                                    noRightView.setVisibility(View.GONE);
                                } else {
                                    deleteView.setVisibility(View.GONE);
                                    reportLayout.setVisibility(View.GONE);
                                    noRightView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // The report and today's site logs are fetched only when the viewer may
                        // see them. Going through onClick reuses the loading and retry handling of
                        // the two retry views.
                        if (reportLayout.getVisibility() == View.VISIBLE) {
                            onClick(weeklyRetryView);
                            onClick(siteLogRetryView);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // If the swipe layout is refreshing, the spinner is stopped and the error
                        // goes to a toast. Otherwise refreshView shows the error itself.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                            ToastUtils.show(ErrorMessages.getMessage(e));
                        } else {
                            refreshView.showError(ErrorMessages.getMessage(e));
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The guard applies to every branch, including the calls that onRefresh and onDayPicked
        // make on the retry views.
        if (ClickUtils.isFastClick(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.tv_department_name) {
            // The picker is preselected with a DepartmentInfo carrying only the member's current
            // department id. Its items come from DepartmentCache.
            DepartmentInfo me = new DepartmentInfo();
            me.id = memberInfo.department_id;
            MultiChoiceDialog<DepartmentInfo> d = new MultiChoiceDialog<DepartmentInfo>(context)
                    .singleChoice()
                    .setTitleText(context.getString(R.string.department_choose))
                    .setOnConfirmListener(dialog -> true)
                    .setTextMapper(info -> info.name)
                    .setItems(DepartmentCache.getAll())
                    .setSelected(new DepartmentInfo[]{me});
            d.setOnItemPickListener((dialog, index) -> onDepartmentPicked(dialog, index));
            d.show();
        } else if (id == R.id.tv_role_name) {
            // A member with role 5 cannot have their role changed, so no dialog opens.
            if (memberInfo.role_id == 5L) {
                //it's org admin nothing can change
                return;
            }
            // The roles offered depend on the viewer's own role id from the "user_member_role_id"
            // preference. Viewers with any role other than 5 or 8 get no dialog at all.
            long my_role_id = PrefUtils.getLong("user_member_role_id");
            ArrayList<RoleInfo> datas = new ArrayList<>();
            if (my_role_id == 5L) {
                //role of ORG_ADMIN can assign ORG_ADMIN_ASSISTANT, DEPARTMENT_ADMIN and MEMBER
                datas.add(new RoleInfo(8L, context.getString(R.string.role_org_admin_assistant), context.getString(R.string.remark_role_admin)));
                datas.add(new RoleInfo(6L, context.getString(R.string.role_department_admin), context.getString(R.string.remark_role_admin_depart)));
                datas.add(new RoleInfo(7L, context.getString(R.string.role_member), context.getString(R.string.remark_role_admin_member)));
            } else if (my_role_id == 8L) {
                //role of ORG_ADMIN_ASSISTANT can assign DEPARTMENT_ADMIN and MEMBER
                datas.add(new RoleInfo(6L, context.getString(R.string.role_department_admin), context.getString(R.string.remark_role_admin_depart)));
                datas.add(new RoleInfo(7L, context.getString(R.string.role_member), context.getString(R.string.remark_role_admin_member)));
            } else {
                return;
            }

            MultiChoiceDialog<RoleInfo> d = new MultiChoiceDialog<RoleInfo>(context){

                @Override
                protected RVHolder<RoleInfo> createHolder(LayoutInflater inflater, int index, ViewGroup parent) {
                    // Each row shows the role name and remark. A row shows the filled
                    // single-choice icon when its id equals memberInfo.role_id.
                    return new RVHolder<RoleInfo>(inflater.inflate(R.layout.rv_item_role_pick, parent, false)){

                        @Override
                        public void bind() {
                            TextView nameView = getView(R.id.tv_name);
                            TextView remarkView = getView(R.id.tv_remark);
                            ImageView statusView = getView(R.id.iv_status);

                            nameView.setText(info.name);
                            remarkView.setText(info.remark);
                            if (info.id == memberInfo.role_id) {
                                statusView.setImageResource(R.drawable.rb_single_choice_on);
                            } else {
                                statusView.setImageResource(R.drawable.rb_single_choice_off);
                            }
                        }
                    };
                }
            }
                    .singleChoice()
                    .setOnConfirmListener(dialog -> true)
                    .setTitleText(context.getString(R.string.role_choose))
                    .setItems(datas);
            d.setOnItemPickListener((dialog, index) -> onRolePicked(dialog, index));
            d.show();
        } else if (id == R.id.tv_delete) {
            // Asks for confirmation first. removeMember runs only from the dialog's confirm
            // listener.
            CustomDialog cd = new CustomDialog(context);
            cd.setTitleText(String.format(context.getString(R.string.remove_s), PatrolUtils.getOrgLabel(context)));
            cd.setMessage(String.format(context.getString(R.string.confirm_remove_member), PatrolUtils.getOrgLabel(context)));
            cd.setOnConfirmListener(() -> removeMember());
            cd.show();
        } else if (id == R.id.tv_exit_org) {
            CustomDialog cd = new CustomDialog(context);
            cd.setTitleText(context.getString(R.string.tips));
            cd.setMessage(String.format(context.getString(R.string.confirm_drop_out), PatrolUtils.getOrgLabel(context)));
            cd.setOnConfirmListener(() -> exitOrg());
            cd.show();
        } else if (v == dateView) {
            // Records an analytics event before the day picker opens.
            MobclickAgent.onEvent(context, "person_performance");
            DayPickDialog d = new DayPickDialog(context);
            d.setDayMillis(dayMillis);
            // The interceptor returns true for any time after the current moment.
            d.setOnDayInterceptListener((mills, fromUser) -> mills > System.currentTimeMillis());
            d.setOnDayChangeListener((mills, fromUser) -> onDayPicked(mills, fromUser));
            d.show();
        } else if (id == R.id.tv_report_weekly_retry) {
            weeklyRetryView.setText(context.getString(R.string.loading));
            // dayMillis is converted to seconds for the request. While it is in flight, the retry
            // view shows the loading text.
            ApiService.getInstance().getDailyReport(reportScope, userId, dayMillis/1000)
                    .compose(bindLifecycle())
                    .subscribe(new HttpObserver<HttpResult<DailyReportInfo>>(){

                        @Override
                        public void onNext(HttpResult<DailyReportInfo> result) {
                            // On success the retry view is hidden and the indicators are filled
                            // from result.data.
                            weeklyRetryView.setVisibility(View.GONE);
                            bindDailyReport(result.data);
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            // On failure the view is shown again with the error and a prompt to
                            // tap, and tapping it reruns this branch.
                            weeklyRetryView.setVisibility(View.VISIBLE);
                            weeklyRetryView.setText(ErrorMessages.getMessage(e) + "\n" + context.getString(R.string.click_again));
                        }
                    });
        } else if (v == siteLogRetryView) {
            siteLogRetryView.setText(context.getString(R.string.loading));
            // Starts from today's local midnight. MILLISECOND is not reset here, but dividing by
            // 1000 drops it, so startSeconds is still a whole second.
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.set(java.util.Calendar.HOUR_OF_DAY, 0);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 0);
            long startSeconds = c.getTimeInMillis()/1000;
            ApiService.getInstance().getSiteLogList(0, userId, startSeconds, 1, 1)
                    .compose(bindLifecycle())
                    .subscribe(new HttpObserver<HttpResult<ArrayList<SiteLogInfo>>>(){

                        @Override
                        public void onNext(HttpResult<ArrayList<SiteLogInfo>> result) {
                            // An empty list clears the rows and shows the view with the no-records
                            // text, and tapping it reloads. A non-empty list hides the view and
                            // fills the adapter.
                            if (result.data.isEmpty()) {
                                siteLogAdapter.setData(result.data);
                                siteLogRetryView.setVisibility(View.VISIBLE);
                                siteLogRetryView.setText(context.getString(R.string.no_records));
                            } else {
                                siteLogRetryView.setVisibility(View.GONE);
                                siteLogAdapter.setData(result.data);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            siteLogRetryView.setVisibility(View.VISIBLE);
                            siteLogRetryView.setText(ErrorMessages.getMessage(e) + "\n" + context.getString(R.string.click_again));
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);
        initViews();

        // Read after initViews but before onRefresh can run, so every request uses this id.
        userId = getIntent().getLongExtra("user_id", 0);

        // Sets the default report day to today's local midnight, with milliseconds cleared so
        // dayMillis is an exact day boundary.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        dayMillis = c.getTimeInMillis();
        dateView.setText(DateUtils2.format(dayMillis, "yyyy.MM.dd"));

        // Shows the loading state and leads to the first onRefresh, because initViews registered
        // this activity as refreshView's listener.
        refreshView.startRefresh();

        // Applies the initial collapsed state, so the detail rows start hidden and the toggle
        // reads expand.
        setExpanded(expanded);

        bindDailyReport(new DailyReportInfo());
    }

    @Override
    protected void onStop() {
        // ActivityResourceManager.release() runs each time the page stops, before the superclass
        // handles onStop.
        ActivityResourceManager.getInstance().release();
        super.onStop();
    }
}
