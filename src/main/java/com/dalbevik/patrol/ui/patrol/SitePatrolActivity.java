/*
 * Lets a user record one site's patrol: fill in its inspection items, get a position, check
 * everything and submit it. The SiteLogInfo from the launching intent feeds the adapter, which
 * shows its items in department groups. Tapping an item opens an edit screen (request 1), and the
 * edited copy replaces the item when it returns. The position comes either from a one-shot fix
 * whose callback is onLocationChanged, or from a map picker (request 2); both set currentLatLng
 * and address. submitInspection rebuilds the log list from the adapter and then stores it locally
 * when there is no network, or posts it as JSON to the server.
 */
package com.dalbevik.patrol.ui.patrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.dalbevik.patrol.store.TaskListDao;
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

import app.res.adapter.listener.OnInspectionActionListener;
import photo.picker.http.ErrorToastSubscriber;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SitePatrolActivity extends BaseActivity implements View.OnClickListener, OnInspectionActionListener, AMapLocationListener {

    private ProgressBar progressBar;
    private ExpandableListView expandableList;
    private SitePatrolAdapter adapter;
    private SiteLogInfo siteLogInfo;
    private TextView addressText;
    /**
     * Department group and item index of the item last opened in an edit screen; onActivityResult
     * for request 1 writes the result back at this spot, so only one pending edit is tracked.
     */
    private int groupPosition, childPosition;
    /**
     * Stays null until a fix succeeds or the picker returns a point; submitInspection treats null
     * as "no position yet".
     */
    private LatLng currentLatLng;
    /**
     * Read from the launching intent; when true, submitting without a position is stopped by a
     * dialog.
     */
    private boolean needLocation = false;
    private AMapLocationClient locationClient = null;
    /**
     * Set only when a fix fails while no earlier position exists, and cleared by any success or
     * picker result. It switches the submit dialog from offering "locate" to offering "submit
     * anyway".
     */
    private boolean locationFailed = false;
    private String address = "";
    /**
     * True means a one-shot fix through locationClient, false means the map picker. The address
     * row and the locate button set it before asking for permission, so later requests from
     * onCreate or the submit dialog follow whichever control was tapped last.
     */
    private boolean locationMode = true;

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        findCachedView(R.id.tv_top_commit).setOnClickListener(this);
        progressBar = findCachedView(R.id.progressBar);
        addressText = findCachedView(R.id.tv_address);
        findCachedView(R.id.layout_address).setOnClickListener(this);
        findCachedView(R.id.tv_location).setOnClickListener(this);
        expandableList = findCachedView(R.id.elv);
        adapter = new SitePatrolAdapter(context, expandableList, this);
        expandableList.setAdapter(adapter);
    }

    /**
     * Called once location may be used. With GPS off it only shows a non-cancelable dialog leading
     * to system settings, and no fix starts, so the user must trigger locating again on return.
     * When the LocationManager is null it skips that check and starts the fix directly.
     */
    void startLocating() {
        if (locationMode) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.tips));
                dialog.setContent(context.getString(R.string.tips_open_GPS));
                dialog.setOnConfirmListener(() -> {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    return true;
                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                // The bar is hidden again in onLocationChanged, whatever the outcome.
                progressBar.setVisibility(View.VISIBLE);
                locationClient.startLocation();
            }
        } else {
            Intent intent = new Intent(context, PatrolLocationActivity.class);
            // The picker gets the previous point and address only when one exists, so it can start
            // from there.
            if (currentLatLng != null ) {
                intent.putExtra("latLng", currentLatLng);
                intent.putExtra("address", address);
            }
            startActivityForResult(intent, 2);
        }
    }

    void showLocationTip() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    void showLocationHint() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen that closes without result data leaves the items and the position as they were.
        if (data == null) {
            return;
        }
        if (requestCode == 1) {
            InspectionLog info = (InspectionLog) data.getSerializableExtra("info");
            // groupPosition and childPosition are the ones saved in onInspectionAction; the edited
            // item replaces the original at that spot.
            adapter.getDepartments().get(groupPosition).inspection_logs.set(childPosition, info);
            adapter.notifyDataSetChanged();
        } else if (requestCode == 2) {
            // A picked point counts as a usable position, so the "submit anyway" path is switched
            // off again.
            locationFailed = false;
            currentLatLng = data.getParcelableExtra("latLng");
            addressText.setText(address = data.getStringExtra("address"));
        }
    }

    @Override
    public void onBackPressed() {
        // Confirming deletes the files of whatever siteLogInfo.inspection_logs holds at that
        // moment. submitInspection replaces that list, so after a submit attempt it holds only the
        // items that attempt collected.
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(context.getString(R.string.tips));
        dialog.setContent(context.getString(R.string.confirm_exit));
        dialog.setOnConfirmListener(() -> {
            PatrolUtils.deleteLogFiles(siteLogInfo.inspection_logs);
            finish();
            return true;
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Taps that the filter reports as repeated are dropped, so a double tap cannot open two
        // dialogs or send two submissions.
        if (RepeatCallFilter.isRepeatedCall(view)) return;
        int id = view.getId();
        if (id == R.id.iv_top_back) {
            onBackPressed();
        } else if (id == R.id.layout_address) {
            locationMode = false;
            SitePatrolLocationPermission.requestLocation(this);
        } else if (id == R.id.tv_location) {
            locationMode = true;
            SitePatrolLocationPermission.requestLocation(this);
        } else if (id == R.id.tv_top_commit) {
            submitInspection(needLocation);
        }
    }

    /**
     * siteLogInfo must be in the intent under "info", since its name and logs are read right away.
     * The views and adapter are set up first, because setLogs needs the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_patrol);
        initViews();
        Intent intent = getIntent();
        siteLogInfo = (SiteLogInfo) intent.getSerializableExtra("info");
        needLocation = intent.getBooleanExtra("needLocation", needLocation);
        TextView textView = findCachedView(R.id.tv_top_title);
        textView.setText(siteLogInfo.site_name);
        adapter.setLogs(siteLogInfo.inspection_logs);
        MobclickAgent.onPageStart(context.getString(R.string.inspection_execution));
        MobclickAgent.onResume(context);
        locationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        // Once plus latest gives one callback for each startLocation call, using the freshest fix.
        locationOption.setOnceLocation(true);
        locationOption.setOnceLocationLatest(true);
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(this);
        // When location is required, permission and a fix are requested at once. Otherwise they
        // are requested only if GPS is already on, so the open-GPS dialog never appears for an
        // optional position.
        if (needLocation) {
            SitePatrolLocationPermission.requestLocation(this);
        } else {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                SitePatrolLocationPermission.requestLocation(this);
            }
        }
    }

    /**
     * Stops and releases the location client and closes the analytics page opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        locationClient.stopLocation();
        locationClient.unRegisterLocationListener(this);
        locationClient.onDestroy();
        MobclickAgent.onPageEnd(context.getString(R.string.inspection_execution));
        MobclickAgent.onPause(context);
        super.onDestroy();
    }

    /**
     * Error code 0 is the success case. On failure an earlier good position is kept, and
     * locationFailed is raised only when there is none. Error code 4 with no network gets the
     * network message; every other failure shows the code followed by the library's error text.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        progressBar.setVisibility(View.GONE);
        if (location != null) {
            if (location.getErrorCode() == 0) {
                locationFailed = false;
                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                addressText.setText(address = AddressFormatter.buildAddress(location));
            } else {
                if (currentLatLng == null) {
                    locationFailed = true;
                }
                if (location.getErrorCode() == 4 && !NetworkUtils.isNetworkAvailable()) {
                    ToastUtils.showToast(context.getString(R.string.network_unavailable_position_fail));
                } else {
                    ToastUtils.showToast(location.getErrorCode() + context.getString(R.string.position_fail) + "：" + location.getErrorInfo());
                }
            }
        } else {
            if (currentLatLng == null) {
                locationFailed = true;
            }
            ToastUtils.showToast(context.getString(R.string.position_fail));
        }
    }

    /**
     * Grant results are passed to the location permission helper, which decides what to do next.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SitePatrolLocationPermission.handleRequestResult(this, requestCode, grantResults);
    }

    /**
     * First it settles the position, then it checks each item and builds the list to send. It
     * stops at the first problem it finds, showing a toast or a dialog. Finally it either caches
     * the record when offline or uploads the files and posts the JSON.
     */
    private void submitInspection(boolean isLocationNeed) {
        // With no position, the dialog either re-requests location or, once a fix has failed, lets
        // the user resubmit with isLocationNeed false. In that case currentLatLng is still null,
        // so the coordinate block below is skipped.
        if (isLocationNeed && currentLatLng == null) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setCancelable(false);
            if (locationFailed) {
                dialog.setContent(context.getString(R.string.confirm_submit_task));
                dialog.setConfirmButton(context.getString(R.string.submit), () -> {
                    submitInspection(false);
                    return true;
                });
            } else {
                dialog.setContent(context.getString(R.string.confirm_location));
                dialog.setConfirmButton(context.getString(R.string.position), () -> {
                    SitePatrolLocationPermission.requestLocation(this);
                    return true;
                });
            }
            dialog.show();
            return;
        } else if (currentLatLng!= null) {
            siteLogInfo.patrol_latitude = currentLatLng.latitude;
            siteLogInfo.patrol_longitude = currentLatLng.longitude;
            siteLogInfo.patrol_address = address;
            // the patrol position must be within 500 m of the site when the site has coordinates
            if (siteLogInfo.site_longitude != 0.0 && siteLogInfo.site_latitude != 0.0) {
                // For example, a site at nonzero coordinates with the fix 620 m away gives 620 >
                // 500, so the toast shows and nothing is sent. A site with either coordinate at
                // 0.0 skips the check.
                if (AMapUtils.calculateLineDistance(currentLatLng, new LatLng(siteLogInfo.site_latitude,
                        siteLogInfo.site_longitude)) > 500) {
                    ToastUtils.showToast(context.getString(R.string.location_too_far));
                    return;
                }
            }
        }
        ArrayList<DepartmentInfo> lists = adapter.getDepartments();
        // The list is rebuilt from the adapter's groups, so the result reflects edits made through
        // the item screens.
        siteLogInfo.inspection_logs = new ArrayList<>();
        // Items of the user's own department must all be checked. Items of other departments are
        // included only when checked, and unchecked ones are skipped silently. For example, own
        // items a1 and a2 both checked, plus another department's b1 unchecked and b2 checked,
        // give [a1, a2, b2].
        long currentDepartmentId = SharedPrefs.getLong("user_department_id");
        for (int i = 0; i < lists.size(); i++) {
            DepartmentInfo department = lists.get(i);
            for (int j = 0; j < department.inspection_logs.size(); j++) {
                InspectionLog inspection = department.inspection_logs.get(j);
                if (inspection.department_id == currentDepartmentId) {
                    // An unchecked own item always ends the submission, with a type-specific toast
                    // for the listed types and silently for any other type.
                    if (!inspection.isChecked) {
                        if (inspection.isJudge() || inspection.isDevice()) {
                            ToastUtils.showToast(String.format(context.getString(R.string.judge_inspection_item_is_normal), department.name, inspection.inspection_name));
                            return;
                        } else if (inspection.isSingleChoice()) {
                            ToastUtils.showToast(String.format(context.getString(R.string.single_select), department.name, inspection.inspection_name));
                            return;
                        } else if (inspection.isMultiChoice()) {
                            ToastUtils.showToast(String.format(context.getString(R.string.single_select), department.name, inspection.inspection_name));
                            return;
                        } else if (inspection.isEditValue()) {
                            ToastUtils.showToast(String.format(context.getString(R.string.judge_inspection_item_is_normal), department.name, inspection.inspection_name));
                            return;
                        }
                        return;
                    } else if (inspection.isEditValue() && TextUtils.isEmpty(inspection.value)) {
                        ToastUtils.showToast(String.format(context.getString(R.string.input_value), department.name, inspection.inspection_name));
                        return;
                    } else if(inspection.normal == 0 && !inspection.isPatrol) {
                        ToastUtils.showToast(String.format(context.getString(R.string.edit_exp_detail),department.name,inspection.inspection_name));
                        return;
                    } else {
                        siteLogInfo.inspection_logs.add(inspection);
                    }
                } else {
                    if (inspection.isChecked) {
                        if (inspection.isEditValue() && TextUtils.isEmpty(inspection.value)) {
                            ToastUtils.showToast(String.format(context.getString(R.string.input_value), department.name, inspection.inspection_name));
                            return;
                        } else if(inspection.normal == 0 && !inspection.isPatrol) {
                            ToastUtils.showToast(String.format(context.getString(R.string.edit_exp_detail),department.name,inspection.inspection_name));
                            return;
                        } else {
                            siteLogInfo.inspection_logs.add(inspection);
                        }
                    }
                }
            }
        }
        // Possible when the user's department has no items here and nothing else was checked.
        if (siteLogInfo.inspection_logs.isEmpty()) {
            ToastUtils.showToast(context.getString(R.string.edit_inspect_item_at_least));
            return;
        }
        siteLogInfo.patrol_org_id = SharedPrefs.getLong("user_org_id");
        siteLogInfo.patrol_member_id = SharedPrefs.getLong("user_member_id");
        // Epoch seconds: 1,700,000,000,123 ms becomes 1,700,000,000.
        siteLogInfo.patrol_stamp = System.currentTimeMillis() / 1000L;
        siteLogInfo.canExpand();
        // Offline path: it logs the same analytics events as the online path, then stores the
        // patrol record and the site log with flag 1. The caller still receives RESULT_OK with the
        // info, exactly as after an upload.
        if (!NetworkUtils.isConnected(AppInitializer.appContext)) {
            for (InspectionLog inspection : siteLogInfo.inspection_logs) {
                if (!TextUtils.isEmpty(inspection.remark)) {
                    MobclickAgent.onEvent(context, "report_text");
                }
                if (!inspection.photoFiles.isEmpty()) {
                    MobclickAgent.onEvent(context, "report_photo");
                }
                if (!inspection.voiceFiles.isEmpty()) {
                    MobclickAgent.onEvent(context, "report_voice");
                }
                if (!inspection.videoFiles.isEmpty()) {
                    MobclickAgent.onEvent(context, "report_video");
                }
            }
            SitePatrolDao.insertPatrolRecord(siteLogInfo, 1);
            SiteLogDao.insertSiteLog(siteLogInfo, 1);
            ToastUtils.showToast(context.getString(R.string.toast_cache_inspection));
            Intent intent = new Intent();
            intent.putExtra("info", siteLogInfo);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }
        // The map step builds the request body. For each item it first uploads the item's files
        // with a titled progress dialog, then lists only those files whose url is non-empty.
        Observable.just(siteLogInfo).compose(PatrolRepository.ioThread()).map(info -> {
            SafeJsonObject json = SafeJsonObject.create();
            json.putLong("current_organization_id", info.patrol_org_id);
            json.putLong("task_id", info.task_id);
            json.putLong("site_id", info.site_id);
            json.putLong("patrol_stamp", info.patrol_stamp);
            json.putDouble("patrol_latitude", info.patrol_latitude);
            json.putDouble("patrol_longitude", info.patrol_longitude);
            json.putObject("patrol_address", info.patrol_address);
            json.putInt("offline", 0);
            json.putInt("way", info.way);
            JSONArray logs = new JSONArray();
            json.putObject("inspection_logs", logs);
            for (InspectionLog log : info.inspection_logs) {
                String title = log.department_name + "->" + log.inspection_name + getString(R.string.de);
                PatrolUtils.uploadSiteFiles(log.photoFiles, log.voiceFiles, log.videoFiles, log.signatureFiles, title, loadingDialog);
                JSONObject o = new JSONObject();
                logs.put(o);
                o.put("inspection_id", log.inspection_id);
                o.put("department_id", log.department_id);
                o.put("normal", log.normal);
                o.put("situation", log.situation);
                o.put("trace_department_id", log.trace_department_id);
                o.put("remark", log.remark);
                JSONArray a = new JSONArray();
                o.put("photos", a);
                for (SiteFile file : log.photoFiles) {
                    if (!TextUtils.isEmpty(file.url)) {
                        a.put(file.url);
                    }
                }
                a = new JSONArray();
                o.put("voices", a);
                for (SiteFile file : log.voiceFiles) {
                    if (!TextUtils.isEmpty(file.url)) {
                        a.put(file.url);
                    }
                }
                a = new JSONArray();
                o.put("videos", a);
                for (SiteFile file : log.videoFiles) {
                    if (!TextUtils.isEmpty(file.url)) {
                        a.put(file.url);
                    }
                }
                // Starts empty and is overwritten by every non-empty signature url, so the last
                // one in the list is what gets sent.
                o.put("signature", "");
                for (SiteFile file : log.signatureFiles) {
                    if (!TextUtils.isEmpty(file.url)) {
                        o.put("signature", file.url);
                    }
                }
                o.put("type", log.type);
                // option_ids and value always appear and default to empty. For single choice,
                // optionPosition -1 means nothing was picked and the array stays empty.
                // Multiple-choice items send every checked option. Device items send checked
                // options only when normal is 0, and edit-value items send their text.
                a = new JSONArray();
                o.put("option_ids", a);
                o.put("value", "");
                if (log.isSingleChoice()) {
                    if (log.optionPosition != -1) {
                        a.put(log.option_logs.get(log.optionPosition).option_id);
                    }
                } else if (log.isMultiChoice()) {
                    for (InspectionOptionLog opt : log.option_logs) {
                        if (opt.isChecked()) {
                            a.put(opt.option_id);
                        }
                    }
                } else if (log.isEditValue()) {
                    o.put("value", log.value);
                } else if (log.isDevice()) {
                    if (log.normal == 0) {
                        for (InspectionOptionLog opt : log.option_logs) {
                            if (opt.isChecked()) {
                                a.put(opt.option_id);
                            }
                        }
                    }
                }
            }
            return json;
        }).flatMap((Function) ((Function<SafeJsonObject, ObservableSource>) safeJsonObject -> {
            runOnUiThread(() -> loadingDialog.showLoading(context.getString(R.string.submitting)));
            return PatrolApiClient.getInstance().submitSitePatrol(safeJsonObject).compose(bindLifecycle());
        })).compose(bindLifecycle()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<String> httpResult) {
                        for (InspectionLog inspection : siteLogInfo.inspection_logs) {
                            if (!TextUtils.isEmpty(inspection.remark)) {
                                MobclickAgent.onEvent(context, "report_text");
                            }
                            if (!inspection.photoFiles.isEmpty()) {
                                MobclickAgent.onEvent(context, "report_photo");
                            }
                            if (!inspection.voiceFiles.isEmpty()) {
                                MobclickAgent.onEvent(context, "report_voice");
                            }
                            if (!inspection.videoFiles.isEmpty()) {
                                MobclickAgent.onEvent(context, "report_video");
                            }
                        }
                        SiteLogDao.insertSiteLog(siteLogInfo, 1);
                        ToastUtils.showToast(context.getString(R.string.toast_submit_success));
                        TaskListDao.markTaskPending(siteLogInfo.task_id);
                        SiteLogDao.updateSiteLog(siteLogInfo.task_id, siteLogInfo);
                        Intent intent = new Intent();
                        intent.putExtra("info", siteLogInfo);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
    }

    /**
     * Shows the location-permission explanation and passes the pending request to the dialog, so
     * the user's choice there can continue or drop it.
     */
    void showLocationTipWithCallback(permissions.dispatcher.PermissionRequest b) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.position), b);
    }

    @Override
    public void onInspectionAction(int groupPosition, int childPosition, int at) {
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
        DepartmentInfo department = adapter.getDepartments().get(groupPosition);
        InspectionLog log = department.inspection_logs.get(childPosition);
        Intent intent = new Intent(context, log.normal == 1 ? InspectionPatrolNormalActivity.class : InspectionPatrolActivity.class);
        intent.putExtra("info", log);
        startActivityForResult(intent, 1);
    }
}
