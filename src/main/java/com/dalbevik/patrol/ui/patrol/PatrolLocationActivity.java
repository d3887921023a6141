/*
 * Shows a map screen that takes a single high-accuracy location fix, compares it with a patrol
 * site, and returns the fix to the caller. Starting values come from the launching intent: the
 * patrol position, its address and the site position. onCreate draws them and requests a fix only
 * when no patrol position was passed in. Each successful fix passes through onLocationChanged,
 * which replaces patrolLatLng and address and redraws through updateMapMarkers. Pressing back
 * returns the latest position and address as RESULT_OK, but only once a position exists. The
 * MapView lifecycle callbacks are forwarded from the activity.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.dalbevik.libs.base.BaseActivity2;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DensityUtils;
import com.dalbevik.libs.utils.DialogUtils;
import com.dalbevik.libs.utils.PrefUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.utils.LocationUtils;
import com.dalbevik.patrol.utils.OrgUtils;

import java.util.ArrayList;
import java.util.List;

public class PatrolLocationActivity extends BaseActivity2 implements AMapLocationListener{

    private MapView mapView;             //声明AMapView对象
    private AMap map = null;   //地图控制器对象
    public AMapLocationClient locationClient = null;       // 声明AMapLocationClient类对象
    private TextView addressView;     // 地址
    private ProgressBar progressBar;
    private TextView locationButton; //重新定位
    /**
     * The user's position. It is null until a fix arrives or one is passed in as the "latLng"
     * extra, and whether it is set decides if onBackPressed returns a result.
     */
    private LatLng patrolLatLng;
    /**
     * Address text that goes with patrolLatLng. It is shown when the distance cannot be computed
     * and is returned as "address".
     */
    private String address;
    /**
     * The patrol site position, read once from the "siteLatLng" extra and never changed here. It
     * may be null.
     */
    private LatLng siteLatLng;

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(v -> onBackClicked(v));
        ((TextView) findView(R.id.tv_top_title)).setText(R.string.get_location);
        addressView = (TextView)findView(R.id.tv_address);
        progressBar = (ProgressBar)findView(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        locationButton = (TextView)findView(R.id.tv_location);
        locationButton.setOnClickListener(v -> onLocateClicked(v));
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * The button stays hidden until onLocationChanged shows it again, so a second request cannot
     * start while one is pending. The single-fix option set in onCreate makes each start deliver
     * one fix.
     */
    private void onLocateClicked(View v) {
        progressBar.setVisibility(View.VISIBLE);
        locationButton.setVisibility(View.INVISIBLE); //忙的时候，不能点击
        locationClient.startLocation();      // 启动定位
    }

    // 开启定位选项
    private boolean openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
        return true;
    }

    /**
     * Redraws the map from patrolLatLng and siteLatLng. With both known, the text shows the
     * distance to the site and the map shows the site marker, the radius circle, a red line
     * between the points and a camera framing both. With only one point known, the camera centers
     * on it at zoom 17, and the marker and circle are drawn only when that point is the site.
     */
    private void updateMapMarkers() {
        if(patrolLatLng != null && siteLatLng != null) {
            float distance = AMapUtils.calculateLineDistance(patrolLatLng, siteLatLng);
            addressView.setText(String.format("距离点位%.2f米", distance));
            // The radius is looked up per organisation, using the org id kept in prefs. It is
            // compared with a distance in meters and also used as the circle radius. Example: a
            // distance of 56.3 with radius 50 shows "距离点位56.30米" in red, while 42.0 shows in the
            // top-bar color.
            int requiredRadius =   OrgUtils.getPatrolRadius(PrefUtils.getLong("user_org_id"));
            if(distance > requiredRadius) {
                addressView.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
            }else {
                addressView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
            }
            // Clears earlier markers, circles and lines so that repeated fixes do not stack
            // drawings.
            map.clear();
            BitmapDescriptor pointMark = BitmapDescriptorFactory.fromResource(R.drawable.icon_openmap_mark);
            map.addMarker(new MarkerOptions().position(siteLatLng).icon(pointMark));
            //添加圆
            map.addCircle(new CircleOptions().center(siteLatLng)
                    .radius(requiredRadius).fillColor(ContextCompat.getColor(context, R.color.site_status_normal_light)).
                            strokeColor(Color.TRANSPARENT));

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(patrolLatLng);
            builder.include(siteLatLng);
            LatLngBounds bounds = builder.build();
            // The 30dp padding keeps both end points and the line between them inside the view.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, DensityUtils.dp2px( 30)));

            List<LatLng> pts = new ArrayList<>();
            pts.add(patrolLatLng);
            pts.add(siteLatLng);
            map.addPolyline(new PolylineOptions().addAll(pts)
                    .width(8)
                    .color(Color.RED));

        }else if(patrolLatLng != null) {
            // Only the user's position is known here, so the map is not cleared and only the
            // camera moves.
            addressView.setText(address);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(patrolLatLng, 17.0f));
        }else if(siteLatLng != null) {
            // Only the site is known, for example before the first fix. The text falls back to the
            // passed-in address, which may be null.
            addressView.setText(address);
            map.clear();
            BitmapDescriptor pointMark = BitmapDescriptorFactory.fromResource(R.drawable.icon_openmap_mark);
            map.addMarker(new MarkerOptions().position(siteLatLng).icon(pointMark));
            int requiredRadius =   OrgUtils.getPatrolRadius(PrefUtils.getLong("user_org_id"));
            //添加圆
            map.addCircle(new CircleOptions().center(siteLatLng)
                    .radius(requiredRadius).fillColor(ContextCompat.getColor(context, R.color.site_status_normal_light)).
                            strokeColor(Color.TRANSPARENT));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(siteLatLng, 17.0f));
        }
    }

    @Override
    public void onBackPressed() {
        // Without a position no result is set, so the caller gets the default canceled result with
        // no data.
        if(patrolLatLng != null) {
            Intent intent = new Intent();
            intent.putExtra("latLng", patrolLatLng);
            intent.putExtra("address", address);
            setResult(RESULT_OK, intent);
        }
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrol_location);
        initViews();
        mapView = (MapView) findView(R.id.mapView);
        // The map view must receive onCreate with the saved state before getMap is used. The
        // pause, resume, save and destroy callbacks further down are forwarded in the same way.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);//可触发定位并显示当前位置
        uiSettings.setRotateGesturesEnabled(false); //禁止旋转手势
        uiSettings.setLogoBottomMargin(-200);  //关闭地图中logo
        uiSettings.setLogoLeftMargin(-200);  //关闭地图中logo
        map.setMyLocationEnabled(true);// 可触发定位并显示当前位置
        //初始化定位
        locationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        locationClient.setLocationListener(this);
        //初始化AMapLocationClientOption对象
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(true);//获取单次定位
        option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocationLatest(true);
        //设置定位参数
        locationClient.setLocationOption(option);

        MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        myLocationStyle.myLocationType(5);
        myLocationStyle.showMyLocation(true);
        map.setMyLocationStyle(myLocationStyle);
        Intent intent = getIntent();
        // These are the caller's values and any of them may be absent. updateMapMarkers runs
        // before any fix so that the site appears at once.
        patrolLatLng = intent.getParcelableExtra("latLng");
        address = intent.getStringExtra("address");
        siteLatLng = intent.getParcelableExtra("siteLatLng");
        updateMapMarkers();
        // A passed-in position is shown as it is. A fix is requested automatically only when none
        // came in; after that the button starts further requests.
        if(patrolLatLng == null) {
            progressBar.setVisibility(View.VISIBLE);
            locationButton.setVisibility(View.GONE); //忙的时候，不能点击
            locationClient.startLocation();      // 启动定位
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed and updates are stopped before the client and then the map view
        // are destroyed.
        locationClient.stopLocation();//停止定位
        locationClient.unRegisterLocationListener(this);
        locationClient.onDestroy();
        mapView.onDestroy();//销毁地图

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // The busy state is cleared on every callback, whether it succeeded or failed, so the user
        // can always retry with the button.
        progressBar.setVisibility(View.GONE);
        locationButton.setVisibility(View.VISIBLE);
        if (location != null) {
            if (location.getErrorCode() == 0) {
                // An error code of zero means success. The new fix replaces any earlier or
                // passed-in position and address.
                patrolLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                address = LocationUtils.getAddress(location);
                updateMapMarkers();
            } else if (location.getErrorCode() == 12) { // 缺少定位权限
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // If the GPS provider is off, a non-cancelable dialog leads to the system location
                // settings. If GPS is on, or no LocationManager is available, the permission
                // dialog is shown instead.
                if(locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    CustomDialog customDialog = new CustomDialog(context);
                    customDialog.setTitleText(context.getString(R.string.tips));
                    customDialog.setContent(context.getString(R.string.tips_open_GPS));
                    customDialog.setOnPositiveListener(() -> openLocationSettings());
                    customDialog.setCancelable(false);
                    customDialog.show();
                }else {
                    DialogUtils.showPermissionDialog(context, context.getString(R.string.position));
                }
            } else {
                // Any other failure shows a toast built from the numeric code, a fixed message and
                // the SDK's error text.
                ToastUtils.show(location.getErrorCode() + context.getString(R.string.loaction_error) + "："+ location.getErrorInfo());
            }
        }else {
            ToastUtils.show(context.getString(R.string.loaction_error));
        }
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }
}
