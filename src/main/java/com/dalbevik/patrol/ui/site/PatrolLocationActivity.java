/*
 * Gets a single location for the caller and hands it back on leaving. A "latLng" and "address"
 * passed in are shown at once; without a point, the screen starts a one-shot location request
 * immediately. The location button asks for a new fix, and each successful fix replaces the point
 * and address and moves the map and marker through showLocation. Back, from the top bar or the
 * system, returns the current point and address with RESULT_OK when a point exists.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.auth.AddressFormatter;

/**
 * 获取位置的界面
 */
public class PatrolLocationActivity extends BaseActivity implements AMapLocationListener {

    private MapView mapView;
    public AMapLocationClient locationClient = null;
    /**
     * Current result: seeded from the intent, replaced by each successful fix and read by
     * onBackPressed.
     */
    private LatLng latLng;
    /**
     * Address shown and returned along with latLng; from the intent it can be absent even when
     * latLng is present.
     */
    private String address;
    private AMap aMap = null;
    /**
     * Created on the first showLocation call and moved after that, so the map holds at most one
     * marker.
     */
    private Marker marker;
    private TextView addressText;
    private ProgressBar progressBar;
    private TextView locationButton;

    private void initViews() {
        // The top back button goes through onBackPressed, so the result is set the same way as for
        // the system back key.
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());
        TextView topTitle = findCachedView(R.id.tv_top_title);
        topTitle.setText(R.string.get_location);
        addressText = findCachedView(R.id.tv_address);
        progressBar = findCachedView(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        locationButton = findCachedView(R.id.tv_location);
        // Shows the spinner and hides the button while a fix is pending; onLocationChanged
        // restores both whatever the outcome.
        locationButton.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            locationButton.setVisibility(View.INVISIBLE);
            //定位
            locationClient.startLocation();
        });
    }

    /**
     * Requires latLng to be set; it is called only after the intent supplied one or a fix
     * succeeded.
     */
    private void showLocation() {
        addressText.setText(address);
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        if (marker == null) {
            BitmapDescriptor descriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_openmap_mark);
            marker = aMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(descriptor));
        } else {
            marker.setPosition(latLng);
        }
    }

    @Override
    public void onBackPressed() {
        // Without a point no result is set, so the caller gets the activity default of
        // RESULT_CANCELED.
        if (latLng != null) {
            Intent intent = new Intent();
            intent.putExtra("latLng", latLng);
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

        mapView = findCachedView(R.id.mapView);
        // MapView must receive onCreate before getMap is used; the other lifecycle overrides
        // forward the rest.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        UiSettings mUiSettings = aMap.getUiSettings();
        mUiSettings.setMyLocationButtonEnabled(true);//显示默认的定位按钮
        mUiSettings.setRotateGesturesEnabled(false); //设置地图不可旋转
        mUiSettings.setLogoBottomMargin(-200);  //设置高德地图Logo的底边距离，隐藏logo
        mUiSettings.setLogoLeftMargin(-200);  //设置高德地图Logo的左边距离

        aMap.setMyLocationEnabled(true);//显示定位蓝点
        //初始化定位
        locationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption locationClientOption = new AMapLocationClientOption();
        // Once-location mode gives a single fix per startLocation call, both for the automatic
        // start and for each button press.
        locationClientOption.setOnceLocation(true);
        locationClientOption.setOnceLocationLatest(true);//配合setOnceLocation(true)使用
        locationClient.setLocationOption(locationClientOption);
        // 定位蓝点样式
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);//定位模式，只定位一次
        aMap.setMyLocationStyle(myLocationStyle);//myLocationStyle放进来
        locationClient.setLocationListener(this);
        Intent intent = getIntent();
        latLng = intent.getParcelableExtra("latLng");
        address = intent.getStringExtra("address");
        // With no point passed in, locating starts immediately and the button stays GONE until the
        // callback makes it visible.
        if (latLng == null) {
            progressBar.setVisibility(View.VISIBLE);
            locationButton.setVisibility(View.GONE);
            locationClient.startLocation();
        } else {
            showLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // The location client is stopped, unhooked and destroyed before the map is torn down.
        locationClient.stopLocation();//停止定位
        locationClient.unRegisterLocationListener(this);
        locationClient.onDestroy();//销毁定位客户端
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // The spinner is hidden and the button shown for every outcome.
        progressBar.setVisibility(View.GONE);
        locationButton.setVisibility(View.VISIBLE);
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                // Only a successful fix changes latLng and address; on errors the previous values
                // remain and are still returned on back.
                latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                // AddressFormatter builds the address text from this fix.
                address = AddressFormatter.buildAddress(aMapLocation);
                showLocation();
            } else if (aMapLocation.getErrorCode() == 12) {
                LocationManager locationManager
                        = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // 判断 GPS 模块是否开启，如果没有开启，则提示开启
                if (locationManager != null && !locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    CustomDialog dialog = new CustomDialog(context);
                    dialog.setTitleText(context.getString(R.string.tips));
                    dialog.setMessageText(context.getString(R.string.tips_open_GPS));
                    dialog.setConfirmCallback(() -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        return true;
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
                }
            } else {
                // Other codes are reported together with the library's error text.
                ToastUtils.showToast(aMapLocation.getErrorCode() + context.getString(R.string.loaction_error) + "：" + aMapLocation.getErrorInfo());
            }
        } else {
            ToastUtils.showToast(context.getString(R.string.loaction_error));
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
