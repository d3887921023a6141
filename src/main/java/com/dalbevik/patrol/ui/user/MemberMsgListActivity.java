/*
 * Shows a paged list of the member's messages, either unread or already read depending on the
 * isReadList extra, with paging driven by the base list activity through createRequest. Each
 * MsgInfo row is drawn from its type, module, code and JSON info string, and tapping a row both
 * requests that message's detail and opens a screen chosen by the same three fields. filterType is
 * set by a single-choice dialog and shared by the list request and the mark-all-read request;
 * changing it refreshes the list.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MsgInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;
import com.dalbevik.patrol.ui.device.DeviceDetailActivity;
import com.dalbevik.patrol.ui.problem.ProblemDetailActivity;
import com.dalbevik.patrol.ui.task.TaskDetailActivity;
import com.dalbevik.patrol.ui.task.TaskTempDetailActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberMsgListActivity extends
    RecyclerListActivity<MsgInfo> {

    /**
     * Kept so createAdapter can return the same instance it configured with the click listener.
     */
    private BaseQuickAdapter msgAdapter;
    private boolean isReadList;
    /**
     * Index into the filter dialog's options: 0 for all, 1 to 4 for task, exception, project and
     * system, the same numbering as MsgInfo.type in the row binding.
     */
    private int filterType;
    private TextView filterView;

    @Override
    protected BaseQuickAdapter createAdapter() {
        // Rows are recycled, so every view the binding touches must be set on each call or it
        // keeps the previous row's values.
        msgAdapter = new BaseQuickAdapter<MsgInfo, BaseViewHolder>(R.layout.rv_item_msg, items) {
            @Override
            protected void convert(BaseViewHolder helper, MsgInfo item) {
                TextView typeView = helper.getView(R.id.tv_type);
                TextView titleView = helper.getView(R.id.tv_title);
                TextView contentView = helper.getView(R.id.tv_content);
                TextView timeView = helper.getView(R.id.tv_time);
                TextView statusView = helper.getView(R.id.tv_status);
                // Default text: creator name as the title and the message title as the body; alarm
                // rows replace the title further down.
                titleView.setText(item.create_member_name);
                contentView.setText(item.title);
                // Hidden by default; only PROBLEM code 213 and ALARM code 218 rows turn it on, so
                // without this a recycled row could show a stale status.
                statusView.setVisibility(View.GONE);
                if (item.type == 1) {
                    typeView.setText(context.getString(R.string.msg_type_task));
                    typeView.setBackgroundResource(R.drawable.ic_msg_task);
                } else if (item.type == 2) {
                    typeView.setText(context.getString(R.string.msg_type_problem));
                    typeView.setBackgroundResource(R.drawable.ic_msg_exception);
                    if ("PROBLEM".equals(item.module)) {
                        // The info field holds JSON; situation 1 reads as fixed, any other value
                        // as waiting for repair. If parsing fails or the key is missing, the
                        // JSONException is caught before setVisibility, so the status stays
                        // hidden.
                        if (item.code == 213) {
                            try {
                                JSONObject jsonObject = new JSONObject(item.info);
                                if (jsonObject.getInt("situation") == 1) {
                                    statusView.setText(context.getString(R.string.state_fixed));
                                    statusView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                                    statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.problem_status_fix, 0, 0, 0);
                                } else {
                                    //待修复
                                    statusView.setText(context.getString(R.string.to_be_repaired));
                                    statusView.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
                                    statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.problem_status_fix_member_empty, 0, 0, 0);
                                }
                                statusView.setVisibility(View.VISIBLE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if ("ALARM".equals(item.module)) {
                        if (item.code == 218) {
                            try {
                                JSONObject jsonObject = new JSONObject(item.info);
                                // state 1 is normal, 2 alarm, 4 equipment exception; any other
                                // value, such as 3, falls to the unknown-state text. All four
                                // share the red style below.
                                int state = jsonObject.getInt("state");
                                if (state == 1) {
                                    statusView.setText(context.getString(R.string.state_normal));
                                } else if (state == 2) {
                                    statusView.setText(context.getString(R.string.alarm));
                                } else if (state == 4) {
                                    statusView.setText(context.getString(R.string.equipment_exp));
                                } else {
                                    statusView.setText(context.getString(R.string.equipment_state_unknown));
                                }

                                statusView.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
                                statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.problem_status_fix_member_empty, 0, 0, 0);
                                statusView.setVisibility(View.VISIBLE);
                                // optString yields an empty string instead of throwing when
                                // address_remark is absent, so a missing remark blanks the title
                                // rather than hiding the status.
                                titleView.setText(jsonObject.optString("address_remark"));
                                contentView.setText(item.title);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                } else if (item.type == 3) {
                    typeView.setText(context.getString(R.string.msg_type_project));
                    typeView.setBackgroundResource(R.drawable.ic_msg_project);
                } else if (item.type == 4) {
                    typeView.setText(context.getString(R.string.msg_type_system));
                    typeView.setBackgroundResource(R.drawable.ic_msg_system);
                } else {
                    typeView.setText(context.getString(R.string.msg_type_unknow));
                    // Unknown types get a flat color background instead of one of the type
                    // drawables.
                    typeView.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                }
                // create_time is in seconds; the long multiplier turns e.g. 1700 into 1700000
                // milliseconds without int overflow.
                timeView.setText(PatrolUtils.formatTime(item.create_time * 1000L));
            }
        };
        msgAdapter.setOnItemClickListener((adapter, view, position) -> {
            // Taps the filter reports as repeated are dropped, so one tap sends one detail request
            // and opens one screen.
            if (RepeatCallFilter.isRepeatedCall(view)) return;
            MsgInfo item = items.get(position);
            // Sent for every tapped row before navigation, including unknown types; the response
            // goes to RemoveItemSubscriber along with this adapter and the tapped position.
            PatrolApiClient.getInstance().getMessageDetail(item.id)
                .compose(bindLifecycleDefault())
                .subscribe(new RemoveItemSubscriber(this, adapter, position));
            // Target screen by type, module and code: TASK 202 and TASK 203/204 open the two task
            // screens, listed PROBLEM codes open the problem screen, ALARM 218 the device screen,
            // USER 104 the apply manager, and type 4 the like records. Any other code inside a
            // known type opens nothing.
            try {
                if (item.type == 1) {
                    if ("TASK".equals(item.module)) {
                        if (item.code == 202) {
                            long task_id = new JSONObject(item.info).getLong("task_id");
                            Intent intent = new Intent(context, TaskDetailActivity.class);
                            intent.putExtra("task_id", task_id);
                            startActivity(intent);
                        } else if (item.code == 203 || item.code == 204) {
                            long task_id = new JSONObject(item.info).getLong("task_id");
                            Intent intent = new Intent(context, TaskTempDetailActivity.class);
                            intent.putExtra("task_id", task_id);
                            startActivity(intent);
                        }
                    }
                } else if (item.type == 2) {
                    if ("PROBLEM".equals(item.module)) {
                        if (item.code == 211 || item.code == 212 || item.code == 213
                            || item.code == 215 || item.code == 216 || item.code == 217) {
                            long problem_id = new JSONObject(item.info).getLong("problem_id");
                            Intent intent = new Intent(context, ProblemDetailActivity.class);
                            intent.putExtra("problem_id", problem_id);
                            startActivity(intent);
                        }
                    } else if ("ALARM".equals(item.module)) {
                        if (item.code == 218) {
                            long alarm_id = new JSONObject(item.info).getLong("alarm_id");
                            Intent intent = new Intent(context, DeviceDetailActivity.class);
                            // The alarm_id from the info JSON is passed under the device_id extra
                            // key.
                            intent.putExtra("device_id", alarm_id);
                            startActivity(intent);

                        }
                    }

                } else if (item.type == 3) {
                    if ("USER".equals(item.module)) {
                        if (item.code == 104) {
                            Intent intent = new Intent(context, MemberApplyMgrActivity.class);
                            startActivity(intent);
                        }
                    }
                } else if (item.type == 4) {
                    Intent intent = new Intent(context, LikeRecordActivity.class);
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(context.getString(R.string.unknown_type_message));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return msgAdapter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_member_msg_list;
    }

    @Override
    protected String getPageTitle() {
        if (isReadList) {
            return context.getString(R.string.read_message);
        }
        return context.getString(R.string.message_center);
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        // Falls back to the field's current value, false unless set, so an intent without the
        // extra shows unread messages.
        isReadList = intent.getBooleanExtra("isReadList", isReadList);
    }

    @Override
    protected void onViewReady() {
        View topCommitView = findCachedView(R.id.tv_top_commit);
        // Opens another instance of this same screen in read-list mode rather than switching the
        // current one.
        topCommitView.setOnClickListener((view) -> {
            //查看已读列表
            Intent intent = new Intent(context, MemberMsgListActivity.class);
            intent.putExtra("isReadList", true);
            startActivity(intent);
        });

        View readAllView = findCachedView(R.id.tv_read_all);
        readAllView.setOnClickListener((view) -> {
            if (RepeatCallFilter.isRepeatedCall(view)) return;
            // The dialog is shown before the request and handed to SettingSuccessSubscriber; only
            // the current filterType's messages are marked read, with 0 meaning all types.
            loadingDialog.showWithMessage(context.getString(R.string.setting));
            PatrolApiClient.getInstance().readAllMessages(filterType)
                .compose(bindLifecycle())
                .subscribe(new SettingSuccessSubscriber(this, loadingDialog));
        });

        filterView = findCachedView(R.id.tv_filter);
        filterView.setText(context.getString(R.string.all_message));
        filterView.setOnClickListener((view) -> {
            // The insertion order is the filterType numbering, so picking the second entry sets
            // filterType to 1, the task type.
            ArrayList<String> messageType = new ArrayList<>();
            messageType.add(context.getString(R.string.all_message));
            messageType.add(context.getString(R.string.task_message));
            messageType.add(context.getString(R.string.exp_message));
            messageType.add(context.getString(R.string.project_message));
            messageType.add(context.getString(R.string.system_message));
            MultiChoiceDialog<String> dialog = new MultiChoiceDialog<>(context);
            dialog.setSingleChoice();
            dialog.setOnNegativeClickListener(buttonDialog -> true);
            dialog.setTitleText(context.getString(R.string.message_type));
            dialog.setItems(messageType);
            // Preselects by the current filterType, which must stay within 0 to 4 for get to
            // succeed.
            dialog.setSelectedItems(new String[]{messageType.get(filterType)});
            dialog.setOnItemPickListener((itemDialog, which) -> {
                filterType = which;
                filterView.setText(itemDialog.getItem(which));
                // Reloads from the first page so createRequest runs with the new filterType.
                refreshView.onRefresh();
                MobclickAgent.onEvent(context, "except_filter");
                return true;
            });
            dialog.show();
        });

        // Read mode hides both top actions and centers the filter; the cast requires the filter's
        // parent to be a FrameLayout, otherwise it throws ClassCastException.
        if (isReadList) {
            topCommitView.setVisibility(View.GONE);
            readAllView.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) filterView.getLayoutParams();
            params.gravity = Gravity.CENTER;
            filterView.setLayoutParams(params);
        }
    }

    @Override
    protected RecyclerView.ItemDecoration createDivider(int orientation, float padding) {
        // Ignores the orientation and padding it receives and always passes a gray color resource
        // and 4 to the base implementation.
        return super.createDivider(R.color.gray_light_bg, 4);
    }

    @Override
    protected io.reactivex.Observable<HttpResult<ArrayList<MsgInfo>>> createRequest(int pageNum) {
        JSONArray typeArray = new JSONArray();
        if (filterType > 0) {
            typeArray.put(filterType);
        }

        // The request carries the read flag, the raw filterType (0 for all) and the page number
        // supplied by the base class's paging.
        return PatrolApiClient.getInstance().getMessageList(isReadList, filterType, pageNum);
    }


}
