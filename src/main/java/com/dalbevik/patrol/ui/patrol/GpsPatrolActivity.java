/*
 * Finds the device once with the AMap location client, then lists the patrol points the user can
 * check in at. The flow is onResume, the permission dispatcher, startLocating, onLocationChanged,
 * queryNearbySites, and then loadNearbySites on a worker thread. The list holds pending task site
 * logs and cached sites that are within the organisation's patrol distance. The results replace
 * pendingSiteLogs and nearbySites, which SiteListAdapter shows as one list, pending logs first.
 * Tapping a row returns that object as the "info" extra with RESULT_OK and closes the screen.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import photo.picker.http.ErrorToastSubscriber;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.dalbevik.libs.base.RVAdapter;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.CoordUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.libs.utils.NetworkUtils;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.store.TaskListDao;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;

import io.reactivex.Observable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Implements AMapLocationListener so that the single location result arrives in onLocationChanged,
 * which is registered in onCreate.
 */
public class GpsPatrolActivity extends BaseActivity implements AMapLocationListener {

    private ProgressBar progressBar;
    private TextView tipsText;

    private RecyclerView recyclerView;
    private SiteListAdapter adapter;
    private View buttonsLayout;

    /**
     * Set only when a location succeeds; it is not read again after being passed to
     * queryNearbySites.
     */
    private LatLng currentLatLng;
    /**
     * Created and configured in onCreate and released in onDestroy; locating starts only through
     * startLocating.
     */
    private AMapLocationClient locationClient = null;

    /**
     * Keyed by task_id and filled by loadNearbySites. SiteLogViewHolder.bind reads it to show the
     * task name and time range above a site log. Entries are only put, never removed.
     */
    private android.support.v4.util.LongSparseArray<TaskInfo> taskInfoMap = new android.support.v4.util.LongSparseArray<>();
    /**
     * Rows 0 to size-1 of the adapter; the same list object is kept and its contents are replaced.
     */
    private ArrayList<SiteLogInfo> pendingSiteLogs = new ArrayList<>();//待巡点位的任务点位列表
    /**
     * Rows shown after all pending site logs.
     */
    private ArrayList<SiteInfo> nearbySites = new ArrayList<>();

    /**
     * Runs on the IO thread. It fills the query's own lists, which onNext then puts in place of
     * the adapter's on the main thread.
     */
    private void loadNearbySites(final LatLng currentLatLng, ArrayList<SiteLogInfo> pendingSiteLogs, ArrayList<SiteInfo> nearbySites) throws Exception {
        // The limit in metres comes from the organisation stored under "user_org_id". Every
        // candidate below is compared against it.
        final int maxDistance = com.dalbevik.patrol.utils.OrgUtils.getPatrolDistance(SharedPrefs.getLong("user_org_id"));
        ArrayList<TaskInfo> taskInfos = TaskListDao.getTasks();
        Logger.log("GpsPatrolActivity", "showSiteListByLatLng taskInfos.size=" + taskInfos.size());
        // A site log is kept only if it is unpatrolled (patrol_stamp <= 0), not skipped, has valid
        // coordinates and lies within maxDistance. With maxDistance 200, points at 150.3 m and
        // exactly 200 m are kept, and a point at 200.1 m is dropped.
        for (final TaskInfo taskInfo : taskInfos) {
            taskInfoMap.put(taskInfo.task_id, taskInfo);
            for (final SiteLogInfo siteLogInfo : taskInfo.site_logs) {
                //站点是否待巡点位（未巡、未跳过）
                if (siteLogInfo.patrol_stamp > 0 || siteLogInfo.skip != null)
                    continue;
                //坐标不合法则直接不显示
                if (!CoordUtils.isValid(siteLogInfo.site_latitude, siteLogInfo.site_longitude))
                    continue;
                // AMapUtils.calculateLineDistance gives the straight-line distance in metres
                // between the two points.
                double distance = AMapUtils.calculateLineDistance(currentLatLng, new LatLng(CoordUtils.toDouble(siteLogInfo.site_latitude), CoordUtils.toDouble(siteLogInfo.site_longitude)));
                // 可巡点位范围（米）
                if (distance > maxDistance)
                    continue;
                pendingSiteLogs.add(siteLogInfo);
            }
        }
        // Cached sites have no patrol or skip state, so only the coordinate and distance filters
        // apply to them.
        ArrayList<SiteInfo> cacheSites = SiteDao.getAll();
        for (final SiteInfo siteInfo : cacheSites) {
            //坐标不合法则直接不显示
            if (!CoordUtils.isValid(siteInfo.latitude, siteInfo.longitude))
                continue;
            double distance = AMapUtils.calculateLineDistance(currentLatLng, new LatLng(CoordUtils.toDouble(siteInfo.latitude), CoordUtils.toDouble(siteInfo.longitude)));
            // 可巡点位范围（米）
            if (distance > maxDistance)
                continue;
            nearbySites.add(siteInfo);
        }
    }

