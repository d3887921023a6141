/*
 * Edits an existing device passed in as the "info" extra. onCreate fills the form from it, and the
 * form fields plus longitude, latitude and inChargeMembers then hold the edit in progress.
 * Scanning a serial and picking an address first pass through DeviceEditPermissions, which calls
 * back startQrScan or openLocationPicker. The scanner, location picker and member picker report
 * back through onActivityResult, which updates those fields. Saving validates the text fields,
 * posts them with the member ids, and on success copies them into the DeviceInfo and returns it as
 * "info" with RESULT_OK.
 */
package com.dalbevik.patrol.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.zxing.ScanLauncher;
import com.dalbevik.patrol.model.entity.DeviceInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.SiteLocationActivity;
import com.dalbevik.patrol.ui.user.MemberPickActivity;

import permissions.dispatcher.PermissionRequest;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

import org.json.JSONArray;

// 编辑设备信息页
public class DeviceEditActivity extends BaseActivity implements View.OnClickListener {

    private DeviceInfo deviceInfo;
    private TextView typeText;      // 设备类型
    private EditText nameInput;     // 设备名称
    private TextView serialText;    // 设备编号
    private TextView addressText;   // 设备地址
    private EditText addressRemarkInput;    // 设备位置描述
    private TextView memberText;    // 负责人员

