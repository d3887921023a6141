/*
 * Shows a paged list of problems, filtered by scope and target id and ordered by a toggled
 * ASC/DESC value; all of these go out through createRequest. onIntentReceived fills daySecond,
 * scope, type and targetId from the intent, and onViewReady uses them for the filter label and the
 * history button. Tapping a row opens ProblemDetailActivity with request code 1. onActivityResult
 * merges the returned problem back into items by rules that depend on type and scope. The
 * department dialog is fetched on the first filter tap and reused afterwards.
 */
package com.dalbevik.patrol.ui.problem;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.ProblemInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;

import java.util.ArrayList;

/**
 * @detail 隐患列表
 */

public class ProblemListActivity extends RecyclerListActivity<ProblemInfo>
        implements BaseQuickAdapter.OnItemClickListener
{

    /**
     * The day to list, as passed in the intent. A value of 0 means no day, which getPageTitle
     * shows as the plain title.
     */
    private long daySecond; // 数据日期

    private TextView orderView;
    /**
     * Sent as is with each request. The toggle checks only for "ASC", so any other value flips to
     * "ASC".
     */
    private String order = "DESC"; // 排序方式

    private BaseQuickAdapter adapter5;

    /**
     * Chooses both the server list and the merge rules in onActivityResult. Types 2 and 1 drop
     * rows by status, while -1 only replaces rows; only type 2 shows the history button.
     */
    private int type = 2; // 列表类型

    /**
     * Package-private so that same-package callbacks can change the filter before refreshing.
     */
    int scope = 2; // 筛选范围; 0是我的, 1是其他部门, 2是本项目
    long targetId; // 成员ID, 部门ID或项目ID

    TextView filterView;

    /**
     * Null until a department fetch has produced a dialog. The filter click listener uses null to
     * decide whether to fetch.
     */
    MultiChoiceDialog<DepartmentInfo> departmentDialog; // 部门筛选弹窗

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);
        // When no result intent comes back, the list stays as it is.
        if (data == null) return;

        if (requestCode == 1) // 转报, 指派后返回的
        {
            // The problem arrives deserialized, so it is a new object. indexOf and remove match it
            // to its row only through ProblemInfo.equals.
            ProblemInfo problemInfo = (ProblemInfo) data.getSerializableExtra("info");

            if (type == 2)
            {
                // 如果是转报或指派操作, 从列表删除
                if (problemInfo.status == 1 || problemInfo.status == 3)
                {
                    items.remove(problemInfo);
                }
                else
                {
                    // A row that is not found (index -1) is skipped, and notifyDataSetChanged is
                    // not called either.
                    int index = items.indexOf(problemInfo);
                    if (index == -1) return;

                    if (scope == 2) // 本项目
                    {
                        items.set(index, problemInfo);
                    }
                    else if (scope == 1) // 其他部门
                    {
                        // In the department scope the row stays only while the problem is still
                        // traced to the filtered department. A transfer to another department
                        // removes it.
                        if (problemInfo.trace_department_id == targetId)
                            items.set(index, problemInfo);
                        else
                            items.remove(problemInfo);
                    }
                    else // 我的
                    {
                        items.set(index, problemInfo);
                    }
                }
                adapter5.notifyDataSetChanged();
            }

            else if (type == 1) // 隐患处理列表
            {
                // This is the reverse of type 2: only statuses 1 and 3 keep the row here. For
                // example, a returned status 0 removes it.
                if (problemInfo.status != 1 && problemInfo.status != 3)  // 非指派或转报状态, 从列表删除
                    items.remove(problemInfo);
                else
                {
                    int index = items.indexOf(problemInfo);
                    if (index == -1) return;

                    if (scope == 2) // 本项目
                    {
                        items.set(index, problemInfo);
                    }
                    else if (scope == 1) // 其他部门
                    {
                        if (problemInfo.trace_department_id == targetId)
                            items.set(index, problemInfo);
                        else
                            items.remove(problemInfo);
                    }
                    else // 我的
                    {
                        items.set(index, problemInfo);
                    }
                }
                adapter5.notifyDataSetChanged();
            }

            else if (type == -1) // 隐患子集历史列表, 只检索
            {
                // Type -1 never removes rows, and any other type value ignores the result
                // entirely.
                int index = items.indexOf(problemInfo);
                if (index == -1) return;
                items.set(index, problemInfo);
                adapter5.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position)
    {
        // Taps that RepeatCallFilter judges as repeated on the same view are ignored, so the
        // detail screen is not opened twice.
        if (RepeatCallFilter.isRepeatedCall(view)) return;

        ProblemInfo item = items.get(position);

        Intent intent = new Intent(context, ProblemDetailActivity.class);
        intent.putExtra("problem_id", item.id);
        // Request code 1 is the only code that onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    @Override
    protected BaseQuickAdapter createAdapter()
    {

        // Kept in adapter5 so that onActivityResult can notify it after editing items.
        adapter5 = new BaseQuickAdapter<ProblemInfo, BaseViewHolder>(R.layout.rv_item_problem, items)
        {

            @Override
            protected void convert(BaseViewHolder helper, ProblemInfo item)
            {
                ImageView iv_avatar = helper.getView(R.id.iv_avatar);
                TextView tv_member_name = helper.getView(R.id.tv_member_name);
                TextView tv_inspection_name = helper.getView(R.id.tv_inspection_name);
                TextView tv_site_name = helper.getView(R.id.tv_site_name);
                TextView tv_time = helper.getView(R.id.tv_time);
                TextView tv_status = helper.getView(R.id.tv_status);

                ImageUtils.loadRelativeImage(iv_avatar, item.create_member_avatar);
                tv_member_name.setText(item.create_member_name);

                // An inspection_id of 0 hides the inspection name and shows the temporary-task
                // label in the top bar colour instead of the site name.
                if (item.inspection_id == 0) // 没有绑定检查点(临时任务)
                {
                    tv_inspection_name.setVisibility(View.GONE);
                    tv_site_name.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                    tv_site_name.setText(context.getString(R.string.temporary_task));
                }
                else
                {
                    tv_inspection_name.setVisibility(View.VISIBLE);
                    tv_inspection_name.setText(item.inspection_name);
                    tv_site_name.setTextColor(ContextCompat.getColor(context, R.color.text_enable));
                    tv_site_name.setText(item.site_name);
                }

                tv_time.setText(DateUtils2.formatTime2(item.create_time, "yyyy-MM-dd HH:mm"));

                // 检索隐患的已处理状态
                if (item.status == 20 || item.status == 0) // 处理中
                {
                    // Reached for statuses 20 and 0. Every other status, including 1 and 3, falls
                    // to the processed branch below.
                    tv_status.setText(context.getString(R.string.processing));
                    tv_status.setTextColor(ContextCompat.getColor(context, R.color.red_ff));

                    // 设置左侧小图标
                    tv_status.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.problem_status_fix_member_empty, 0, 0, 0);
                }
                else
                {
                    tv_status.setText(context.getString(R.string.processed));
                    tv_status.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));

                    // 设置左侧小图标
                    tv_status.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.problem_status_fix, 0, 0, 0);
                }

            }

        };

        adapter5.setOnItemClickListener(this);

        return adapter5;
    }

    @Override
    protected String getPageTitle()
    {
        // A daySecond of 0 gives the plain title. Otherwise the day is formatted with the pattern
        // from resources.
        if (daySecond == 0) return context.getString(R.string.exception);

        return DateUtils2.formatTime2(daySecond, context.getString(R.string.exception_yyyy_mm_dd));
    }

    @Override
    protected void onViewReady()
    {
        int padding = ImageUtils.dpToPx(10);
        recyclerView.setPadding(padding, 0, padding, 0);

        // 顶部按钮
        View top_commit = findCachedView(R.id.tv_top_commit);
        // The history button is hidden for every type except 2. For type 2 it opens
        // ProblemHistoryListActivity for the same daySecond.
        if (type != 2)
        {
            top_commit.setVisibility(View.GONE);
        }
        else
        {
            top_commit.setOnClickListener(v -> {
                Intent intent = new Intent(context, ProblemHistoryListActivity.class);
                intent.putExtra("daySecond", daySecond);
                startActivity(intent);
            });
        }

        // 筛选
        filterView = findCachedView(R.id.tv_filter);

        // The label follows scope. Scope 2 shows the project label, and scope 1 looks up targetId
        // in the department cache, falling back to the logged-in user's department name when the
        // lookup is empty. Any other scope shows the mine label.
        if (scope == 2) filterView.setText(context.getString(R.string.project_problem));
        else if (scope == 1)
        {
            String name = DepartmentDao.findNameById(targetId); // 从部门缓存找名称
            if (TextUtils.isEmpty(name))
                filterView.setText(SharedPrefs.getString("user_department_name")); // 用登录的部门
            else
                filterView.setText(name);
        }
        else filterView.setText(R.string.my_problem);

        filterView.setOnClickListener(v -> {
            // The first tap shows the loading dialog and fetches departments through
            // ProblemDepartmentCallback, bound to the activity lifecycle. Once the dialog is
            // stored, later taps just reopen it.
            if (departmentDialog == null)
            {
                loadingDialog.showWithTitle(context.getString(R.string.getting_department_information));
                PatrolApiClient.getInstance().getDepartmentList().compose(bindLifecycle())
                        .subscribe(new ProblemDepartmentCallback(this, loadingDialog)); // 拉取部门列表
            }
            else
            {
                departmentDialog.show();
            }
        });

        // 排列顺序
        orderView = findCachedView(R.id.tv_filter_order);
        orderView.setOnClickListener(v -> {
            // Flips between ASC and DESC and swaps the arrow icon to match. It then refreshes so
            // that the next request carries the new order.
            if ("ASC".equals(order))
            {
                order = "DESC";

                // 向下
                orderView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_sort_order, 0);
            }
            else
            {
                order = "ASC";

                // 向上
                orderView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up_sort_order, 0);
            }

            // 刷新列表
            refreshView.onRefresh();
        });

    }

    @Override
    protected RecyclerView.ItemDecoration createDivider(int orientation, float dividerSize)
    {
        return super.createDivider(R.color.gray_light_bg, 4);
    }

    @Override
    protected io.reactivex.Observable<HttpResult<ArrayList<ProblemInfo>>> createRequest(int pageNum)
    {
        // Every page request carries the current filter and order, so a change to scope, targetId
        // or order takes effect only after a refresh.
        return PatrolApiClient.getInstance().getProblemList(scope, targetId, type, daySecond, pageNum, order);
    }

    @Override
    protected void onIntentReceived(Intent intent)
    {
        // Each extra falls back to the field's current value, so a missing extra keeps the
        // defaults: scope 2, type 2, targetId 0 and daySecond 0. onViewReady reads scope, type and
        // targetId, so these must be set before it runs.
        daySecond = intent.getLongExtra("daySecond", daySecond);

        scope = intent.getIntExtra("scope", scope);
        type = intent.getIntExtra("type", type);
        targetId = intent.getLongExtra("targetId", targetId);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_problem_list;
    }

}
