/*
 * Scans for nearby BLE advertisements and lets the user pick one device, which is returned to the
 * caller. Each refresh clears scanedDevices and runs a timed scan whose callback fills that map,
 * keyed by MAC. The map is then turned into a one-page HttpResult, sorted by signal strength, for
 * the inherited list to show. Tapping a row ends the activity with the chosen BluetoothInfo.
 */
package com.dalbevik.patrol.ui.site;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.utils.HexUtils;
import com.dalbevik.patrol.model.entity.BluetoothInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class BluetoothPickActivity extends RecyclerListActivity<BluetoothInfo> {
    /**
     * Keyed by the MAC text cut from the advertisement, so repeated packets from one device update
     * a single entry with its latest rssi and battery.
     */
    private HashMap<String, BluetoothInfo> scanedDevices = new HashMap<>();
    private BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, scanRecord) -> {
        String rawData = HexUtils.bytesToHex(scanRecord);
        // Records shorter than 52 hex characters are dropped; for longer ones only the first 52
        // characters are checked and the rest is ignored.
        if (TextUtils.isEmpty(rawData) || rawData.length() < 52) {
            return;
        }
        rawData = rawData.substring(0, 52);
        // Records whose fixed header and trailer do not match these exact hex patterns are
        // ignored.
        if (!rawData.startsWith("0201060BFFFFFF07") || !rawData.endsWith("0A094A5A5F424541434F4E")) {
            return;
        }
        // Characters 16 to 27, the twelve hex characters right after the matched prefix, become
        // the MAC key.
        String mac = rawData.substring(16, 28);
        synchronized (scanedDevices) {
            BluetoothInfo info = scanedDevices.get(mac);
            if (info == null) {
                info = new BluetoothInfo();
                info.mac = mac;
                scanedDevices.put(mac, info);
            }
            info.rssi = rssi;
            // Battery is read from raw byte 14 of the original record, not from the hex string.
            info.battery = scanRecord[14];
        }
    };

    @Override
    protected BaseQuickAdapter createAdapter() {
        BaseQuickAdapter<BluetoothInfo, BaseViewHolder> listAdapter = new BaseQuickAdapter<BluetoothInfo, BaseViewHolder>(R.layout.rv_item_bluetooth_pick, items) {
            @Override
            protected void convert(BaseViewHolder helper, BluetoothInfo item) {
                helper.setText(R.id.tv_name, context.getString(R.string.mac_address) + item.mac + context.getString(R.string.rssi) + item.rssi + context.getString(R.string.battery) + item.battery + "%");
                helper.setGone(R.id.tv_status, false);
            }
        };
        listAdapter.setOnItemClickListener((adapter, v, position) -> {
            // Taps whose position lies past the end of items are ignored.
            if (position >= items.size()) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("info", items.get(position));
            // -1 is Activity.RESULT_OK; the picked device is sent back under the key info.
            setResult(-1, intent);
            finish();
        });

        return listAdapter;
    }

    @Override
    protected String getPageTitle() {
        return context.getString(R.string.select_ble);
    }

    @Override
    protected void onViewReady() {
        refreshView.setLoadingTips(context.getString(R.string.scanning));
    }

    @Override
    public void onPause() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Scanning stops when the page leaves the foreground, so the callback no longer updates
        // the map.
        if (btAdapter.isEnabled()) {
            btAdapter.stopLeScan(scanCallback);
        }
        super.onPause();
    }

    @Override
    protected Observable<HttpResult<ArrayList<BluetoothInfo>>> createRequest(int page) {
        // Clearing first means each refresh lists only the devices heard during this scan.
        synchronized (scanedDevices) {
            scanedDevices.clear();
        }
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!btAdapter.isEnabled()) {
            refreshView.setEmptyTips(context.getString(R.string.toast_open_ble));
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            // With Bluetooth off, no request is built; the user is sent to the system prompt to
            // turn it on, and the empty tips say so.
            return null;
        }

        refreshView.setEmptyTips(context.getString(R.string.not_scan_ble));

        // scan for 3 seconds, then report the devices sorted by signal strength
        return Observable.timer(100, TimeUnit.MILLISECONDS)
                .compose(PatrolRepository.applySchedulers())
                .doOnNext((Consumer<Long>) t -> btAdapter.startLeScan(scanCallback))
                .delay(3, TimeUnit.SECONDS)
                .doOnNext((Consumer<Long>) t -> btAdapter.stopLeScan(scanCallback))
                .map(t -> {
                    HttpResult<ArrayList<BluetoothInfo>> result = new HttpResult<>();
                    result.hasNextPage = false;
                    // The list is a copy of the map's values taken once the scan has ended.
                    synchronized (scanedDevices) {
                        result.data = new ArrayList<>(scanedDevices.values());
                    }
                    // Sorted strongest first: for rssi values -40 and -70, rhs minus lhs is 30
                    // when lhs is -70, so -40 comes ahead.
                    Collections.sort(result.data, (lhs, rhs) -> rhs.rssi - lhs.rssi);
                    return result;
                })
                .compose(this.bindLifecycle())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
