/*
 * Shows a paged list of messages, filtered by a message type the user picks in a single-choice
 * dialog, and lets the user mark them read and open the screen each message points to. The shared
 * field typeIndex ties the parts together: the filter dialog sets it and triggers a refresh,
 * createRequest sends it with each page request, and the read-all request sends it too. Rows show
 * a dot while read_stamp is zero or below. Both "read all" and tapping a row set read_stamp only
 * after the server call succeeds, then redraw the affected rows.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import photo.picker.http.LoadingSubscriber;
import photo.picker.http.BaseSubscriber;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MessageInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;
import com.dalbevik.patrol.ui.options.WebActivity;
import com.dalbevik.patrol.ui.problem.ProblemDetailActivity;
import com.dalbevik.patrol.ui.task.TaskDetailActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import io.reactivex.Observable;

import org.json.JSONObject;

/**
 * 消息通知列表
 */

public class MessageListActivity extends RecyclerListActivity<MessageInfo> {

    /**
     * Kept so onReadAllClick can redraw every row after marking them read; it is assigned only in
     * createAdapter.
     */
    private BaseQuickAdapter messageAdapter;
    private TextView filterText;
    /**
     * Index into the filter list built in showFilterDialog, with 0 meaning all messages. It is
     * sent unchanged to getMessageList and readAllMessages, so the list order and the server's
     * type codes must stay aligned.
     */
    private int typeIndex;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_member_message_list;
    }

    @Override
    protected void onViewReady() {
        findView(R.id.tv_read_all).setOnClickListener(v -> onReadAllClick(v));
        filterText = (TextView) findView(R.id.tv_filter);
        filterText.setText(activity.getString(R.string.all_message));
        filterText.setOnClickListener(v->showFilterDialog(v));
    }

    /**
     * The order of these six entries defines the meaning of typeIndex. For example, typeIndex 3
     * preselects task_message and also sends 3 to the server.
     */
    private void showFilterDialog(View v) {
        ArrayList<String> list = new ArrayList<>();
        list.add(activity.getString(R.string.all_message));
        list.add(activity.getString(R.string.system_message));
        list.add(activity.getString(R.string.project_message));
        list.add(activity.getString(R.string.task_message));
        list.add(activity.getString(R.string.work_list_message));
        list.add(activity.getString(R.string.other_message));

        new MultiChoiceDialog<String>(activity)
                .setSingleChoice()
                .setNegativeListener(baseDialog -> true)
                .setTitleText(activity.getString(R.string.message_type))
                .setItems(list)
                .setCheckedItems(new String[]{list.get(typeIndex)})
                .setOnItemChooseListener((baseDialog, index) -> onFilterSelected(baseDialog, index))
                .show();
    }

    /**
     * Stores the chosen index before the refresh, so the reload fetches pages with the new filter.
     * The label is taken from the dialog item rather than rebuilt from resources.
     */
    private boolean onFilterSelected(MultiChoiceDialog dialog, int index) {
        typeIndex = index;
        filterText.setText((CharSequence) dialog.getItem(index));
        refreshView.onRefresh();
        MobclickAgent.onEvent(activity, "except_filter");
        return true;
    }

    /**
     * A fast-click guard stops duplicate requests. The loading dialog is handed to
     * LoadingSubscriber, which is left to close it. On success only the rows already loaded in
     * items are updated locally, and nothing is reloaded.
     */
    private void onReadAllClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        loadingDialog.show(activity.getString(R.string.setting));
        PatrolApiClient.getInstance()
                .readAllMessages(typeIndex)
                .compose(bindUntilDestroy())
                .subscribe(new LoadingSubscriber<HttpResult<String>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<String> data) {
                        ToastUtils.show(activity.getString(R.string.setting_success));
                        for (MessageInfo info : items) {
                            // The stamp is stored in seconds to match create_time, which convert
                            // multiplies by 1000. Any positive value hides the unread dot.
                            info.read_stamp = System.currentTimeMillis()/1000;
                        }
                        messageAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        messageAdapter = new BaseQuickAdapter<MessageInfo, BaseViewHolder>(R.layout.rv_item_message, items) {


            @Override
            protected void convert(BaseViewHolder holder, MessageInfo info) {
                TextView tv_type = (TextView) holder.getView(R.id.tv_type);
                TextView tv_title = (TextView) holder.getView(R.id.tv_title);
                TextView tv_time = (TextView) holder.getView(R.id.tv_time);
                View iv_status = holder.getView(R.id.iv_status);
                ImageView iv_avatar = (ImageView) holder.getView(R.id.iv_avatar);
                iv_status.setVisibility(View.GONE);

                // Maps module to a type label. USER shows the project_message label, and every
                // module not listed here, such as POINT or PRAISE, shows other_message.
                if ("USER".equalsIgnoreCase(info.module)) {
                    tv_type.setText(activity.getString(R.string.project_message));
                } else if ("TASK".equalsIgnoreCase(info.module)) {
                    tv_type.setText(activity.getString(R.string.task_message));
                } else if ("PROBLEM".equalsIgnoreCase(info.module)) {
                    tv_type.setText(activity.getString(R.string.work_list_message));
                } else if ("SYSTEM".equalsIgnoreCase(info.module)) {
                    tv_type.setText(activity.getString(R.string.system_message));
                } else {
                    tv_type.setText(activity.getString(R.string.other_message));
                }
                ImageUtils.load(iv_avatar,info.create_user_avatar);

                // 未读消息显示状态点
                iv_status.setVisibility(info.read_stamp <= 0 ? View.VISIBLE : View.GONE);
                tv_title.setText(info.title);
                // create_time is in seconds. The long literal keeps the multiplication in long
                // arithmetic, so 86400 becomes 86400000 ms without int overflow.
                tv_time.setText(PatrolUtils.formatTime(info.create_time*1000L));
            }
        };
        messageAdapter.setOnItemClickListener((adapter, view, position) -> onMessageClick(adapter, view, position));

        return messageAdapter;
    }

    /**
     * Sends the read request and navigates right away without waiting for it. The local read_stamp
     * and the redraw of this position happen only if the request succeeds. The message is captured
     * from items at click time.
     */
    private void onMessageClick(BaseQuickAdapter adapter, View view, int position) {
        if (RepeatCallFilter.isRepeatedCall(view)) return;
        MessageInfo message = items.get(position);
        PatrolApiClient.getInstance()
                .readMessage(message.id)
                .compose(bindToLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<String>>() {
                    @Override
                    public void onNext(HttpResult<String> o) {
                        message.read_stamp = System.currentTimeMillis() / 1000;
                        adapter.notifyItemChanged(position);
                    }
                });
        // The catch covers JSON parsing of message.info and missing keys. A malformed payload is
        // only logged, after the read request has already been sent.
        try {
            if ("USER".equalsIgnoreCase(message.module)) {
                //项目通知
                switch (message.code) {
                    case 102:
                    case 103:
                        startActivity(new Intent(activity, MemberApplyMgrActivity.class));
                        break;
                    case 104:
                        startActivity(new Intent(activity, MemberApplyMgrActivity.class));
                        break;
                }
            } else if ("TASK".equalsIgnoreCase(message.module)) {
                // Only codes 202 and 203 parse info for task_id. Other TASK codes open nothing.
                switch (message.code) {
                    case 202:
                    case 203:
                        JSONObject json = new JSONObject(message.info);
                        long task_id = json.getLong("task_id");
                        Intent intent = new Intent(activity, TaskDetailActivity.class);
                        intent.putExtra("task_id", task_id);
                        startActivity(intent);
                        break;
                }
            } else if ("PROBLEM".equalsIgnoreCase(message.module)) {
                //问题通知
                JSONObject json = new JSONObject(message.info);
                // Every PROBLEM code is routed here. getLong throws if problem_id is absent, and
                // the catch below swallows it.
                long problem_id = json.getLong("problem_id");
                Intent intent = new Intent(activity, ProblemDetailActivity.class);
                intent.putExtra("problem_id", problem_id);
                startActivity(intent);
            } else if ("POINT".equalsIgnoreCase(message.module)) {
                startActivity(new Intent(activity, MemberLevelActivity.class));
            } else if ("PRAISE".equalsIgnoreCase(message.module)) {
                //赞美
                startActivity(new Intent(activity, LikeRecordActivity.class));
            } else if ("SYSTEM".equalsIgnoreCase(message.module)) {
                //系统通知
                if (message.code == 1) {
                    // Only code 1 opens a page. An empty url returns without navigating, but the
                    // message is still marked read.
                    String url = message.url;
                    if (TextUtils.isEmpty(url)) return;
                    Intent intent = new Intent(activity, WebActivity.class);
                    intent.putExtra("canGoBack", true);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            } else {
                // Any module outside the handled list shows a toast instead of navigating.
                ToastUtils.show(activity.getString(R.string.unknown_type_message));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Observable<HttpResult<ArrayList<MessageInfo>>> createRequest(int pageIndex) {
        return PatrolApiClient
                .getInstance()
                .getMessageList(typeIndex, pageIndex);
    }

    @Override
    protected String getPageTitle() {
        return activity.getString(R.string.message_center);
    }




    @Override
    protected RecyclerView.ItemDecoration createDivider(int i, float v) {
        return null;
    }


}
