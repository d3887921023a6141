/*
 * Shows one device's details and its log history in a single expandable list, and hands the latest
 * device record back to the caller when the screen closes. onCreate takes the device id, or a
 * whole device record, from the intent and asks the refresh view to start a load. onRefresh
 * fetches the device and resets log paging, while the adapter's load-more callback pulls log pages
 * one at a time through loadLogs. loadLogs groups the logs by calendar day into dayLogs and
 * dayLogMap. The adapter lays them out as a device-info group, a logs header group, the day groups
 * and a trailing load-more slot. Editing opens DeviceEditActivity with request code 1, and
 * onActivityResult applies the edited record.
 */
package com.dalbevik.patrol.ui.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.ELVBaseAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SpanTextBuilder;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DayLogInfo;
import com.dalbevik.patrol.model.entity.DeviceInfo;
import com.dalbevik.patrol.model.entity.DeviceLogInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.SensorLogInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备详情
 */
public class DeviceDetailActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {
    private TextView titleView;
    private RefreshView refreshView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ExpandableListView listView;

    private DeviceDetailAdapter adapter;
    /**
     * Day groups in display order. Each one is shared with dayLogMap, so both must always be
     * cleared together.
     */
    private ArrayList<DayLogInfo> dayLogs = new ArrayList<>();
    /**
     * Index from a "yyyyMMdd" day key to its group, so logs for a day already shown are added to
     * that group instead of starting a new one.
     */
    private Map<String, DayLogInfo<DeviceLogInfo>> dayLogMap = new HashMap<>();

    private long deviceId;
    /**
     * Next log page to request. It starts at 1 and becomes n + 1 after page n loads successfully.
     */
    private int page = 1;
    private boolean expandOnLoad = false;
    /**
     * When false, the adapter shows only the two header groups and blocks load-more, so the log
     * section reads as collapsed.
     */
    private boolean logsExpanded = true;

