/*
 * Builds and submits a free-report patrol record: the user fills inspection items in an expandable
 * list, gets a position from a one-shot AMap GPS fix or by picking a point on a map, and then
 * submits. Tapping an item opens an editor with request code 1, and onActivityResult writes the
 * edited log back at the remembered group and child. A map pick comes back with request code 2.
 * The fields location, address and locationFailed are shared by the location callback, the map
 * result and submit, and decide what submit asks the user before sending. submit checks the site,
 * the position and the distance, then copies the filled items into siteLogInfo. Offline, it saves
 * the record locally; online, it uploads attachments and posts JSON. Both paths return the record
 * as the activity result and finish.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.AppInitializer;
import com.dalbevik.libs.utils.NetworkUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.AddressFormatter;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.store.SiteLogDao;
import com.dalbevik.patrol.store.SitePatrolDao;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.InspectionOptionLog;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.PatrolLocationActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;
import app.res.adapter.listener.OnInspectionActionListener;

import io.reactivex.Observable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自由上报：填写巡检项后提交，无网络时缓存到本地
 */
public class IssueAddActivity extends BaseActivity implements View.OnClickListener, OnInspectionActionListener,
        AMapLocationListener {

    private ExpandableListView listView;
    SitePatrolAdapter adapter;
    TextView titleView;
    /**
     * Remember which group and child the editor was opened for, so the returned log can be put
     * back in the same slot; they are only meaningful between onInspectionAction and the matching
     * result.
     */
    private int selectedGroup;
    private int selectedChild;
    private ProgressBar progressBar;
    private TextView addressView;

    /**
     * Last good GPS fix or map-picked point; it stays null until one arrives, and submit copies it
     * into the record.
     */
    private LatLng location;
    /**
     * Read from the "needLocation" intent extra, defaulting to false; submit receives it as
     * hasLocation, so a position is demanded only when the caller asked for one.
     */
    private boolean needLocation = false;
    private AMapLocationClient locationClient = null;
    /**
     * Set only when an attempt failed while no earlier position existed; submit then offers to
     * send without a position instead of asking for another fix.
     */
    private boolean locationFailed = false;
    private String address = "";
    SiteLogInfo siteLogInfo;


    private boolean useGps = true;// 为true时用GPS定位，为false时进入地图选点

    // 注册Receiver，监听GPS开关
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Provider-change broadcasts arrive both when GPS is turned on and when it is turned
            // off; a new location request is made only when GPS is now enabled. This lets a fix
            // start once the user comes back from the settings screen opened by locate.
            LocationManager lm = (LocationManager) IssueAddActivity.this.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                IssueAddLocationPermission.requestLocation(IssueAddActivity.this);
            }
        }
    };


    /**
     * 定位权限不可用时的提示
     */
    void showPositionTip() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    void showPositionErrorTip() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    /**
     * 申请定位权限前的说明
     */
    void showPositionRationale(permissions.dispatcher.PermissionRequest request) {
        PermissionDialogs.showPermissionRationaleDialog(context, context.getString(R.string.position), request);
    }

    /**
     * 注册按钮，初始化Listener，界面数据设置为默认值（用于临时记录）
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);

        titleView = (TextView) findCachedView(R.id.tv_top_title);
        titleView.setText(R.string.free_report);
        findCachedView(R.id.tv_top_commit).setOnClickListener(this);

        progressBar = (ProgressBar) findCachedView(R.id.progressBar);
        // Stays hidden until locate starts a GPS fix, and onLocationChanged hides it again.
        progressBar.setVisibility(View.GONE);
        addressView = (TextView) findCachedView(R.id.tv_address);

        findCachedView(R.id.layout_address).setOnClickListener(this);
        findCachedView(R.id.tv_location).setOnClickListener(this);

        listView = (ExpandableListView) findCachedView(R.id.elv);
        // The activity is passed as the action listener, so tapping an item in the list lands in
        // onInspectionAction.
        adapter = new SitePatrolAdapter(context, listView, this);
        listView.setAdapter(adapter);
    }


    /**
     * 在列表中选中工作项，进入对应工作项记录页面
     */
    @Override
    public void onInspectionAction(int groupPosition, int childPosition, int flatPosition) {
        selectedGroup = groupPosition;
        selectedChild = childPosition;

        // The item is read from the adapter's department list by group and child. normal == 1
        // opens the normal-item editor, and any other value opens the full editor. Request code 1
        // routes the edited log back through onActivityResult.
        InspectionLog log = adapter.getDepartments().get(groupPosition).inspection_logs.get(childPosition);
        Intent intent = new Intent(context, log.normal == 1 ?
                InspectionPatrolNormalActivity.class : InspectionPatrolActivity.class);//详细填写该项工作巡更内容
        intent.putExtra("info", log);
        startActivityForResult(intent, 1);
    }

    /**
     * 接收工作项的填写结果，或地图选点的位置
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without data is ignored, so backing out of an editor or the map leaves the
        // current item and position unchanged.
        if (data == null) {
            return;
        }

        if (requestCode == 1) {
            InspectionLog log = (InspectionLog) data.getSerializableExtra("info");
            // Uses the selectedGroup and selectedChild saved in onInspectionAction. The returned
            // log replaces the one in the adapter, and the list is redrawn to show its new state.
            adapter.getDepartments().get(selectedGroup).inspection_logs.set(selectedChild, log);
            adapter.notifyDataSetChanged();
        } else if (requestCode == 2) {
            // A picked point counts as a valid position, so the failure flag is cleared; submit
            // will then not offer to send without a position.
            locationFailed = false;
            location = data.getParcelableExtra("latLng");
            address = data.getStringExtra("address");
            addressView.setText(address);
        }
    }

    @Override
    public void onBackPressed() {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setContent(getString(R.string.confirm_exit));
        dialog.setPositiveListener(() -> {
            // Only confirming the dialog leaves the screen. Before finishing, the logs of the
            // record passed in are handed to PatrolUtils.deleteLogFiles. Dismissing the dialog
            // keeps everything as it is.
            if (siteLogInfo != null) {
                PatrolUtils.deleteLogFiles(siteLogInfo.inspection_logs);
            }
            finish();
            return true;
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Repeated taps on the same view are filtered out, so a double tap on commit does not
        // start two submissions.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }

        switch (v.getId()) {
            case R.id.iv_top_back: {
                onBackPressed();
            }
            break;
            case R.id.layout_address: {
                // The address row switches to map picking and the locate button switches to GPS.
                // Both go through the location permission request rather than calling locate
                // directly.
                useGps = false;
                IssueAddLocationPermission.requestLocation(this);
            }
            break;
            case R.id.tv_location: {
                useGps = true;
                IssueAddLocationPermission.requestLocation(this);
            }
            break;
            case R.id.tv_top_commit: {
                submit(needLocation);
            }
            break;
        }
    }

    /**
     * 初始化选中任务，加载工作列表适配器，注册高德定位，并且监听GPS状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_patrol);

        Intent intent = getIntent();
        // A null "info" extra means no site was chosen yet. The title then becomes a site picker,
        // and submit refuses to continue until a site is set.
        siteLogInfo = (SiteLogInfo) intent.getSerializableExtra("info");
        needLocation = intent.getBooleanExtra("needLocation", needLocation);
        initViews();

        if (siteLogInfo == null) {
            titleView.setOnClickListener((v) -> {
                loadingDialog.setMessage(getString(R.string.getting_list_of_sites));
                // Tapping the title loads the site list with the arguments "" and 0, and shows
                // progress in loadingDialog. Results are handled by SitePickSubscriber.
                PatrolApiClient.getInstance()
                        .getSiteList("", 0)
                        .compose(bindLifecycle())
                        .subscribe(new SitePickSubscriber(this, loadingDialog));
            });
        } else {
            titleView.setText(getString(R.string.free_report) + "(" + siteLogInfo.site_name + ")");
            // With a site given, the title shows its name and the adapter is filled with that
            // record's inspection logs.
            adapter.setLogs(siteLogInfo.inspection_logs);
        }

        //高德定位
        locationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        // One-shot mode with the latest fix means each startLocation call in locate yields a
        // single callback to onLocationChanged.
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(this);

        // 立即请求定位
        if (needLocation) {
            // When a position is required, a request is always made. Otherwise the screen locates
            // on its own only when GPS is already on, so the open-GPS dialog in locate does not
            // pop up unasked.
            IssueAddLocationPermission.requestLocation(this);
        } else {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                IssueAddLocationPermission.requestLocation(this);
            }
        }

        // 监听GPS开关
        IntentFilter filter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(gpsReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // The location client is stopped, detached from this listener and destroyed before the
        // activity goes away.
        locationClient.stopLocation();
        locationClient.unRegisterLocationListener(this);
        locationClient.onDestroy();
        unregisterReceiver(gpsReceiver);
        super.onDestroy();
    }


    @Override
    public void onLocationChanged(AMapLocation location) {
        // The progress bar is hidden on every outcome, whether success, null or error.
        progressBar.setVisibility(View.GONE);
        if (null == location) {
            // A failure sets locationFailed only when no earlier position exists; a previous fix
            // or map pick is kept and still used by submit.
            if (this.location == null) {
                locationFailed = true;
            }
            ToastUtils.showToast(context.getString(R.string.position_fail));

        } else {
            // Error code 0 is success. The coordinates and the address built by AddressFormatter
            // replace the previous position.
            if (location.getErrorCode() == 0) {
                locationFailed = false;
                this.location = new LatLng(location.getLatitude(), location.getLongitude());
                address = AddressFormatter.buildAddress(location);
                addressView.setText(address);
            } else {
                if (this.location == null) {
                    locationFailed = true;
                }
                // Error code 4 while the network is unavailable gets a network-specific message.
                // Every other code shows the numeric code, the failure text and the SDK's error
                // info.
                if (location.getErrorCode() == 4 && !NetworkUtils.isAvailable()) {
                    ToastUtils.showToast(context.getString(R.string.network_unavailable_position_fail));
                } else {
                    ToastUtils.showToast(location.getErrorCode() + context.getString(R.string.position_fail) + "：" + location.getErrorInfo());
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to IssueAddLocationPermission with the request code and grant
        // results.
        IssueAddLocationPermission.handleRequestResult(this, requestCode, grantResults);
    }

    /**
     * 获取当前位置
     */
    void locate() {
        // In GPS mode with GPS switched off, a dialog that cannot be cancelled offers the system
        // location settings instead of starting a fix. gpsReceiver then re-requests the location
        // when GPS comes on.
        if (useGps) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);//实例化位置管理器
            if (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.tips));
                dialog.setContent(context.getString(R.string.tips_open_GPS));
                dialog.setPositiveListener(() -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    return true;
                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                // Shows progress and starts one one-shot fix; the answer arrives in
                // onLocationChanged.
                progressBar.setVisibility(View.VISIBLE);
                locationClient.startLocation();
            }
        } else {
            // Map mode passes the current point and address, when there is one, so the picker can
            // start from it. The pick returns with request code 2.
            Intent intent = new Intent(context, PatrolLocationActivity.class);
            if (location != null) {
                intent.putExtra("latLng", location);
                intent.putExtra("address", address);
            }
            startActivityForResult(intent, 2);
        }
    }

    /**
     * 提交记录，无网络时缓存到本地
     */
    private void submit(boolean hasLocation) {

        // 未选择巡更点
        if (siteLogInfo == null) {
            // Nothing is submitted until a site is known.
            ToastUtils.showToast(getString(R.string.please_select_a_location));
            return;
        }

        // 提交时检查定位
        if (hasLocation && location == null) {
            // The position is required but missing. If an earlier attempt failed, the dialog lets
            // the user submit without one by re-entering with hasLocation false. Otherwise it
            // offers to request the location again. Either way this call stops here.
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setCancelable(false);
            if (locationFailed) {
                dialog.setContent(context.getString(R.string.confirm_submit_task));
                dialog.setPositiveButton(context.getString(R.string.submit), () -> {
                    submit(false);
                    return true;
                });
            } else {
                dialog.setContent(context.getString(R.string.confirm_location));
                dialog.setPositiveButton(context.getString(R.string.position), () -> {
                    IssueAddLocationPermission.requestLocation(this);
                    return true;
                });
            }
            dialog.show();
            return;
        }

        // 判断定位距离站点是否超过500米
        if (location != null) {
            // A site whose latitude or longitude is 0 is treated as having no coordinates, and the
            // distance check is skipped. The check uses calculateLineDistance in metres. For
            // example, a fix 600 m from the site shows location_too_far and returns, while one at
            // exactly 500 m passes.
            siteLogInfo.patrol_latitude = location.latitude;
            siteLogInfo.patrol_longitude = location.longitude;
            siteLogInfo.patrol_address = address;
            if (siteLogInfo.site_longitude != 0 && siteLogInfo.site_latitude != 0 &&
                    AMapUtils.calculateLineDistance(location, new LatLng(siteLogInfo.site_latitude,
                            siteLogInfo.site_longitude)) > 500) {
                ToastUtils.showToast(context.getString(R.string.location_too_far));
                return;
            }
        }

        //开始处理记录
        ArrayList<DepartmentInfo> departments = adapter.getDepartments();
        // The submitted list is rebuilt from the adapter on every attempt. A check that fails
        // partway leaves it half filled, but the next attempt starts again from an empty list.
        siteLogInfo.inspection_logs = new ArrayList<>();

        // Items whose department_id matches the stored user_department_id must all be filled in.
        // Items of other departments are optional and are included only when checked. Any failed
        // check shows a toast naming the department and item, and returns before anything is
        // saved.
        long userDepartmentId = SharedPrefs.getLong("user_department_id");
        // 拷贝所有已记录的Item到siteLogInfo中，用于JSON序列化
        for (int i = 0; i < departments.size(); i++) {
            DepartmentInfo department = departments.get(i);//获取一个组项
            for (int j = 0; j < department.inspection_logs.size(); j++) {//遍历一组中的子项
                InspectionLog log = department.inspection_logs.get(j);//获取一个子项
                if (log.department_id == userDepartmentId) {//本部门子项必须填写
                    if (!log.isChecked) {//未填写
                        // The message depends on the item type: judge and device items ask whether
                        // the item is normal, single- and multi-choice items use the single_select
                        // text, and edit-value items use the judge text.
                        if (log.isJudge() || log.isDevice()) {
                            ToastUtils.showToast(String.format(context.getString(R.string.judge_inspection_item_is_normal),//判断该项工作是否正常
                                            department.name, log.inspection_name));//项目类型 --> 判断
                            return;
                        } else if (log.isSingleChoice()) {
                            ToastUtils.showToast(String.format(context.getString(R.string.single_select),//单选
                                            department.name, log.inspection_name));
                            return;
                        } else if (log.isMultiChoice()) {
                            ToastUtils.showToast(String.format(context.getString(R.string.single_select),
                                            department.name, log.inspection_name));//多选
                            return;
                        } else if (log.isEditValue()) {
                            ToastUtils.showToast(String.format(context.getString(R.string.judge_inspection_item_is_normal),
                                            department.name, log.inspection_name));//编辑
                            return;
                        }
                        // An unfilled item of any other type also stops submission, but without a
                        // message.
                        return;
                    }
                    // 检查是否填写数值
                    if (log.isEditValue()) {
                        // A checked edit-value item also needs a non-empty value.
                        if (TextUtils.isEmpty(log.value)) {
                            ToastUtils.showToast(String.format(context.getString(R.string.input_value), department.name, log.inspection_name));
                            return;
                        }
                    }
                    // 检查是否选择正常或者异常
                    if (log.normal == 0 && !log.isPatrol) {
                        ToastUtils.showToast(String.format(context.getString(R.string.edit_exp_detail), department.name, log.inspection_name));
                        return;
                    }
                    siteLogInfo.inspection_logs.add(log);
                } else {
                    // Checked items from other departments go through the same value and normal
                    // checks before they are added.
                    if (log.isChecked) {
                        // 检查是否填写数值
                        if (log.isEditValue()) {
                            if (TextUtils.isEmpty(log.value)) {
                                ToastUtils.showToast(String.format(context.getString(R.string.input_value), department.name, log.inspection_name));
                                return;
                            }
                        }
                        // 检查是否选择正常或者异常
                        if (log.normal == 0 && !log.isPatrol) {
                            ToastUtils.showToast(String.format(context.getString(R.string.edit_exp_detail), department.name, log.inspection_name));
                            return;
                        }
                        siteLogInfo.inspection_logs.add(log);
                    }
                }
            }
        }
        //所有页面检查完成，保存该地点完成记录
        if (siteLogInfo.inspection_logs.isEmpty()) {
            // At least one item has to pass the checks.
            ToastUtils.showToast(context.getString(R.string.edit_inspect_item_at_least));
            return;
        }
        siteLogInfo.patrol_org_id = SharedPrefs.getLong("user_org_id");
        siteLogInfo.patrol_member_id = SharedPrefs.getLong("user_member_id");
        // The timestamp is in seconds; for example, 1700000000123 ms becomes 1700000000.
        siteLogInfo.patrol_stamp = System.currentTimeMillis() / 1000;
        siteLogInfo.canExpand();

        // No connection means the record is kept locally instead of being sent.
        if (!NetworkUtils.isConnected(AppInitializer.appContext)) {
            // 保存到数据库
            for (InspectionLog log : siteLogInfo.inspection_logs) {
                if (!TextUtils.isEmpty(log.remark)) {
                    MobclickAgent.onEvent(context, "report_text");
                }
                if (!log.photoFiles.isEmpty()) {
                    MobclickAgent.onEvent(context, "report_photo");
                }
                if (!log.voiceFiles.isEmpty()) {
                    MobclickAgent.onEvent(context, "report_voice");
                }
                if (!log.videoFiles.isEmpty()) {
                    MobclickAgent.onEvent(context, "report_video");
                }
            }
            // Offline, the record is written both as a patrol record with flag 1 and as a site log
            // with flag 4. A task_change broadcast is sent, and the record is returned to the
            // caller.
            SitePatrolDao.insertPatrolRecord(siteLogInfo, 1);
            SiteLogDao.insertSiteLog(siteLogInfo, 4);
            ToastUtils.showToast(context.getString(R.string.toast_cache_inspection));
            context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_change"));
            Intent data = new Intent();
            data.putExtra("info", siteLogInfo);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // 上传附件并组装提交数据
            Observable.just(siteLogInfo)
                    .compose(PatrolRepository.applySchedulers())
                    .map(info -> {
                        SafeJsonObject json = SafeJsonObject.create();
                        json.putLong("current_organization_id", info.patrol_org_id);
                        json.putLong("site_id", info.site_id);
                        json.putLong("patrol_stamp", info.patrol_stamp);
                        json.putDouble("patrol_latitude", info.patrol_latitude);
                        json.putDouble("patrol_longitude", info.patrol_longitude);
                        json.putValue("patrol_address", info.patrol_address);
                        // offline is sent as 0 here because this is a live submission.
                        json.putInt("offline", 0);
                        json.putInt("way", info.way);
                        JSONArray array = new JSONArray();
                        json.putValue("inspection_logs", array);
                        for (InspectionLog log : info.inspection_logs) {
                            // The title "department->item" plus a suffix labels this item's
                            // uploads in the progress dialog.
                            String title = log.department_name + "->" + log.inspection_name + getString(R.string.de);
                            // Attachments are uploaded before their URLs are read below. Files
                            // whose url is still empty afterwards are left out of the photos,
                            // voices, videos and signature fields.
                            PatrolUtils.uploadSiteFiles(log.photoFiles, log.voiceFiles, log.videoFiles, log.signatureFiles, title, loadingDialog);
                            JSONObject object = new JSONObject();
                            array.put(object);
                            object.put("inspection_id", log.inspection_id);
                            object.put("department_id", log.department_id);
                            object.put("normal", log.normal);
                            object.put("situation", log.situation);
                            object.put("trace_department_id", log.trace_department_id);
                            object.put("remark", log.remark);
                            JSONArray photos = new JSONArray();
                            object.put("photos", photos);
                            for (SiteFile siteFile : log.photoFiles) {
                                if (!TextUtils.isEmpty(siteFile.url)) {
                                    photos.put(siteFile.url);
                                }
                            }
                            JSONArray voices = new JSONArray();
                            object.put("voices", voices);
                            for (SiteFile siteFile : log.voiceFiles) {
                                if (!TextUtils.isEmpty(siteFile.url)) {
                                    voices.put(siteFile.url);
                                }
                            }
                            JSONArray videos = new JSONArray();
                            object.put("videos", videos);
                            for (SiteFile siteFile : log.videoFiles) {
                                if (!TextUtils.isEmpty(siteFile.url)) {
                                    videos.put(siteFile.url);
                                }
                            }
                            // signature defaults to "". When several signature files have a url,
                            // the last one wins.
                            object.put("signature", "");
                            for (SiteFile siteFile : log.signatureFiles) {
                                if (!TextUtils.isEmpty(siteFile.url)) {
                                    object.put("signature", siteFile.url);
                                }
                            }
                            object.put("type", log.type);
                            JSONArray optionIds = new JSONArray();
                            object.put("option_ids", optionIds);
                            // option_ids defaults to an empty array and value to "". Each item
                            // type then fills only its own field.
                            object.put("value", "");
                            if (log.isSingleChoice()) {
                                // optionPosition -1 means no option was chosen, and the array
                                // stays empty.
                                if (log.optionPosition != -1) {
                                    optionIds.put(log.option_logs.get(log.optionPosition).option_id);
                                }
                            } else if (log.isMultiChoice()) {
                                for (InspectionOptionLog it : log.option_logs) {
                                    if (it.isChecked()) {
                                        optionIds.put(it.option_id);
                                    }
                                }
                            } else if (log.isEditValue()) {
                                object.put("value", log.value);
                            } else if (log.isDevice()) {
                                // Device items send their checked options only when the item is
                                // marked abnormal (normal == 0).
                                if (log.normal == 0) {
                                    for (InspectionOptionLog it : log.option_logs) {
                                        if (it.isChecked()) {
                                            optionIds.put(it.option_id);
                                        }
                                    }
                                }
                            }
                        }
                        return json;
                    }).flatMap((SafeJsonObject json) -> {
                        // loadingDialog is shown through runOnUiThread because this step may run
                        // off the main thread.
                        runOnUiThread(() -> loadingDialog.show());
                        return PatrolApiClient.getInstance()
                                .submitSiteLog(json)
                                .compose(bindLifecycle());
                    }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                        @Override
                        public void onNext(HttpResult<String> stringHttpResult) {
                            // Success sends the same per-item analytics events as the offline
                            // path.
                            for (InspectionLog log : siteLogInfo.inspection_logs) {
                                if (!TextUtils.isEmpty(log.remark)) {
                                    MobclickAgent.onEvent(context, "report_text");
                                }
                                if (!log.photoFiles.isEmpty()) {
                                    MobclickAgent.onEvent(context, "report_photo");
                                }
                                if (!log.voiceFiles.isEmpty()) {
                                    MobclickAgent.onEvent(context, "report_voice");
                                }
                                if (!log.videoFiles.isEmpty()) {
                                    MobclickAgent.onEvent(context, "report_video");
                                }
                            }

                            // After a successful upload, only the site log with flag 4 is saved,
                            // without the patrol record the offline path also writes.
                            SiteLogDao.insertSiteLog(siteLogInfo, 4);
                            ToastUtils.showToast(getString(R.string.toast_submit_success));
                            Intent data = new Intent();
                            data.putExtra("info", siteLogInfo);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
        }
    }

}
