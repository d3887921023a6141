/*
 * Shows a paged device list that can be searched by keyword and filtered by type, and lets
 * manager-role users add devices and close alarms. The keyword box and the type dialog both call
 * loadPage(1), and createRequest reads the current keyword and selectedType for each page. Rows
 * open DeviceDetailActivity with activity-result code 2, and the add button opens
 * DeviceAddActivity with code 1. onActivityResult patches the shared items list from the returned
 * "info" and updates the adapter and empty view. Closing an alarm sends state 1 through
 * updateDeviceState and leaves the response to DeviceStateObserver.
 */
package com.dalbevik.patrol.ui.device;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.link.QMUILinkTextView;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DeviceInfo;
import com.dalbevik.patrol.model.entity.DeviceTypeInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.OrgFunctionDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;

import photo.picker.http.ErrorToastSubscriber;
import io.reactivex.Observable;

import java.util.ArrayList;

import org.json.JSONArray;

public class DeviceListActivity extends RecyclerListActivity<DeviceInfo> implements View.OnClickListener {

    private EditText keywordInput;
    private TextView filterText;
    private View addButton;
    /**
     * Kept so onActivityResult can notify the same adapter that createAdapter returned.
     */
    private BaseQuickAdapter adapter2;
    /**
     * Filled lazily on the first filter tap; an empty list means the types have not been fetched
     * yet.
     */
    private ArrayList<DeviceTypeInfo> typeList = new ArrayList<>();
    private DeviceTypeInfo selectedType;
    SwipeRefreshLayout refreshLayout;

    @Override
    protected void onIntentReceived(Intent intent) {
        // The starting filter is a fresh DeviceTypeInfo with only its name set, so no type id
        // restricts the first search.
        selectedType = new DeviceTypeInfo();
        selectedType.name = context.getString(R.string.all_equipment);
    }

    @Override
    protected void onViewReady() {
        keywordInput = findCachedView(R.id.et_keyword);
        // Every text change reloads from page 1, so each keystroke starts a new search.
        TextInputHelper textInputHelper = new TextInputHelper(keywordInput, (input, s, start, before, count) -> {
            loadPage(1);
        });
        textInputHelper.setClearView(findCachedView(R.id.iv_keyword_clear));
        keywordInput.addTextChangedListener(textInputHelper);

        filterText = findCachedView(R.id.tv_filter);
        filterText.setOnClickListener(this);

        addButton = findCachedView(R.id.tv_add);
        addButton.setOnClickListener(this);
        // Only manager-role users see the add button.
        if (PatrolUtils.isManagerRole()) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }

