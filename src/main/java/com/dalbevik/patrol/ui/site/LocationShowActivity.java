/*
 * Shows one given location on a map with a marker and an address line. The point comes from the
 * "location" extra. The address comes from the "address" extra or, when that is empty, from an
 * asynchronous reverse-geocode of the point. Tapping the address recentres the map, and every
 * resume redraws the marker and camera.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.patrol.test.R;

/**
 * 位置展示Activity
 */
public class LocationShowActivity extends BaseActivity implements View.OnClickListener {

    private MapView mapView;
    private AMap aMap = null;
    private TextView addressText;
    /**
     * Created only when no address was passed, so onDestroy checks it for null.
     */
    private GeocodeSearch geocodeSearch;
    /**
     * Point read from the "location" extra; when it is null, onResume skips the camera and marker
     * and an address tap does not recentre.
     */
    private LatLng latLng;

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.tv_address) {
            if (latLng != null) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_show);

        initViews();

        Intent intent = getIntent();
        // This screen reads the key "location", while the other location screens here use
        // "latLng".
        latLng = intent.getParcelableExtra("location");
        String address = intent.getStringExtra("address");
        if (TextUtils.isEmpty(address)) {
            geocodeSearch = new GeocodeSearch(this);
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                    // Status 1000 is treated as success and its formatted address fills the text;
                    // any other status shows a toast with the code.
                    if (i == 1000) {
                        Logger.logAsJson(regeocodeResult);
                        RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
                        String formatAddress = regeocodeAddress.getFormatAddress();
                        addressText.setText(context.getString(R.string.location_colon) + formatAddress);
                    } else {
                        ToastUtils.showToast(context.getString(R.string.address_loacte_fail) + i);
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                }
            });
            // Reverse-geocodes within 10 metres of the point, using the "autonavi" coordinate
            // type.
            RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude),
                    10.0f, "autonavi");
            geocodeSearch.getFromLocationAsyn(query);
        } else {
            addressText.setText(context.getString(R.string.location_colon) + address);
        }
        mapView = findCachedView(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        // The map is bound last in onCreate; onClick and onResume use aMap only after this.
        aMap = mapView.getMap();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        // Detaching the listener keeps a late geocode result from writing into the destroyed
        // activity's views.
        if (geocodeSearch != null) {
            geocodeSearch.setOnGeocodeSearchListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if (latLng != null) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
            // Clearing before adding keeps repeated resumes from stacking markers.
            aMap.clear();
            BitmapDescriptor descriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_openmap_mark);
            aMap.addMarker(new MarkerOptions().position(latLng).icon(descriptor));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView topTitle = findCachedView(R.id.tv_top_title);
        topTitle.setText(context.getString(R.string.location_info));
        addressText = findCachedView(R.id.tv_address);
        addressText.setOnClickListener(this);
    }
}
