/*
 * Lets the user pick a point on a map. It opens on a point and address passed in the intent, or
 * asks the AMap location client for a single fix when no point is passed. Each successful fix in
 * onLocationChanged stores latLng and address and calls showLocation, which recenters the map and
 * moves the single marker. The locate button asks for another fix, and confirm returns the current
 * point and address as the activity result. The lifecycle callbacks pass each step on to the
 * MapView, which must follow the activity's lifecycle.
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
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.AddressFormatter;
import com.dalbevik.patrol.test.R;

/**
 * 点位地图
 */
public class SiteLocationActivity extends BaseActivity implements AMapLocationListener {
    /**
     * Assigned in onCreate after initViews has run. The locate button's listener reads this field
     * only when tapped, so it is already set by then.
     */
    public AMapLocationClient locationClient = null;
    private MapView mapView;
    private AMap aMap = null;
    private TextView locationView, addressView;
    /**
     * The chosen point. It stays null until a point comes from the intent or a fix succeeds, and
     * confirm refuses to return while it is null.
     */
    private LatLng latLng;
    private String address;
    private ProgressBar progressBar;
    /**
     * Created on the first showLocation call and moved on later calls, so the map never holds more
     * than one marker from this screen.
     */
    private Marker marker;

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());

        TextView titleView = findCachedView(R.id.tv_top_title);
        titleView.setText(R.string.get_location);
        TextView commitView = findCachedView(R.id.tv_top_commit);
        commitView.setText(R.string.confirm);
        // Returns the point only after one is known. A returned latLng/address pair can be fed
        // back in as the starting point.
        commitView.setOnClickListener(v -> {
            if (latLng == null) {//还没定位
                ToastUtils.showToast(context.getString(R.string.loaction_error));
                return;
            }
            Intent intent = new Intent();
            // The result extras use the same keys, "latLng" and "address", that onCreate reads, so
            // a returned point can be passed back in to open on it; callers read the two doubles.
            intent.putExtra("latLng", latLng);
            intent.putExtra("latitude", latLng.latitude);
            intent.putExtra("longitude", latLng.longitude);
            intent.putExtra("address", address);
            setResult(RESULT_OK, intent);
            finish();
        });
        addressView = findCachedView(R.id.tv_address);
        progressBar = findCachedView(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        locationView = findCachedView(R.id.tv_location);
        // Hides the button and shows the spinner until onLocationChanged restores them, so a
        // second tap cannot start an overlapping request.
        locationView.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            locationView.setVisibility(View.INVISIBLE);
            locationClient.startLocation();
        });
    }

    /**
     * Precondition: latLng is non-null. Both callers make sure of this, and the camera always
     * jumps to zoom level 17 on that point.
     */
    private void showLocation() {
        addressView.setText(address);
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        if (marker == null) {
            BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_openmap_mark);
            marker = aMap.addMarker(new MarkerOptions().position(latLng)
                    .icon(mCurrentMarker));
        } else {
            marker.setPosition(latLng);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_location);
        initViews();
        // The MapView gets onCreate with the saved state before getMap, because the map needs its
        // lifecycle started before it is used.
        mapView = findCachedView(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setRotateGesturesEnabled(false);//旋转
        uiSettings.setLogoBottomMargin(-200);//隐藏logo
        uiSettings.setLogoLeftMargin(-200);//隐藏logo
        aMap.setMyLocationEnabled(true);

        //初始化定位
        locationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        // One-shot mode, so each startLocation call produces a single result in onLocationChanged
        // instead of continuous updates.
        mLocationOption.setOnceLocation(true);
        mLocationOption.setOnceLocationLatest(true);
        locationClient.setLocationOption(mLocationOption);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(1);
        aMap.setMyLocationStyle(myLocationStyle);
        // The listener is registered before the startLocation call below, so the first result is
        // not missed.
        locationClient.setLocationListener(this);

        Intent intent = getIntent();
        latLng = intent.getParcelableExtra("latLng");
        address = intent.getStringExtra("address");
        // A point passed in wins. In that case no fix is requested until the user taps the locate
        // button.
        if (latLng == null) {
            locationClient.startLocation();
        } else {
            showLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops and unregisters the client before destroying it, so no late result reaches this
        // finishing activity. The map is torn down last.
        locationClient.stopLocation();// 停止定位
        locationClient.unRegisterLocationListener(this);
        locationClient.onDestroy();
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        progressBar.setVisibility(View.GONE);
        locationView.setVisibility(View.VISIBLE);
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                address = AddressFormatter.buildAddress(aMapLocation);
                showLocation();
            } else if (aMapLocation.getErrorCode() == 12) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//定位服务未开启
                    CustomDialog dialog = new CustomDialog(context);
                    dialog.setTitleText(context.getString(R.string.tips));
                    dialog.setContent(context.getString(R.string.tips_open_GPS));
                    dialog.setOnConfirmListener(() -> {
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
                //定位失败,提示原因
                ToastUtils.showToast(aMapLocation.getErrorCode() + context.getString(R.string.loaction_error) + "：" + aMapLocation.getErrorInfo());
            }
        } else {
            ToastUtils.showToast(context.getString(R.string.loaction_error));
        }
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity and resumed after it, so the map is never active
        // while the activity is not.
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
        // Saves the map's state into the same bundle that onCreate later hands to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }
}
