/*
 * Shows an organisation's patrol options and lets the user change them one tap at a time. onCreate
 * reads the organisation id from the intent and fills every row from the values cached in
 * PatrolSettings. onClick then either flips a switch or opens a picker or input dialog. Each
 * change is first sent to the server through updateOrgSetting. Only when onNext arrives are the
 * row and the local cache updated, so a failed request leaves both as they were. Every request and
 * cache lookup is keyed by the single orgId field.
 */
package com.dalbevik.patrol.ui.org;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import photo.picker.http.ErrorToastSubscriber;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.CoordUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.settings.PatrolSettings;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

// 组织设置页面
public class OrgSettingActivity extends BaseActivity implements View.OnClickListener {


    private CheckedTextView patrolSceneCheck;
    private CheckedTextView pickAlbumCheck;
    private CheckedTextView locationCheck;
    private CheckedTextView shareDataCheck;
    private CheckedTextView problemCloseCheck;
    private CheckedTextView patrolDefaultCheck;
    private TextView locationRadiusText;
    private TextView patrolIntervalText;
    private TextView rssiText;
    /**
     * Set once in onCreate from the "user_org_id" extra. The field's own initial value is the
     * fallback, so it stays 0 when the extra is absent.
     */
    private long orgId;

    /**
     * Binds the header and every setting row. The row fields are null until this runs, so onCreate
     * must call it before setting any checked state or text.
     */
    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(this::onBackClick);
        TextView title = findView(R.id.tv_top_title);
        title.setText(activity.getString(R.string.set_progect));

        patrolSceneCheck = findView(R.id.tv_patrol_scene);
        patrolSceneCheck.setOnClickListener(this);

        pickAlbumCheck = findView(R.id.tv_pick_album);
        pickAlbumCheck.setOnClickListener(this);

        locationCheck = findView(R.id.tv_location);
        locationCheck.setOnClickListener(this);

        shareDataCheck = findView(R.id.tv_share_data);
        shareDataCheck.setOnClickListener(this);

        problemCloseCheck = findView(R.id.tv_problem_close);
        problemCloseCheck.setOnClickListener(this);

        patrolDefaultCheck = findView(R.id.tv_patrol_default);
        patrolDefaultCheck.setOnClickListener(this);

        locationRadiusText = findView(R.id.tv_location_radius);
        locationRadiusText.setOnClickListener(this);

        patrolIntervalText = findView(R.id.tv_patrol_interval);
        patrolIntervalText.setOnClickListener(this);

