/*
 * Screen for creating a patrol site. The user enters a name and at least one of three identifiers:
 * an NFC tag serial, a QR code serial parsed from a scanned code, or a Bluetooth beacon serial
 * picked up by a short LE scan. Serials may also arrive as intent extras, and tag reads come in
 * through onTagRead. On commit the values are packed into a SiteInfo and sent to
 * SiteInspectionAddActivity, which can send an edited copy back. A receiver that lives from
 * onCreate to onDestroy tracks Bluetooth and NFC adapter changes. The scan dialog, the LE callback
 * and the serial text views are shared by the scan timer, the callback and stopBluetoothScan.
 */
package com.dalbevik.patrol.ui.site;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.HexUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.zxing.ScanLauncher;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.nfc.NfcBaseActivity;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.options.WebActivity;
import permissions.dispatcher.PermissionRequest;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.BaseSubscriber;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * Extends the NFC base activity so tag reads arrive through onTagRead, and serves as the click
 * listener for the back, commit and QR scan views.
 */
public class SiteAddActivity extends NfcBaseActivity implements View.OnClickListener {

    /**
     * Filled from the form when commit is pressed and passed to the next screen. It is replaced by
     * the object that screen returns, so edits made there survive coming back.
     */
    private SiteInfo siteInfo = new SiteInfo();
    /**
     * Whether the tag and Bluetooth sections are shown. It starts false and onCreate forces it to
     * true when either of those serials is passed in.
     */
    private boolean expanded = false;

    private EditText nameEdit;
    private View nfcTipsLayout;
    private EditText tagSerialEdit;
    private TextView qrcodeSerialText;
    private View qrcodeResetView;
    private View qrcodeScanView;
    private TextView bluetoothSerialText;
    private TextView bluetoothResetText;
    private TextView expandText;
    private View tagLayout;
    private View bluetoothLayout;
    private View tipsView;
    /**
     * Built on the first Bluetooth scan and reused by later scans; stopBluetoothScan dismisses it
     * when it exists.
     */
    private BaseDialog scanDialog;

