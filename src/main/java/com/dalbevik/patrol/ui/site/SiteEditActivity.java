/*
 * A form screen that creates a new patrol site or edits an existing one. The "info" intent extra
 * chooses the mode, and a null siteInfo field means add mode throughout. The user fills in the
 * name, an NFC tag serial, a QR code serial, a Bluetooth beacon serial, an address with
 * coordinates, a group, a remark and per-department inspection items. Pickers and the scanner
 * report back through onActivityResult under request codes 2, 3, 4 and 1818. On commit, the form
 * is checked and sent with addSite or updateSite, and the reply is saved through SiteDao and
 * SiteInspectionDao before the result goes back to the caller.
 */
package com.dalbevik.patrol.ui.site;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.HexUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.libs.zxing.ScanLauncher;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.store.InspectionDao;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.store.SiteInspectionDao;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.nfc.NfcBaseActivity;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.options.WebActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * NfcBaseActivity delivers tag reads to onTagRead. onClick serves the title bar, the scan, address
 * and group controls, and the commit button.
 */
public class SiteEditActivity extends NfcBaseActivity implements View.OnClickListener
{
    /**
     * Built the first time startBluetoothScan runs and reused after that; stopBluetoothScan
     * dismisses it.
     */
    private BaseDialog scanDialog;
    /**
     * Starts as an empty object, so add mode has a group object from the start. A group-picker
     * result without "info" sets it to null, which commit rejects and the edit-mode back check
     * counts as a change.
     */
    private SiteGroupInfo groupInfo = new SiteGroupInfo();
    /**
     * Both coordinates default to 0. openLocationPicker treats a position as known only when both
     * are nonzero.
     */
    private double longitude;
    private double latitude;
    /**
     * Index of the department whose add button was tapped last; it is read when the inspection
     * picker returns under code 3.
     */
    private int groupPosition;

    private TextView titleView;
    TextView commitView;
    RefreshView refreshView;
    private EditText nameEdit;
    private EditText tagSerialEdit;
    private TextView qrcodeSerialView;
    private TextView bluetoothSerialView;
    private TextView bluetoothResetView;
    private TextView addressView;
    private EditText remarkEdit;
    private TextView siteGroupView;
    private ExpandableListView inspectionListView;

    private View qrcodeScanView;
    private View qrcodeResetView;

    private View nfcTipsView;

    /**
     * Null while adding. After a successful add it holds the server's site, so later code takes
     * the edit-mode branches.
     */
    SiteInfo siteInfo;

    SiteInspectionAdapter adapter;

