/*
 * A paged list of recurring patrol plans built on RecyclerListActivity. createRequest fetches each
 * page and createAdapter supplies an adapter whose PlanItemHolder draws one plan's members, time
 * window and weekdays. The top add button opens PlanAddActivity with request code 1, and tapping a
 * row opens PlanEditActivity with code 2. A long press by a user with manage permission deletes
 * the plan after confirmation. onActivityResult reloads page 1 after an add, and after an edit it
 * removes the plan or patches it in place in dataList.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.PlanInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;

import io.reactivex.Observable;

import java.util.ArrayList;

import photo.picker.http.ErrorToastSubscriber;

/**
 * 周期任务列表
 */
public class PlanListActivity extends RecyclerListActivity<PlanInfo> {
    /**
     * Kept so the delete callback and onActivityResult can notify the list after changing
     * dataList.
     */
    private BaseQuickAdapter<PlanInfo, BaseViewHolder> adapter;
    @Override
    protected String getPageTitle() {
        return getString(R.string.period_task);
    }

    @Override
    protected void onViewReady() {
        // Turns the top option icon into the add button.
        ImageView addButton = findView(R.id.iv_top_option);
        addButton.setImageResource(R.drawable.top_bar_add);
        addButton.setOnClickListener(v -> onAddClick(v));
    }

    private void onAddClick(View v) {
        // Repeated fast taps are ignored, so the add page opens only once.
        if (RepeatCallFilter.isFastClick(v)) return;
        startActivityForResult(new Intent(activity, PlanAddActivity.class), 1);
    }

    /**
     * Holds one plan row, with a small grid of member avatars whose column count is set per plan
     * in bind.
     */
    private class PlanItemHolder extends RVHolder<PlanInfo> implements View.OnClickListener {
        private RecyclerView memberRecycler;
        private GridLayoutManager memberLayoutManager;
        private BaseQuickAdapter<MemberInfo, BaseViewHolder> memberAdapter;
        private TextView memberNameText;
        private TextView nameText;
        private TextView timeText;
        private TextView periodText;

        public PlanItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(v -> confirmDelete(v));
            memberRecycler = getView(R.id.rv);
            memberRecycler.setNestedScrollingEnabled(false);
            memberLayoutManager = new GridLayoutManager(activity, 3);
            memberRecycler.setLayoutManager(memberLayoutManager);
            memberRecycler.addItemDecoration(new RVDivider(activity, R.color.transparent, 1));
            memberAdapter = new BaseQuickAdapter<MemberInfo, BaseViewHolder>(R.layout.rv_item_plan_user_photo) {
                @Override
                protected void convert(BaseViewHolder baseViewHolder, MemberInfo memberInfo) {
                    ImageView photoImage = baseViewHolder.getView(R.id.iv_photo);
                    // The placeholder member added in bind is a fresh MemberInfo, which this id
                    // check sends through the default-avatar loader.
                    if (memberInfo.id == 0) {
                        ImageUtils.loadImageOrDefault(photoImage, memberInfo.avatar, R.drawable.avatar_default);
                    } else {
                        ImageUtils.loadImage(photoImage, memberInfo.avatar);
                    }
                }
            };
            memberRecycler.setAdapter(memberAdapter);
            memberNameText = getView(R.id.tv_member_name);
            timeText = getView(R.id.tv_time);
            periodText = getView(R.id.tv_period);
            nameText = getView(R.id.tv_name);
        }