    // 查询附近的点位(包含附近的任务点位和本地点位)
    private void queryNearbySites(final LatLng currentLatLng) {
        // Fresh lists for each query mean the worker thread never touches the lists the adapter is
        // currently showing.
        tipsText.setText("正在获取查询附近点位...");
        ArrayList<SiteLogInfo> logs = new ArrayList<>();
        ArrayList<SiteInfo> sites = new ArrayList<>();
        // just() emits the location once. loadNearbySites runs inside doOnNext between the two
        // scheduler transformers, and any exception it throws skips onNext and goes to onError.
        Observable.just(currentLatLng).compose(lifecycleTransformer()).compose(PatrolRepository.ioSchedulers()).doOnNext(latLng -> loadNearbySites(latLng, logs, sites))
                .compose(PatrolRepository.schedulers()).subscribe(new ErrorToastSubscriber<LatLng>() {
            @Override
            public void onNext(LatLng latLng) {
                progressBar.setVisibility(View.GONE);
                // The adapter's lists are cleared and refilled on the main thread, then
                // notifyDataSetChanged runs once, so the RecyclerView never sees a half-built
                // list.
                pendingSiteLogs.clear();
                pendingSiteLogs.addAll(logs);
                nearbySites.clear();
                nearbySites.addAll(sites);
                // The message depends on both lists; one match in either list gives the "choose a
                // point" prompt.
                if (pendingSiteLogs.isEmpty() && nearbySites.isEmpty())
                    tipsText.setText("您周围没有可打卡点位");
                else
                    tipsText.setText("请选择打卡点位");
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                // The lists stay empty here because startLocating cleared them before this query.
                super.onError(e);
                progressBar.setVisibility(View.GONE);
                tipsText.setText("您周围没有可打卡点位");
            }
        });
    }

    /**
     * Presents two lists as one. For example, with 2 pending logs and 3 sites, getItemCount is 5,
     * and position 3 maps to nearbySites.get(1).
     */
    private class SiteListAdapter extends RVAdapter {

        public SiteListAdapter(Context context) {
            super(context);
        }

        /**
         * Positions at or past pendingSiteLogs.size() are shifted by that size into nearbySites.
         */
        public Object getItem(int position) {
            if (position >= pendingSiteLogs.size())
                return nearbySites.get(position - pendingSiteLogs.size());//nearbySites
            return pendingSiteLogs.get(position);
        }

        @Override
        public int getItemCount() {
            return pendingSiteLogs.size() + nearbySites.size();
        }

        /**
         * Type 0 is a task site log and type 1 is a cached site; onCreateViewHolder uses this to
         * pick the holder.
         */
        @Override
        public int getItemViewType(int position) {
            if (position >= pendingSiteLogs.size())
                return 1;
            return 0;
        }