        refreshLayout = findCachedView(R.id.deviceRefreshLayout);
        // 已开通功能模块 5 时隐藏下拉刷新并直接加载列表
        if (OrgFunctionDao.hasFunctionModule(5L)) {
            refreshLayout.setVisibility(View.GONE);
            refreshView.onRefresh();
        } else {
            // Calling the listener directly does not show the spinner, so it is turned on here;
            // the org-function result is handled by DeviceListRefreshObserver.
            SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
                refreshLayout.setRefreshing(true);
                PatrolApiClient.getInstance().getOrgFunctions()
                        .compose(bindLifecycleDefault())
                        .subscribe(new DeviceListRefreshObserver(this));
            };
            refreshLayout.setOnRefreshListener(refreshListener);
            // Run once immediately so the first load does not wait for a pull gesture.
            refreshListener.onRefresh();
        }

        QMUILinkTextView tipsText = findCachedView(R.id.tv_tips);
        tipsText.setOnLinkClickListener(new QMUILinkTextView.OnLinkClickListener() {
            @Override
            public void onTelLinkClick(String tag) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tag));
                    // The dial intent starts only if some app can handle it; any exception is
                    // printed and swallowed.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onWebUrlLinkClick(String tag) {

            }

            @Override
            public void onMailLinkClick(String tag) {

            }
        });
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        adapter2 = new BaseQuickAdapter<DeviceInfo, BaseViewHolder>(R.layout.rv_item_device, items) {

            @Override
            protected void convert(BaseViewHolder holder, DeviceInfo info) {
                TextView addressText = holder.getView(R.id.tv_address_remark);
                TextView timeText = holder.getView(R.id.tv_time);
                TextView nameText = holder.getView(R.id.tv_name);
                TextView statusText = holder.getView(R.id.tv_status);
                TextView closeText = holder.getView(R.id.tv_close);

                // convert runs on every bind, including recycled holders, so the close button's
                // child listener is registered only once per holder.
                if (!holder.getChildClickViewIds().contains(R.id.tv_close)) {
                    holder.addOnClickListener(R.id.tv_close);
                }

                addressText.setText(info.address_remark);
                nameText.setText(info.name);
                // Rows with no alarm time, or in state 1 (the value the close action sends), hide
                // the time, status and close button.
                if (info.alarm_stamp == 0 || info.state == 1) {
                    timeText.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    closeText.setVisibility(View.GONE);

                } else {
                    timeText.setVisibility(View.VISIBLE);
                    timeText.setText(DateUtils2.formatTime2(info.alarm_stamp
                            , "MM-dd HH:mm"));
                    statusText.setVisibility(View.VISIBLE);

                    // 设备报警时，只有管理员和管理人员才显示关闭按钮
                    if (PatrolUtils.isManagerRole()) {
                        closeText.setVisibility(View.VISIBLE);
                    } else {
                        closeText.setVisibility(View.GONE);
                    }

                    // state == 2 表示报警，state == 4 表示过期
                    if (info.state == 2) {
                        statusText.setText(context.getString(R.string.alarm));
                    } else if (info.state == 4) {
                        statusText.setText(context.getString(R.string.equipment_exp));
                    } else {
                        statusText.setText(context.getString(R.string.equipment_state_unknown));
                    }
                }
            }
        };

        // 查看设备详情
        adapter2.setOnItemClickListener((adapter, view, position) -> {
            if (RepeatCallFilter.isRepeatedCall(view)) return;

            DeviceInfo info = (DeviceInfo) adapter.getItem(position);
            if (info == null) return;

            Intent intent = new Intent(context, DeviceDetailActivity.class);
            intent.putExtra("info", info);
            startActivityForResult(intent, 2);
        });

        // 关闭报警
        adapter2.setOnItemChildClickListener((adapter, view, position) -> {
            if (RepeatCallFilter.isRepeatedCall(view)) return;

            DeviceInfo info1 = (DeviceInfo) adapter.getItem(position);
            if (info1 == null) return;

            CustomDialog confirmDialog = new CustomDialog(context);
            confirmDialog.setContentText(context.getString(R.string.confirm_close_equip_exp));
            confirmDialog.setOnConfirmListener(() -> {
                loadingDialog.showWithTitle(context.getString(R.string.closing));
                // Marks the device as state 1; the confirm callback returns true after starting
                // the request, and DeviceStateObserver receives the row and adapter.
                PatrolApiClient.getInstance().updateDeviceState(info1.id, 1)
                        .compose(bindLifecycle())
                        .subscribe(new DeviceStateObserver(this, loadingDialog
                                , info1, adapter));
                return true;
            });
            confirmDialog.show();
        });
        return adapter2;
    }

    @Override
    protected boolean isAutoRefresh() {
        // Returns false; in this class the first load is started from onViewReady.
        return false;
    }

    @Override
    protected RecyclerView.ItemDecoration createDivider(int margins, float divideHeightDp) {
        // The passed margins and height are ignored; every list gets the divider built from
        // gray_light_bg and 4.
        return super.createDivider(R.color.gray_light_bg, 4);
    }

    @Override
    protected Observable<HttpResult<ArrayList<DeviceInfo>>> createRequest(int page) {
        String keyword = keywordInput.getText().toString().trim();
        // The empty-state text names the keyword when one was typed, so a failed search reads
        // differently from an empty device list.
        if (TextUtils.isEmpty(keyword)) {
            refreshView.setEmptyTips(context.getString(R.string.equip_empty_tips));
        } else {
            refreshView.setEmptyTips(String.format(context.getString(R.string.not_find_content), keyword));
        }

        // Guards against a filter left null, falling back to an "all equipment" type with no id
        // set.
        if (selectedType == null) {
            selectedType = new DeviceTypeInfo();
            selectedType.name = context.getString(R.string.all_equipment);
        }
        // The org id filter is always sent as an empty array.
        JSONArray orgIds = new JSONArray();
        return PatrolApiClient.getInstance().searchDevices(keyword, selectedType.id, orgIds, page);
    }

    @Override
    protected String getPageTitle() {
        return context.getString(R.string.device);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_list;
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        int id = v.getId();
        if (id == R.id.tv_add) {
            startActivityForResult(new Intent(context, DeviceAddActivity.class), 1);

        } else if (id == R.id.tv_filter) {
            showTypeFilter();
        }
    }

    private void showTypeFilter() {
        // On first use the type list is fetched, and the method then calls itself. The prepended
        // "all equipment" entry keeps the list non-empty, so the dialog opens on the second pass
        // even when the server returns no types.
        if (typeList.isEmpty()) {
            loadingDialog.showWithTitle(context.getString(R.string.getting_equip_type));
            PatrolApiClient.getInstance().getDeviceTypes()
                    .compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<DeviceTypeInfo>>>(loadingDialog) {
                        @Override
                        public void onNext(HttpResult<ArrayList<DeviceTypeInfo>> result) {
                            typeList = result.data;

                            // 默认加入全部设备选项
                            DeviceTypeInfo info = new DeviceTypeInfo();
                            info.name = context.getString(R.string.all_equipment);
                            typeList.add(0, info);

                            showTypeFilter();
                        }
                    });
            return;
        }

        MultiChoiceDialog<DeviceTypeInfo> dialog = new MultiChoiceDialog<>(context);
        dialog.setSingleChoice();
        dialog.setTextConverter((MultiChoiceDialog.ChoiceTextConverter<DeviceTypeInfo>) info -> info.name);
        dialog.setOnConfirmListener(chooser -> true);
        dialog.setTitleText(context.getString(R.string.type_selection));
        dialog.setItems(typeList);
        // Marks the current filter as chosen when the dialog opens.
        dialog.setSelectedItems(new DeviceTypeInfo[]{selectedType});
        dialog.setOnItemChooseListener((d, which) -> {
            // Picking a type updates the filter label and reloads from page 1.
            selectedType = d.getItem(which);
            filterText.setText(selectedType.name);
            loadPage(1);
            return true;
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        if (requestCode == 1) {
            // 新建设备完成
            DeviceInfo info = (DeviceInfo) data.getSerializableExtra("info");
            if (info != null) {
                // A newly created device is inserted at the top without refetching, and
                // showContent replaces an empty state if one was showing.
                items.add(0, info);
                adapter2.notifyDataSetChanged();
                refreshView.showContent();
            }

        } else if (requestCode == 2) {
            // 查看设备信息后的结果
            DeviceInfo info = (DeviceInfo) data.getSerializableExtra("info");
            // List.remove and indexOf match the returned info by DeviceInfo.equals; a deleted
            // device is dropped, otherwise the matching row is replaced in place and an unmatched
            // one is ignored.
            if (info.delete_time > 0) {
                items.remove(info);
            } else {
                int indexOf = items.indexOf(info);
                if (indexOf >= 0) {
                    items.set(indexOf, info);
                }
            }
            adapter2.notifyDataSetChanged();
            // Switches to the empty view when the last device has been removed.
            if (items.isEmpty()) {
                refreshView.showEmpty();
            } else {
                refreshView.showContent();
            }
        }
    }
}