        /**
         * The plan is captured before the request, so the callback removes the plan that was
         * long-pressed even if this holder is rebound meanwhile. dataList.remove finds it through
         * PlanInfo.equals.
         */
        private boolean deletePlan() {
            loadingDialog.showMessage(activity.getString(R.string.deleting));
            final PlanInfo plan = info;
            PatrolApiClient.getInstance().deletePlan(plan.id).compose(bindToLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                        @Override
                        public void onNext(HttpResult<String> httpResult) {
                            ToastUtils.show(activity.getString(R.string.toast_delete_success));
                            // Removes the deleted plan from the list, then redraws the
                            // whole list.
                            dataList.remove(plan);
                            PlanListActivity.this.adapter.notifyDataSetChanged();
                        }
                    });
            return true;
        }

        private boolean confirmDelete(View v) {
            // Without manage permission the long click returns false and is not consumed, so no
            // dialog appears.
            if (!PatrolUtils.hasManagePermission()) {
                return false;
            }
            CustomDialog dialog = new CustomDialog(activity);
            dialog.setTitleText(activity.getString(R.string.tips));
            dialog.setContent(activity.getString(R.string.confirm_delete));
            dialog.setPositiveListener(() -> deletePlan());
            dialog.show();
            // Returns true so the long click is reported as consumed. The dialog still shows.
            return true;
        }

        @Override
        public void bind() {
            //执行人员
            ArrayList<MemberInfo> dataList = new ArrayList<>();
            StringBuilder memberNames = new StringBuilder("集体任务");
            for (MemberInfo member : info.patrol_users) {
                if (dataList.size() >= 9) break;
                if (!TextUtils.isEmpty(member.name)) {
                    memberNames.append("、").append(member.name);
                }
                dataList.add(member);
            }
            // A plan with no members still shows one avatar cell, using the placeholder.
            if (dataList.isEmpty()) {
                dataList.add(new MemberInfo());
            }

            // Column count follows the avatar count: 1 gives one column, 2 to 4 give two, and 5 to
            // 9 give three.
            if (dataList.size() <= 1) {
                memberLayoutManager.setSpanCount(1);
            } else if (dataList.size() <= 4) {
                memberLayoutManager.setSpanCount(2);
            } else {
                memberLayoutManager.setSpanCount(3);
            }
            memberAdapter.replaceData(dataList);
            String memberNameStr = memberNames.toString().replace("集体任务、", "");
            memberNameText.setText(memberNameStr);

            //判断是否超过了24点，如果超过了，在后面加上：次日xx:xx
            if (info.end_minute > 24 * 60) {
                timeText.setText(String.format("%02d:%02d-次日%02d:%02d", info.start_minute / 60, info.start_minute % 60,
                        info.end_minute / 60 - 24, info.end_minute % 60));
            } else {
                timeText.setText(String.format("%02d:%02d-%02d:%02d", info.start_minute / 60, info.start_minute % 60,
                        info.end_minute / 60, info.end_minute % 60));
            }

            nameText.setText(info.name);

            //处理周期文本
            if (info.week_days.isEmpty()) {
                periodText.setText("");
            } else {
                // Each day number is reduced modulo the array length before indexing. A value
                // equal to the length wraps to index 0, and the labels are joined with "、".
                String[] weekStrs = activity.getResources().getStringArray(R.array.week_strs);
                periodText.setText("" + weekStrs[info.week_days.get(0) % weekStrs.length]);
                for (int i = 1; i < info.week_days.size(); i++) {
                    periodText.append("、" + weekStrs[info.week_days.get(i) % weekStrs.length]);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (RepeatCallFilter.isFastClick(v)) return;
            // Only the row itself opens the editor. It receives just the plan id and replies under
            // request code 2.
            if (v == itemView) {
                Intent intent = new Intent(v.getContext(), PlanEditActivity.class);
                intent.putExtra("plan_id", info.id);
                startActivityForResult(intent, 2);
            }
        }
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        adapter = new BaseQuickAdapter<PlanInfo, BaseViewHolder>(R.layout.rv_item_plan, dataList) {
            @Override
            protected void convert(BaseViewHolder baseViewHolder, PlanInfo planClassesInfo) {
                // onCreateDefViewHolder always builds a PlanItemHolder, so this check passes and
                // the holder renders from the plan set here.
                if (baseViewHolder instanceof PlanItemHolder) {
                    PlanItemHolder holder = (PlanItemHolder) baseViewHolder;
                    holder.info = planClassesInfo;
                    holder.bind();
                }
            }

            @Override
            protected BaseViewHolder onCreateDefViewHolder(ViewGroup viewGroup, int i) {
                return new PlanItemHolder(getItemView(R.layout.rv_item_plan, viewGroup));
            }
        };
        return adapter;
    }

    @Override
    protected Observable<HttpResult<ArrayList<PlanInfo>>> createRequest(int page) {
        // The page number is passed straight to the API, and RecyclerListActivity handles the
        // paging and refresh state.
        return PatrolApiClient.getInstance().getPlanList(page);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no data is ignored for both request codes.
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (requestCode == 1) {
            //添加
            refreshLayout.setRefreshing(true);
            loadPage(1);
        } else if (requestCode == 2) {
            if (data.getBooleanExtra("isDelete", false)) {
                // A PlanInfo holding only the id is removed through PlanInfo.equals. An id of 0 is
                // used when the extra is missing.
                long planId = data.getLongExtra("plan_id", 0);
                PlanInfo info = new PlanInfo();
                info.id = planId;
                dataList.remove(info);
                adapter.notifyDataSetChanged();
            } else {
                PlanInfo info = (PlanInfo) data.getSerializableExtra("info");
                // Only name, weekdays and the two minute fields are copied onto the listed plan.
                // Members and other fields keep their old values until the next reload.
                int position = dataList.indexOf(info);
                if (position >= 0) {
                    PlanInfo orgInfo = dataList.get(position);
                    orgInfo.name = info.name;
                    orgInfo.week_days = info.week_days;
                    orgInfo.start_minute = info.start_minute;
                    orgInfo.end_minute = info.end_minute;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public RecyclerView.ItemDecoration createDivider(int orientation, float space) {
        //修改间隔
        int spacing = ImageUtils.dp2px(10);
        //修改背景颜色
        recyclerView.setPadding(spacing, 0, spacing, 0);
        recyclerView.setBackgroundResource(R.color.gray_light_bg);
        return null;
    }

}
