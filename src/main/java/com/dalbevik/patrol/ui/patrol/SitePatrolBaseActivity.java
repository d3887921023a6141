package com.dalbevik.patrol.ui.patrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.AddressFormatter;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.test.R;

import app.res.adapter.listener.OnInspectionActionListener;

/**
 * A patrol screen for one site log that a subclass chooses (its way of patrolling and its title).
 * It shows the log's inspection items on SitePatrolActivity's layout and locates the patrol; the
 * patrol itself is carried out by SitePatrolActivity (request code 3), whose submitted log is
 * passed back to this screen's caller.
 */
public abstract class SitePatrolBaseActivity extends BaseActivity implements View.OnClickListener, OnInspectionActionListener, AMapLocationListener {

    protected SiteLogInfo siteLogInfo;
    protected TextView topTitle;
    protected SitePatrolAdapter logAdapter;
    private ProgressBar progressBar;
    private TextView addressText;
    private AMapLocationClient locationClient;

    /** The log's way when its caller left it unset (SiteLogInfo.way). */
    protected abstract int getPatrolWay();

    /** Shows siteLogInfo (title, items), or what the screen offers when there is none. */
    protected abstract void updateViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_patrol);
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        findCachedView(R.id.tv_top_commit).setOnClickListener(this);
        findCachedView(R.id.tv_location).setOnClickListener(this);
        topTitle = findCachedView(R.id.tv_top_title);
        progressBar = findCachedView(R.id.progressBar);
        addressText = findCachedView(R.id.tv_address);
        ExpandableListView expandableList = findCachedView(R.id.elv);
        logAdapter = new SitePatrolAdapter(context, expandableList, this);
        expandableList.setAdapter(logAdapter);
        locationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setOnceLocation(true);
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(this);
        siteLogInfo = (SiteLogInfo) getIntent().getSerializableExtra("info");
        if (siteLogInfo != null && siteLogInfo.way == 0) {
            siteLogInfo.way = getPatrolWay();
        }
        updateViews();
    }

    @Override
    protected void onDestroy() {
        locationClient.stopLocation();
        locationClient.unRegisterLocationListener(this);
        locationClient.onDestroy();
        super.onDestroy();
    }

    /**
     * Patrols the given log: shown here, then carried out by SitePatrolActivity with the fix this
     * screen has (no task asks for a location, so SitePatrolActivity does not insist on one).
     */
    protected void startSitePatrol(SiteLogInfo info) {
        siteLogInfo = info;
        updateViews();
        Intent intent = new Intent(context, SitePatrolActivity.class);
        intent.putExtra("info", info);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The submitted (or cached offline) log goes back to the caller; a cancelled patrol stays here.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (RepeatCallFilter.isRepeatedCall(view)) return;
        int id = view.getId();
        if (id == R.id.iv_top_back) {
            onBackPressed();
        } else if (id == R.id.tv_location) {
            progressBar.setVisibility(View.VISIBLE);
            locationClient.startLocation();
        } else if (id == R.id.tv_top_commit && siteLogInfo != null) {
            startSitePatrol(siteLogInfo);
        }
    }

    @Override
    public void onInspectionAction(int groupPosition, int childPosition, int at) {
        if (siteLogInfo != null) {
            startSitePatrol(siteLogInfo);
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        progressBar.setVisibility(View.GONE);
        if (location == null || location.getErrorCode() != 0) {
            ToastUtils.showToast(context.getString(R.string.position_fail));
            return;
        }
        addressText.setText(AddressFormatter.buildAddress(location));
        if (siteLogInfo != null) {
            siteLogInfo.patrol_latitude = location.getLatitude();
            siteLogInfo.patrol_longitude = location.getLongitude();
            siteLogInfo.patrol_address = addressText.getText().toString();
        }
    }
}