    /**
     * 监听蓝牙和nfc的状态变化，用于提醒用户打开蓝牙or nfc功能
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra reads as 0, which is not STATE_ON, so it is ignored like the
                // other non-on states.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (BluetoothAdapter.STATE_ON == state) {
                    // 蓝牙已开启，检查权限，申请权限
                    SitePermissionHelper.requestLocationPermission(SiteAddActivity.this);
                }
            } else if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to STATE_OFF, so it shows the NFC tip.
                int nfcState = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                // Every state except fully on, including both transitions, shows the tip, and
                // tapping the tip opens the system NFC settings.
                switch (nfcState) {
                    case NfcAdapter.STATE_ON:
                        nfcTipsLayout.setVisibility(View.GONE);
                        break;
                    case NfcAdapter.STATE_OFF:
                    case NfcAdapter.STATE_TURNING_ON:
                    case NfcAdapter.STATE_TURNING_OFF:
                    default:
                        nfcTipsLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_add);

        // 获取传入的值，并显示
        Intent intent = getIntent();
        // Each extra may be absent; null and empty are treated alike by TextUtils.isEmpty below.
        String tagSerial = intent.getStringExtra("tagSerial");
        String qrcodeSerial = intent.getStringExtra("qrcodeSerial");
        String bluetoothSerial = intent.getStringExtra("bluetoothSerial");
        // 新手引导提示
        boolean showTips = intent.getBooleanExtra("guide_tips_show", false);
        // The guide dialog cannot be cancelled and closes only through its two buttons. Only the
        // next-step button clears the preference, so closing with the close icon leaves it set.
        if (showTips) {
            BaseDialog guideDialog = new BaseDialog(context);
            guideDialog.setCancelable(false);
            guideDialog.setContentView(R.layout.dialog_tips_site_add);
            guideDialog.setClickIds(R.id.iv_close, R.id.iv_next_step);
            guideDialog.setOnClickListener((dialog, viewId) -> {
                dialog.dismiss();
                if (viewId == R.id.iv_next_step) {
                    SharedPrefs.putBoolean("tips_site_inspection_add", false);
                }
            });
            guideDialog.show();
        }

        // Views must be bound before the extras are applied, because the steps below write into
        // them.
        initViews();

        // A passed-in tag serial also opens the extra section so the value is visible.
        if (!TextUtils.isEmpty(tagSerial)) {
            expanded = true;
            tagSerialEdit.setText(tagSerial);
        }
        // The QR row shows either the reset control or the scan control, never both.
        if (!TextUtils.isEmpty(qrcodeSerial)) {
            qrcodeSerialText.setText(qrcodeSerial);
            qrcodeResetView.setVisibility(View.VISIBLE);
            qrcodeScanView.setVisibility(View.GONE);
        } else {
            qrcodeResetView.setVisibility(View.GONE);
            qrcodeScanView.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(bluetoothSerial)) {
            expanded = true;
            bluetoothSerialText.setText(bluetoothSerial);
            bluetoothResetText.setText(context.getString(R.string.reset));
        }
        // Runs even when nothing was passed, so the label, arrow and section visibility match the
        // false default.
        setExpanded(expanded);

        // 监听蓝牙和nfc的状态
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        // Unregistered in onDestroy, so the receiver covers the whole life of the activity.
        registerReceiver(stateReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Devices without NFC have no adapter, so the tip stays hidden for them. It shows only
        // when NFC exists but is off, rechecked on every resume.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (null != nfcAdapter && !nfcAdapter.isEnabled()) {
            nfcTipsLayout.setVisibility(View.VISIBLE);
        } else {
            nfcTipsLayout.setVisibility(View.GONE);
        }

        MobclickAgent.onPageStart(context.getString(R.string.site_add));
        MobclickAgent.onResume(context);
    }

    @Override
    protected void onPause() {
        // Stops a running LE scan when the screen leaves the foreground. Unlike stopBluetoothScan,
        // this leaves the scan dialog open.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

        MobclickAgent.onPageEnd(context.getString(R.string.site_add));
        MobclickAgent.onPause(context);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the scan dialog and stops scanning before the receiver is removed.
        stopBluetoothScan();

        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 退出前提醒，避免数据丢失
        if (nameEdit.length() > 0 || qrcodeSerialText.length() > 0
                || tagSerialEdit.length() > 0 || bluetoothSerialText.length() > 0) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setMessage(context.getString(R.string.confirm_exit_add_point));
            dialog.setPositiveButton(context.getString(R.string.return_), () -> {
                // Calls the superclass handler directly so this override, and its dialog, are not
                // entered again.
                SiteAddActivity.super.onBackPressed();
                return true;
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores a click that the filter reports as a repeat on the same view.
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            onBackPressed();
        } else if (id == R.id.iv_qrcode_serial_scan) {
            SitePermissionHelper.requestCameraPermission(this);
        } else if (id == R.id.tv_top_commit) {
            // 点击下一步按钮
            siteInfo.name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(siteInfo.name)) {
                ToastUtils.showToast(context.getString(R.string.hint_input_name));
                return;
            }
            siteInfo.label_serial_number = tagSerialEdit.getText().toString().trim();
            siteInfo.qrcode_serial_number = qrcodeSerialText.getText().toString().trim();
            siteInfo.bluetooth_serial_number = bluetoothSerialText.getText().toString().trim();
            // At least one identifier must be present. For example, a name with only a QR serial
            // passes, while a name alone shows the toast.
            if (TextUtils.isEmpty(siteInfo.label_serial_number)
                    && TextUtils.isEmpty(siteInfo.qrcode_serial_number)
                    && TextUtils.isEmpty(siteInfo.bluetooth_serial_number)) {
                ToastUtils.showToast(context.getString(R.string.at_least_type_task));
                return;
            }

            Intent intent = new Intent(context, SiteInspectionAddActivity.class);
            intent.putExtra("info", siteInfo);
            // Request code 2 is matched in onActivityResult to take back the possibly edited
            // SiteInfo.
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onTagRead(String serial) {
        tagSerialEdit.setText(serial);
        // Moves the cursor to the end so further typing appends to the read serial.
        tagSerialEdit.setSelection(tagSerialEdit.length());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 权限申请结果返回
        SitePermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both result paths read from the returned intent; a result with no intent changes
        // nothing.
        if (data == null) {
            return;
        }

        // qrCode
        if (requestCode == 1818) {
            String SCAN_RESULT = data.getStringExtra("SCAN_RESULT");
            if (TextUtils.isEmpty(SCAN_RESULT)) {
                ToastUtils.showToast(context.getString(R.string.scan_failed));
                return;
            }

            // Only the last four path segments are read, as marker, version, type and serial. For
            // example, a/b/data_version/1/qrcode/X7 splits into six parts: split[2] is
            // data_version, split[3] is 1, split[4] is qrcode and split[5], X7, becomes the
            // serial.
            String[] split = SCAN_RESULT.split("/");
            int len = split.length;
            // At least five parts are required, so a result with exactly the four expected
            // segments and nothing before them is rejected as a QR error.
            if (len <= 4) {
                ToastUtils.showToast(context.getString(R.string.qr_code_error));
                return;
            }

            // String.split drops trailing empty strings, so a result ending in a slash is parsed
            // the same as one without it.
            if ("data_version".equals(split[len - 4])) {
                String dataVersion = split[len - 3];
                // A wrong version and a wrong type show the same unsupported message; a missing
                // marker shows the generic QR error.
                if ("1".equals(dataVersion)) {
                    if ("qrcode".equals(split[len - 2])) {
                        qrcodeSerialText.setText(split[len - 1]);
                        // Toggles the reset and scan controls to match whether a serial was
                        // stored.
                        if (qrcodeSerialText.length() > 0) {
                            qrcodeResetView.setVisibility(View.VISIBLE);
                            qrcodeScanView.setVisibility(View.GONE);
                        } else {
                            qrcodeResetView.setVisibility(View.GONE);
                            qrcodeScanView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // 二维码类型不支持
                        ToastUtils.showToast(context.getString(R.string.version_not_support_qr_code));
                    }
                } else {
                    // 二维码版本号不匹配
                    ToastUtils.showToast(context.getString(R.string.version_not_support_qr_code));
                }
            } else {
                ToastUtils.showToast(context.getString(R.string.qr_code_error));
            }
        } else if (requestCode == 2) {
            // A returned SiteInfo replaces the current one whatever the result code. Only result
            // code 1 also closes this screen.
            SiteInfo data1 = (SiteInfo) data.getSerializableExtra("info");
            if (data1 != null) {
                siteInfo = data1;
                if (resultCode == 1) {
                    finish();
                }
            }
        }
    }

    /**
     * Binds every view field that onCreate, the receiver and the scan code use later, so it must
     * run before any of them.
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView title = (TextView) findCachedView(R.id.tv_top_title);
        title.setText(context.getString(R.string.site_add));
        TextView commitText = (TextView) findCachedView(R.id.tv_top_commit);
        commitText.setText(context.getString(R.string.next));
        commitText.setOnClickListener(this);

        nfcTipsLayout = findCachedView(R.id.layout_nfc_tips);
        nfcTipsLayout.setOnClickListener(v -> {
            // 打开系统的nfc设置界面
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        });
        findCachedView(R.id.tv_help).setOnClickListener(v -> {
            Intent intent = new Intent(context, WebActivity.class);
            // The help address is built from three stored parts, each falling back to its default
            // when unset. The redirect path is then appended.
            String url = SharedPrefs.getString("url_domain", "https://patrol.example/") +
                    SharedPrefs.getString("url_module", "app/") +
                    SharedPrefs.getString("url_version", "v11/");
            intent.putExtra("url", url + "system/linkRedirect?key=create_site_help");
            intent.putExtra("canGoBack", false);
            startActivity(intent);
        });

        nameEdit = (EditText) findCachedView(R.id.et_name);
        tagSerialEdit = (EditText) findCachedView(R.id.et_tag_serial);
        findCachedView(R.id.tv_tag_serial_reset).setOnClickListener(v -> {
            tagSerialEdit.setText("");
        });

        qrcodeSerialText = (TextView) findCachedView(R.id.tv_qrcode_serial);
        qrcodeResetView = findCachedView(R.id.tv_qrcode_serial_reset);
        // Clearing the QR serial hides this reset control and brings back the scan control.
        qrcodeResetView.setOnClickListener(v -> {
            v.setVisibility(View.GONE);
            qrcodeScanView.setVisibility(View.VISIBLE);
            qrcodeSerialText.setText("");
        });
        qrcodeScanView = findCachedView(R.id.iv_qrcode_serial_scan);
        qrcodeScanView.setOnClickListener(this);
        findCachedView(R.id.tv_qrcode_download).setOnClickListener(v -> {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setMessage(context.getString(R.string.confirm_get_qr_code));
            // Confirming shows the loading dialog and starts the QR code request, bound to the
            // activity lifecycle. The result is handled by QrCodeSaveSubscriber.
            dialog.setPositiveAction(() -> {
                loadingDialog.show(context.getString(R.string.getting_qr_code));
                PatrolApiClient.getInstance().getQrCode()
                        .compose(bindLifecycle())
                        .subscribe(new QrCodeSaveSubscriber(SiteAddActivity.this, loadingDialog, false));
                return true;
            });
            dialog.show();
        });

        bluetoothSerialText = (TextView) findCachedView(R.id.tv_bluetooth_serial);
        bluetoothResetText = (TextView) findCachedView(R.id.tv_bluetooth_serial_reset);
        // One control with two roles. When a serial is present it clears it and relabels itself as
        // scan. When the serial is empty it starts a scan through the location permission request.
        bluetoothResetText.setOnClickListener(v -> {
            if (bluetoothSerialText.length() > 0) {
                bluetoothSerialText.setText("");
                bluetoothResetText.setText(context.getString(R.string.scan));
            } else {
                SitePermissionHelper.requestLocationPermission(SiteAddActivity.this);
            }
        });

        expandText = (TextView) findCachedView(R.id.tv_expand);
        expandText.setOnClickListener(v -> {
            setExpanded(!expanded);
        });

        tagLayout = findCachedView(R.id.layout_tag);
        bluetoothLayout = findCachedView(R.id.layout_bluetooth);
        tipsView = findCachedView(R.id.tv_tips);
    }

    /**
     * Shows or hides the tag, Bluetooth and tips sections together and swaps the label and arrow.
     * The QR row stays visible either way.
     */
    private void setExpanded(boolean expand) {
        this.expanded = expand;
        if (expanded) {
            expandText.setText(context.getString(R.string.collapse_more_point_info));
            expandText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_gray, 0);
            tagLayout.setVisibility(View.VISIBLE);
            bluetoothLayout.setVisibility(View.VISIBLE);
            tipsView.setVisibility(View.VISIBLE);
        } else {
            expandText.setText(context.getString(R.string.expand_more_point_info));
            expandText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_gray, 0);
            tagLayout.setVisibility(View.GONE);
            bluetoothLayout.setVisibility(View.GONE);
            tipsView.setVisibility(View.GONE);
        }
    }

    void showCameraPermissionTip() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    void requestCameraPermission() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    /**
     * Hands the pending PermissionRequest to the request dialog so the request can be continued or
     * cancelled from there.
     */
    void requestCameraPermissionWithCallback(PermissionRequest callback) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.camera), callback);
    }

    /**
     * onActivityResult handles QR results under request code 1818.
     */
    void startQrScan() {
        ScanLauncher.getInstance().startScanFromActivity(this, true);
    }

    /**
     * Works when no dialog has been built yet or no scan is running. Dismissing the dialog also
     * clears its rotation through the dismiss listener.
     */
    protected void stopBluetoothScan() {
        if (scanDialog != null) scanDialog.dismiss();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    void startBluetoothScan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no adapter and nothing to scan. If Bluetooth is off, the
        // user is asked to enable it. The STATE_ON broadcast in stateReceiver then restarts the
        // scan through the permission check.
        if (bluetoothAdapter == null) return;
        if (!bluetoothAdapter.isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else {
            // The dialog and its listeners are built once; later scans only show it again.
            if (scanDialog == null) {
                scanDialog = new CustomDialog(context);
                scanDialog.setContentView(R.layout.dialog_bluetooth_scan);
                scanDialog.setClickIds(R.id.tv_cancel);

                ImageView scanning = (ImageView) scanDialog.getView(R.id.iv_scan);
                // Spins the scan image counterclockwise around its centre, one full turn per
                // second; a repeat count of -1 repeats forever.
                RotateAnimation rotateAnimation = new RotateAnimation(
                        0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(1000L);
                rotateAnimation.setRepeatCount(-1);
                rotateAnimation.setRepeatMode(Animation.RESTART);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                scanDialog.setOnShowListener(dialog -> {
                    scanning.startAnimation(rotateAnimation);
                });
                // Cancelling, including through the cancel button, stops the scan. A plain dismiss
                // only stops the animation, so the dismiss inside stopBluetoothScan does not lead
                // back into it.
                scanDialog.setOnCancelListener(dialog -> {
                    scanning.clearAnimation();
                    stopBluetoothScan();
                });
                scanDialog.setOnDismissListener(dialog -> {
                    scanning.clearAnimation();
                });
                scanDialog.setOnClickListener((dialog, viewId) -> {
                    dialog.cancel();
                });
                // Touching outside the dialog does not cancel the scan.
                scanDialog.setCanceledOnTouchOutside(false);
            }

            // Scan timeline: about 100 ms after show, the LE scan starts; about 3 s later it
            // stops; then the result check below runs on the main thread.
            scanDialog.show();

            // 延迟100ms开始扫描，扫描3s后停止
            Observable.timer(100L, TimeUnit.MILLISECONDS)
                    .compose(PatrolRepository.ioSchedulers())
                    .doOnNext((Consumer<Long>) aLong -> {
                        // The same adapter instance checked above is used to start and later stop
                        // the scan.
                        bluetoothAdapter.startLeScan(leScanCallback);
                    })
                    .delay(3L, TimeUnit.SECONDS)
                    .doOnNext((Consumer<Long>) aLong -> {
                        // Stops the scan whether or not a beacon was found; on a match, the LE
                        // callback has already stopped it.
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    })
                    .compose(bindLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseSubscriber<Long>() {
                        @Override
                        public void onNext(Long aLong) {
                            // 扫描3s后，扫描框仍在显示
                            if (scanDialog == null || !scanDialog.isShowing()) {
                                // The dialog is already gone if a beacon matched, because the
                                // callback called stopBluetoothScan, or if the user cancelled. In
                                // both cases nothing more is done.
                                return;
                            }

                            scanDialog.dismiss();

                            // The dialog still showing with no serial means no matching beacon was
                            // seen. Retry goes back through the location permission request.
                            if (bluetoothSerialText.length() == 0) {
                                // 提醒用户重试，或者放弃
                                CustomDialog dialog = new CustomDialog(context);
                                dialog.setTitleText(context.getString(R.string.scan_failed));
                                dialog.setMessage(context.getString(R.string.scan_fail_tips));
                                dialog.setPositiveButton(context.getString(R.string.retry), () -> {
                                    SitePermissionHelper.requestLocationPermission(SiteAddActivity.this);
                                    return true;
                                });
                                dialog.show();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            // An error in the timer chain closes the dialog so it does not stay
                            // open.
                            if (scanDialog != null) scanDialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Receives each LE advertisement during a scan and accepts a nearby one whose raw record
     * matches the expected prefix and suffix.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> {
        // Signal strength filter: for example, rssi -55 is dropped and -38 is kept.
        if (rssi < -40) {
            // 忽略远处的蓝牙设备
            return;
        }
        // Each byte becomes two hex characters, so 52 characters are the first 26 bytes of the
        // record; shorter records are skipped.
        String manufactureData = HexUtils.bytesToHexString(scanRecord);
        if (TextUtils.isEmpty(manufactureData) || manufactureData.length() < 52) {
            return;
        }
        // 去掉后面的padding
        manufactureData = manufactureData.substring(0, 52);
        // 匹配信标广播数据的前缀和后缀，序列号位于中间
        if (manufactureData.startsWith("0201060BFFFFFF07") && manufactureData.endsWith("0A094A5A5F424541434F4E")) {
            // The prefix is 16 characters (bytes 0 to 7), so characters 16 to 27 (bytes 8 to 13)
            // are the serial, shown as 12 hex characters. The suffix takes the last 22 characters,
            // leaving characters 28 and 29 unchecked.
            String bluetoothSerialNum = manufactureData.substring(16, 28);
            bluetoothSerialText.setText(bluetoothSerialNum);
            bluetoothResetText.setText(context.getString(R.string.reset));
            // Dismisses the scan dialog too, so the timer's onNext finds it hidden and skips the
            // failure prompt.
            stopBluetoothScan();
            // 显示成功
            View view = View.inflate(context, R.layout.dialog_bluetooth_scan_success, null);
            BaseDialog dialog = new BaseDialog(context);
            dialog.setContentView(view);
            dialog.show();
            // The success dialog closes itself after one second.
            view.postDelayed(dialog::dismiss, 1000L);
        }
    };
}