    /**
     * Registered in onCreate and unregistered in onDestroy. When Bluetooth turns on, it repeats
     * the requestLocation call that the scan button makes, so a scan can go on after the enable
     * prompt.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // The default of 0 is not STATE_ON, so an intent without the extra is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (state == BluetoothAdapter.STATE_ON)
                {
                    SitePermissions2.requestLocation(SiteEditActivity.this);
                }
            } else if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action))
            {
                // A missing extra falls back to STATE_OFF, so the NFC tips banner shows.
                int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                if (state == NfcAdapter.STATE_ON)
                {
                    nfcTipsView.setVisibility(View.GONE);
                } else
                {
                    nfcTipsView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) ->
    {
        // Drops any advertisement weaker than -40; only strong signals are taken.
        if (rssi < -40) return;

        String scanRecordText = HexUtils.bytesToHex(scanRecord);
        // 52 hex characters cover the first 26 bytes of the advertisement record. Shorter records
        // cannot hold both markers and the serial.
        if (TextUtils.isEmpty(scanRecordText) || scanRecordText.length() < 52) return;

        String bf_prefix = scanRecordText.substring(0, 52);
        // Both fixed hex markers must match. The leading marker fills characters 0–15 and the
        // trailing one fills characters 30–51.
        if (!bf_prefix.startsWith("0201060BFFFFFF07") || !bf_prefix.endsWith("0A094A5A5F424541434F4E"))
        {
            return;
        }

        // Characters 16–27 are 12 hex characters, which are the 6 bytes right after the leading
        // marker. Characters 28–29 sit between the serial and the trailing marker and are not
        // checked.
        String bf_serial_number = bf_prefix.substring(16, 28);
        bluetoothSerialView.setText(bf_serial_number);
        // The button label changes to reset, because its click handler clears the serial whenever
        // one is present.
        bluetoothResetView.setText(context.getString(R.string.reset));
        // Stops the scan at the first match so later advertisements cannot overwrite the serial.
        // This also dismisses scanDialog, which keeps the timed scan from showing its failure
        // dialog.
        stopBluetoothScan();

        View successView = View.inflate(context, R.layout.dialog_bluetooth_scan_success, null);
        BaseDialog successDialog = new BaseDialog(context);
        successDialog.setContentView(successView);
        successDialog.show();
        // The success dialog closes by itself after 1000 ms.
        successView.postDelayed(successDialog::dismiss, 1000);
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch reads from data, so a result without an intent is ignored, whatever its
        // result code.
        if (data == null) return;

        // QR scan result, read from the SCAN_RESULT extra.
        if (requestCode == 1818)
        {
            String content = data.getStringExtra("SCAN_RESULT");
            if (TextUtils.isEmpty(content))
            {
                ToastUtils.showToast(context.getString(R.string.scan_failed));
            } else
            {
                // The content is split on "/", and its last four segments must be "data_version",
                // "1", "qrcode" and the serial. For example, "x/data_version/1/qrcode/AB12" gives
                // 5 segments and the serial "AB12". "data_version/1/qrcode/AB12" gives only 4
                // segments and is rejected.
                String[] s = content.split("/");
                int length = s.length;
                if (length > 4)
                {
                    boolean d = "data_version".equals(s[length - 4]);
                    if (d)
                    {
                        // A different version or a type other than qrcode shows the
                        // unsupported-version toast. A wrong marker or too few segments shows the
                        // QR code error toast.
                        boolean v = "1".equals(s[length - 3]);
                        if (v)
                        {
                            boolean t = "qrcode".equals(s[length - 2]);
                            if (t)
                            {
                                qrcodeSerialView.setText(s[length - 1]);
                                // Shows either the reset control or the scan control, the same way
                                // onCreate and the reset click do.
                                if (qrcodeSerialView.length() > 0)
                                {
                                    qrcodeResetView.setVisibility(View.VISIBLE);
                                    qrcodeScanView.setVisibility(View.GONE);
                                } else
                                {
                                    qrcodeResetView.setVisibility(View.GONE);
                                    qrcodeScanView.setVisibility(View.VISIBLE);
                                }
                            } else
                            {
                                ToastUtils.showToast(context.getString(R.string.version_not_support_qr_code));
                            }
                        } else
                        {
                            ToastUtils.showToast(context.getString(R.string.version_not_support_qr_code));
                        }
                    } else
                    {
                        ToastUtils.showToast(context.getString(R.string.qr_code_error));
                    }
                } else
                {
                    ToastUtils.showToast(context.getString(R.string.qr_code_error));
                }
            }
        } else if (requestCode == 2)
        {
            addressView.setText(data.getStringExtra("address"));
            longitude = data.getDoubleExtra("longitude", longitude);
            latitude = data.getDoubleExtra("latitude", latitude);
        } else if (requestCode == 3)
        {
            // The inspection picker returns the full new list for the department at groupPosition.
            // That list replaces the old one, and each item is stamped with the department's id
            // and name.
            ArrayList<InspectionInfo> infos = (ArrayList<InspectionInfo>) data.getSerializableExtra("infos");

            DepartmentInfo groupInfo = adapter.getGroup(groupPosition);
            groupInfo.inspections.clear();
            for (InspectionInfo info : infos)
            {
                info.department_id = groupInfo.id;
                info.department_name = groupInfo.name;
                groupInfo.inspections.add(info);
            }
            adapter.notifyDataSetChanged();
        } else if (requestCode == 4)
        {
            // The group picker result replaces the field. When it is null, the label keeps its old
            // text but groupInfo stays null.
            groupInfo = (SiteGroupInfo) data.getSerializableExtra("info");
            if (groupInfo != null)
            {
                siteGroupView.setText(groupInfo.name);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // 添加点位：检查信息是否为空
        if (siteInfo == null)
        {
            // Add mode asks before leaving if any text field has content. The chosen group and the
            // inspection list are not checked here.
            if (nameEdit.length() > 0 || tagSerialEdit.length() > 0 || qrcodeSerialView.length() > 0 || bluetoothSerialView.length() > 0 || addressView.length() > 0 || remarkEdit.length() > 0)
            {
                // 弹框询问是否需要退出
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.confirm_exit_info_not_saved));
                // The positive button is the only path out through the dialog; its callback calls
                // the superclass back handler.
                dialog.setPositiveButton(context.getString(R.string.return_), () ->
                {
                    super.onBackPressed();
                    return true;
                });
                dialog.show();
            } else
            {
                super.onBackPressed();
            }
        } else
        {
            // 编辑状态：判定信息是否发生变化
            boolean modified = false;
            // Edit mode compares each trimmed field with the stored value and stops at the first
            // difference. A stored field that is null never equals the text, so it counts as a
            // change.
            if (!nameEdit.getText().toString().trim().equals(siteInfo.name))
            {
                modified = true;
            } else if (!tagSerialEdit.getText().toString().trim().equals(siteInfo.label_serial_number))
            {
                modified = true;
            } else if (!qrcodeSerialView.getText().toString().trim().equals(siteInfo.qrcode_serial_number))
            {
                modified = true;
            } else if (!bluetoothSerialView.getText().toString().trim().equals(siteInfo.bluetooth_serial_number))
            {
                modified = true;
            } else if (groupInfo == null || groupInfo.id != siteInfo.group_id)
            {
                modified = true;
            } else if (!addressView.getText().toString().trim().equals(siteInfo.address))
            {
                modified = true;
            } else if (!remarkEdit.getText().toString().trim().equals(siteInfo.remark))
            {
                modified = true;
            }

            // The same confirm dialog as add mode, shown only when something differs.
            if (modified)
            {
                // 触发返回事件，信息已经有修改：弹框询问是否放弃修改，直接退出
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.confirm_exit_info_not_saved));
                dialog.setPositiveButton(context.getString(R.string.return_), () ->
                {
                    super.onBackPressed();
                    return true;
                });
                dialog.show();
            } else
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Rapid repeat taps on the same view are dropped before dispatch.
        if (RepeatCallFilter.isRepeatedCall(view)) return;

        switch (view.getId())
        {
            case R.id.iv_top_back:
                onBackPressed();
                break;
            case R.id.iv_qrcode_serial_scan:
                // The camera permission flow goes through SitePermissions2 and is not launched
                // directly.
                SitePermissions2.requestCamera(this);
                break;
            case R.id.layout_address:
                SitePermissions2.requestFallbackLocation(this);
                break;
            case R.id.tv_site_group:
                // The current group is passed so the picker can show it. The result comes back
                // under code 4.
                Intent intent = new Intent(context, SiteGroupPickActivity.class);
                if (groupInfo != null)
                {
                    intent.putExtra("info", groupInfo);
                }
                startActivityForResult(intent, 4);
                break;
            case R.id.tv_top_commit:
                // Checks run in order: name, at least one serial of the three kinds, group, at
                // least one department, at least one inspection. The first failure shows a toast
                // and returns before anything is sent. All but the last check also scroll the list
                // to the top.
                SafeJsonObject jsonObject = SafeJsonObject.create();

                jsonObject.put("address", addressView.getText().toString().trim());
                jsonObject.put("longitude", longitude);
                jsonObject.put("latitude", latitude);
                jsonObject.put("remark", remarkEdit.getText().toString().trim());

                String name = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name))
                {
                    inspectionListView.smoothScrollToPositionFromTop(0, 0);
                    ToastUtils.showToast(context.getString(R.string.hint_input_name));
                    return;
                }
                jsonObject.put("name", name);

                String labelSerial = tagSerialEdit.getText().toString().trim();
                String qrcodeSerial = qrcodeSerialView.getText().toString().trim();
                String bluetoothSerial = bluetoothSerialView.getText().toString().trim();
                if (TextUtils.isEmpty(labelSerial) && TextUtils.isEmpty(qrcodeSerial) && TextUtils.isEmpty(bluetoothSerial))
                {
                    inspectionListView.smoothScrollToPositionFromTop(0, 0);
                    ToastUtils.showToast(context.getString(R.string.patrol_way_at_least));
                    return;
                }
                jsonObject.put("label_serial_number", labelSerial);
                jsonObject.put("qrcode_serial_number", qrcodeSerial);
                jsonObject.put("bluetooth_serial_number", bluetoothSerial);

                if (groupInfo == null)
                {
                    inspectionListView.smoothScrollToPositionFromTop(0, 0);
                    ToastUtils.showToast(context.getString(R.string.toast_select_group));
                    return;
                }
                // Ids are sent as strings by joining them onto an empty string.
                jsonObject.put("group_id", "" + groupInfo.id);

                ArrayList<DepartmentInfo> departments = adapter.getItems();
                if (departments.size() == 0)
                {
                    inspectionListView.smoothScrollToPositionFromTop(0, 0);
                    ToastUtils.showToast(context.getString(R.string.add_depart_at_least));
                    return;
                }

                JSONArray inspectionsArray = new JSONArray();
                jsonObject.put("inspections", inspectionsArray);
                // One entry is made for each pair of department and inspection. For example,
                // departments holding 2 and 0 items give 2 entries.
                for (DepartmentInfo info : departments)
                {
                    for (InspectionInfo info1 : info.inspections)
                    {
                        SafeJsonObject object = SafeJsonObject.create();
                        inspectionsArray.put(object);
                        object.put("inspection_id", "" + info1.id);
                        object.put("department_id", "" + info.id);
                    }
                }

                // Departments can exist while all of them are empty. This check rejects that case,
                // without the scroll the earlier checks do.
                if (inspectionsArray.length() == 0)
                {
                    ToastUtils.showToast(context.getString(R.string.add_inspect_item_depart_at_least));
                    return;
                }

                // Only edit mode sends site_id, and each mode shows its own loading text.
                if (siteInfo == null)
                {
                    loadingDialog.show(context.getString(R.string.adding));
                } else
                {
                    jsonObject.put("site_id", "" + siteInfo.id);
                    loadingDialog.show(context.getString(R.string.modified));
                }

                ErrorToastSubscriber<HttpResult<SiteInfo>> subscriber = new ErrorToastSubscriber<HttpResult<SiteInfo>>(loadingDialog)
                {
                    @Override
                    public void onNext(HttpResult<SiteInfo> data)
                    {
                        // In add mode, the server's returned site becomes siteInfo. The form
                        // values below then overwrite its fields, and any field not listed here
                        // keeps the server's value.
                        if (siteInfo == null)
                        {
                            MobclickAgent.onEvent(context, "add_point");
                            ToastUtils.showToast(context.getString(R.string.add_success));
                            siteInfo = data.data;
                        } else
                        {
                            ToastUtils.showToast(context.getString(R.string.modify_success));
                        }

                        siteInfo.name = nameEdit.getText().toString().trim();
                        siteInfo.address = addressView.getText().toString().trim();
                        siteInfo.longitude = longitude;
                        siteInfo.latitude = latitude;
                        siteInfo.group_id = groupInfo.id;
                        siteInfo.group_name = groupInfo.name;
                        siteInfo.label_serial_number = tagSerialEdit.getText().toString().trim();
                        siteInfo.qrcode_serial_number = qrcodeSerialView.getText().toString().trim();
                        siteInfo.bluetooth_serial_number = bluetoothSerialView.getText().toString().trim();
                        siteInfo.remark = remarkEdit.getText().toString().trim();

                        // The site's inspection list is rebuilt from the adapter's departments,
                        // stamping the department id and name onto each item as the request did.
                        siteInfo.inspections.clear();
                        for (DepartmentInfo info : departments)
                        {
                            for (InspectionInfo info1 : info.inspections)
                            {
                                info1.department_id = info.id;
                                info1.department_name = info.name;
                                siteInfo.inspections.add(info1);
                            }
                        }
                        // The site is saved locally before being returned to the caller as
                        // RESULT_OK with the "info" extra.
                        SiteInspectionDao.saveInspections(siteInfo);
                        SiteDao.saveSite(siteInfo);

                        Intent intent = new Intent();
                        intent.putExtra("info", siteInfo);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                };

                // siteInfo is still null here in add mode, because onNext assigns it only after
                // the reply arrives.
                if (siteInfo == null)
                {// 添加点位
                    PatrolApiClient.getInstance().addSite(jsonObject).compose(bindLifecycle()).subscribe(subscriber);
                } else
                {// 修改点位
                    PatrolApiClient.getInstance().updateSite(jsonObject).compose(bindLifecycle()).subscribe(subscriber);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_edit);
        // Views must exist before the mode-specific code below fills them.
        initViews();

        Intent intent = getIntent();
        // The presence of this extra decides add or edit mode for the rest of the activity.
        siteInfo = (SiteInfo) intent.getSerializableExtra("info");
        if (siteInfo == null)
        {// 添加：
            qrcodeResetView.setVisibility(View.GONE);
            qrcodeScanView.setVisibility(View.VISIBLE);

            titleView.setText(context.getString(R.string.site_add));
            // Add mode can arrive with a tag serial already read, which prefills the field.
            String tagSerial = intent.getStringExtra("tagSerial");
            tagSerialEdit.setText(tagSerial);
        } else
        {// 修改
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            titleView.setText(context.getString(R.string.modify_point));

            nameEdit.setText(siteInfo.name);
            // Puts the cursor at the end of the prefilled name.
            nameEdit.setSelection(nameEdit.length());
            tagSerialEdit.setText(siteInfo.label_serial_number);
            addressView.setText(siteInfo.address);
            remarkEdit.setText(siteInfo.remark);

            qrcodeSerialView.setText(siteInfo.qrcode_serial_number);
            if (qrcodeSerialView.length() > 0)
            {
                qrcodeResetView.setVisibility(View.VISIBLE);
                qrcodeScanView.setVisibility(View.GONE);
            } else
            {
                qrcodeResetView.setVisibility(View.GONE);
                qrcodeScanView.setVisibility(View.VISIBLE);
            }
            bluetoothSerialView.setText(siteInfo.bluetooth_serial_number);
            // The Bluetooth button shows reset when a serial exists and scan otherwise, matching
            // its click handler.
            if (bluetoothSerialView.length() > 0)
            {
                bluetoothResetView.setText(context.getString(R.string.reset));
            } else
            {
                bluetoothResetView.setText(context.getString(R.string.scan));
            }

            longitude = siteInfo.longitude;
            latitude = siteInfo.latitude;

            // Copies the site's group into the default group object so the back check and the
            // commit see it.
            groupInfo.id = siteInfo.group_id;
            groupInfo.name = siteInfo.group_name;
        }
        // In add mode this shows the name of the empty default group.
        siteGroupView.setText(groupInfo.name);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);

        // Listens for both Bluetooth and NFC adapter state changes. It is unregistered in
        // onDestroy.
        registerReceiver(bluetoothStateReceiver, filter);

        // Starts the refresh so the refresh listener set in initViews loads the departments and
        // inspections.
        refreshView.onRefresh();
    }

    @Override
    protected void onDestroy()
    {
        // Stops any scan and dismisses the scan dialog before the receiver is removed.
        stopBluetoothScan();
        unregisterReceiver(bluetoothStateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Stops the LE scan only, and only while the adapter is enabled. The scan dialog and its
        // timer are left to stopBluetoothScan and the lifecycle binding.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

        // The page name matches the one onResume starts, in both modes.
        MobclickAgent.onPageEnd(context.getString(R.string.site_add));
        MobclickAgent.onPause(context);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to SitePermissions2 to continue the flow that requested them.
        SitePermissions2.onPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // The tips banner shows only when the device has NFC and it is off. A device without NFC
        // hides it.
        if (nfcAdapter != null && !nfcAdapter.isEnabled())
        {
            nfcTipsView.setVisibility(View.VISIBLE);
        } else
        {
            nfcTipsView.setVisibility(View.GONE);
        }

        MobclickAgent.onPageStart(context.getString(R.string.site_add));
        MobclickAgent.onResume(context);
    }

    private void initViews()
    {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        titleView = findCachedView(R.id.tv_top_title);
        commitView = findCachedView(R.id.tv_top_commit);
        commitView.setText(context.getString(R.string.complement));
        // The commit button starts hidden.
        commitView.setVisibility(View.GONE);
        commitView.setOnClickListener(this);

        refreshView = findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(() ->
        {
            // Edit data loads through the lifecycle transformer and is handled by
            // DepartmentLoadSubscriber, which gets this activity.
            PatrolApiClient.getInstance().loadSiteEditData().compose(lifecycleTransformer()).subscribe(new DepartmentLoadSubscriber(this));
        });

        findCachedView(R.id.tv_help).setOnClickListener(v ->
        {
            Intent intent = new Intent(context, WebActivity.class);
            // The help address is built from three saved parts, each with its own default,
            // followed by a fixed redirect path.
            String url = SharedPrefs.getString("url_domain", "https://app-server.example/")
                    + SharedPrefs.getString("url_module", "app/")
                    + SharedPrefs.getString("url_version", "v11/");
            intent.putExtra("url", url + "system/linkRedirect?key=create_site_help");
            intent.putExtra("canGoBack", false);
            startActivity(intent);
        });
        nameEdit = findCachedView(R.id.et_name);
        tagSerialEdit = findCachedView(R.id.et_tag_serial);
        findCachedView(R.id.tv_tag_serial_reset).setOnClickListener(v ->
        {
            // Clearing the tag serial touches only the text. A new NFC read fills it again through
            // onTagRead.
            tagSerialEdit.setText("");
        });
        addressView = findCachedView(R.id.tv_address);
        remarkEdit = findCachedView(R.id.et_remark);

        nfcTipsView = findCachedView(R.id.layout_nfc_tips);
        nfcTipsView.setOnClickListener(v ->
        {
            // 跳转到系统NFC设置界面
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        });

        qrcodeSerialView = findCachedView(R.id.tv_qrcode_serial);
        qrcodeResetView = findCachedView(R.id.tv_qrcode_serial_reset);
        // The reset control hides itself, clears the QR serial and brings back the scan control.
        qrcodeResetView.setOnClickListener(v ->
        {
            v.setVisibility(View.GONE);
            qrcodeScanView.setVisibility(View.VISIBLE);
            qrcodeSerialView.setText("");
        });
        qrcodeScanView = findCachedView(R.id.iv_qrcode_serial_scan);
        qrcodeScanView.setOnClickListener(this);
        bluetoothSerialView = findCachedView(R.id.tv_bluetooth_serial);
        bluetoothResetView = findCachedView(R.id.tv_bluetooth_serial_reset);
        // The same control clears the serial when one is present, and otherwise starts the
        // location request that leads to scanning.
        bluetoothResetView.setOnClickListener(v ->
        {
            if (bluetoothSerialView.length() > 0)
            {
                bluetoothSerialView.setText("");
                bluetoothResetView.setText(context.getString(R.string.scan));
            } else
            {
                SitePermissions2.requestLocation(SiteEditActivity.this);
            }
        });
        findCachedView(R.id.layout_address).setOnClickListener(this);
        siteGroupView = findCachedView(R.id.tv_site_group);
        siteGroupView.setOnClickListener(this);

        inspectionListView = findCachedView(R.id.elv);

        adapter = new SiteInspectionAdapter(context);
        inspectionListView.setAdapter(adapter);
    }

    void startBluetoothScan()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth do nothing.
        if (bluetoothAdapter == null) return;
        if (bluetoothAdapter.isEnabled())
        {
            // 开始扫描
            if (scanDialog == null)
            {
                scanDialog = new CustomDialog(context);
                scanDialog.setContentView(R.layout.dialog_bluetooth_scan);
                scanDialog.setClickIds(R.id.tv_cancel);

                ImageView scanView = scanDialog.getView(R.id.iv_scan);
                // Turns a full counterclockwise circle around the image center once every 1000 ms,
                // repeating without end.
                RotateAnimation rotateAnimation = new RotateAnimation(0, -360,
                        Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, .5f
                );
                rotateAnimation.setDuration(1000);
                // 设置重复次数。
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setRepeatMode(Animation.RESTART);
                rotateAnimation.setInterpolator(new LinearInterpolator());

                // The spinner runs only while the dialog is shown. Cancelling also stops the scan,
                // while a plain dismiss only stops the animation.
                scanDialog.setOnShowListener(dialog -> scanView.startAnimation(rotateAnimation));
                scanDialog.setOnCancelListener(dialog ->
                {
                    scanView.clearAnimation();
                    stopBluetoothScan();
                });
                scanDialog.setOnDismissListener(dialog -> scanView.clearAnimation());
                // The cancel button, registered by setClickIds, cancels the dialog and so goes
                // through the cancel listener.
                scanDialog.setOnClickListener((dialog, v) ->
                {
                    dialog.cancel();
                });
                // Touches outside the dialog cannot cancel it, so the scan ends only by timeout, a
                // match, the cancel button or the back key.
                scanDialog.setCanceledOnTouchOutside(false);
            }
            scanDialog.show();

            // 延时 100 毫秒开始扫描，3 秒后停止
            io.reactivex.Observable.timer(100L, TimeUnit.MILLISECONDS)
                    .compose(PatrolRepository.applySchedulers())
                    .doOnNext((io.reactivex.functions.Consumer<Long>) l -> bluetoothAdapter.startLeScan(leScanCallback))
                    .delay(3L, TimeUnit.SECONDS)
                    .doOnNext((io.reactivex.functions.Consumer<Long>) l -> bluetoothAdapter.stopLeScan(leScanCallback))
                    .compose(bindLifecycle())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new BaseSubscriber<Long>()
                    {
                        @Override
                        public void onNext(Long l)
                        {
                            // If a beacon was found, the callback has already dismissed the dialog
                            // and this step does nothing. If the user cancelled, it does nothing
                            // either.
                            if (scanDialog != null && scanDialog.isShowing())
                            {
                                scanDialog.dismiss();

                                // 检查是否扫描到信号
                                if (bluetoothSerialView.length() == 0)
                                {
                                    CustomDialog dialog = new CustomDialog(context);
                                    dialog.setTitleText(context.getString(R.string.scan_failed));
                                    dialog.setContent(context.getString(R.string.scan_fail_tips));
                                    dialog.setPositiveButton(context.getString(R.string.retry), () ->
                                    {
                                        SitePermissions2.requestLocation(SiteEditActivity.this);
                                        return true;
                                    });
                                    dialog.show();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable t)
                        {
                            super.onError(t);
                            // On error the dialog is closed so it does not stay on screen.
                            if (scanDialog != null)
                            {
                                scanDialog.dismiss();
                            }
                        }
                    });
        } else
        {
            // When Bluetooth is off, the system asks to turn it on. The state receiver carries on
            // once it reports STATE_ON.
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    void scanQrCode()
    {
        ScanLauncher.getInstance().startScanFromActivity(this, true);
    }

    void openLocationPicker()
    {
        Intent intent = new Intent(context, SiteLocationActivity.class);
        // A position passes to the picker only when both coordinates are nonzero, so a point
        // exactly on the equator or the prime meridian counts as unset. The result comes back
        // under code 2.
        if (latitude != 0 && longitude != 0)
        {
            intent.putExtra("latLng", new LatLng(latitude, longitude));
            intent.putExtra("address", addressView.getText().toString().trim());
        }
        startActivityForResult(intent, 2);
    }

    void showCameraHint()
    {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    void showLocationHint()
    {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    void showCameraHintAgain()
    {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    void showLocationHintAgain()
    {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    protected void stopBluetoothScan()
    {
        // Each step checks its own precondition first, so this can run when no scan or dialog
        // exists.
        if (scanDialog != null)
        {
            scanDialog.dismiss();
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    @Override
    protected void onTagRead(String serialNumber)
    {
        // An NFC read replaces the tag serial and moves the cursor to the end.
        tagSerialEdit.setText(serialNumber);
        tagSerialEdit.setSelection(tagSerialEdit.length());
    }

    void showLocationPermission(permissions.dispatcher.PermissionRequest listener)
    {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.position), listener);
    }

    void showCameraPermission(permissions.dispatcher.PermissionRequest listener)
    {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.camera), listener);
    }

    class SiteInspectionAdapter extends ELVAdapter<DepartmentInfo, InspectionInfo>
    {

        public SiteInspectionAdapter(Context context)
        {
            super(context);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupPosition)
        {
            return new DepartmentGroupHolder(View.inflate(context, R.layout.elv_group_site_inspection_edit, null));
        }

        /**
         * Groups the inspections under their departments and sorts the departments before handing
         * them to the base adapter.
         */
        public void setData(ArrayList<DepartmentInfo> departmentInfos, ArrayList<InspectionInfo> inspectionInfos)
        {
            // When there are no inspections, the item with id 1 is added and assigned to the
            // user's saved department, so the form starts with one entry.
            if (inspectionInfos.isEmpty())
            {
                // 没有检查项时，默认添加 id 为 1 的检查项到当前科室
                InspectionInfo inspectionInfo = InspectionDao.findById(1);
                if (inspectionInfo != null)
                {
                    inspectionInfo.department_id = SharedPrefs.getLong("user_department_id");
                    inspectionInfo.department_name = SharedPrefs.getString("user_department_name");

                    inspectionInfos.add(inspectionInfo);
                }
            }

            // 当前科室排前面
            Collections.sort(departmentInfos, (o1, o2) ->
            {
                long current = SharedPrefs.getLong("user_department_id");
                if (o1.id == current) return -1;
                if (o2.id == current) return 1;
                return Long.compare(o1.id, o2.id);
            });

            // Inspections are filed by department_id. Any inspection whose department is not in
            // the list is dropped, and matches are added onto each department's existing list.
            LongSparseArray<DepartmentInfo> categoryArray = new LongSparseArray<>();
            for (DepartmentInfo info : departmentInfos)
            {
                categoryArray.put(info.id, info);
            }
            for (InspectionInfo info : inspectionInfos)
            {
                DepartmentInfo categoryInfo = categoryArray.get(info.department_id);
                if (categoryInfo != null)
                {
                    categoryInfo.inspections.add(info);
                }
            }

            super.setItems(departmentInfos);
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int groupPosition)
        {
            return new InspectionChildHolder(View.inflate(context, R.layout.elv_child_site_inspection_edit, null));
        }