    /**
     * Kept separately from addressText because the address label and the coordinates arrive
     * together from the location picker and are both sent on save.
     */
    private double longitude;
    private double latitude;
    /**
     * Starts as an empty list so a device without members still renders an empty label and sends
     * an empty id array.
     */
    private ArrayList<MemberInfo> inChargeMembers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add);

        // A missing "info" extra leaves deviceInfo null, and the first field access below would
        // then throw.
        deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("info");

        initViews();

        // 初始化数据
        if (deviceInfo.alarm_category == null) {
            typeText.setText(context.getString(R.string.unknown_equip_type));
        } else {
            typeText.setText(deviceInfo.alarm_category.name);
        }

        nameInput.setText(deviceInfo.name);
        // Puts the cursor at the end of the prefilled name.
        nameInput.setSelection(nameInput.length());

        serialText.setText(deviceInfo.serial_number);
        addressText.setText(deviceInfo.address);
        longitude = deviceInfo.longitude;
        latitude = deviceInfo.latitude;
        addressRemarkInput.setText(deviceInfo.address_remark);

        // The local shadows the field; a null list from the device keeps the field's empty
        // default.
        ArrayList<MemberInfo> inChargeMembers = deviceInfo.in_charge_members;
        if (inChargeMembers != null) {
            this.inChargeMembers = inChargeMembers;
        }
        // Names are joined one per line; for members A, B and C the label reads "A\nB\nC".
        if (this.inChargeMembers.isEmpty()) {
            memberText.setText("");
        } else {
            for (int i = 0; i < this.inChargeMembers.size(); i++) {
                MemberInfo info = this.inChargeMembers.get(i);
                if (i == 0) {
                    memberText.setText(info.name);
                } else {
                    memberText.append("\n" + info.name);
                }
            }
        }
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.edit_equip_info));
        findCachedView(R.id.tv_top_commit).setOnClickListener(this);

        findCachedView(R.id.layout_type).setOnClickListener(this);
        typeText = findCachedView(R.id.tv_type);
        nameInput = findCachedView(R.id.et_name);

        serialText = findCachedView(R.id.tv_qrcode_serial);
        findCachedView(R.id.iv_qrcode_serial_scan).setOnClickListener(this);

        addressText = findCachedView(R.id.tv_address);
        findCachedView(R.id.layout_address).setOnClickListener(this);

        addressRemarkInput = findCachedView(R.id.et_address_remark);

        findCachedView(R.id.layout_member).setOnClickListener(this);
        memberText = findCachedView(R.id.tv_member);
    }

    @Override
    public void onClick(View v) {
        // Repeated taps on the same view are dropped before any branch runs.
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.layout_type) {
            // 不支持更改设备类型
            ToastUtils.showToast(context.getString(R.string.cannot_change_equip_type));

        } else if (id == R.id.iv_qrcode_serial_scan) {
            // 扫描二维码获取设备编号
            DeviceEditPermissions.requestCamera(this);

        } else if (id == R.id.layout_address) {
            // 选择地址
            DeviceEditPermissions.requestLocation(this);
        } else if (id == R.id.layout_member) {
            // 选择负责人员
            Intent intent = new Intent(context, MemberPickActivity.class);
            // The current selection goes to the picker as "infos" and returns under the same key
            // with activity-result code 3.
            intent.putExtra("infos", inChargeMembers);
            startActivityForResult(intent, 3);

        } else if (id == R.id.tv_top_commit) {
            // 保存
            SafeJsonObject params = SafeJsonObject.create();
            // The device id is sent as alarm_id so the server knows which device to update.
            params.putNumber("alarm_id", deviceInfo.id);

            // Checks run in the order name, serial, address, address remark; the first empty one
            // shows its hint toast and returns before anything is sent.
            final String name = nameInput.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showToast(context.getString(R.string.hint_equip_name));
                return;
            }
            params.putObject("name", name);

            final String serial = serialText.getText().toString().trim();
            if (TextUtils.isEmpty(serial)) {
                ToastUtils.showToast(context.getString(R.string.hint_equip_code));
                return;
            }
            params.putObject("serial_number", serial);

            final String address = addressText.getText().toString().trim();
            if (TextUtils.isEmpty(address)) {
                ToastUtils.showToast(context.getString(R.string.hint_equip_locate));
                return;
            }
            params.putObject("address", address);
            params.putDouble("longitude", longitude);
            params.putDouble("latitude", latitude);

            final String addressRemark = addressRemarkInput.getText().toString().trim();
            if (TextUtils.isEmpty(addressRemark)) {
                ToastUtils.showToast(context.getString(R.string.toast_equip_location_detail));
                return;
            }
            params.putObject("address_remark", addressRemark);

            // Only member ids are sent; an empty selection produces an empty JSON array.
            JSONArray ids = new JSONArray();
            for (MemberInfo member : inChargeMembers) {
                ids.put(member.id);
            }
            params.putObject("in_charge_member_ids", ids);

            loadingDialog.showWithTitle(context.getString(R.string.submitting));
            PatrolApiClient.getInstance().getDevices(params)
                    .compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<DeviceInfo>>(loadingDialog) {
                        @Override
                        public void onNext(HttpResult<DeviceInfo> result) {
                            ToastUtils.showToast(context.getString(R.string.modify_success));
                            deviceInfo.name = name;
                            deviceInfo.serial_number = serial;
                            deviceInfo.address = address;
                            deviceInfo.longitude = longitude;
                            deviceInfo.latitude = latitude;
                            deviceInfo.address_remark = addressRemark;
                            deviceInfo.in_charge_members = inChargeMembers;

                            Intent intent = new Intent();
                            intent.putExtra("info", deviceInfo);
                            setResult(RESULT_OK, intent);

                            finish();
                        }
                    });
        }
    }

    /**
     * Called by DeviceEditPermissions once the camera permission is held.
     */
    void startQrScan() {
        ScanLauncher.getInstance().startScanFromActivity(this, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions
            , @NonNull int[] grantResults) {
        // Permission request codes 2 and 3 reach this method, not onActivityResult, so they are
        // separate from the activity-result codes 2 and 3 below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DeviceEditPermissions.onPermissionResult(this, requestCode, grantResults);
    }

    /**
     * The PermissionRequest's proceed and cancel decide what follows the dialog.
     */
    void showCameraRationale(@NonNull PermissionRequest request) {
        PermissionDialogs.showPermissionRequestDialog(context
                , context.getString(R.string.camera), request);
    }

    void showLocationRationale(@NonNull PermissionRequest request) {
        PermissionDialogs.showPermissionRequestDialog(context
                , context.getString(R.string.position), request);
    }

    /**
     * Shows the same disabled dialog as showLocationPermissionPermanentlyDenied, so the user sees
     * no difference between the two denial paths.
     */
    void showLocationPermissionDenied() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    void showCameraPermissionPermanentlyDenied() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    void showLocationPermissionPermanentlyDenied() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    void showCameraPermissionDenied() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without a result Intent changes nothing.
        if (data == null) return;

        // 1818 is the activity-result code the scan result is matched on; an empty scan keeps the
        // old serial and toasts a failure.
        if (requestCode == 1818) {
            // 扫一扫页面返回
            String serial = data.getStringExtra("SCAN_RESULT");
            if (TextUtils.isEmpty(serial)) {
                ToastUtils.showToast(context.getString(R.string.scan_failed));
            } else {
                serialText.setText(serial);
            }
        } else if (requestCode == 2) {
            // 设备地址信息
            addressText.setText(data.getStringExtra("address"));
            // The current coordinates are the defaults, so a result without coordinates keeps the
            // previous ones while the address label is still replaced.
            longitude = data.getDoubleExtra("longitude", longitude);
            latitude = data.getDoubleExtra("latitude", latitude);

        } else if (requestCode == 3) {
            // 选择中的负责人员
            inChargeMembers = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
            // A null selection becomes an empty list so rendering and saving both see an empty
            // list.
            if (inChargeMembers == null) {
                inChargeMembers = new ArrayList<>();
            }
            if (inChargeMembers.isEmpty()) {
                memberText.setText("");
            } else {
                for (int i = 0; i < inChargeMembers.size(); i++) {
                    MemberInfo memberInfo = inChargeMembers.get(i);
                    if (i == 0) {
                        memberText.setText(memberInfo.name);
                    } else {
                        memberText.append("\n" + memberInfo.name);
                    }
                }
            }

        }
    }

    void openLocationPicker() {
        Intent intent = new Intent(context, SiteLocationActivity.class);
        // A coordinate of exactly 0 on either axis counts as no location, and the picker then
        // opens without a starting point or address.
        if (latitude != 0 && longitude != 0) {
            LatLng latLng = new LatLng(latitude, longitude);
            intent.putExtra("latLng", latLng);
            intent.putExtra("address", addressText.getText().toString().trim());
        }
        startActivityForResult(intent, 2);
    }
}
