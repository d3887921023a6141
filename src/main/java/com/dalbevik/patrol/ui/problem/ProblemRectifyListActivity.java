/*
 * Shows a paged list of problems for a day, a week or a month, chosen by period and starting at
 * daySecond, with the same scope filter and ASC/DESC toggle as the plain problem list. The filter
 * dialog comes from DepartmentFilterObserver, which writes scope, targetId, departmentDialog and
 * the filter label directly into this activity before refreshing. Tapping a row opens
 * ProblemDetailActivity with request code 1. The returned problem only replaces its matching row,
 * and no row is removed.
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
 * @detail 隐患整改列表
 */

public class ProblemRectifyListActivity extends RecyclerListActivity<ProblemInfo>
        implements BaseQuickAdapter.OnItemClickListener
{

    /**
     * Start of the day, week or month to list, in seconds. getPageTitle builds the bracketed range
     * from it.
     */
    private long daySecond; // 某天的秒时间戳
    private int period; // 时间段类型, 0是日, 1是周, 其他是月

    private TextView orderView;
    private String order = "DESC"; // 排序方式

    private BaseQuickAdapter adapter6;

    /**
     * Package-private because DepartmentFilterObserver reads and rewrites scope and targetId when
     * a filter entry is picked.
     */
    int scope = 2; // 筛选范围; 0是我的, 1是其他部门, 2是本项目
    long targetId; // 成员ID, 部门ID或项目ID

    TextView filterView;

    /**
     * Created by DepartmentFilterObserver after a successful fetch. Until then it is null, and a
     * filter tap fetches again.
     */
    MultiChoiceDialog<DepartmentInfo> departmentDialog; // 部门筛选弹窗

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);
        // When no result intent comes back, the list stays unchanged.
        if (data == null) return;

        if (requestCode == 1) // 转报, 指派后返回的
        {
            ProblemInfo problemInfo = (ProblemInfo) data.getSerializableExtra("info");

            // 只检索
            int index = items.indexOf(problemInfo);
            // The returned problem is a deserialized copy matched through ProblemInfo.equals. An
            // unmatched problem is ignored, and status changes never drop a row here.
            if (index == -1) return;
            items.set(index, problemInfo);
            adapter6.notifyDataSetChanged();
        }

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position)
    {
        // Repeated taps on the same view are filtered out, so the detail screen opens only once.
        if (RepeatCallFilter.isRepeatedCall(view)) return;

        ProblemInfo item = items.get(position);

        Intent intent = new Intent(context, ProblemDetailActivity.class);
        intent.putExtra("problem_id", item.id);
        startActivityForResult(intent, 1);
    }

    @Override
    protected BaseQuickAdapter createAdapter()
    {
        adapter6 = new BaseQuickAdapter<ProblemInfo, BaseViewHolder>(R.layout.rv_item_problem, items)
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

                // Rows without an inspection point hide the inspection name and show the
                // temporary-task label.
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
                    // Statuses 20 and 0 land here and show in red. All other statuses show as
                    // processed.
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

        adapter6.setOnItemClickListener(this);

        return adapter6;
    }

    @Override
    protected String getPageTitle()
    {
        // The title is the count label followed by a bracketed range built from period and
        // daySecond.
        String title = context.getString(R.string.exception_handle_count);

        String day;
        // Period 0 appends the single day in the "(yyyy/MM/dd)" form, filled from daySecond.
        if (period == 0)
        {
            day = DateUtils2.formatTime2(daySecond, "(yyyy/MM/dd)");
            title += day;
        }
        else if (period == 1) // 取六天后的时间去比较年份
        {
            String weekStart = DateUtils2.formatTime2(daySecond, "yyyy/MM/dd");
            // 6 × 86400 = 518400 seconds, which lands on the last day of a seven-day week starting
            // at daySecond.
            long sixDay = daySecond + 3600 * 24 * 6;
            String year = DateUtils2.formatTime2(sixDay, "yyyy");
            String month = DateUtils2.formatTime2(sixDay, "MM/dd)");

            // When the week ends in the year it starts, the end shows MM/dd only. A week that
            // crosses into a new year shows year/MM/dd for its end. The closing parenthesis comes
            // from the pattern used for month.
            if (weekStart.startsWith(year))
                title += "(" + weekStart + "-" + month; // 同年度
            else
                title += "(" + weekStart + "-" + year + "/" + month; // 不同年度
        }
        else
        {
            // Any other period shows the month as "(yyyy-MM)".
            day = DateUtils2.formatTime2(daySecond, "(yyyy-MM)");
            title += day;
        }

        return title;
    }

    @Override
    protected void onViewReady()
    {
        int padding = ImageUtils.dpToPx(10);
        recyclerView.setPadding(padding, 0, padding, 0);

        // 不需要顶部按钮
        findCachedView(R.id.tv_top_commit).setVisibility(View.GONE);


        // 筛选
        filterView = findCachedView(R.id.tv_filter);

        // Uses the same label rules as the plain list. It shows the project label, the cached
        // department name with the logged-in department name as fallback, or the mine label.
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
            // The first tap fetches departments with DepartmentFilterObserver, under the loading
            // dialog and lifecycle binding. Once that observer has stored the dialog, taps just
            // show it.
            if (departmentDialog == null)
            {
                loadingDialog.showWithTitle(context.getString(R.string.getting_department_information));
                PatrolApiClient.getInstance().getDepartmentList().compose(bindLifecycle())
                        .subscribe(new DepartmentFilterObserver(this, loadingDialog)); // 拉取部门列表
            }
            else
            {
                departmentDialog.show();
            }
        });

        // 排列顺序
        orderView = findCachedView(R.id.tv_filter_order);
        orderView.setOnClickListener(v -> {
            // Toggles between ASC and DESC with a matching arrow, then refreshes. Any value other
            // than "ASC" switches to "ASC".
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
    protected void onIntentReceived(Intent intent)
    {
        // Missing extras keep the current values: daySecond 0, period 0, scope 2 and targetId 0.
        // onViewReady reads scope and targetId, so these must be set before it runs.
        daySecond = intent.getLongExtra("daySecond", daySecond);
        period = intent.getIntExtra("period", period);

        scope = intent.getIntExtra("scope", scope);
        targetId = intent.getLongExtra("targetId", targetId);
    }

    @Override
    protected io.reactivex.Observable<HttpResult<ArrayList<ProblemInfo>>> createRequest(int pageNum)
    {
        // Each page request sends period, scope, targetId, daySecond, the page number and order. A
        // filter or order change therefore applies only after a refresh.
        return PatrolApiClient.getInstance().getRectifyProblemList(period, scope, targetId, daySecond, pageNum, order);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_problem_list;
    }

}
