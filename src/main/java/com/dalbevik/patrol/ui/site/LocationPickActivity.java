/*
 * Lets the user pick a place near their position and returns it to the caller. On create it makes
 * a one-shot location request. Each successful fix becomes a synthetic PoiItem, centres the map
 * and marker, and starts a distance-sorted POI search within 100 metres; the first page replaces
 * the list with that synthetic item on top. Load-more fetches later pages, tapping a row moves the
 * selection, camera and marker, and pull-to-refresh restarts the location request. Commit returns
 * the selected row's merged address and coordinates as "address" and "latLng" with RESULT_OK.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;
import java.util.List;

/**
 * POI位置选择
 */
public class LocationPickActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener {

    private MapView mapView;
    public AMapLocationClient locationClient = null;
    private AMap aMap = null;
    private Marker marker;
    private LatLng currentLatLng;
    /**
     * Fix from the latest location callback, waiting to be put at the front of the next page-0
     * result; the search clears it once used, so it appears only in that first page.
     */
    private PoiItem locationPoi;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private BaseQuickAdapter<PoiItem, BaseViewHolder> adapter;
    /**
     * Adapter position of the checked row; page-0 results reset it to 0, which is the synthetic
     * location row when one was prepended.
     */
    private int selectedIndex = 0;
    /**
     * Page number the next load-more request asks for; set to one past each successfully loaded
     * page.
     */
    private int currentPage = 0;

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        findCachedView(R.id.iv_top_search).setVisibility(View.GONE);
        findCachedView(R.id.tv_top_commit).setOnClickListener(this);
        findCachedView(R.id.iv_map_center).setVisibility(View.GONE);
        recyclerView = findCachedView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Each row is drawn as one piece of a card: a lone row gets the full card background, the
        // first row the top piece, the last row the bottom piece and the rest the middle piece.
        // The divider is hidden only on the first row. For three rows, positions 0, 1 and 2 get
        // top, center and bottom.
        adapter = new BaseQuickAdapter<PoiItem, BaseViewHolder>(R.layout.rv_item_poi) {
            @Override
            protected void convert(BaseViewHolder helper, PoiItem item) {
                //分割线
                View divider = helper.getView(R.id.iv_divider);
                int position = helper.getAdapterPosition();
                int padding = ImageUtils.dpToPx(5);
                if (position == 0) {
                    divider.setVisibility(View.GONE);
                    // The adapter field is assigned before any row is bound, so convert can read
                    // its data size here.
                    if (position == adapter.getData().size() - 1) {  //最后一项
                        helper.itemView.setBackgroundResource(R.drawable.card_item_bg);
                        helper.itemView.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                    } else {
                        helper.itemView.setBackgroundResource(R.drawable.card_item_bg_top);
                        helper.itemView.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                    }
                } else {
                    if (position == adapter.getData().size() - 1) {  //最后一项
                        divider.setVisibility(View.VISIBLE);
                        helper.itemView.setBackgroundResource(R.drawable.card_item_bg_bottom);
                        helper.itemView.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                    } else {
                        divider.setVisibility(View.VISIBLE);
                        helper.itemView.setBackgroundResource(R.drawable.card_item_bg_center);
                        helper.itemView.setPadding(padding, 0, padding, 0);
                    }
                }

                TextView nameText = helper.getView(R.id.tv_name);
                TextView addressText = helper.getView(R.id.tv_address);
                ImageView checkBox = helper.getView(R.id.iv_status);

                nameText.setText(item.getTitle());

                String province = item.getProvinceName();
                String city = item.getCityName();
                String district = item.getAdName();

                // Province, city and district are joined, then merged with the snippet. If the
                // snippet already holds that prefix, the snippet replaces it; if the prefix
                // already holds the snippet, nothing is added; otherwise the snippet is appended.
                // With prefix "ABC", snippet "ABC Road 1" gives "ABC Road 1", snippet "Road 1"
                // gives "ABCRoad 1" and snippet "B" leaves "ABC".
                String address = province + city + district;
                String detail = item.getSnippet();
                if (!TextUtils.isEmpty(detail)) {
                    if (detail.contains(address)) {
                        address = detail;
                    } else if (!address.contains(detail)) {
                        address += detail;
                    }
                }
                addressText.setText(address);

                // The check icon follows selectedIndex, so a selection change needs both the old
                // and the new row rebound.
                if (selectedIndex == helper.getAdapterPosition()) {
                    checkBox.setImageResource(R.drawable.rb_single_choice_on);
                } else {
                    checkBox.setImageResource(R.drawable.rb_single_choice_off);
                }
            }
        };
        // Load-more asks for currentPage, which the search callback advances only on success.
        adapter.setOnLoadMoreListener(() -> searchPois(currentPage), recyclerView);
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            int oldIndex = selectedIndex;
            // Tapping the row that is already selected does nothing.
            if (oldIndex == position) {
                return;
            }
            selectedIndex = position;
            adapter.notifyItemChanged(oldIndex);
            adapter.notifyItemChanged(position);
            PoiItem poiItem = adapter.getItem(position);
            LatLonPoint latLonPoint = poiItem.getLatLonPoint();
            // currentLatLng now points at the tapped POI, so any later load-more page is searched
            // around it rather than around the location fix.
            currentLatLng = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 17));
            // The marker is created on first use and moved after that, so the map carries at most
            // one pick marker.
            if (marker == null) {
                BitmapDescriptor descriptor = BitmapDescriptorFactory
                        .fromResource(R.drawable.icon_openmap_mark);
                marker = aMap.addMarker(new MarkerOptions()
                        .position(currentLatLng)
                        .icon(descriptor));
            } else {
                marker.setPosition(currentLatLng);
            }
        });
        recyclerView.setAdapter(adapter);
        refreshLayout = findCachedView(R.id.refreshLayout);
        // Restarts the one-shot location request; onLocationChanged stops the spinner, and a
        // successful fix reloads the list from page 0.
        refreshLayout.setOnRefreshListener(() -> {
            //定位
            locationClient.startLocation();
        });
    }

    @Override
    public void onClick(View view) {
        // Drops taps that the filter treats as a repeated call on the same view.
        if (RepeatCallFilter.isRepeatedCall(view)) return;
        int id = view.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.tv_top_commit) {
            List<PoiItem> resultList = adapter.getData();
            // Commit needs a row at selectedIndex; with no results the user gets a toast and the
            // screen stays open.
            if (resultList.isEmpty() || selectedIndex >= resultList.size()) {
                ToastUtils.showToast(context.getString(R.string.not_selected_address));
            } else {
                PoiItem selectedItem = resultList.get(selectedIndex);
                String province = selectedItem.getProvinceName();
                String city = selectedItem.getCityName();
                String district = selectedItem.getAdName();
                // Uses the same merge as the row text, so the returned address matches what the
                // selected row showed.
                String address = province + city + district;
                String detail = selectedItem.getSnippet();
                if (!TextUtils.isEmpty(detail)) {
                    if (detail.contains(address)) {
                        address = detail;
                    } else if (!address.contains(detail)) {
                        address += detail;
                    }
                }
                LatLonPoint latLonPoint = selectedItem.getLatLonPoint();
                LatLng latLng = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
                Intent intent = new Intent();
                intent.putExtra("address", address);
                // The coordinates go back as a Parcelable LatLng.
                intent.putExtra("latLng", latLng);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_pick);

        // initViews runs before locationClient exists; the refresh listener reads it only when a
        // refresh fires, after onCreate has assigned it.
        initViews();


        mapView = findCachedView(R.id.mapView);
        // MapView must receive the activity's onCreate before getMap is used; the other lifecycle
        // overrides forward the rest.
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
        // Once-location mode gives a single fix per startLocation call, both for the start below
        // and for each pull-to-refresh.
        locationClientOption.setOnceLocation(true);
        locationClientOption.setOnceLocationLatest(true);//配合setOnceLocation(true)使用
        locationClient.setLocationOption(locationClientOption);
        // 定位蓝点样式
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);//定位模式，只定位一次
        aMap.setMyLocationStyle(myLocationStyle);//myLocationStyle放进来
        locationClient.setLocationListener(this);
        // The optional "latLng" extra only positions the camera; it does not set currentLatLng, so
        // the list stays empty until the first fix arrives.
        LatLng latLng = getIntent().getParcelableExtra("latLng");
        if (latLng != null) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        }
        locationClient.startLocation();
    }

    @Override
    protected void onDestroy() {
        // The client is stopped, unhooked from this listener and destroyed before the map is torn
        // down.
        locationClient.stopLocation();//停止定位
        locationClient.unRegisterLocationListener(this);
        locationClient.onDestroy();
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // The refresh spinner is cleared for every outcome, including errors.
        refreshLayout.setRefreshing(false);
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                String address = aMapLocation.getProvince() + aMapLocation.getCity() + aMapLocation.getDistrict();
                String detail = aMapLocation.getAddress();
                // When the fix has no full address, the street and street number are appended to
                // the region prefix. Otherwise the full address is merged with the prefix the same
                // way as POI snippets.
                if (TextUtils.isEmpty(detail)) {
                    if (!TextUtils.isEmpty(aMapLocation.getStreet())) {
                        address += aMapLocation.getStreet();
                    }
                    if (!TextUtils.isEmpty(aMapLocation.getStreetNum())) {
                        address += aMapLocation.getStreetNum();
                    }
                } else {
                    if (detail.contains(address)) {
                        address = detail;
                    } else if (!address.contains(detail)) {
                        address += detail;
                    }
                }
                // The fix is wrapped as a PoiItem, with the building id, the POI name as title and
                // the merged address as snippet. Setting province, city and district lets the row
                // and commit merges build a prefix that the snippet usually already contains, so
                // the snippet is shown as is.
                locationPoi = new PoiItem(aMapLocation.getBuildingId(), new LatLonPoint(currentLatLng.latitude, currentLatLng.longitude),
                        aMapLocation.getPoiName(), address);
                locationPoi.setProvinceName(aMapLocation.getProvince());
                locationPoi.setCityName(aMapLocation.getCity());
                locationPoi.setAdName(aMapLocation.getDistrict());
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 17));
                if (marker == null) {
                    BitmapDescriptor descriptor = BitmapDescriptorFactory
                            .fromResource(R.drawable.icon_openmap_mark);
                    marker = aMap.addMarker(new MarkerOptions()
                            .position(currentLatLng)
                            .icon(descriptor));
                } else {
                    marker.setPosition(currentLatLng);
                }
                // Every new fix reloads from page 0, which resets the selection and puts this
                // location first.
                searchPois(0);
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
                // Any other error code is shown together with the library's error text.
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

    private void searchPois(int page) {
        // Nothing is searched until there is a centre point, so load-more before the first fix
        // does nothing.
        if (currentLatLng == null) {
            return;
        }
        // An empty keyword with a list of category codes, so results are chosen by category and
        // position only.
        PoiSearch.Query query = new PoiSearch.Query("",
                "120000|190400|190500|190600|190700" +
                        "|050000|060000|070000|080000|090000|100000|110000|130000|140000|150000|160000|170000");
        LatLonPoint latLonPoint = new LatLonPoint(currentLatLng.latitude, currentLatLng.longitude);
        query.setLocation(latLonPoint);
        query.setPageNum(page);
        query.setDistanceSort(true);//设置按距离排序
        PoiSearch poiSearch = new PoiSearch(this, query);
        // Results are limited to a 100-metre circle around the centre point.
        poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, 100));//设置近似查询位置
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {
                // Status 1000 is treated as success; any other status shows the code and marks the
                // load-more as failed.
                if (i == 1000) {
                    ArrayList<PoiItem> pois = poiResult.getPois();
                    // A missing result list is handled as an empty page.
                    if (pois == null) {
                        pois = new ArrayList<>();
                    }
                    // Page 0 replaces the whole list and scrolls to the top; locationPoi is
                    // consumed here so it is added only once.
                    if (page == 0) {
                        selectedIndex = 0;
                        if (locationPoi != null) {
                            pois.add(0, locationPoi);
                            locationPoi = null;
                        }
                        adapter.replaceData(pois);
                        recyclerView.smoothScrollToPosition(0);
                    } else {
                        // The old last row is rebound after appending because it was drawn with
                        // the bottom card piece and now needs the middle piece. With 20 rows, row
                        // 19 is redrawn.
                        int position = adapter.getData().size() - 1;
                        adapter.addData(pois);
                        adapter.notifyItemChanged(position);
                    }
                    // An empty page ends load-more; otherwise the adapter may ask for the next
                    // page.
                    if (pois.isEmpty()) {
                        adapter.loadMoreEnd();
                    } else {
                        adapter.loadMoreComplete();
                    }
                    // The page counter advances after every successful response, including an
                    // empty one.
                    currentPage = page + 1;
                } else {
                    ToastUtils.showToast(context.getString(R.string.location_fail_error_code) + i);
                    adapter.loadMoreFail();
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        });
        // The search runs asynchronously and reports through the listener above.
        poiSearch.searchPOIAsyn();
    }
}