        rssiText = findView(R.id.tv_rssi);
        rssiText.setOnClickListener(this);
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Dispatches by the tapped view. The six switch rows share one pattern: the new value is the
     * opposite of the current check state, sent as "0" or "1", and the box changes only after the
     * server accepts it.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_patrol_scene) {
            // Computed before the request and captured by the observer. For example, a checked box
            // sends "0" and onNext unchecks it; if the request fails, the box keeps showing the
            // old state.
            String newState = patrolSceneCheck.isChecked() ? "0" : "1";
            PatrolApiClient.getInstance().updateOrgSetting(orgId, "patrol_scene", newState)
                    .compose(progressTransformer())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>() {
                        @Override
                        public void onNext(HttpResult<String> result) {
                            patrolSceneCheck.setChecked("1".equals(newState));
                            // This option is cached through the generic string key rather than a
                            // typed setter, so the stored value is the same "0"/"1" string that
                            // was sent.
                            PatrolSettings.putSetting(orgId, "patrol_scene", newState);
                        }
                    });

        } else if (view.getId() == R.id.tv_pick_album) {
            String newState = pickAlbumCheck.isChecked() ? "0" : "1";
            PatrolApiClient.getInstance().updateOrgSetting(orgId, "patrol_select_from_album", newState)
                    .compose(progressTransformer())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>() {
                        @Override
                        public void onNext(HttpResult<String> result) {
                            pickAlbumCheck.setChecked("1".equals(newState));
                            // Reads the box back after setChecked, so the cached boolean always
                            // matches what is displayed.
                            PatrolSettings.setSelectFromAlbum(orgId, pickAlbumCheck.isChecked());
                        }
                    });
        } else if (view.getId() == R.id.tv_location) {
            String newState = locationCheck.isChecked() ? "0" : "1";
            PatrolApiClient.getInstance().updateOrgSetting(orgId, "patrol_position", newState)
                    .compose(progressTransformer())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>() {
                        @Override
                        public void onNext(HttpResult<String> result) {
                            locationCheck.setChecked("1".equals(newState));
                            PatrolSettings.setPatrolPosition(orgId, locationCheck.isChecked());
                        }
                    });

        } else if (view.getId() == R.id.tv_share_data) {
            String newState = shareDataCheck.isChecked() ? "0" : "1";
            PatrolApiClient.getInstance().updateOrgSetting(orgId, "public_data", newState)
                    .compose(progressTransformer())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>() {
                        @Override
                        public void onNext(HttpResult<String> result) {
                            shareDataCheck.setChecked("1".equals(newState));
                            PatrolSettings.setPublicData(orgId, shareDataCheck.isChecked());
                        }
                    });

        } else if (view.getId() == R.id.tv_problem_close) {
            String newState = problemCloseCheck.isChecked() ? "0" : "1";
            PatrolApiClient.getInstance().updateOrgSetting(orgId, "problem_close_by_administrator", newState)
                    .compose(progressTransformer())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>() {
                        @Override
                        public void onNext(HttpResult<String> result) {
                            problemCloseCheck.setChecked("1".equals(newState));
                            PatrolSettings.setProblemCloseByAdmin(orgId, problemCloseCheck.isChecked());
                        }
                    });
        } else if (view.getId() == R.id.tv_patrol_default) {
            String newState = patrolDefaultCheck.isChecked() ? "0" : "1";
            PatrolApiClient.getInstance().updateOrgSetting(orgId, "patrol_default", newState)
                    .compose(progressTransformer())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>() {
                        @Override
                        public void onNext(HttpResult<String> result) {
                            patrolDefaultCheck.setChecked("1".equals(newState));
                            PatrolSettings.setPatrolDefault(orgId, patrolDefaultCheck.isChecked());
                        }
                    });
        } else if (view.getId() == R.id.tv_location_radius) {
            // Fixed radius choices in metres, kept as strings so they can be sent as they are and
            // compared with the cached value's text form.
            ArrayList<String> radiusList = new ArrayList<>();
            radiusList.add("50");
            radiusList.add("100");
            radiusList.add("500");
            radiusList.add("1000");
            radiusList.add("1500");
            // The cached tolerance is turned into text for the membership test. A value outside
            // the list, e.g. 200, gives "200", which is not found, so "100" (index 1) is
            // preselected instead.
            String currentRadiusString = "" + PatrolSettings.getPositionTolerance(orgId);
            if (!radiusList.contains(currentRadiusString)) {
                currentRadiusString = radiusList.get(1);
            }
            MultiChoiceDialog<String> radiusDialog = new MultiChoiceDialog<>(activity);
            radiusDialog.singleChoice()
                    .setTitleText("请设置一个范围")
                    .setItems(radiusList)
                    .setSelectedItems(new String[]{currentRadiusString})
                    .setItemFormatter(radiusString -> radiusString + "米")
                    .setItemSelectListener((dialog, which) -> onLocationRadiusChosen(dialog, which))
                    .show();
        } else if (view == patrolIntervalText) {
            CustomDialog customDialog = new CustomDialog(activity);
            // Prefilled with the cached interval so the user edits the current value; validation
            // happens only on confirm.
            customDialog.setInputText("" + PatrolSettings.getPatrolInterval(orgId));
            customDialog.setTitle("请设置两次巡检的最小时间间隔，单位：分钟");
            customDialog.setOnConfirmListener(() -> onIntervalInputConfirmed(customDialog));
            customDialog.show();

        } else if (view == rssiText) {
            // Each value maps to a distance label in the formatter below: -80 to about 5 m, -60 to
            // about 1 m, -30 to about 10 cm.
            ArrayList<Integer> rssiList = new ArrayList<>();
            rssiList.add(-80);
            rssiList.add(-60);
            rssiList.add(-30);
            int currentRssi = PatrolSettings.getBluetoothRssi(orgId);
            // A cached value not in the list, e.g. -70, falls back to -30 (index 2) as the
            // preselected item.
            if (!rssiList.contains(currentRssi)) {
                currentRssi = rssiList.get(2);
            }
            MultiChoiceDialog<Integer> rssiDialog = new MultiChoiceDialog<>(activity);
            rssiDialog.singleChoice()
                    .setTitleText("请设置一个范围")
                    .setItems(rssiList)
                    .setSelectedItems(new Integer[]{currentRssi})
                    .setItemFormatter(rssi -> {
                        // Anything other than -80 or -60 gets the closest label. onRssiChosen and
                        // onCreate repeat this same three-way mapping, so all three places must
                        // change together.
                        if (rssi == -80) {
                            return "附近（大约5米）";
                        } else if (rssi == -60) {
                            return "靠近（大约1米）";
                        } else {
                            return "贴近（大约10厘米）";
                        }
                    })
                    .setItemSelectListener((dialog, which) -> onRssiChosen(dialog, which))
                    .show();
        }
    }

    /**
     * Sends the chosen radius string unchanged. On success it shows the string with the unit and
     * caches it parsed as an int. Returns true right after subscribing, so the return value never
     * waits for the server.
     */
    private boolean onLocationRadiusChosen(MultiChoiceDialog<String> dialog, int which) {
        String radiusString = dialog.getItem(which);
        PatrolApiClient.getInstance().updateOrgSetting(orgId, "patrol_position_tolerance", radiusString)
                .compose(progressTransformer())
                .subscribe(new ErrorToastSubscriber<HttpResult<String>>() {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        locationRadiusText.setText(radiusString + "米");
                        // Cached as a number, e.g. "500" becomes 500, which getPositionTolerance
                        // later gives back for the list lookup in onClick.
                        PatrolSettings.setPositionTolerance(orgId, CoordUtils.parseInt(radiusString));
                    }
                });
        return true;
    }

    /**
     * Validates the typed interval, sends it and returns true. If the text is rejected, it shows a
     * toast and returns false without making any request.
     */
    private boolean onIntervalInputConfirmed(CustomDialog customDialog) {
        String intervalString = customDialog.getInputText();
        // isDigitsOnly rejects signs and decimal points, so "-5" and "1.5" land in the else
        // branch. "1500" passes here, parses to 1500, exceeds 1440 below and is refused.
        if (!TextUtils.isEmpty(intervalString) && TextUtils.isDigitsOnly(intervalString)) {
            int newInterval = CoordUtils.parseInt(intervalString);
            if (newInterval < 0 || newInterval > 1440) {
                ToastUtils.show("请输入一个范围为0-1440的整数");
                return false;
            }

            // The parsed number, not the typed text, is what gets sent and later cached and
            // displayed.
            PatrolApiClient.getInstance().updateOrgSetting(orgId, "patrol_interval", "" + newInterval)
                    .compose(progressTransformer())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>() {
                        @Override
                        public void onNext(HttpResult<String> result) {
                            patrolIntervalText.setText(newInterval + "分钟");
                            // Cached as a string through the generic key, unlike the radius, which
                            // uses a typed int setter.
                            PatrolSettings.putSetting(orgId, "patrol_interval", "" + newInterval);
                        }
                    });
        } else {
            ToastUtils.show("请输入一个范围为0-1440的整数");
            return false;
        }

        return true;
    }

    /**
     * Same flow as the radius picker: the chosen integer is sent as text. On success it is cached
     * before the label is updated with the shared three-way mapping.
     */
    private boolean onRssiChosen(MultiChoiceDialog<Integer> dialog, int which) {
        int rssi = dialog.getItem(which);
        PatrolApiClient.getInstance().updateOrgSetting(orgId, "patrol_bluetooth_rssi", String.valueOf(rssi))
                .compose(progressTransformer())
                .subscribe(new ErrorToastSubscriber<HttpResult<String>>() {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        PatrolSettings.setBluetoothRssi(orgId, rssi);
                        if (rssi == -80) {
                            rssiText.setText("附近（大约5米）");
                        } else if (rssi == -60) {
                            rssiText.setText("靠近（大约1米）");
                        } else {
                            rssiText.setText("贴近（大约10厘米）");
                        }
                    }
                });
        return true;
    }


    /**
     * The order is layout, then id, then views, then values, and each step needs the one before
     * it. Every value shown here comes from the local cache, not from the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_setting);
        orgId = getIntent().getLongExtra("user_org_id", orgId);
        initViews();
        patrolSceneCheck.setChecked(PatrolSettings.isPatrolScene(orgId));
        pickAlbumCheck.setChecked(PatrolSettings.isSelectFromAlbum(orgId));
        locationCheck.setChecked(PatrolSettings.isPatrolPosition(orgId));
        shareDataCheck.setChecked(PatrolSettings.isPublicData(orgId));
        problemCloseCheck.setChecked(PatrolSettings.isProblemCloseByAdmin(orgId));
        patrolDefaultCheck.setChecked(PatrolSettings.isPatrolDefault(orgId));
        locationRadiusText.setText(PatrolSettings.getPositionTolerance(orgId) + "米");
        patrolIntervalText.setText(PatrolSettings.getPatrolInterval(orgId) + "分钟");

        // 蓝牙信号强度设置仅在支持时显示
        if (PatrolSettings.supportsBluetooth()) {
            int rssi = PatrolSettings.getBluetoothRssi(orgId);
            if (rssi == -80) {
                rssiText.setText("附近（大约5米）");
            } else if (rssi == -60) {
                rssiText.setText("靠近（大约1米）");
            } else {
                rssiText.setText("贴近（大约10厘米）");
            }
        } else {
            // Hiding the whole row also removes the rssiText tap target, so the RSSI picker cannot
            // be opened on such devices.
            findView(R.id.layout_bluetooth_rssi).setVisibility(View.GONE);
        }
    }

}