        @Override
        protected ArrayList<InspectionInfo> getChildItems(DepartmentInfo groupInfo)
        {
            return groupInfo.inspections;
        }

        private class DepartmentGroupHolder extends ELVGroupHolder<DepartmentInfo> implements View.OnClickListener
        {
            private View dividerView = getView(R.id.iv_divider);
            private View cardLayout = getView(R.id.layout_card_item);
            private ImageView expandIcon = getView(R.id.iv_expand);
            private TextView nameView = getView(R.id.tv_name);
            private TextView addView = getView(R.id.tv_add);

            public DepartmentGroupHolder(View convertView)
            {
                super(convertView);
                addView.setOnClickListener(this);
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void bind()
            {
                // The background picks top, center, bottom or a full card so that the group and
                // its children look like one card. Sides get 5 dp of padding. The card's first row
                // gets 3 dp on top and its last row gets 7 dp at the bottom.
                int padding = ImageUtils.dpToPx(5);
                // 背景 + padding
                if (groupPosition == 0)
                {// 第一条
                    dividerView.setVisibility(View.GONE);

                    // A single group that is empty or collapsed takes the whole card. When it is
                    // expanded, it takes only the top, and its last child closes the card.
                    if (getGroupCount() == 1)
                    {
                        if (getChildrenCount(groupPosition) == 0)
                        {
                            cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                            cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                        } else
                        {
                            if (expanded)
                            {
                                cardLayout.setBackgroundResource(R.drawable.card_item_bg_top);
                                cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                            } else
                            {
                                cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                                cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                            }
                        }
                    } else
                    {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg_top);
                        cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                    }
                } else if (groupPosition == getGroupCount() - 1)
                {// 最后一条
                    dividerView.setVisibility(View.VISIBLE);

                    // The last group closes the card itself when it is empty or collapsed. When it
                    // is expanded, the bottom belongs to its last child.
                    if (getChildrenCount(groupPosition) == 0)
                    {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                        cardLayout.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                    } else
                    {
                        if (expanded)
                        {
                            cardLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                            cardLayout.setPadding(padding, 0, padding, 0);
                        } else
                        {
                            cardLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                            cardLayout.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                        }
                    }
                } else
                {// 中间位置
                    dividerView.setVisibility(View.VISIBLE);

                    // Middle groups always use the center piece with 3 dp on top.
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                    cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                }
                // 箭头是否旋转
                if (expanded)
                {
                    // The arrow turns 90 degrees when the group is expanded.
                    expandIcon.setRotation(90f);
                } else
                {
                    expandIcon.setRotation(0f);
                }
                // The title shows the department name and its item count, for example "Ward(3)".
                nameView.setText(String.format("%s(%d)", data.name, data.inspections.size()));

                // 管理员仅能添加本科室需要检查的项目，其他科室的不显示
                if (PatrolUtils.isOrgAdmin() && data.id != SharedPrefs.getLong("user_department_id"))
                {
                    addView.setVisibility(View.GONE);
                } else
                {
                    addView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View view)
            {
                if (RepeatCallFilter.isRepeatedCall(view))
                {
                    return;
                }

                if (view == addView)
                {
                    // add——科室：返回值为检查项集合
                    SiteEditActivity.this.groupPosition = groupPosition;
                    Intent intent = new Intent(SiteInspectionAdapter.this.context, InspectionPickActivity.class);
                    // Passes the current list to the picker, and its result replaces that list
                    // completely.
                    intent.putExtra("infos", data.inspections);
                    startActivityForResult(intent, 3);
                }
            }
        }