        /**
         * Both types inflate the same row layout and differ only in the holder and how it binds.
         */
        @Override
        public RVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    return new SiteViewHolder(inflater.inflate(R.layout.elv_child_site_mgr, parent, false));
                default:
                    return new SiteLogViewHolder(inflater.inflate(R.layout.elv_child_site_mgr, parent, false));
            }
        }

        // 点位条目，点击后回传所选点位
        private class SiteViewHolder extends RVHolder<SiteInfo> implements View.OnClickListener {

            private TextView nameText;

            /**
             * The click listener and the right-arrow icon are set once per holder, not in bind,
             * because holders are reused.
             */
            public SiteViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                nameText = (TextView) getView(R.id.tv_name);
                ((ImageView) getView(R.id.iv_status)).setImageResource(R.drawable.arrow_right_gray);
            }

            @Override
            public void bind() {
                nameText.setText(info.name);
            }

            @Override// 回传选中的点位并结束页面
            public void onClick(View v) {
                // Ignores rapid repeat taps so that setResult and finish run once.
                if (RepeatCallFilter.isFastClick(v))
                    return;
                Intent data = new Intent();
                // The cast passes the site as a Serializable extra under the same "info" key that
                // the log rows use.
                data.putExtra("info", (Serializable) info);
                setResult(RESULT_OK, data);
                finish();
            }
        }

        // 任务点位条目，点击后回传所选任务点位
        private class SiteLogViewHolder extends RVHolder<SiteLogInfo> implements View.OnClickListener {

            private TextView nameText;

            public SiteLogViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                nameText = (TextView) getView(R.id.tv_name);
                ((ImageView) getView(R.id.iv_status)).setImageResource(R.drawable.arrow_right_gray);
            }

            @Override
            public void bind() {
                // The lookup uses the log's task_id. If the task is not in taskInfoMap, the row
                // shows only a prefixed site name.
                TaskInfo taskInfo = taskInfoMap.get(info.task_id);
                if (taskInfo != null) {
                    nameText.setText(taskInfo.name);
                    nameText.append(System.lineSeparator());
                    // The task's prescribed time range sits between the task name and the site
                    // name, each on its own line.
                    nameText.append(PatrolUtils.formatTimeRange(taskInfo.prescribed_start_stamp, taskInfo.prescribed_end_stamp));
                    nameText.append(System.lineSeparator());
                    nameText.append(info.site_name);
                } else
                    nameText.setText("任务点位：" + info.site_name);
            }

            @Override
            public void onClick(View v) {
                if (RepeatCallFilter.isFastClick(v))
                    return;
                // Returns the chosen site log the same way a site row does; the caller tells them
                // apart by type.
                Intent data = new Intent();
                data.putExtra("info", (Serializable) info);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The same fade animation is used on entry here and on exit in finish().
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrol_gps);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        initViews();
        // The progress bar, tips and buttons stay hidden until startLocating or a location result
        // shows them.
        progressBar.setVisibility(View.GONE);
        tipsText.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);

        // The application context is used so the client does not hold this Activity; it is still
        // torn down in onDestroy.
        locationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption clientOption = new AMapLocationClientOption();
        clientOption.setOnceLocation(true);// 设置当次定位
        // Together with setOnceLocation, this asks for a single, most recent fix, so each
        // startLocation call gives one callback.
        clientOption.setOnceLocationLatest(true);
        //设置高精度定位
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationOption(clientOption);// 设置定位参数
        locationClient.setLocationListener(GpsPatrolActivity.this);
    }

    private void initViews() {
        progressBar = (ProgressBar) findView(R.id.progressBar);
        tipsText = (TextView) findView(R.id.tv_tips);
        recyclerView = (RecyclerView) findView(R.id.rv);
        // `context` comes from BaseActivity and is also used to build the adapter's inflater.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new SiteListAdapter(context);
        recyclerView.setAdapter(adapter);
        buttonsLayout = findView(R.id.layout_buttons);
        findView(R.id.tv_cancel).setOnClickListener(this::onCancelClick);
        // The location button re-runs the permission check, and then startLocating, so the user
        // can retry.
        findView(R.id.tv_location).setOnClickListener(this::onLocationClick);
    }

    private void onCancelClick(View view) {
        onBackPressed();
    }

    private void onLocationClick(View view) {
        if (RepeatCallFilter.isFastClick(view))
            return;
        // Goes through the generated dispatcher so that startLocating only runs once location
        // permission is granted.
        GpsPatrolActivityPermissionsDispatcher.startLocatingWithPermissionCheck(this);

    }

    /**
     * Returns true to fit the dialog's listener signature. On return from settings, onResume
     * checks again.
     */
    private boolean openLocationSettings() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return true;
    }

    /**
     * The negative choice of the GPS dialog leaves the screen with no result.
     */
    private boolean finishActivity() {
        finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Adds the fade animation to every exit, including the result-returning clicks.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        // The order is stop, unregister, then destroy, all before super.onDestroy.
        locationClient.stopLocation();
        locationClient.unRegisterLocationListener(GpsPatrolActivity.this);
        locationClient.onDestroy();
        super.onDestroy();
    }

    // 定位结果回调
    @Override
    public void onLocationChanged(AMapLocation location) {
        // The buttons appear for every outcome, so the user can retry or cancel after a failure.
        buttonsLayout.setVisibility(View.VISIBLE);
        if (location == null) {
            tipsText.setText(context.getString(R.string.position_fail));
        } else if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {//errcode等于0代表定位成功，其他的为定位失败
            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            queryNearbySites(currentLatLng);// 根据位置查询可以巡查的点位
        } else if (location.getErrorCode() == 4
                && !NetworkUtils.isAvailable()) {
            // Used only when the error code is 4 and no network is available; any other failure
            // shows its code and error info.
            tipsText.setText(context.getString(R.string.network_unavailable_position_fail));
        } else
            tipsText.setText(location.getErrorCode() + context.getString(R.string.position_fail) + "：" + location.getErrorInfo());
    }

    /**
     * Package-private so that GpsPatrolActivityPermissionsDispatcher can call it after the
     * permission check.
     */
    void startLocating() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // If there is no LocationManager, the GPS check is skipped and locating goes ahead.
        if (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // A dialog that cannot be cancelled forces a choice between opening location settings
            // and leaving the screen.
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setMessageText(context.getString(R.string.tips_open_GPS));
            dialog.setPositiveListener(this::openLocationSettings);
            dialog.setNegativeListener(this::finishActivity);
            dialog.setCancelable(false);
            dialog.show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        tipsText.setVisibility(View.VISIBLE);
        tipsText.setText("正在定位...");
        buttonsLayout.setVisibility(View.GONE);
        // Clear old results before the new fix.
        pendingSiteLogs.clear();
        // Notifying right after clearing stops stale rows from the last fix from staying visible,
        // or being clickable, while locating.
        nearbySites.clear();
        adapter.notifyDataSetChanged();
        locationClient.startLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result to the dispatcher, which then calls startLocating or one of the tip
        // methods below.
        GpsPatrolActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    // 检查定位权限后开始定位
    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, coming back from the location settings screen starts
        // a new search automatically.
        GpsPatrolActivityPermissionsDispatcher.startLocatingWithPermissionCheck(this);
    }

    void showLocatingTip() {
        // This and showLocatingTipAgain show the same permission-denied dialog for the location
        // permission.
        PermissionDialogs.showPermissionDenied(context, context.getString(R.string.position));
    }

    void showLocatingTipAgain() {
        PermissionDialogs.showPermissionDenied(context, context.getString(R.string.position));
    }

    void showLocatingTipWithCallback(permissions.dispatcher.PermissionRequest callback) {
        // Passes the dispatcher's request callback so the rationale dialog can continue or cancel
        // the permission request.
        PermissionDialogs.showPermissionRationale(context, context.getString(R.string.position), callback);
    }
}
