/*
 * Form for registering a device: the user picks a type, types a name, scans a serial, picks a
 * location, adds a location remark and chooses members in charge. The type list is fetched from
 * the server the first time the picker opens. The serial, location and members come back through
 * onActivityResult under request codes 1818, 2 and 3. Camera and location requests go through
 * DeviceAddPermissions, which is given this activity and the permission results. On commit the
 * fields are validated in order and posted as JSON. The device returned by the server is filled in
 * with the submitted values and handed back with RESULT_OK.
 */
package com.dalbevik.patrol.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.zxing.ScanLauncher;
import com.dalbevik.patrol.model.entity.DeviceInfo;
import com.dalbevik.patrol.model.entity.DeviceTypeInfo;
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

public class DeviceAddActivity extends BaseActivity implements View.OnClickListener {
    private TextView typeText;
    private EditText nameEdit;
    private TextView serialText;
    private TextView addressText;
    private EditText addressRemarkEdit;
    private TextView memberText;

    /**
     * Both stay 0 until a location result arrives, and openSiteLocation takes 0 to mean no
     * location has been picked yet.
     */
    private double longitude;
    private double latitude;

    /**
     * Starts empty and is replaced by the server list; an empty list makes showTypePicker fetch
     * again.
     */
    private ArrayList<DeviceTypeInfo> typeList = new ArrayList<>();
    private DeviceTypeInfo selectedType;
    private ArrayList<MemberInfo> selectedMembers = new ArrayList<>();