        private class InspectionChildHolder extends ELVChildHolder<InspectionInfo> implements View.OnClickListener
        {
            private View cardLayout = getView(R.id.layout_card_item);
            private TextView nameView = getView(R.id.tv_name);
            private ImageView deleteView = getView(R.id.iv_delete);

            public InspectionChildHolder(View convertView)
            {
                super(convertView);
                deleteView.setOnClickListener(this);
            }

            @Override
            public void bind()
            {
                int padding = ImageUtils.dpToPx(5);
                // Only the last child of the last group closes the card with the bottom piece and
                // 7 dp of padding.
                if (isLastChild && groupPosition == getGroupCount() - 1)
                {
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    cardLayout.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                } else
                {
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                    cardLayout.setPadding(padding, 0, padding, 0);
                }

                nameView.setText(data.name);

                DepartmentInfo group = getGroup(groupPosition);
                // Uses the same rule as the add button: admins can delete only items in their own
                // department.
                if (PatrolUtils.isOrgAdmin() && group.id != SharedPrefs.getLong("user_department_id"))
                {
                    deleteView.setVisibility(View.GONE);
                } else
                {
                    deleteView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View view)
            {
                if (RepeatCallFilter.isRepeatedCall(view))
                {
                    return;
                }

                if (view == deleteView)
                {
                    // 删除
                    DepartmentInfo groupInfo = getGroup(groupPosition);
                    // Removes by child position and redraws, which also updates the count in the
                    // group title.
                    groupInfo.inspections.remove(childPosition);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
