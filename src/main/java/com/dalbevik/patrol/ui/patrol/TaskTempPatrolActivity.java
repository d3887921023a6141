/*
 * Lets a user fill in and submit a temporary patrol of one site. The SiteLogInfo passed in the
 * intent supplies the title and the inspection items shown in the list, and each item is edited in
 * a child activity whose result replaces that item. A one-shot AMap location, or a point picked on
 * a map, sets latLng and address, which submit then checks against the site's coordinates. submit
 * validates the items in order and stamps the record with the stored user ids and time. When
 * offline it caches the record through the DAOs; otherwise it uploads attached files, builds a
 * JSON body, posts it and returns the updated SiteLogInfo as the activity result.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.base.RVDivider;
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
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.PatrolLocationActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;
import photo.picker.listener.PhotoActionListener;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTempPatrolActivity extends BaseActivity implements View.OnClickListener, PhotoActionListener, AMapLocationListener {

  /**
   * Read from the intent extra "needLocation". When true, submit asks for a location before it
   * allows a submit without one, and onCreate starts the location request even if GPS is off.
   */
  private boolean needLocation = false;

  /**
   * Record being edited. Its inspection_logs list is also given to the adapter, so replacing an
   * entry and then calling notifyDataSetChanged refreshes the rows.
   */
  private SiteLogInfo siteLogInfo;

  private TaskTempPatrolAdapter adapter;
  private ProgressBar progressBar;

  /**
   * Position of the item last opened in onPhotoAction; onActivityResult writes the edited item
   * back to this index.
   */
  private int selectedIndex;

  /**
   * Patrol coordinates. They stay null until a location result or a picked point arrives, and
   * submit treats null as having no location.
   */
  private LatLng latLng;

  private AMapLocationClient locationClient = null;

  /**
   * Set when a lookup fails and no earlier coordinates exist. submit then offers to submit without
   * a location instead of asking to locate again.
   */
  private boolean locationFailed = false;

  private String address = "";

  /**
   * Chooses what requestLocation does: true starts a device location, false opens the map picker.
   * onClick sets it from the view that was tapped.
   */
  private boolean useCurrentLocation = true;
  private TextView addressView;
  private RecyclerView recyclerView;

  /**
   * Wires the header and address clicks to onClick and prepares the list. It must run before
   * onCreate attaches the adapter, because recyclerView is assigned here.
   */
  private void initViews() {
    findCachedView(R.id.iv_top_back).setOnClickListener(this);
    findCachedView(R.id.tv_top_commit).setOnClickListener(this);
    progressBar = (ProgressBar) findCachedView(R.id.progressBar);
    addressView = (TextView) findCachedView(R.id.tv_address);
    findCachedView(R.id.layout_address).setOnClickListener(this);
    findCachedView(R.id.tv_location).setOnClickListener(this);
    recyclerView = (RecyclerView) findCachedView(R.id.rv);
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    recyclerView.addItemDecoration(new RVDivider(context, R.color.gray_light_bg, 5));
  }

  /**
   * In device mode it first checks the GPS provider. If GPS is off, a non-cancelable dialog is
   * shown whose only button opens the system location settings, and no lookup starts. Otherwise
   * the progress bar stays visible until onLocationChanged hides it.
   */
  void requestLocation() {
    if (useCurrentLocation) {
      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      // A null LocationManager counts as GPS on, so the lookup starts anyway.
      if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(context.getString(R.string.tips));
        dialog.setContent(context.getString(R.string.tips_open_GPS));
        dialog.setSingleListener(() -> {
          TaskTempPatrolActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
          return true;
        });
        dialog.setCancelable(false);
        dialog.show();
      } else {
        progressBar.setVisibility(View.VISIBLE);
        locationClient.startLocation();
      }
    } else {
      // Map picker path. The current point and address are passed in only when a point already
      // exists, and the choice comes back in onActivityResult under request code 2.
      Intent intent = new Intent(context, PatrolLocationActivity.class);
      if (latLng != null) {
        intent.putExtra("latLng", latLng);
        intent.putExtra("address", address);
      }
      startActivityForResult(intent, 2);
    }
  }

  /**
   * Shows the shared permission-disabled dialog for the position permission.
   */
  void showLocationTip() {
    PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
  }

  void showLocationHint() {
    PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
  }

  /**
   * Any result without data, such as a cancelled child, is ignored. Code 1 is an edited item from
   * onPhotoAction and replaces the entry at selectedIndex. Code 2 is a picked location, which also
   * clears locationFailed so submit no longer offers the no-location shortcut.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data == null) return;

    if (requestCode == 1) {
      InspectionLog log = (InspectionLog) data.getSerializableExtra("info");
      siteLogInfo.inspection_logs.set(selectedIndex, log);
      adapter.notifyDataSetChanged();
    } else if (requestCode == 2) {
      locationFailed = false;
      latLng = data.getParcelableExtra("latLng");
      address = data.getStringExtra("address");
      addressView.setText(address);
    }
  }

  /**
   * Back never leaves directly. Only the dialog's confirm button passes the inspection items to
   * PatrolUtils.deleteLogFiles and then finishes.
   */
  @Override
  public void onBackPressed() {
    CustomDialog dialog = new CustomDialog(context);
    dialog.setTitleText(context.getString(R.string.tips));
    dialog.setContent(context.getString(R.string.confirm_exit));
    dialog.setSingleListener(() -> {
      PatrolUtils.deleteLogFiles(siteLogInfo.inspection_logs);
      finish();
      return true;
    });
    dialog.show();
  }

  @Override public void onClick(View v) {
    // Returns early when RepeatCallFilter reports this click as a repeat.
    if (RepeatCallFilter.isRepeatedCall(v)) return;

    final int id = v.getId();
    if (id == R.id.iv_top_back) {
      onBackPressed();
    } else if (id == R.id.layout_address) {
      // The flag set here decides which branch requestLocation takes, the map picker or the device
      // lookup.
      useCurrentLocation = false;
      TaskTempPatrolLocationPermission.requestLocation(this);
    } else if (id == R.id.tv_location) {
      useCurrentLocation = true;
      TaskTempPatrolLocationPermission.requestLocation(this);
    } else if (id == R.id.tv_top_commit) {
      // Uses the intent's needLocation. The dialog inside submit may later call submit(false) to
      // skip the location check.
      submit(needLocation);
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_task_temp_patrol);

    Intent intent = getIntent();
    // The intent must carry a SiteLogInfo under "info", because the title and the adapter read it
    // without a null check.
    siteLogInfo = (SiteLogInfo) intent.getSerializableExtra("info");
    needLocation = intent.getBooleanExtra("needLocation", needLocation);

    initViews();

    TextView tvTitle = (TextView) findCachedView(R.id.tv_top_title);
    tvTitle.setText(siteLogInfo.site_name);

    // The adapter gets this activity as its PhotoActionListener, so item taps arrive in
    // onPhotoAction.
    adapter = new TaskTempPatrolAdapter(context, siteLogInfo.inspection_logs, this);
    recyclerView.setAdapter(adapter);

    MobclickAgent.onPageStart(context.getString(R.string.inspection_execution));
    MobclickAgent.onResume(context);

    // The client is set up for a single high-accuracy location, with results delivered to
    // onLocationChanged.
    locationClient = new AMapLocationClient(getApplicationContext());
    AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
    mLocationOption.setOnceLocation(true);
    mLocationOption.setOnceLocationLatest(true);
    mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
    locationClient.setLocationOption(mLocationOption);
    locationClient.setLocationListener(this);

    // A required location is requested at once even when GPS is off, so requestLocation can prompt
    // the user to open the GPS settings.
    if (needLocation) {
      TaskTempPatrolLocationPermission.requestLocation(this);
    } else {
      // Locate automatically only when GPS is already on
      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        TaskTempPatrolLocationPermission.requestLocation(this);
      }
    }
  }

  /**
   * Releases the location client created in onCreate and ends the analytics page session that
   * onCreate opened.
   */
  @Override protected void onDestroy() {
    locationClient.stopLocation();
    locationClient.unRegisterLocationListener(this);
    locationClient.onDestroy();

    MobclickAgent.onPageEnd(context.getString(R.string.inspection_execution));
    MobclickAgent.onPause(context);
    super.onDestroy();
  }

  /**
   * Hides the progress bar in every case. Error code 0 is success: the new point replaces latLng
   * and the formatted address. A null or failed result keeps any earlier point and sets
   * locationFailed only when there is none, so a user who has already located once is not offered
   * the no-location submit.
   */
  @Override public void onLocationChanged(AMapLocation aMapLocation) {
    progressBar.setVisibility(View.GONE);
    if (aMapLocation == null) {
      if (latLng == null) {
        locationFailed = true;
      }
      ToastUtils.showToast(context.getString(R.string.position_fail));
    } else {
      if (aMapLocation.getErrorCode() == 0) {
        locationFailed = false;
        latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
        address = AddressFormatter.buildAddress(aMapLocation);
        addressView.setText(address);
      } else {
        if (latLng == null) {
          locationFailed = true;
        }
        // Error code 4 with no network gets its own message. Any other error shows the code, the
        // generic failure text and the library's error info.
        if (aMapLocation.getErrorCode() == 4 && !NetworkUtils.isNetworkConnected()) {
          ToastUtils.showToast(context.getString(R.string.network_unavailable_position_fail));
        } else {
          ToastUtils.showToast(aMapLocation.getErrorCode() + context.getString(R.string.position_fail) + "：" + aMapLocation.getErrorInfo());
        }
      }
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    TaskTempPatrolLocationPermission.handleRequestResult(this, requestCode, grantResults);
  }

  /**
   * Runs its checks in a fixed order and stops at the first one that fails: location presence when
   * required, then distance to the site, then each inspection item. Example: needLocation is true,
   * latLng is null and locationFailed is true. The dialog's Submit button calls submit(false),
   * which skips the first check, and with latLng still null it skips the distance check too.
   */
  private void submit(boolean needLocation) {
    if (needLocation && latLng == null) {
      CustomDialog dialog = new CustomDialog(context);
      dialog.setTitleText(context.getString(R.string.tips));
      dialog.setCancelable(false);
      // After a failed lookup the user may submit without a location. Otherwise the button
      // requests a location, and the user must press submit again once it arrives.
      if (locationFailed) {
        dialog.setContent(context.getString(R.string.confirm_submit_task));
        dialog.setRightButton(context.getString(R.string.submit), () -> {
          submit(false);
          return true;
        });
      } else {
        dialog.setContent(context.getString(R.string.confirm_location));
        dialog.setRightButton(context.getString(R.string.position), () -> {
          TaskTempPatrolLocationPermission.requestLocation(this);
          return true;
        });
      }
      dialog.show();
      return;
    }

    // The location fields are copied into the record before the distance check, so a rejected
    // attempt still leaves them set.
    if (latLng != null) {
      siteLogInfo.patrol_latitude = latLng.latitude;
      siteLogInfo.patrol_longitude = latLng.longitude;
      siteLogInfo.patrol_address = address;
      // Reject a patrol made more than 500 m away from the site
      if (siteLogInfo.site_longitude != 0 && siteLogInfo.site_latitude != 0 && AMapUtils.calculateLineDistance(latLng, new LatLng(siteLogInfo.site_latitude, siteLogInfo.site_longitude)) > 500) {
        ToastUtils.showToast(context.getString(R.string.location_too_far));
        return;
      }
    }

    // Items are checked in list order, and only the first problem is reported. An unchecked item
    // gets a prompt chosen by its type, and an unchecked item of none of these types returns with
    // no message. An edit-value item needs a non-empty value, and an item with normal 0 must have
    // isPatrol set.
    for (int i = 0; i < siteLogInfo.inspection_logs.size(); i++) {
      InspectionLog patrolLog = siteLogInfo.inspection_logs.get(i);
      if (!patrolLog.isChecked) {
        if (patrolLog.isJudge() || patrolLog.isDevice()) {
          ToastUtils.showToast(String.format(context.getString(R.string.judge_inspection_item_is_normal_s),
              patrolLog.inspection_name));
        } else if (patrolLog.isSingleChoice()) {
          ToastUtils.showToast(String.format(context.getString(R.string.single_select_s),
              patrolLog.inspection_name));
        } else if (patrolLog.isMultiChoice()) {
          ToastUtils.showToast(String.format(context.getString(R.string.single_select_s),
              patrolLog.inspection_name));
        } else if (patrolLog.isEditValue()) {
          ToastUtils.showToast(String.format(context.getString(R.string.judge_inspection_item_is_normal_s),
              patrolLog.inspection_name));
        }
        return;
      }
      if (patrolLog.isEditValue() && TextUtils.isEmpty(patrolLog.value)) {
        ToastUtils.showToast(String.format(context.getString(R.string.input_value_s),
            patrolLog.inspection_name));
        return;
      }
      if (patrolLog.normal == 0 && !patrolLog.isPatrol) {
        ToastUtils.showToast(String.format(context.getString(R.string.edit_exp_detail_s),
            patrolLog.inspection_name));
        return;
      }
    }
    // Stamps the stored organization and member ids and the submit time in whole seconds. For
    // example, 12345678 ms becomes 12345.
    siteLogInfo.patrol_org_id = SharedPrefs.getLong("user_org_id");
    siteLogInfo.patrol_member_id = SharedPrefs.getLong("user_member_id");
    siteLogInfo.patrol_stamp = System.currentTimeMillis() / 1000;
    siteLogInfo.canExpand();

    // Without network the patrol is cached locally
    if (!NetworkUtils.isNetworkAvailable(AppInitializer.appContext)) {
      // Sends one analytics event per item for each kind of content it carries. The same loop runs
      // again after a successful upload.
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
      // Both DAOs store the record with 5, and the record is returned as the RESULT_OK result, as
      // on the online path.
      SitePatrolDao.insertPatrolRecord(siteLogInfo, 5);
      SiteLogDao.insertSiteLog(siteLogInfo, 5);
      ToastUtils.showToast(context.getString(R.string.toast_cache_inspection));
      Intent data = new Intent();
      data.putExtra("info", siteLogInfo);
      setResult(RESULT_OK, data);

      finish();
      return;
    }

    // Upload chain: the record passes through PatrolRepository.transformResult, the map step
    // uploads each item's files and builds the request body, flatMap posts it, and the result
    // reaches the main thread in a subscriber built with loadingDialog.
    Observable.just(siteLogInfo)
        .compose(PatrolRepository.<SiteLogInfo>transformResult())
        .map(patrolLog -> {
          SafeJsonObject log = SafeJsonObject.create();
          log.put("current_organization_id", patrolLog.patrol_org_id);
          log.put("task_id", patrolLog.task_id);
          log.put("site_id", patrolLog.site_id);
          log.put("patrol_stamp", patrolLog.patrol_stamp);
          log.put("patrol_latitude", patrolLog.patrol_latitude);
          log.put("patrol_longitude", patrolLog.patrol_longitude);
          log.put("patrol_address", patrolLog.patrol_address);
          log.put("offline", 0);
          JSONArray inspection_logsList = new JSONArray();
          log.put("inspection_logs", inspection_logsList);
          for (InspectionLog inspection : patrolLog.inspection_logs) {
            String toast = inspection.inspection_name + getString(R.string.de);
            // The upload call comes before the url lists are built below. The item name plus the
            // R.string.de suffix is passed along as the label.
            PatrolUtils.uploadSiteFiles(inspection.photoFiles, inspection.voiceFiles, inspection.videoFiles, inspection.signatureFiles, toast,
                loadingDialog);
            JSONObject inspection_logJSON = new JSONObject();
            inspection_logsList.put(inspection_logJSON);
            inspection_logJSON.put("inspection_id", inspection.inspection_id);
            inspection_logJSON.put("department_id", inspection.department_id);
            inspection_logJSON.put("trace_department_id", inspection.trace_department_id);
            inspection_logJSON.put("normal", inspection.normal);
            inspection_logJSON.put("situation", inspection.situation);
            inspection_logJSON.put("remark", inspection.remark);

            // Each media kind gets its own array, which is present even when empty. Files without
            // a url are left out.
            JSONArray list = new JSONArray();
            inspection_logJSON.put("photos", list);
            for (SiteFile siteFile : inspection.photoFiles) {
              if (!TextUtils.isEmpty(siteFile.url)) {
                list.put(siteFile.url);
              }
            }
            list = new JSONArray();
            inspection_logJSON.put("voices", list);
            for (SiteFile siteFile : inspection.voiceFiles) {
              if (!TextUtils.isEmpty(siteFile.url)) {
                list.put(siteFile.url);
              }
            }
            list = new JSONArray();
            inspection_logJSON.put("videos", list);
            for (SiteFile siteFile : inspection.videoFiles) {
              if (!TextUtils.isEmpty(siteFile.url)) {
                list.put(siteFile.url);
              }
            }
            // The signature is a single string. It is empty by default, and when several files
            // have a url the last one is kept.
            inspection_logJSON.put("signature", "");
            for (SiteFile siteFile : inspection.signatureFiles) {
              if (!TextUtils.isEmpty(siteFile.url)) {
                inspection_logJSON.put("signature", siteFile.url);
              }
            }
          }

          return log;
        })
        .flatMap((Function<SafeJsonObject, ObservableSource<HttpResult<String>>>) p -> {
          // runOnUiThread keeps the dialog update on the main thread, whatever thread this step
          // runs on.
          runOnUiThread(() -> {
            loadingDialog.setMessage(context.getString(R.string.submitting));
          });
          return PatrolApiClient.getInstance().submitPatrol(p).compose(bindLifecycle());
        })
        .compose(bindLifecycle())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
          // On success the record is stored with SiteLogDao and the task's site log is updated.
          // The record is then returned as the RESULT_OK result before the activity finishes.
          @Override public void onNext(HttpResult<String> result) {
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
            SiteLogDao.insertSiteLog(siteLogInfo, 5);
            ToastUtils.showToast(context.getString(R.string.toast_submit_success));
            SiteLogDao.updateSiteLog(siteLogInfo.task_id, siteLogInfo);
            Intent data = new Intent();
            data.putExtra("info", siteLogInfo);
            setResult(RESULT_OK, data);
            finish();
          }
        });
  }

  /**
   * Shows the rationale dialog for the position permission and passes the pending permission
   * request to it.
   */
  void showPositionDialog(permissions.dispatcher.PermissionRequest action) {
    PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.position), action);
  }

  /**
   * Saves the tapped position for onActivityResult and opens the editor with request code 1. Items
   * with normal 1 open InspectionPatrolNormalActivity, and any other value opens
   * InspectionPatrolActivity. actionId is not read.
   */
  @Override
  public void onPhotoAction(int actionId, final int position) {
    selectedIndex = position;
    InspectionLog log = siteLogInfo.inspection_logs.get(position);
    Intent intent = new Intent(context,
        log.normal == 1 ? InspectionPatrolNormalActivity.class : InspectionPatrolActivity.class);
    intent.putExtra("info", log);
    startActivityForResult(intent, 1);
  }
}