    @Override
    public void finish() {
        // The device is null until the first detail request succeeds. Without a loaded record no
        // result is set, so the caller gets the default result.
        if (adapter.device != null) {
            Intent data = new Intent();
            data.putExtra("info", adapter.device);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the started screen closed without setting a result, such as an edit
        // that was cancelled.
        if (data == null) {
            return;
        }
        // Request code 1 is the edit screen opened from the device header's edit button.
        if (requestCode == 1) {
            DeviceInfo info = (DeviceInfo) data.getSerializableExtra("info");
            if (info != null) {
                titleView.setText(info.name);
                adapter.setDeviceInfo(info);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        Intent intent = getIntent();

        Serializable s = intent.getSerializableExtra("info");
        DeviceInfo info = null;

        // The field's initial value (0) is the default when no "device_id" extra is present. A
        // DeviceInfo passed as "info" overrides this id below.
        deviceId = intent.getLongExtra("device_id", deviceId);

        // Must run before the title is set and before the refresh, because titleView, refreshView
        // and adapter are only assigned in initViews.
        initViews();

        if (s instanceof DeviceInfo) {
            info = (DeviceInfo) s;
            deviceId = info.id;
            titleView.setText(info.name);
        }
        // This activity is registered as the refresh view's listener in initViews, so the refresh
        // goes through this class's onRefresh.
        refreshView.onRefresh();
    }

    @Override
    public void onRefresh() {
        PatrolApiClient.getInstance().getDeviceDetail(deviceId)
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<DeviceInfo>>() {
                    @Override
                    public void onNext(HttpResult<DeviceInfo> result) {
                        swipeRefreshLayout.setRefreshing(false);
                        refreshView.hide();
                        DeviceInfo info = result.data;
                        titleView.setText(info.name);
                        // Setting the device makes the adapter report groups at all, because
                        // getGroupCount returns 0 while the device is null.
                        adapter.setDeviceInfo(info);
                        if (expandOnLoad) {
                            expandOnLoad = false;
                            listView.expandGroup(0);
                            listView.expandGroup(1);
                        }
                        // A pull-to-refresh discards every loaded log and restarts paging at page
                        // 1. setHasMore(true) re-arms the load-more slot so the list fetches the
                        // first page again.
                        dayLogs.clear();
                        dayLogMap.clear();
                        page = 1;
                        adapter.setHasMore(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(view -> onBackPressed());
        titleView = (TextView) findCachedView(R.id.tv_top_title);
        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        swipeRefreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = (ExpandableListView) findCachedView(R.id.elv);
        adapter = new DeviceDetailAdapter(context);
        // The adapter calls this when its load-more slot is reached. The current value of the page
        // field is read at that moment, so each trigger asks for the next unloaded page.
        adapter.setLoadMoreListener(() -> {
            loadLogs(page);
        });
        listView.setAdapter(adapter);
    }

    /**
     * The page is passed in rather than read from the field, so a response is always handled
     * against the page it requested, even if the field changes meanwhile.
     */
    public void loadLogs(final int page) {
        PatrolApiClient.getInstance().getDeviceLogs(deviceId, page)
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<DeviceLogInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<DeviceLogInfo>> result) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Only a success advances the field. A failed page keeps its number and is
                        // requested again on the next load-more.
                        DeviceDetailActivity.this.page = page + 1;
                        // Loading page 1 replaces everything. Later pages add to the existing
                        // groups.
                        if (page <= 1) {
                            dayLogs.clear();
                            dayLogMap.clear();
                        }
                        // Logs keep the server's order inside each day, and new day groups appear
                        // in the order their first log arrives. For example, logs from days A, A,
                        // B on page 1 and then B, C on page 2 give three groups: A with 2 entries,
                        // B with 2 and C with 1. B spans two pages but stays one group.
                        for (DeviceLogInfo log : result.data) {
                            String key = DateUtils2.formatTime2(log.create_time, "yyyyMMdd");
                            DayLogInfo<DeviceLogInfo> dayLog = dayLogMap.get(key);
                            if (dayLog == null) {
                                dayLog = new DayLogInfo<>();
                                dayLog.daySecond = log.create_time;
                                dayLogMap.put(key, dayLog);
                                dayLogs.add(dayLog);
                            }
                            dayLog.infos.add(log);
                        }
                        // More pages are offered only when the server reports a next page and this
                        // page returned at least one log, so an empty page stops paging. The end
                        // marker is shown only if any day group exists.
                        adapter.setHasMoreAndShowEnd(
                                result.hasNextPage && !result.data.isEmpty(), !dayLogs.isEmpty());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Marks the load-more slot as failed so the user can retry; the page
                        // number stays unchanged.
                        adapter.setLoadFailed();
                    }
                });
    }

    /**
     * Group layout when logs are shown: position 0 is device info, 1 is the logs header, 2 to n+1
     * are the n day groups and the last position is the load-more slot. For example, with 3 days
     * and one load-more slot there are 6 groups, with types 1, 1, 0, 0, 0 and 2.
     */
    private class DeviceDetailAdapter extends ELVBaseAdapter {
        DeviceInfo device;

        DeviceDetailAdapter(Context context) {
            super(context);
        }

        public void setDeviceInfo(DeviceInfo info) {
            device = info;
            // Rebuilds the whole list, because the group count depends on whether a device is set.
            super.notifyDataSetChanged();
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupType) {
            // Type 1 covers both header groups, 0 and 1. Every other type inflates a
            // DayGroupHolder here.
            if (groupType == 1) {
                return new DeviceGroupHolder(View.inflate(context, R.layout.elv_group_device_detail, null));
            } else {
                return new DayGroupHolder(View.inflate(context, R.layout.elv_group_site_detail_log_date, null));
            }
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int childType) {
            if (childType == 1) {
                // Only group 0 uses this type. It shows the device's fields as rows of a card.
                return new DeviceInfoChildHolder(View.inflate(context, R.layout.elv_child_device_detail, null));
            } else {
                return new LogItemHolder(View.inflate(context, R.layout.elv_child_device_log_list, null));
            }
        }

        @Override
        public int getGroupTypeCount() {
            return 3;
        }

        @Override
        public int getGroupCount() {
            if (device == null) {
                return 0;
            }
            if (logsExpanded) {
                // getLoadMoreCount is added after the day groups, so the load-more slot is counted
                // as the last group.
                return 2 + dayLogs.size() + getLoadMoreCount();
            } else {
                // Collapsed log section: only the device group and the logs header remain, with no
                // day groups and no load-more slot.
                return 2;
            }
        }

        @Override
        public int getGroupType(int groupPosition) {
            // Positions 0 and 1 are checked before the last position, so in the collapsed state
            // position 1 is still a header (type 1) and not the load-more type.
            if (groupPosition < 2) {
                return 1;
            } else if (groupPosition == getGroupCount() - 1) {
                return getGroupTypeCount() - 1;
            } else {
                return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groupPosition < 2) {
                return device;
            } else if (groupPosition == getGroupCount() - 1) {
                return null;
            } else {
                // Turns the list position into an index into dayLogs by removing the two header
                // groups. Out-of-range positions yield null instead of throwing.
                groupPosition -= 2;
                if (groupPosition < dayLogs.size()) {
                    return dayLogs.get(groupPosition);
                }
                return null;
            }
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            if (groupPosition == 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (device == null) {
                return 0;
            }
            if (groupPosition == 0) {
                // Four rows, matched to the four childPosition cases in
                // DeviceInfoChildHolder.bind.
                return 4;
            } else if (groupPosition == 1) {
                // The logs header has no children. Its expanded look is driven by logsExpanded
                // instead.
                return 0;
            } else if (groupPosition == getGroupCount() - 1) {
                return 0;
            } else {
                groupPosition -= 2;
                if (groupPosition < dayLogs.size()) {
                    return dayLogs.get(groupPosition).infos.size();
                }
                return 0;
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groupPosition == 0) {
                return device;
            } else if (groupPosition == 1) {
                return null;
            } else {
                groupPosition -= 2;
                if (groupPosition < dayLogs.size()) {
                    return dayLogs.get(groupPosition).infos.get(childPosition);
                }
                return null;
            }
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        protected boolean canTriggerLoadMore(int groupPosition, int childPosition) {
            // Stops paging while the log section is collapsed, even if the base class would
            // otherwise trigger a load.
            return logsExpanded && super.canTriggerLoadMore(groupPosition, childPosition);
        }
    }

    class DeviceGroupHolder extends ELVGroupHolder<DeviceInfo> implements View.OnClickListener {
        final DeviceDetailActivity activity = DeviceDetailActivity.this;
        private TextView nameView;
        private ImageView dividerIcon;
        private ImageView expandIcon;
        private View deleteButton;
        private View editButton;
        private View emptyLayout;

        DeviceGroupHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            dividerIcon = (ImageView) getView(R.id.iv_divider);
            expandIcon = (ImageView) getView(R.id.iv_expand);
            nameView = (TextView) getView(R.id.tv_name);
            deleteButton = getView(R.id.tv_delete);
            deleteButton.setOnClickListener(this);
            editButton = getView(R.id.tv_edit);
            editButton.setOnClickListener(this);
            emptyLayout = getView(R.id.layout_empty);
        }

        @Override
        public void bind() {
            // Holders are reused between positions, so every optional view is hidden first and
            // then shown again only for the case that needs it.
            deleteButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            if (groupPosition == 0) {
                nameView.setText(context.getString(R.string.equipment_info));
                // A positive delete_time means the device was deleted. A muted label is appended
                // to the title, and the edit and delete buttons stay hidden even for managers.
                if (data.delete_time > 0) {
                    SpanTextBuilder text = new SpanTextBuilder(context.getString(R.string.equip_has_been_deleted));
                    text.withSize(15);
                    text.withColor(ContextCompat.getColor(context, R.color.text_99));
                    nameView.append(text);
                } else if (PatrolUtils.isManagerRole()) {
                    deleteButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                }
                // The divider under the device header shows only while the info card is collapsed.
                if (expanded) {
                    dividerIcon.setVisibility(View.GONE);
                } else {
                    dividerIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // This group has no children, so its arrow follows logsExpanded and not the list
                // view's own expand state.
                expanded = logsExpanded;
                nameView.setText(context.getString(R.string.equip_exp_situation));
                dividerIcon.setVisibility(View.GONE);
                // page > 1 means at least one page has loaded. An empty-state panel appears only
                // when that page gave no logs, not before the first load.
                if (page > 1 && dayLogs.isEmpty()) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
            if (expanded) {
                expandIcon.setRotation(90);
            } else {
                expandIcon.setRotation(0);
            }
        }

        @Override
        public void onClick(View view) {
            // A tap on the header row toggles it. Group 1 changes the group count by flipping
            // logsExpanded, while group 0 uses the list view's own expand and collapse.
            if (view == itemView) {
                if (groupPosition == 1) {
                    logsExpanded = !logsExpanded;
                    adapter.notifyDataSetChanged();
                } else {
                    expanded = !expanded;
                    if (expanded) {
                        listView.expandGroup(groupPosition);
                    } else {
                        listView.collapseGroup(groupPosition);
                    }
                }
            }
            // Checked after the toggle, so header taps are not throttled, but quick repeated taps
            // on delete or edit are dropped.
            if (RepeatCallFilter.isRepeatedCall(view)) {
                return;
            }
            if (view == deleteButton) {
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.equip_delete));
                dialog.setContent(context.getString(R.string.confirm_equip_delete));
                dialog.setConfirmButton(context.getString(R.string.delete), () -> {
                    loadingDialog.show(context.getString(R.string.deleting));
                    // The deletion result goes to DeviceDeleteCallback together with this holder
                    // and the loading dialog that was just shown.
                    PatrolApiClient.getInstance().deleteDevice(data.id)
                            .compose(bindLifecycle())
                            .subscribe(new DeviceDeleteCallback(this, loadingDialog));
                    return true;
                });
                dialog.show();
            } else if (view == editButton) {
                Intent intent = new Intent(context, DeviceEditActivity.class);
                intent.putExtra("info", data);
                // Request code 1 is matched in onActivityResult, which applies the edited
                // DeviceInfo returned as "info".
                startActivityForResult(intent, 1);
            }
        }
    }

    private class DayGroupHolder extends ELVGroupHolder<DayLogInfo> {
        private TextView dateView;

        DayGroupHolder(View view) {
            super(view);
            dateView = (TextView) getView(R.id.tv_date);
        }

        @Override
        public void bind() {
            // Every day group is expanded as soon as it is bound, so day groups always show their
            // log rows.
            if (!expanded) {
                listView.expandGroup(groupPosition);
            }
            Calendar calendar = Calendar.getInstance();
            int nowYear = calendar.get(Calendar.YEAR);
            // daySecond is multiplied by 1000 to give the millisecond time that Calendar and
            // formatTime use here.
            long time = data.daySecond * 1000L;
            calendar.setTimeInMillis(time);
            // Days in the current year show as "M/d"; days in other years also show the year as
            // "yyyy/M/d".
            if (nowYear == calendar.get(Calendar.YEAR)) {
                dateView.setText(DateUtils2.formatTime(time, "M/d"));
            } else {
                dateView.setText(DateUtils2.formatTime(time, "yyyy/M/d"));
            }

        }
    }

    private class LogItemHolder extends ELVChildHolder<DeviceLogInfo> {
        private TextView statusView;
        private TextView timeView;
        private RecyclerView stateList;
        private BaseQuickAdapter<SensorLogInfo, BaseViewHolder> stateAdapter;

        LogItemHolder(View itemView) {
            super(itemView);
            statusView = (TextView) getView(R.id.tv_status);
            timeView = (TextView) getView(R.id.tv_time);
            stateList = (RecyclerView) getView(R.id.rv_state);
            stateList.setLayoutManager(new LinearLayoutManager(context));
            stateList.setNestedScrollingEnabled(false);

            stateList.addItemDecoration(new RVDivider(context,R.color.transparent,7));
            // Layout id 0 is passed because createBaseViewHolder below builds each row as a
            // TextView in code instead of inflating a layout.
            stateAdapter = new BaseQuickAdapter<SensorLogInfo, BaseViewHolder>(0) {
                @Override
                protected void convert(BaseViewHolder helper, SensorLogInfo item) {
                    TextView tv = (TextView) helper.itemView;
                    // States 1 to 4 each append their own status text to the sensor name, and any
                    // other value shows as unknown. bind drops state-1 sensors, so rows reached
                    // through bind show only the other states.
                    switch (item.state) {
                        case 1:
                            tv.setText(item.sensor_name + context.getString(R.string.state_normal));
                            break;
                        case 2:
                            tv.setText(item.sensor_name + context.getString(R.string.exception));
                            break;
                        case 3:
                            tv.setText(item.sensor_name + context.getString(R.string.disarm_alarm));
                            break;
                        case 4:
                            tv.setText(item.sensor_name + context.getString(R.string.equipment_exp));
                            break;
                        default:
                            tv.setText(item.sensor_name + context.getString(R.string.equipment_state_unknown));
                            break;
                    }
                }

                @Override
                protected BaseViewHolder createBaseViewHolder(ViewGroup parent, int layoutResId) {
                    Context context = parent.getContext();
                    TextView tv = new TextView(context);
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.problem_status_fix_member_empty, 0, 0, 0);
                    tv.setCompoundDrawablePadding(ImageUtils.dpToPx(7));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    tv.setTextColor(ContextCompat.getColor(DeviceDetailActivity.this.context, R.color.red_ff));
                    return super.createBaseViewHolder(tv);
                }
            };
            stateList.setAdapter(stateAdapter);
        }

        @Override
        public void bind() {
            // Type 1 entries show who closed the alarm, with the unknown-state text when no member
            // name is given. Any other type lists its sensor states.
            if (data.type == 1) {
                statusView.setVisibility(View.VISIBLE);
                stateList.setVisibility(View.GONE);
                if (data.create_member != null && !TextUtils.isEmpty(data.create_member.name)) {
                    statusView.setText(context.getString(R.string.close_alarm_person) + data.create_member.name);
                } else {
                    statusView.setText(context.getString(R.string.close_alarm_person) + context.getString(R.string.equipment_state_unknown));
                }
            } else {
                // Only sensors whose state is not 1 are kept. For example, sensor logs with states
                // 1, 2 and 4 produce two rows, for the states 2 and 4.
                ArrayList<SensorLogInfo> errorStates = new ArrayList<>();
                for (SensorLogInfo log : data.sensor_logs) {
                    if (log.state != 1) {
                        errorStates.add(log);
                    }
                }
                // Replaced before the emptiness check, so a reused holder never keeps rows from
                // its previous entry.
                stateAdapter.replaceData(errorStates);
                if (errorStates.isEmpty()) {
                    statusView.setVisibility(View.VISIBLE);
                    stateList.setVisibility(View.GONE);
                    statusView.setText(context.getString(R.string.state_normal));
                } else {
                    statusView.setVisibility(View.GONE);
                    stateList.setVisibility(View.VISIBLE);
                }
            }
            // Only the time of day is shown, because the date comes from the enclosing day group.
            timeView.setText(DateUtils2.formatTime2(data.create_time, "HH:mm"));
        }
    }

    private class DeviceInfoChildHolder extends ELVChildHolder<DeviceInfo> {
        private View cardView;
        private TextView labelView;
        private TextView valueView;
        private View dividerView;

        DeviceInfoChildHolder(View itemView) {
            super(itemView);
            cardView = getView(R.id.layout_card_item);
            labelView = (TextView) getView(R.id.tv_label);
            valueView = (TextView) getView(R.id.tv_value);
            dividerView = getView(R.id.iv_divider);
        }

        @Override
        public void bind() {
            int side = ImageUtils.dpToPx(5);
            // Row 0 gets the card's top background and the last row gets its bottom background,
            // with no divider. With the four rows of group 0, rows 1 and 2 get the center
            // background.
            if (childPosition == 0) {
                cardView.setBackgroundResource(R.drawable.card_item_bg_top);
                cardView.setPadding(side, ImageUtils.dpToPx(3), side, 0);
                dividerView.setVisibility(View.VISIBLE);
            } else if (isLastChild) {
                cardView.setBackgroundResource(R.drawable.card_item_bg_bottom);
                cardView.setPadding(side, 0, side, ImageUtils.dpToPx(7));
                dividerView.setVisibility(View.GONE);
            } else {
                cardView.setBackgroundResource(R.drawable.card_item_bg_center);
                cardView.setPadding(side, 0, side, 0);
                dividerView.setVisibility(View.VISIBLE);
            }

            // Each of the four fixed positions shows one field of the device. This must stay in
            // step with the count of 4 in getChildrenCount.
            if (childPosition == 0) {
                labelView.setText(context.getString(R.string.QR_code));
                valueView.setText(data.serial_number);
            } else if (childPosition == 1) {
                labelView.setText(context.getString(R.string.equipment_locate));
                valueView.setText(data.address);
            } else if (childPosition == 2) {
                labelView.setText(context.getString(R.string.equipment_locate_detail));
                valueView.setText(data.address_remark);
            } else if (childPosition == 3) {
                labelView.setText(context.getString(R.string.repairman));
                // An empty member list shows the "none" text. Otherwise the first name replaces
                // the old text from a reused view and each later name is appended on its own line.
                if (data.in_charge_members.isEmpty()) {
                    valueView.setText(context.getString(R.string.none));
                } else {
                    for (int i = 0; i < data.in_charge_members.size(); i++) {
                        MemberInfo member = data.in_charge_members.get(i);
                        if (i == 0) {
                            valueView.setText(member.name);
                        } else {
                            valueView.append("\n" + member.name);
                        }
                    }
                }
            }
        }
    }
}