    /**
     * The title bar's back and commit buttons and the type, address and member rows all route
     * clicks to onClick, and the serial scan icon does too.
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        ((TextView) findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.add_equipment));
        findCachedView(R.id.tv_top_commit).setOnClickListener(this);

        findCachedView(R.id.layout_type).setOnClickListener(this);
        typeText = (TextView) findCachedView(R.id.tv_type);
        nameEdit = (EditText) findCachedView(R.id.et_name);
        serialText = (TextView) findCachedView(R.id.tv_qrcode_serial);
        findCachedView(R.id.iv_qrcode_serial_scan).setOnClickListener(this);
        addressText = (TextView) findCachedView(R.id.tv_address);
        findCachedView(R.id.layout_address).setOnClickListener(this);
        addressRemarkEdit = (EditText) findCachedView(R.id.et_address_remark);
        findCachedView(R.id.layout_member).setOnClickListener(this);
        memberText = (TextView) findCachedView(R.id.tv_member);
    }

    /**
     * Works in two passes: with no types it fetches them and, on a non-empty reply, calls itself
     * again, which then takes the dialog branch. An empty reply only shows a toast, so the next
     * click retries the fetch.
     */
    private void showTypePicker() {
        if (typeList.isEmpty()) {
            loadingDialog.showMessage(context.getString(R.string.getting_equip_type));
            PatrolApiClient.getInstance().getDeviceTypes().compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<DeviceTypeInfo>>>(loadingDialog) {
                        @Override
                        public void onNext(
                                HttpResult<ArrayList<DeviceTypeInfo>> result
                        ) {
                            typeList = result.data;
                            if (typeList.isEmpty()) {
                                ToastUtils.showToast(context.getString(R.string.unable_get_equip_type));
                            } else {
                                showTypePicker();
                            }
                        }
                    });
        } else {
            MultiChoiceDialog<DeviceTypeInfo> dialog = new MultiChoiceDialog<>(context);
            dialog.setSingleChoice();
            dialog.setItemTextProvider((MultiChoiceDialog.ChoiceTextConverter<DeviceTypeInfo>) item -> item.name);
            dialog.setOnConfirmListener((dialog1) -> {
                return true;
            });

            dialog.setTitleText(context.getString(R.string.type_selection));

            dialog.setItems(typeList);
            dialog.setOnItemClickListener((dialog1, position) -> {
                // Selecting an item is what stores the type; the confirm listener above does
                // nothing more.
                selectedType = dialog1.getItem(position);
                typeText.setText(selectedType.name);
                return true;
            });
            // Reopening the picker pre-selects the type chosen last time.
            if (selectedType != null) {
                dialog.setSelectedItems(new DeviceTypeInfo[]{selectedType});
            }
            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch reads extras, so results without an intent are ignored whatever the result
        // code.
        if (data == null) {
            return;
        }
        if (requestCode == 1818) {
            String result = data.getStringExtra("SCAN_RESULT");
            // An empty scan result leaves any earlier serial in place.
            if (TextUtils.isEmpty(result)) {
                ToastUtils.showToast(context.getString(R.string.scan_failed));
            } else {
                serialText.setText(result);
            }
        } else if (requestCode == 2) {
            addressText.setText(data.getStringExtra("address"));
            // A missing coordinate extra keeps the previous value, because the current field is
            // passed as the default.
            longitude = data.getDoubleExtra("longitude", longitude);
            latitude = data.getDoubleExtra("latitude", latitude);
        } else if (requestCode == 3) {
            selectedMembers = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
            // A missing list becomes empty, so the commit loop over selectedMembers always has a
            // list to walk.
            if (selectedMembers == null) selectedMembers = new ArrayList<>();

            if (selectedMembers.isEmpty()) {
                memberText.setText("");
            } else {
                MemberInfo info;
                // The first name replaces the old text and later ones are appended on new lines,
                // so members A and B show as "A\nB".
                for (int i = 0; i < selectedMembers.size(); i++) {
                    info = selectedMembers.get(i);
                    if (i == 0) {
                        memberText.setText(info.name);
                    } else {
                        memberText.append("\n" + info.name);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps on the same view are dropped before any handling.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.layout_type) {
            showTypePicker();
        } else if (id == R.id.iv_qrcode_serial_scan) {
            DeviceAddPermissions.requestCamera(this);
        } else if (id == R.id.layout_address) {
            DeviceAddPermissions.requestLocation(this);
        } else if (id == R.id.layout_member) {
            Intent intent = new Intent(context, MemberPickActivity.class);
            // The current selection is passed in so the picker opens with it, and the result comes
            // back under code 3.
            intent.putExtra("infos", selectedMembers);
            startActivityForResult(intent, 3);
        } else if (id == R.id.tv_top_commit) {
            SafeJsonObject obj = SafeJsonObject.create();

            // Fields are checked in the order type, name, serial, address, remark; the first empty
            // one shows a toast and returns before anything is sent. The serial and address are
            // TextViews filled only by scan and location results. Members are optional.
            if (selectedType == null) {
                ToastUtils.showToast(context.getString(R.string.toast_choose_equip_type));
                return;
            }
            obj.putLong("alarm_category_id", selectedType.id);
            String name = nameEdit.getText().toString()
                    .trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showToast(context.getString(R.string.hint_equip_name));
                return;
            }
            obj.putValue("name", name);
            String serial = serialText.getText().toString()
                    .trim();
            if (TextUtils.isEmpty(serial)) {
                ToastUtils.showToast(context.getString(R.string.hint_equip_code));
                return;
            }
            obj.putValue("serial_number", serial);
            String address = addressText.getText().toString()
                    .trim();
            if (TextUtils.isEmpty(address)) {
                ToastUtils.showToast(context.getString(R.string.toast_equip_location));
                return;
            }
            obj.putValue("address", address);
            // The coordinates are sent as they stand; they are 0 if no location result ever set
            // them.
            obj.putDouble("longitude", longitude);
            obj.putDouble("latitude", latitude);
            String addressRemark = addressRemarkEdit.getText().toString()
                    .trim();
            if (TextUtils.isEmpty(addressRemark)) {
                ToastUtils.showToast(context.getString(R.string.toast_equip_location_detail));
                return;
            }
            obj.putValue("address_remark", addressRemark);
            JSONArray memberIds = new JSONArray();
            // With no members this sends an empty JSON array rather than leaving the key out.
            for (MemberInfo info : selectedMembers) {
                memberIds.put(info.id);
            }
            obj.putValue("in_charge_member_ids", memberIds);

            loadingDialog.showMessage(context.getString(R.string.adding));
            PatrolApiClient.getInstance()
                    .addDevice(obj)
                    .compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<DeviceInfo>>(loadingDialog) {
                        @Override
                        public void onNext(
                                HttpResult<DeviceInfo> deviceInfo
                        ) {
                            ToastUtils.showToast(context.getString(R.string.add_success));
                            // The server's DeviceInfo is filled with the values just submitted, so
                            // the calling screen gets a full object without fetching it again.
                            DeviceInfo info = deviceInfo.data;
                            info.name = name;
                            info.alarm_category = selectedType;
                            info.serial_number = serial;
                            info.address = address;
                            info.longitude = longitude;
                            info.latitude = latitude;
                            info.address_remark = addressRemark;
                            info.in_charge_members = selectedMembers;
                            Intent data = new Intent();
                            data.putExtra("info", info);
                            // The caller reads the new device from the "info" extra.
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add);
        initViews();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission outcomes are handed to DeviceAddPermissions, which receives this activity
        // along with the request code and grant results.
        DeviceAddPermissions.onPermissionResult(this, requestCode, grantResults);
    }

    /**
     * Shows the request dialog for location with the given listener.
     */
    void requestPositionPermission(PermissionRequest listener) {
        PermissionDialogs.showPermissionRequestDialog(context,
                context.getString(R.string.position),
                listener);
    }

    void openScanner() {
        ScanLauncher.getInstance()
                .startScanFromActivity(this, true);
    }

    void openSiteLocation() {
        Intent intent = new Intent(context, SiteLocationActivity.class);
        // The previous point and address are passed only when both coordinates are non-zero, so
        // the first open carries no extras. The address text from that step is passed along with
        // the point.
        if (latitude != 0 && longitude != 0) {
            intent.putExtra("latLng", new LatLng(latitude, longitude));
            intent.putExtra("address", addressText.getText().toString().trim());
        }
        startActivityForResult(intent, 2);
    }

    /**
     * The disabled-permission dialog for the camera; requestCameraPermissionAgain below shows the
     * same dialog.
     */
    void requestCameraPermission() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    /**
     * Shows the same disabled-permission dialog for location as requestPositionPermissionAgain.
     */
    void requestPositionPermission() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    void requestCameraPermissionAgain() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    void requestPositionPermissionAgain() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    /**
     * Shows the request dialog for the camera with the given listener, like the location overload
     * above.
     */
    void requestCameraPermission(PermissionRequest listener) {
        PermissionDialogs.showPermissionRequestDialog(context,
                context.getString(R.string.camera),
                listener);
    }
}
