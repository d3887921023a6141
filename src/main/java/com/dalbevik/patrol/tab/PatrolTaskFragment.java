/*
 * Drives the patrol tab: it shows the current pending task with its progress, next sites and
 * deadline dialogs, and turns a scanned QR code, NFC tag serial or nearby Bluetooth beacon into a
 * patrol check-in. Each of the three scan handlers matches the serial against today's tasks off
 * the main thread and sorts the match into one of four outcomes: unmatched, pending in the first
 * task, pending in another task, or already done. Back on the main thread, it opens a site-patrol
 * screen, offers a task switch, or looks the site up locally and on the server before opening an
 * issue report. The shared scanAllowed flag, tested and cleared under scanLock, lets one scan be
 * handled at a time, and the handlers set it back when they finish. A receiver registered in
 * onCreate and removed in onDestroy keeps the banners, service tips, task view and patrol-way
 * icons in step with system and app broadcasts.
 */
package com.dalbevik.patrol.tab;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.BaseFragment;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.libs.utils.HexUtils;
import com.dalbevik.libs.utils.NetworkUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.SpanTextBuilder;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.HorizontalProgressBar;
import com.dalbevik.libs.zxing.ScanLauncher;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.store.SiteLogDao;
import com.dalbevik.patrol.store.SitePatrolDao;
import com.dalbevik.patrol.store.TaskDao;
import com.dalbevik.patrol.store.TaskListDao;
import com.dalbevik.patrol.model.entity.BluetoothInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.NoticeInfo;
import com.dalbevik.patrol.model.entity.OrgInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.nfc.AudioNfcService;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.path.PathSiteMgrActivity;
import com.dalbevik.patrol.ui.patrol.IssueAddActivity;
import com.dalbevik.patrol.ui.patrol.SitePatrolActivity;
import com.dalbevik.patrol.ui.patrol.TaskPatrolActivity;
import com.dalbevik.patrol.ui.patrol.TaskTempPatrolActivity;
import com.dalbevik.patrol.ui.share.TaskShareActivity;
import com.dalbevik.patrol.ui.site.LocationShowActivity;
import com.dalbevik.patrol.ui.site.SiteAddActivity;
import com.dalbevik.patrol.ui.task.TaskPhotoAdapter;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;
import photo.picker.http.LoadingSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment behind the patrol tab. The three scan paths share one numbering for SiteLogInfo.way: 1
 * for QR, 2 for NFC and 3 for Bluetooth. This differs from patrolWayIndex, where 0 is Bluetooth, 1
 * is QR and 2 is NFC.
 */
public class PatrolTaskFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    private View networkStatusLayout;
    SwipeRefreshLayout serviceRefreshLayout;
    private View serviceTipsLayout;
    private TextView serviceTipsText;
    private TextView serviceBuyTipsText;
    private TextView serviceBuyText;
    private TextView serviceTrialText;
    private View nfcReaderLayout;
    private CustomDialog bleFoundDialog;
    private TextView orgNameText;
    private SwipeRefreshLayout refreshLayout;
    private View emptyLayout;
    private View taskNameLayout;
    private View taskLayout;
    private View taskDetailUnloadedLayout;
    private View tempTaskLayout;
    private ImageView leftWayIcon, centerWayIcon, rightWayIcon;
    private TextView patrolWayTips;
    private View tempPatrolText;
    private TextView taskNameText;
    private HorizontalProgressBar progressBar;
    private TextView progressText;
    private TextView nextSiteText, nextSite2Text, taskTimeText;
    private TextView taskAddressText, taskRemarkText;
    private RecyclerView photoRecycler;
    private TaskPhotoAdapter photoAdapter;
    private CustomDialog timeoutDialog;
    private BaseDialog completeDialog;
    private TextView completeTipsText;
    private ImageView shareIcon;
    private View patrolWayLayout;

    /**
     * Task shown on the tab. It is reloaded from TaskListDao.getFirstPendingTask on refresh and on
     * task broadcasts, and replaced when the user switches tasks. It may be null, and
     * refreshTaskView must run after each change so that nextPatrolPosition and the visible
     * layouts match it.
     */
    private TaskInfo currentTask;
    /**
     * Becomes false once the user closes the NFC reader banner, so later reader-connected
     * broadcasts keep the banner hidden for the life of this fragment.
     */
    private boolean nfcTipVisible = true;
    /**
     * Wall-clock time of the last onRefresh. onResume compares against it so that returning to the
     * tab reloads tasks only when more than two minutes have passed.
     */
    private long lastRefreshMillis;
    /**
     * Becomes false when the user closes the service-expiry tip. Organization and service
     * broadcasts set it back to true so the tip can reappear for the new state.
     */
    boolean serviceTipsVisible = true;
    // 0: bluetooth, 1: QR code, 2: NFC
    private int patrolWayIndex = 1;
    /**
     * Last state reported by the external NFC reader broadcast. refreshPatrolWayTips reads it only
     * when the device has no built-in NfcAdapter.
     */
    private boolean nfcReaderConnected = false;

    /**
     * Routes every activity result that carries data: scanner output, site-patrol results under
     * code 1, temporary-patrol results under code 3, and issue-report results under code 2.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent ends handling early, so a cancelled or data-less result for any request
        // code changes nothing.
        if (data == null) {
            return;
        }
        // Scanner results arrive under code 1818 with the scanned text in the SCAN_RESULT extra.
        // An empty result shows only a scan-failed toast.
        if (requestCode == 1818) {
            String content = data.getStringExtra("SCAN_RESULT");
            if (TextUtils.isEmpty(content)) {
                ToastUtils.showToast(context.getString(R.string.scan_failed));
                return;
            }
            Uri uri = Uri.parse(content);
            // This path marks an invitation-style link. Its host must be present, its operate
            // parameter must be "invite", and its host must equal the host of the stored
            // url_domain preference before the join request is sent. Any other operate value shows
            // the unsupported-version toast.
            if ("/app/system/download".equalsIgnoreCase(uri.getPath())) {
                String domain = uri.getHost();
                if (TextUtils.isEmpty(domain)) {
                    ToastUtils.showToast(context.getString(R.string.not_support_qr_code));
                    return;
                }
                String operate = uri.getQueryParameter("operate");
                String org = uri.getQueryParameter("organization_id");
                // The stored domain is parsed as a URI only to take its host, so scheme, port and
                // path play no part in the comparison with the scanned host.
                String dataDomain = SharedPrefs.getString("url_domain", "https://service.example/");
                String configDomain = Uri.parse(dataDomain).getHost();
                if ("invite".equalsIgnoreCase(operate)) {
                    if (!domain.equalsIgnoreCase(configDomain)) {
                        ToastUtils.showToast(context.getString(R.string.not_support_qr_code));
                        return;
                    }
                    // 申请添加组织
                    PatrolApiClient.getInstance()
                            .applyJoinOrg(HexUtils.hexToLong(org), 0L)
                            .compose(bindLifecycleAll())
                            .subscribe(new LoadingSubscriber<HttpResult<String>>(loadingDialog) {
                                @Override
                                public void onNext(HttpResult<String> result) {
                                    CustomDialog dialog = new CustomDialog(context);
                                    dialog.setTitleText(context.getString(R.string.tips));
                                    dialog.setContent(String.format(context.getString(R.string.apply_have_sent), PatrolUtils.getOrgDescription(context)));
                                    dialog.setSingleButton(context.getString(R.string.confirm), () -> true);
                                    dialog.show();
                                }
                            });
                } else {
                    ToastUtils.showToast(context.getString(R.string.version_not_support_qr_code));
                }
                return;
            }
            String[] lastItem = content.split("/");
            int lastItemIndex = lastItem.length;
            // At least five parts are required because the four checked segments are read from the
            // end of the array and must be preceded by something.
            if (lastItemIndex > 4) {
                if ("data_version".equals(lastItem[lastItemIndex - 4])) {
                    if ("1".equals(lastItem[lastItemIndex - 3])) {
                        if ("qrcode".equals(lastItem[lastItemIndex - 2])) {
                            if (TextUtils.isEmpty(lastItem[lastItemIndex - 1])) {
                                ToastUtils.showToast(context.getString(R.string.not_support_qr_code));
                            } else {
                                handleQrCode(lastItem[lastItemIndex - 1]);
                            }
                        } else {
                            ToastUtils.showToast(context.getString(R.string.version_not_support_qr_code));
                        }
                    } else {
                        ToastUtils.showToast(context.getString(R.string.version_not_support_qr_code));
                    }
                } else {
                    ToastUtils.showToast(context.getString(R.string.qr_code_error));
                }
            } else {
                ToastUtils.showToast(context.getString(R.string.qr_code_error));
            }
        } else if (requestCode == 1) {
            // SitePatrolActivity sends back the updated site log. indexOf relies on SiteLogInfo
            // equality to find the entry to replace in the current task. A log that is not found,
            // or a null current task, leaves the view untouched.
            SiteLogInfo info = (SiteLogInfo) data.getSerializableExtra("info");
            if (currentTask != null) {
                int index = currentTask.site_logs.indexOf(info);
                if (index >= 0) {
                    currentTask.site_logs.set(index, info);
                    refreshTaskView();
                }
            }
        } else if (requestCode == 3) {
            // Temporary-patrol results are merged the same way as site-patrol results, so the
            // progress and next-site text pick up the new patrol stamp.
            SiteLogInfo info = (SiteLogInfo) data.getSerializableExtra("info");
            if (currentTask != null) {
                int index = currentTask.site_logs.indexOf(info);
                if (index >= 0) {
                    currentTask.site_logs.set(index, info);
                    refreshTaskView();
                }
            }
        } else if (requestCode == 2) {
            SiteLogInfo info = (SiteLogInfo) data.getSerializableExtra("info");
        }
    }

    /**
     * Handles clicks on the organization title and on the task-switch text. Both open
     * single-choice dialogs, and RepeatCallFilter drops rapid repeated taps before either opens.
     */
    @Override
    public void onClick(View view) {
        if (RepeatCallFilter.isRepeatedCall(view)) {
            return;
        }
        int id = view.getId();
        // Lists the user's organizations by member record. The converter labels each row with the
        // organization name, or an empty string when a member has no organization.
        if (view == orgNameText) {
            MemberInfo current = new MemberInfo();
            current.id = SharedPrefs.getLong("user_member_id");
            MultiChoiceDialog dialog = new MultiChoiceDialog<MemberInfo>(context);
            dialog.setSingleChoice();
            dialog.setTitleText(PatrolUtils.getOrgDescription(context) + " " + context.getString(R.string.choose));
            dialog.setOnCloseListener(d -> true);
            dialog.setTextConverter((MultiChoiceDialog.ChoiceTextConverter<MemberInfo>) info -> {
                OrgInfo organization = info.organization;
                if (organization == null) {
                    return "";
                }
                return organization.name;
            });
            dialog.setItems(OrganizationDao.getUserOrganizations());
            // The preselection is a MemberInfo that carries only the stored member id, so marking
            // the current row depends on how the dialog compares items.
            dialog.setSelectedItems(new MemberInfo[]{current});
            dialog.setItemSelectListener((d, position) -> {
                MemberInfo selectMember = (MemberInfo) d.getItem(position);
                // Picking the member that is already active closes the dialog without saving or
                // broadcasting anything.
                if (selectMember.id == SharedPrefs.getLong("user_member_id")) {
                    return true;
                }
                PatrolUtils.saveMemberInfo(selectMember);
                // This fragment's own receiver handles the broadcast: it re-enables the service
                // tip, re-evaluates the service state and reloads the task list for the new
                // organization.
                context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.org_change"));
                return true;
            });
            dialog.show();
        } else if (id == R.id.tv_task_switch) {
            // Today's task list is read on the IO scheduler and delivered on the main thread. The
            // loading dialog passed to ErrorToastSubscriber stays up while the read runs.
            loadingDialog.showWithTitle(context.getString(R.string.submitting));
            io.reactivex.Observable.just(Integer.valueOf(0))
                    .compose(PatrolRepository.ioSchedulers())
                    .map(tag -> TaskListDao.getTodayTaskList())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new ErrorToastSubscriber<ArrayList<TaskInfo>>(loadingDialog) {
                        @Override
                        public void onNext(ArrayList<TaskInfo> result) {
                            if (result.isEmpty()) {
                                ToastUtils.showToast(context.getString(R.string.no_task));
                            } else {
                                MultiChoiceDialog dialog = new MultiChoiceDialog<TaskInfo>(context) {
                                    @Override
                                    protected RVHolder<TaskInfo> createHolder(LayoutInflater inflater, int position, ViewGroup parent) {
                                        return new RVHolder<TaskInfo>(inflater.inflate(R.layout.rv_item_task_switch, parent, false)) {
                                            @Override
                                            public void bind() {
                                                TextView nameText = (TextView) getView(R.id.tv_name);
                                                TextView timeText = (TextView) getView(R.id.tv_time);
                                                nameText.setText(info.name);
                                                // Repeated runs of the same task show their order
                                                // number; a task with order 1 or less shows the bare
                                                // name. The time column prints the prescribed start
                                                // and end as HH:mm-HH:mm.
                                                if (info.order > 1) {
                                                    nameText.append(String.format(context.getString(R.string.times_d), info.order));
                                                }
                                                timeText.setText(DateUtils2.formatTime2(info.prescribed_start_stamp, "HH:mm-"));
                                                timeText.append(DateUtils2.formatTime2(info.prescribed_end_stamp, "HH:mm"));
                                                // A row shows the checked radio icon only when its
                                                // task_id equals the current task's. With no current
                                                // task, every row shows unchecked.
                                                if (currentTask == null || info.task_id != currentTask.task_id) {
                                                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_single_choice_off, 0);
                                                } else {
                                                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rb_single_choice_on, 0);
                                                }
                                            }
                                        };
                                    }
                                };
                                dialog.setSingleChoice();
                                dialog.setTitleText(context.getString(R.string.task_choose));
                                dialog.setOnCloseListener(d -> true);
                                dialog.setItems(result);
                                dialog.setSelectedItems(new TaskInfo[]{currentTask});
                                dialog.setItemSelectListener((d, position) -> {
                                    TaskInfo task = (TaskInfo) d.getItem(position);

                                    // With no current task, the pick is applied at once and
                                    // current_task_id is not written. Only the confirmed switch
                                    // below persists the id, and picking the task already shown
                                    // does nothing.
                                    if (currentTask == null) {
                                        currentTask = task;
                                        refreshTaskView();
                                    } else if (currentTask.task_id != task.task_id) {
                                        CustomDialog confirmDialog = new CustomDialog(context);
                                        confirmDialog.setTitleText(context.getString(R.string.tips));
                                        confirmDialog.setContent(context.getString(R.string.tips_switch_task));
                                        confirmDialog.setPositiveButton(context.getString(R.string.switch_), () -> {
                                            currentTask = task;
                                            SharedPrefs.putLong("current_task_id", task.task_id);
                                            refreshTaskView();
                                            return true;
                                        });
                                        confirmDialog.show();
                                    }
                                    return true;
                                });
                                dialog.show();
                            }
                        }
                    });
        }
    }

    /**
     * Registers stateReceiver on the host activity for app, connectivity, Bluetooth and NFC
     * adapter broadcasts. onDestroy unregisters it from the same activity, so the two must keep
     * using the same context source.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalbevik.patrol.test.action.org_change");
        filter.addAction("com.dalbevik.patrol.test.action.org_service_change");
        filter.addAction("com.dalbevik.patrol.test.action.task_patrol");
        filter.addAction("com.dalbevik.patrol.test.action.task_change");
        filter.addAction("com.dalbevik.nfc.reader.state");
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);

        // If the fragment has no activity at this point, the receiver is never registered.
        // onDestroy repeats the same null check before unregistering.
        Context context = getActivity();
        if (context != null) {
            context.registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * Keeps the tab in step with outside events. Every branch touches views, so it does nothing
     * until the layout exists.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (rootView == null) {
                return;
            }
            String action = intent.getAction();
            // Regaining a network hides the offline banner and triggers a full task reload. Losing
            // it only shows the banner.
            if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    networkStatusLayout.setVisibility(View.GONE);
                    onRefresh();
                } else {
                    networkStatusLayout.setVisibility(View.VISIBLE);
                }
            } else if ("com.dalbevik.patrol.test.action.org_change".equals(action)) {
                serviceTipsVisible = true;
                refreshServiceState();
                onRefresh();
            } else if ("com.dalbevik.patrol.test.action.org_service_change".equals(action)) {
                serviceTipsVisible = true;
                refreshServiceState();
            } else if ("com.dalbevik.patrol.test.action.task_change".equals(action) || "com.dalbevik.patrol.test.action.task_patrol".equals(action)) {
                currentTask = TaskListDao.getFirstPendingTask();
                refreshTaskView();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // When the adapter comes back on while the tab is resumed and the user had
                // scanning enabled, the LE scan restarts. The Bluetooth icon refreshes only when
                // Bluetooth is the selected patrol way.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (state == BluetoothAdapter.STATE_ON) {
                    if (isResumed() && scanningBle) {
                        BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback);
                    }
                }
                if (patrolWayIndex == 0) {
                    refreshPatrolWayTips();
                }
            } else if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action)) {
                if (patrolWayIndex == 2) {
                    refreshPatrolWayTips();
                }
            } else if ("com.dalbevik.nfc.reader.state".equals(action)) {
                nfcReaderConnected = intent.getBooleanExtra("nfc_reader_state", false);
                if (nfcReaderConnected && nfcTipVisible) {
                    nfcReaderLayout.setVisibility(View.VISIBLE);
                } else {
                    nfcReaderLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Unregisters the receiver before the base class tears down. This pairs with the registration
     * in onCreate on the same activity.
     */
    @Override
    public void onDestroy() {
        Context context = getActivity();
        if (context != null) {
            context.unregisterReceiver(stateReceiver);
        }
        super.onDestroy();
    }

    /**
     * Stops LE scanning while the tab is not visible. scanningBle is left unchanged, so onResume
     * can restart the scan.
     */
    @Override
    public void onPause() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            adapter.stopLeScan(leScanCallback);
        }
        super.onPause();
    }

    /**
     * True while the user has Bluetooth scanning switched on from the centre icon. It survives
     * pause and resume and is cleared only by another tap on the centre icon.
     */
    private boolean scanningBle = false;
    /**
     * Beacons seen during the current scan session, keyed by the MAC taken from the advertisement.
     * Each value is updated in place on every callback, and the map is cleared when the user
     * toggles scanning.
     */
    private Map<String, BluetoothInfo> bleDevices = new HashMap<>();
    /**
     * Gate that lets one scan be processed at a time. It is set false under scanLock when a
     * handler starts, and set back to true when that handler's dialog, toast or request ends.
     * onResume and a scan toggle also reset it to true.
     */
    private boolean scanAllowed = true;
    /**
     * Time a beacon last produced a matched-site dialog. While an entry is younger than two
     * minutes, that beacon skips checkBeaconDistance, so the same point is not offered again.
     */
    private Map<String, Long> bleLastSeen = new HashMap<>();
    /**
     * Strongest beacon seen so far in this session. checkBeaconDistance writes proximity text into
     * bleFoundDialog only for this beacon.
     */
    private BluetoothInfo nearestBeacon = null;
    /**
     * LE scan callback. It keeps only advertisements whose first 52 hex characters carry the
     * expected prefix and suffix, records RSSI and battery per MAC, tracks the nearest beacon, and
     * passes beacons not recently matched to checkBeaconDistance.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> {
        String text = HexUtils.bytesToHex(scanRecord);
        // Fifty-two hex characters equal the first 26 bytes of the scan record, which is the span
        // the header checks below need.
        if (TextUtils.isEmpty(text) || text.length() < 52) {
            return;
        }
        // only advertisements with the expected beacon prefix and suffix; the MAC follows the prefix
        String header = text.substring(0, 52);
        if (!header.startsWith("0201060BFFFFFF07") || !header.endsWith("0A094A5A5F424541434F4E")) {
            return;
        }
        // Hex characters 16 to 27 are bytes 8 to 13 of the record, a six-byte MAC kept as a
        // 12-character hex string. The battery byte read below, index 14, is the byte right after
        // it.
        String mac = header.substring(16, 28);
        BluetoothInfo info = bleDevices.get(mac);
        if (info == null) {
            info = new BluetoothInfo();
            info.mac = mac;
            bleDevices.put(mac, info);
        }
        int previousRssi = info.rssi;
        info.rssi = rssi;
        info.battery = scanRecord[14];
        // Nearest-beacon tracking. The first beacon seen becomes the nearest. Another beacon
        // replaces it only with a strictly stronger RSSI. If the current nearest one weakens, all
        // known beacons are rescanned for the strongest.
        if (nearestBeacon == null) {
            nearestBeacon = info;
        } else if (nearestBeacon.mac.equals(mac)) {
            // Example: nearest A drops from -50 to -70 while B was last seen at -65. The loop
            // compares each beacon with the running best and ends on B, the strongest value now
            // known.
            if (previousRssi > rssi) {
                nearestBeacon.rssi = rssi;
                for (BluetoothInfo tmp : bleDevices.values()) {
                    if (tmp.rssi > nearestBeacon.rssi) {
                        nearestBeacon = tmp;
                    }
                }
            } else {
                nearestBeacon.rssi = rssi;
            }
        } else {
            if (nearestBeacon.rssi < rssi) {
                nearestBeacon = info;
            }
        }
        // A beacon with no entry, or one stamped more than 120,000 ms ago, has its stamp dropped
        // and goes on to the distance check. A beacon stamped 60 s ago is skipped, and at 121 s it
        // is checked again.
        Long date = bleLastSeen.get(mac);
        if (date == null || date + 2 * 60 * 1000 < System.currentTimeMillis()) {
            bleLastSeen.remove(mac);
            checkBeaconDistance(info);
        }
    };
    /**
     * Makes the test-and-clear of scanAllowed in the three scan handlers a single step, so two
     * scans arriving together cannot both start.
     */
    private final Object scanLock = new Object();

    @Override
    protected int getLayoutId() {
        return R.layout.frag_tab_patrol;
    }

    /**
     * Binds views and creates dialogs once per view. Several dialogs built here, such as
     * bleFoundDialog, timeoutDialog and completeDialog, are reused by the scan handlers and
     * refreshTaskView rather than created again.
     */
    @Override
    protected void initView() {
        orgNameText = (TextView) findCachedView(R.id.tv_top_title);
        orgNameText.setOnClickListener(this);
        networkStatusLayout = findCachedView(R.id.ll_network_status);
        View settingText = findCachedView(R.id.tv_network_setting);
        // The banner links to the system Wi-Fi settings; its close icon hides it until the next
        // connectivity broadcast.
        settingText.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
        View cancelText = findCachedView(R.id.iv_network_status);
        cancelText.setOnClickListener(v -> networkStatusLayout.setVisibility(View.GONE));
        // The banner's initial state comes from isNetworkConnected, while the receiver later uses
        // isNetworkAvailable.
        if (NetworkUtils.isNetworkConnected(context)) {
            networkStatusLayout.setVisibility(View.GONE);
        } else {
            networkStatusLayout.setVisibility(View.VISIBLE);
        }

        serviceTipsLayout = findCachedView(R.id.layout_org_service_tips);
        serviceTipsText = (TextView) findCachedView(R.id.tv_org_service_tips);
        View closeTipsIcon = findCachedView(R.id.iv_org_service_tips);
        // Closing the tip also clears serviceTipsVisible, so refreshServiceState keeps it hidden
        // until an organization or service broadcast resets the flag.
        closeTipsIcon.setOnClickListener(v -> {
            serviceTipsVisible = false;
            serviceTipsLayout.setVisibility(View.GONE);
        });

        serviceRefreshLayout = (SwipeRefreshLayout) findCachedView(R.id.serviceRefreshLayout);
        // Pulling the expired-service panel asks the server for fresh user info.
        // MineUserInfoObserver receives this fragment and handles the response.
        serviceRefreshLayout.setOnRefreshListener(
                () -> {
                    PatrolApiClient.getInstance()
                            .refreshUserInfo()
                            .compose(bindLifecycleAll())
                            .subscribe(new MineUserInfoObserver(this));
                });
        serviceBuyTipsText = (TextView) findCachedView(R.id.tv_org_service_buy_tips);
        serviceBuyText = (TextView) findCachedView(R.id.tv_service_buy);
        // Buying proceeds only while refreshServiceState reports the service as expired. It first
        // checks for unpaid orders under a loading dialog, and MineOrderEntryObserver handles the
        // result.
        serviceBuyText.setOnClickListener(v -> {
            if (refreshServiceState()) {
                loadingDialog.showWithTitle(context.getString(R.string.checking_for_unpaid_orders));
                PatrolApiClient.getInstance()
                        .checkUnpaidOrders()
                        .compose(bindLifecycleAll())
                        .subscribe(new MineOrderEntryObserver(this, loadingDialog));
            }
        });

        serviceTrialText = (TextView) findCachedView(R.id.tv_service_trial);
        // The trial button runs the same expired-state gate and unpaid-order check as the buy
        // button, but hands the result to MineTrialEntryObserver.
        serviceTrialText.setOnClickListener(v -> {
            if (refreshServiceState()) {
                loadingDialog.showWithTitle(context.getString(R.string.checking_for_unpaid_orders));
                PatrolApiClient.getInstance()
                        .checkUnpaidOrders()
                        .compose(bindLifecycleAll())
                        .subscribe(new MineTrialEntryObserver(this, loadingDialog));
            }
        });

        View noticeLayout = findCachedView(R.id.layout_notice);
        noticeLayout.setVisibility(View.GONE);
        View closeNoticeIcon = findCachedView(R.id.iv_notice_close);
        closeNoticeIcon.setOnClickListener(v -> noticeLayout.setVisibility(View.GONE));
        // The notice banner stays hidden unless the server returns notice data. Tapping it opens a
        // dialog with the title in larger text followed by the content, and confirming hides the
        // banner.
        PatrolApiClient.getInstance().getNotice().compose(bindLifecycleAll()).subscribe(new BaseSubscriber<HttpResult<NoticeInfo>>() {
            @Override
            public void onNext(HttpResult<NoticeInfo> result) {
                if (result.data == null) {
                    return;
                }
                NoticeInfo info = result.data;
                noticeLayout.setVisibility(View.VISIBLE);
                TextView noticeText = (TextView) findCachedView(R.id.tv_notice);
                noticeText.setText(info.title + "：" + info.content);
                noticeLayout.setOnClickListener(v -> {
                    BaseDialog dialog = new BaseDialog(context);
                    dialog.setContentView(R.layout.dialog_notice);
                    dialog.setClickIds(R.id.tv_commit);
                    dialog.setOnClickListener((d, position) -> {
                        d.dismiss();
                        noticeLayout.setVisibility(View.GONE);
                    });
                    TextView remarkText = (TextView) dialog.getView(R.id.tv_remark);
                    remarkText.setText("");
                    // A size-20 span with two trailing newlines sets the title apart from the body
                    // that is appended after it.
                    SpanTextBuilder builder = new SpanTextBuilder(info.title + "\n\n");
                    builder.withSize(20);
                    remarkText.append(builder);
                    remarkText.append(info.content);
                    dialog.show();
                });
            }
        });

        nfcReaderLayout = findCachedView(R.id.layout_nfc_reader);
        nfcReaderLayout.setVisibility(View.GONE);
        View closeNfcReaderIcon = findCachedView(R.id.iv_nfc_reader_close);
        // Hiding the reader banner here also clears nfcTipVisible, so a reader-connected broadcast
        // later in this fragment's life does not show it again.
        closeNfcReaderIcon.setOnClickListener(v -> {
            nfcReaderLayout.setVisibility(View.GONE);
            nfcTipVisible = false;
        });

        // Live status dialog for Bluetooth scanning. The scan toggle shows it, checkBeaconDistance
        // and handleBluetoothBeacon rewrite its title, and it is dismissed when a beacon matches a
        // site.
        bleFoundDialog = new CustomDialog(context);
        bleFoundDialog.setDismissListener(() -> true);

        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        emptyLayout = findCachedView(R.id.layout_task_empty);
        taskNameLayout = findCachedView(R.id.layout_task_name);
        taskDetailUnloadedLayout = findCachedView(R.id.layout_task_detail_unloaded);
        taskLayout = findCachedView(R.id.layout_task);
        // Opens the full task patrol screen for the current task. The layout is visible only when
        // refreshTaskView has a normal task with site logs.
        taskLayout.setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            Intent intent = new Intent(context, TaskPatrolActivity.class);
            intent.putExtra("info", currentTask);
            startActivity(intent);
        });
        tempTaskLayout = findCachedView(R.id.layout_task_temp);
        tempPatrolText = findCachedView(R.id.tv_task_temp_patrol);
        // Starts a temporary-task patrol at the first site log. It needs a current task with at
        // least one log, and the result returns under request code 3.
        tempPatrolText.setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            if (currentTask == null) {
                ToastUtils.showToast(context.getString(R.string.no_task));
                return;
            }
            if (currentTask.site_logs == null || currentTask.site_logs.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.task_cannot_patrol));
                return;
            }
            Intent intent2 = new Intent(context, TaskTempPatrolActivity.class);
            // Location is required only when the task's position field is 1; the same rule is
            // applied when opening SitePatrolActivity from the scan handlers.
            intent2.putExtra("needLocation", currentTask.position == 1);
            intent2.putExtra("info", currentTask.site_logs.get(0));
            startActivityForResult(intent2, 3);
        });

        patrolWayLayout = findCachedView(R.id.layout_patrol_way);
        leftWayIcon = (ImageView) findCachedView(R.id.iv_patrol_way_left);
        centerWayIcon = (ImageView) findCachedView(R.id.iv_patrol_way_center);
        rightWayIcon = (ImageView) findCachedView(R.id.iv_patrol_way_right);
        patrolWayTips = (TextView) findCachedView(R.id.tv_patrol_way_tips);
        // Steps the patrol way backwards modulo 3; adding 3 before subtracting keeps the value
        // non-negative, so 0 becomes 2.
        leftWayIcon.setOnClickListener(v -> {
            patrolWayIndex = (patrolWayIndex + 3 - 1) % 3;
            refreshPatrolWayTips();
        });
        // Steps forward modulo 3, so 2 wraps to 0. The side icons then show the previous and next
        // ways around the current one.
        rightWayIcon.setOnClickListener(v -> {
            patrolWayIndex = (patrolWayIndex + 1) % 3;
            refreshPatrolWayTips();
        });
        // The centre icon's action depends on the selected way: toggle Bluetooth scanning, open
        // the QR scanner after service and permission checks, or send the user to NFC settings or
        // the audio permission flow.
        centerWayIcon.setOnClickListener(v -> {
            // Each tap first stops any scan and clears the beacon maps, nearest beacon and scan
            // gate, so the next session starts from empty state. A disabled adapter instead
            // triggers the system enable request.
            if (patrolWayIndex == 0) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter.isEnabled()) {
                    adapter.stopLeScan(leScanCallback);
                    bleDevices.clear();
                    bleLastSeen.clear();
                    scanAllowed = true;
                    nearestBeacon = null;
                    // The old value decides the direction: a running scan stays stopped, while a
                    // stopped one starts and shows bleFoundDialog with its not-found title.
                    if (scanningBle) {
                        scanningBle = false;
                    } else {
                        scanningBle = true;
                        adapter.startLeScan(leScanCallback);
                        bleFoundDialog.setTitleText(context.getString(R.string.not_find_ble_device));
                        bleFoundDialog.show();
                    }
                    if (patrolWayIndex == 0) {
                        refreshPatrolWayTips();
                    }
                } else {
                    startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                }
            } else if (patrolWayIndex == 1) {
                // 检测是否到期
                if (refreshServiceState()) {
                    // refreshServiceState returns true when the service has lapsed. In that case
                    // the scanner does not open: an expiry of 0 gives the unpaid-fee toast, any
                    // other value gives the renewal toast with the date.
                    long expireDate = SharedPrefs.getLong("org_service_expire");
                    if (expireDate == 0L) {
                        ToastUtils.showToast(String.format(context.getString(R.string.tips_have_unpaid_fee_s), PatrolUtils.getOrgDescription(context)));
                    } else {
                        ToastUtils.showToast(String.format(context.getString(R.string.toast_renewal_reminder),
                                PatrolUtils.getOrgDescription(context),
                                DateUtils2.formatTime2(expireDate, "yyyy-MM-dd")));
                    }
                } else {
                    // With the service active, the camera permission request goes through
                    // PermissionHelper. The scan itself starts only after that request succeeds.
                    PermissionHelper.requestCameraPermission(this);
                }
            } else {
                // With a built-in NFC adapter, the tap opens the NFC settings screen when an
                // activity can handle it, and the general settings screen otherwise.
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
                if (adapter != null) {
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                } else {
                    // Devices without a built-in adapter record a preference flag and go through
                    // the audio permission request.
                    SharedPrefs.putBoolean("key_can_request_record_voice_for_nfc", true);
                    PermissionHelper.requestAudioPermission(this);
                }
            }
        });
        // Long press opens the issue-report screen directly, only when the debug switch is on.
        // Returning false leaves the long press unconsumed.
        centerWayIcon.setOnLongClickListener(v -> {
            if (DebugSwitch.isDebugEnabled()) {
                Intent intent = new Intent(context, IssueAddActivity.class);
                startActivityForResult(intent, 2);
            }
            return false;
        });

        taskNameText = (TextView) findCachedView(R.id.tv_task_name);
        View switchText = findCachedView(R.id.tv_task_switch);
        switchText.setOnClickListener(this);
        progressBar = (HorizontalProgressBar) findCachedView(R.id.pb_progress);
        progressText = (TextView) findCachedView(R.id.tv_progress);
        nextSiteText = (TextView) findCachedView(R.id.tv_next_patrol_site);
        nextSite2Text = (TextView) findCachedView(R.id.tv_next_patrol_site2);
        taskTimeText = (TextView) findCachedView(R.id.tv_task_time);
        taskAddressText = (TextView) findCachedView(R.id.tv_task_address);
        // Opens the task address on a map screen. Coordinates of exactly 0,0 are treated as unset,
        // so tapping does nothing for them or for a null task.
        taskAddressText.setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            if (currentTask == null) {
                return;
            }
            if (currentTask.latitude == 0 && currentTask.longitude == 0) {
                return;
            }
            LatLng location = new LatLng(currentTask.latitude, currentTask.longitude);
            Intent intent = new Intent(context, LocationShowActivity.class);
            intent.putExtra("location", location);
            intent.putExtra("address", currentTask.address);
            startActivity(intent);
        });
        taskRemarkText = (TextView) findCachedView(R.id.tv_task_remark);
        photoRecycler = (RecyclerView) findCachedView(R.id.rv_photo);
        photoRecycler.setNestedScrollingEnabled(false);
        // The photo grid has four columns with 10-unit transparent dividers. Nested scrolling is
        // off so the grid scrolls with the page rather than on its own.
        photoRecycler.setLayoutManager(new GridLayoutManager(context, 4));
        photoRecycler.addItemDecoration(new RVDivider(context, R.color.transparent, 10.0F));
        photoAdapter = new TaskPhotoAdapter(context, new ArrayList<>(), false);
        photoRecycler.setAdapter(photoAdapter);

        // Shown by refreshTaskView when the task's end time has passed with sites still pending.
        // It cannot be dismissed by touching outside, and dismissing it broadcasts task_change so
        // the receiver reloads the first pending task.
        timeoutDialog = new CustomDialog(context);
        timeoutDialog.setTitleText(context.getString(R.string.task_timeout_not_completed));
        timeoutDialog.setDismissListener(() -> {
            context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_change"));
            return true;
        });
        timeoutDialog.setCanceledOnTouchOutside(false);

        // Completion dialog. refreshTaskView sets its greeting and, for normal tasks, the share
        // icon's visibility and tag. Closing it broadcasts task_change, so the tab moves on to the
        // next pending task.
        completeDialog = new BaseDialog(context);
        completeDialog.setContentView(R.layout.dialog_task_patrol_complete);
        completeDialog.setCanceledOnTouchOutside(false);
        completeDialog.setClickIds(R.id.iv_close);
        completeTipsText = (TextView) completeDialog.getView(R.id.tv_task_complete_tips);
        shareIcon = (ImageView) completeDialog.getView(R.id.iv_share);
        // The share icon's tag is set to the task id by refreshTaskView. Sharing proceeds only
        // while SitePatrolDao reports no patrol records for that task; the dialog closes and
        // task_change is broadcast either way.
        shareIcon.setOnClickListener(v -> {
            completeDialog.dismiss();
            context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_change"));
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            // setTag received a long task id, which was boxed to Long, so this check accepts
            // exactly the value refreshTaskView stored.
            if (tag instanceof Long) {
                long taskId = (long) tag;
                if (SitePatrolDao.hasPatrolRecords(taskId)) {
                    return;
                }
                // 分享
                MobclickAgent.onEvent(context, "share_at_once");
                Intent shareIntent = new Intent(context, TaskShareActivity.class);
                shareIntent.putExtra("task_id", taskId);
                startActivity(shareIntent);
            }
        });
        // The close icon is the dialog's only click id, so position is not checked.
        completeDialog.setOnClickListener((d, position) -> {
            d.dismiss();
            context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_change"));
        });
    }

    /**
     * Applies the stored organization name and service expiry to the banners, and returns true
     * only when the service has lapsed. Callers use true to block buying, trial, QR scanning and
     * NFC handling. It returns false without touching anything when there is no view.
     */
    final boolean refreshServiceState() {
        if (rootView == null) {
            return false;
        }
        String name = SharedPrefs.getString("user_org_name");
        orgNameText.setText(name);
        long expireDate = SharedPrefs.getLong("org_service_expire");
        // The expiry preference is compared in seconds, so the current time is divided down from
        // milliseconds.
        long now = System.currentTimeMillis() / 1000;

        // Past expiry: hide the tip and show the expired panel. An expiry of 0 gets the
        // buy-software text instead of the expired text. Only super admins and staff see the buy
        // and trial buttons; others keep their space with INVISIBLE.
        if (now > expireDate) {
            serviceTipsLayout.setVisibility(View.GONE);
            serviceRefreshLayout.setVisibility(View.VISIBLE);
            if (expireDate == 0L) {
                serviceBuyTipsText.setText(context.getString(R.string.tips_buy_software));
            } else {
                serviceBuyTipsText.setText(context.getString(R.string.tips_expired_software));
            }
            if (PatrolUtils.isSuperAdmin() || PatrolUtils.isStaffRole()) {
                serviceBuyText.setVisibility(View.VISIBLE);
                serviceTrialText.setVisibility(View.VISIBLE);
            } else {
                serviceBuyText.setVisibility(View.INVISIBLE);
                serviceTrialText.setVisibility(View.INVISIBLE);
            }
            return true;
        } else if (now > expireDate - 3 * 24 * 3600) {
            // Within three days (259,200 s) of expiry, the warning shows unless the user closed
            // it. For example, an expiry two days from now lands here.
            serviceRefreshLayout.setVisibility(View.GONE);
            if (serviceTipsVisible) {
                serviceTipsLayout.setVisibility(View.VISIBLE);
                serviceTipsText.setText(String.format(context.getString(R.string.tips_expired_software_s_s),
                        PatrolUtils.getOrgDescription(context),
                        DateUtils2.formatTime2(expireDate, "yyyy-MM-dd")));
            } else {
                serviceTipsLayout.setVisibility(View.GONE);
            }
        } else if (now > expireDate - 30 * 24 * 3600) {
            // Within thirty days (2,592,000 s) of expiry, the warning follows the same rule,
            // except that a trial service (org_service_trial equal to 1) never shows it. Expiry
            // ten days away lands here.
            serviceRefreshLayout.setVisibility(View.GONE);
            if (SharedPrefs.getInt("org_service_trial") == 1) {
                serviceTipsLayout.setVisibility(View.GONE);
            } else if (serviceTipsVisible) {
                serviceTipsLayout.setVisibility(View.VISIBLE);
                serviceTipsText.setText(String.format(context.getString(R.string.tips_expired_software_s_s),
                        PatrolUtils.getOrgDescription(context),
                        DateUtils2.formatTime2(expireDate, "yyyy-MM-dd")));
            } else {
                serviceTipsLayout.setVisibility(View.GONE);
            }
        } else {
            // More than thirty days left: both the panel and the tip stay hidden, and the method
            // falls through to return false.
            serviceRefreshLayout.setVisibility(View.GONE);
            serviceTipsLayout.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Updates the empty-state text and icon, the side icons for the previous and next ways, and
     * the centre icon and hint from the live Bluetooth or NFC state.
     */
    private void refreshPatrolWayTips() {
        TextView emptyTips = (TextView) findCachedView(R.id.tv_task_empty_tips);
        TextView emptyTips2 = (TextView) findCachedView(R.id.tv_task_empty_tips2);
        ImageView emptyIcon = (ImageView) findCachedView(R.id.iv_task_empty_tips);
        if (patrolWayIndex == 0) {
            emptyTips.setText(R.string.task_empty_tips_bluetooth);
            emptyTips2.setText(R.string.bluetooth_scan);
            emptyIcon.setImageResource(R.drawable.tab_patrol_task_empty_tips_bluetooth);

            leftWayIcon.setImageResource(R.drawable.tab_site_patrol_nfc_scan_small);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isEnabled()) {
                // The scanning icon shows only while the tab is resumed and scanning is on. A
                // paused tab shows the plain enabled icon even when scanningBle is still true.
                if (isResumed() && scanningBle) {
                    centerWayIcon.setImageResource(R.drawable.tab_site_patrol_bluetooth_scaning);
                    patrolWayTips.setText(R.string.bluetooth_is_scan_click_to_close);
                } else {
                    centerWayIcon.setImageResource(R.drawable.tab_site_patrol_bluetooth_on);
                    patrolWayTips.setText(R.string.bluetooth_is_open_click_to_scan);
                }
            } else {
                centerWayIcon.setImageResource(R.drawable.tab_site_patrol_bluetooth_off);
                patrolWayTips.setText(R.string.bluetooth_is_close_click_to_turn_on);
            }
            rightWayIcon.setImageResource(R.drawable.tab_site_patrol_qrcode_scan_small);
        } else if (patrolWayIndex == 1) {
            emptyTips.setText(R.string.task_empty_tips_qrcode);
            emptyTips2.setText(R.string.qrcode_scan);
            emptyIcon.setImageResource(R.drawable.tab_patrol_task_empty_tips_qrcode);

            leftWayIcon.setImageResource(R.drawable.tab_site_patrol_bluetooth_scan_small);
            centerWayIcon.setImageResource(R.drawable.tab_site_patrol_qrcode);
            patrolWayTips.setText("");
            rightWayIcon.setImageResource(R.drawable.tab_site_patrol_nfc_scan_small);
        } else if (patrolWayIndex == 2) {
            emptyTips.setText(R.string.task_empty_tips_nfc);
            emptyTips2.setText("");
            emptyIcon.setImageResource(R.drawable.tab_patrol_task_empty_tips_nfc);

            leftWayIcon.setImageResource(R.drawable.tab_site_patrol_qrcode_scan_small);
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            // Without a built-in adapter, the icon and hint follow the external reader state
            // received by stateReceiver.
            if (adapter == null) {
                if (nfcReaderConnected) {
                    centerWayIcon.setImageResource(R.drawable.tab_site_patrol_nfc_on);
                    patrolWayTips.setText(R.string.nfc_reader_is_connect);
                } else {
                    centerWayIcon.setImageResource(R.drawable.tab_site_patrol_nfc_off);
                    patrolWayTips.setText(R.string.nfc_reader_is_disconnected);
                }
            } else if (adapter.isEnabled()) {
                centerWayIcon.setImageResource(R.drawable.tab_site_patrol_nfc_on);
                patrolWayTips.setText(R.string.nfc_is_on);
            } else {
                centerWayIcon.setImageResource(R.drawable.tab_site_patrol_nfc_off);
                patrolWayTips.setText(R.string.nfc_is_closed);
            }

            rightWayIcon.setImageResource(R.drawable.tab_site_patrol_bluetooth_scan_small);
        }
    }

    /**
     * Shows cached data first: the first pending task is loaded from the local store and drawn
     * immediately, then the server list is fetched and the view redrawn. Both success and error
     * stop the pull-to-refresh spinner.
     */
    @Override
    public void onRefresh() {
        lastRefreshMillis = System.currentTimeMillis();
        currentTask = TaskListDao.getFirstPendingTask();
        refreshTaskView();

        PatrolApiClient.getInstance()
                .refreshTaskList()
                .compose(bindLifecycleAll())
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<TaskInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<TaskInfo>> result) {
                        refreshLayout.setRefreshing(false);
                        // Re-reading from TaskListDao after the fetch replaces any task chosen by
                        // hand with the first pending one.
                        currentTask = TaskListDao.getFirstPendingTask();
                        refreshTaskView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Hands permission results to PermissionHelper, which decides which of the permission hooks
     * below to call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Refreshes icons, restarts a scan the user left running, reopens the scan gate, recomputes
     * the service state, and reloads tasks when online and more than two minutes have passed since
     * the last refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshPatrolWayTips();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            if (scanningBle) {
                adapter.startLeScan(leScanCallback);
            }
        }
        // Reopening the gate here releases a scan flow that was left holding it while the tab was
        // away.
        scanAllowed = true;
        refreshServiceState();
        if (NetworkUtils.isNetworkConnected(context)) {
            // 2 * 60 * 1000 = 120,000 ms. Resuming 90 s after a refresh keeps the current data,
            // while 130 s triggers onRefresh.
            if (System.currentTimeMillis() - lastRefreshMillis > 2 * 60 * 1000) {
                onRefresh();
            }
        }
    }

    /**
     * Rebuilds the task area from currentTask. Everything is hidden first, then one state is
     * shown: empty, unknown type, details not loaded, temporary task (type 5), or normal task
     * (type 1). Along the way it recomputes nextPatrolPosition, marks finished tasks, and shows
     * the completion or timeout dialog.
     */
    public void refreshTaskView() {
        emptyLayout.setVisibility(View.GONE);
        taskNameLayout.setVisibility(View.GONE);
        taskDetailUnloadedLayout.setVisibility(View.GONE);
        taskLayout.setVisibility(View.GONE);
        tempTaskLayout.setVisibility(View.GONE);
        tempPatrolText.setVisibility(View.GONE);
        patrolWayLayout.setVisibility(View.GONE);
        // With no task, the empty layout and the patrol-way selector are shown so the user can
        // still scan.
        if (currentTask == null) {
            emptyLayout.setVisibility(View.VISIBLE);
            patrolWayLayout.setVisibility(View.VISIBLE);
            return;
        }

        taskNameLayout.setVisibility(View.VISIBLE);
        // Only types 1 and 5 are drawn. Any other type shows just the name row with the
        // unknown-type text.
        if (currentTask.type != 1 && currentTask.type != 5) {
            taskNameText.setText(context.getString(R.string.unknown_task_type));
            return;
        }
        taskNameText.setText(currentTask.name);
        // A task whose site logs are empty is treated as not yet loaded and shows the placeholder
        // instead of details.
        if (currentTask.site_logs.isEmpty()) {
            taskDetailUnloadedLayout.setVisibility(View.VISIBLE);
            return;
        }
        taskTimeText.setText(DateUtils2.formatTime2(currentTask.prescribed_start_stamp, "HH:mm-"));
        taskTimeText.append(DateUtils2.formatTime2(currentTask.prescribed_end_stamp, "HH:mm"));
        taskAddressText.setText(currentTask.address);
        taskRemarkText.setText(currentTask.remark);
        photoAdapter.setPhotos(currentTask.photoFiles);

        // Temporary tasks show their own layout and never show the share icon. The first log
        // without a patrol stamp or skip marks the next position, and -1 means every site is done.
        if (currentTask.type == 5) {
            tempTaskLayout.setVisibility(View.VISIBLE);
            tempPatrolText.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.GONE);

            currentTask.nextPatrolPosition = -1;

            for (int i = 0; i < currentTask.site_logs.size(); i++) {
                SiteLogInfo log = currentTask.site_logs.get(i);
                if (log.patrol_stamp == 0 && log.skip == null) {
                    currentTask.nextPatrolPosition = i;
                    break;
                }
            }
            // All sites done: when SitePatrolDao reports no patrol records, the task is marked
            // finished in both stores, and the completion dialog shows either way.
            if (currentTask.nextPatrolPosition == -1) {
                if (!SitePatrolDao.hasPatrolRecords(currentTask.task_id)) {
                    TaskListDao.markTaskListFinished(currentTask.task_id);
                    TaskDao.markTaskFinished(currentTask.task_id);
                }
                completeTipsText.setText(PatrolUtils.randomGreeting());
                completeDialog.show();
            } else if (currentTask.prescribed_end_stamp < System.currentTimeMillis() / 1000) {
                timeoutDialog.show();
            } else if (currentTask.process == 4) {
                completeTipsText.setText(PatrolUtils.randomGreeting());
                completeDialog.show();
            }
            return;
        }

        // Normal task: count completed logs (stamped or skipped) and take the first incomplete one
        // as the next position. Logs [done, skipped, pending, pending] give 2 completed, position
        // 2, progress "2/4", and next sites 2 and 3.
        taskLayout.setVisibility(View.VISIBLE);
        patrolWayLayout.setVisibility(View.VISIBLE);
        currentTask.nextPatrolPosition = -1;
        int completeCount = 0;
        for (int i = 0; i < currentTask.site_logs.size(); i++) {
            SiteLogInfo log = currentTask.site_logs.get(i);
            if (log.patrol_stamp != 0 || log.skip != null) {
                completeCount++;
            } else if (currentTask.nextPatrolPosition == -1) {
                currentTask.nextPatrolPosition = i;
            }
        }
        // Progress is set before the maximum; both come from the same list, so a bar showing 2 of
        // 4 stays within its range.
        progressBar.setProgress(completeCount);
        progressBar.setMaxProgress(currentTask.site_logs.size());
        progressText.setText(completeCount + "/" + currentTask.site_logs.size());
        // Every site done: the share icon shows only when there are no patrol records, and only
        // then is the task marked finished and its id stored as the share tag.
        if (currentTask.nextPatrolPosition == -1) {
            if (SitePatrolDao.hasPatrolRecords(currentTask.task_id)) {
                shareIcon.setVisibility(View.GONE);
            } else {
                shareIcon.setVisibility(View.VISIBLE);
                shareIcon.setTag(currentTask.task_id);
                TaskListDao.markTaskListFinished(currentTask.task_id);
                TaskDao.markTaskFinished(currentTask.task_id);
            }
            completeTipsText.setText(PatrolUtils.randomGreeting());
            completeDialog.show();
        } else {
            SiteLogInfo log = currentTask.site_logs.get(currentTask.nextPatrolPosition);
            nextSiteText.setText(log.site_name);
            // The second next-site line shows the site after the next one, and hides when the next
            // site is the last in the list.
            if (currentTask.nextPatrolPosition + 1 < currentTask.site_logs.size()) {
                nextSite2Text.setVisibility(View.VISIBLE);
                log = currentTask.site_logs.get(currentTask.nextPatrolPosition + 1);
                nextSite2Text.setText(log.site_name);
            } else {
                nextSite2Text.setVisibility(View.GONE);
            }

            // Timeout is checked only while sites remain, by comparing the prescribed end in
            // seconds with the current time in seconds.
            if (currentTask.prescribed_end_stamp < System.currentTimeMillis() / 1000) {
                timeoutDialog.show();
            }
        }
    }

    /**
     * Starts AudioNfcService with the fragment's context.
     */
    void startNfcService() {
        context.startService(new Intent(context, AudioNfcService.class));
    }

    /**
     * Handles a tag serial from NFC. It refuses when the service has lapsed or a loading dialog is
     * already up, takes the scan gate, matches the serial against today's tasks off the main
     * thread, then acts on the outcome code on the main thread.
     */
    public void handleNfcTag(final String tagSerial) {
        // An expired service blocks the tag with a toast: an expiry of 0 gives the had-expired
        // text, otherwise the expiry date is shown.
        if (refreshServiceState()) {
            long expireDate = SharedPrefs.getLong("org_service_expire");
            if (expireDate == 0L) {
                ToastUtils.showToast(String.format(context.getString(R.string.tips_had_expired_software),
                        PatrolUtils.getOrgDescription(context)));
            } else {
                ToastUtils.showToast(String.format(context.getString(R.string.tips_expired_software_s_s),
                        PatrolUtils.getOrgDescription(context),
                        DateUtils2.formatTime2(expireDate, "yyyy-MM-dd")));
            }
            return;
        }
        // A loading dialog that is already showing means another operation is in progress, so the
        // tag is dropped before the gate is taken.
        if (loadingDialog.isShowing()) {
            return;
        }
        // Atomically claims the gate; a second tag arriving before the first is resolved returns
        // here without effect.
        synchronized (scanLock) {
            if (scanAllowed) {
                scanAllowed = false;
            } else {
                return;
            }
        }
        loadingDialog.showWithTitle(context.getString(R.string.matching_point));
        io.reactivex.Observable.just(tagSerial)
                .compose(PatrolRepository.ioSchedulers())
                .map(serial -> {
                    // Outcome codes: 0 no pending match, 1 pending in the first of today's tasks,
                    // 2 pending in a later task, 3 matched a site already patrolled or skipped.
                    // currentPatrolPosition records the matched log's index.
                    HttpResult<TaskInfo> result = new HttpResult<>();
                    result.code = 0;
                    ArrayList<TaskInfo> taskList = TaskDao.getTodayTasks();
                    for (int i = 0; i < taskList.size(); i++) {
                        TaskInfo taskInfo = taskList.get(i);
                        for (int j = 0; j < taskInfo.site_logs.size(); j++) {
                            SiteLogInfo siteLogInfo = taskInfo.site_logs.get(j);
                            if (tagSerial.equals(siteLogInfo.site_label_serial_number)) {
                                taskInfo.currentPatrolPosition = j;
                                result.data = taskInfo;
                                // For an already-done match, break leaves only the inner loop.
                                // Later tasks are still searched, and a pending match there
                                // returns code 1 or 2 with that task instead of code 3.
                                if (siteLogInfo.patrol_stamp > 0 || siteLogInfo.skip != null) {
                                    result.code = 3;
                                    break;
                                } else {
                                    // Index 0 of today's task list is treated as the current task;
                                    // a match anywhere else is reported as another task.
                                    if (i == 0) {
                                        result.code = 1; // 当前任务
                                    } else {
                                        result.code = 2; // 其它任务
                                    }
                                    return result;
                                }
                            }
                        }
                    }
                    return result;
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ErrorToastSubscriber<HttpResult<TaskInfo>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<TaskInfo> result) {
                        if (result.code == 0) {
                            // With no task match, the tag is looked up as a registered site. If it
                            // is unknown locally and the device is offline, the gate is released
                            // with a toast.
                            SiteInfo site = SiteDao.getSiteByLabelSerial(tagSerial);
                            if (site == null) {
                                if (!NetworkUtils.isNetworkConnected(context)) {
                                    scanAllowed = true;
                                    ToastUtils.showToast(context.getString(R.string.network_to_identify_hardware));
                                    return;
                                }
                                // This dialog tracks the server check. Cancelling it releases the
                                // gate, and it cannot be dismissed by touching outside.
                                LoadingDialog progress = new LoadingDialog(context);
                                progress.setCanceledOnTouchOutside(false);
                                progress.setOnCancelListener(new BaseFragment.FragmentCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        super.onCancel(dialog);
                                        scanAllowed = true;
                                    }
                                });
                                progress.showWithTitle(context.getString(R.string.querying_hardware_is_added));
                                PatrolApiClient.getInstance()
                                        .checkLabelSerial(tagSerial)
                                        .compose(bindLifecycleAll())
                                        .subscribe(new ErrorToastSubscriber<Integer>() {
                                            @Override
                                            public void onError(Throwable e) {
                                                super.onError(e);
                                                progress.dismiss();
                                                scanAllowed = true;
                                            }

                                            @Override
                                            public void onNext(Integer result) {
                                                // Server answer for the serial: -1 rejects the
                                                // hardware, 0 means unregistered and offers to add a
                                                // site, 1 means registered and triggers a site-list
                                                // reload, 2 means it belongs to another project, and
                                                // any other value just releases the gate.
                                                if (result == -1) {
                                                    scanAllowed = true;
                                                    progress.dismiss();
                                                    ToastUtils.showToast(context.getString(R.string.tips_use_correct_hardware));
                                                } else if (result == 0) {
                                                    // The add-point dialog is not cancelable, so the
                                                    // gate is released only through its positive or
                                                    // negative button.
                                                    progress.dismiss();
                                                    CustomDialog confirmDialog = new CustomDialog(context);
                                                    confirmDialog.setCancelable(false);
                                                    confirmDialog.setContent(context.getString(R.string.confirm_add_point));
                                                    confirmDialog.setOnPositiveListener(() -> {
                                                        scanAllowed = true;
                                                        Intent i = new Intent(context, SiteAddActivity.class);
                                                        i.putExtra("tagSerial", tagSerial);
                                                        startActivity(i);
                                                        return true;
                                                    });
                                                    confirmDialog.setOnNegativeListener(() -> {
                                                        scanAllowed = true;
                                                        return true;
                                                    });
                                                    confirmDialog.show();
                                                } else if (result == 1) {
                                                    // The site list is reloaded from the server and the
                                                    // local lookup retried. If it still fails, the user
                                                    // is sent to site management; otherwise an NFC issue
                                                    // report opens unless the patrol is limited.
                                                    progress.showWithTitle(context.getString(R.string.refresh_point_list));
                                                    PatrolApiClient.getInstance()
                                                            .getSiteList("", 1)
                                                            .compose(bindLifecycleAll())
                                                            .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<SiteInfo>>>(progress) {
                                                                @Override
                                                                public void onNext(HttpResult<ArrayList<SiteInfo>> result) {
                                                                    scanAllowed = true;
                                                                    SiteInfo site = SiteDao.getSiteByLabelSerial(tagSerial);
                                                                    if (site == null) {
                                                                        ToastUtils.showToast(context.getString(R.string.cannot_match_point));
                                                                        startActivity(new Intent(context, PathSiteMgrActivity.class));
                                                                        return;
                                                                    }
                                                                    // Issue reports check the patrol limit with 4 as the
                                                                    // second argument, while task patrols pass the
                                                                    // task's type.
                                                                    if (SiteLogDao.isPatrolLimited(site.id, 4)) {
                                                                        ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                                                        return;
                                                                    }
                                                                    MobclickAgent.onEvent(context, "sign_in_NFC");
                                                                    Intent i = new Intent(context, IssueAddActivity.class);
                                                                    SiteLogInfo info = site.convertLog();
                                                                    info.way = 2;
                                                                    i.putExtra("info", info);
                                                                    startActivityForResult(i, 2);
                                                                }

                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    super.onError(e);
                                                                    scanAllowed = true;
                                                                }
                                                            });
                                                } else if (result == 2) {
                                                    scanAllowed = true;
                                                    progress.dismiss();
                                                    ToastUtils.showToast(context.getString(R.string.toast_point_had_added_other_project));
                                                } else {
                                                    scanAllowed = true;
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                            } else {
                                // Site known locally without a task match: the gate is released
                                // first, then an issue report opens with way 2 under request code
                                // 2, unless the patrol limit applies.
                                scanAllowed = true;
                                if (SiteLogDao.isPatrolLimited(site.id, 4)) {
                                    ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                    return;
                                }
                                MobclickAgent.onEvent(context, "sign_in_NFC");
                                Intent i = new Intent(context, IssueAddActivity.class);
                                SiteLogInfo info = site.convertLog();
                                info.way = 2;
                                i.putExtra("info", info);
                                startActivityForResult(i, 2);
                            }
                        } else if (result.code == 1) {
                            // Match in the current task. With in_order equal to 1, only the site
                            // at nextPatrolPosition may be patrolled. Otherwise SitePatrolActivity
                            // opens with way 2, and its result comes back under request code 1.
                            scanAllowed = true;
                            TaskInfo info = (TaskInfo) result.data;
                            SiteLogInfo siteLog = info.site_logs.get(info.currentPatrolPosition);
                            if (info.in_order == 1 && info.currentPatrolPosition != info.nextPatrolPosition) {
                                ToastUtils.showToast(context.getString(R.string.toast_patrol_in_order));
                            } else {
                                if (SiteLogDao.isPatrolLimited(siteLog.site_id, info.type)) {
                                    ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                    return;
                                }
                                MobclickAgent.onEvent(context, "sign_in_NFC");
                                Intent i = new Intent(context, SitePatrolActivity.class);
                                siteLog.way = 2;
                                i.putExtra("info", siteLog);
                                i.putExtra("needLocation", info.position == 1);
                                startActivityForResult(i, 1);
                            }
                        } else if (result.code == 2) {
                            // Match in another task. A non-cancelable dialog offers a switch, and
                            // both its buttons release the gate.
                            TaskInfo info = (TaskInfo) result.data;
                            SiteLogInfo siteLog = info.site_logs.get(info.currentPatrolPosition);
                            CustomDialog confirmDialog = new CustomDialog(context);
                            confirmDialog.setTitleText(context.getString(R.string.tips));
                            confirmDialog.setContent(String.format(context.getString(R.string.tips_switch_task_s), info.name));
                            confirmDialog.setPositiveButton(context.getString(R.string.switch_), () -> {
                                scanAllowed = true;
                                // The switch is persisted and refreshTaskView runs before the
                                // in-order check. For a type 1 or 5 task with logs,
                                // nextPatrolPosition is therefore recomputed from this task's logs
                                // before it is compared.
                                SharedPrefs.putLong("current_task_id", info.task_id);
                                currentTask = info;
                                refreshTaskView();
                                if (info.in_order == 1 && info.currentPatrolPosition != info.nextPatrolPosition) {
                                    ToastUtils.showToast(context.getString(R.string.toast_patrol_in_order));
                                } else {
                                    if (SiteLogDao.isPatrolLimited(siteLog.site_id, info.type)) {
                                        ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                        return true;
                                    }
                                    MobclickAgent.onEvent(context, "sign_in_NFC");
                                    Intent i = new Intent(context, SitePatrolActivity.class);
                                    siteLog.way = 2;
                                    i.putExtra("info", siteLog);
                                    i.putExtra("needLocation", info.position == 1);
                                    startActivityForResult(i, 1);
                                }
                                return true;
                            });
                            confirmDialog.setOnNegativeListener(() -> {
                                scanAllowed = true;
                                return true;
                            });
                            confirmDialog.setCancelable(false);
                            confirmDialog.show();
                        } else if (result.code == 3) {
                            // Already-done match: an issue report opens for the site. The index
                            // found in site_logs is reused as an index into path.sites, so the two
                            // lists must line up.
                            scanAllowed = true;
                            TaskInfo task = (TaskInfo) result.data;
                            SiteInfo site = task.path.sites.get(task.currentPatrolPosition);
                            if (SiteLogDao.isPatrolLimited(site.id, 4)) {
                                ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                return;
                            }
                            MobclickAgent.onEvent(context, "sign_in_NFC");
                            Intent i = new Intent(context, IssueAddActivity.class);
                            SiteLogInfo info = site.convertLog();
                            info.way = 2;
                            i.putExtra("info", info);
                            startActivityForResult(i, 2);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        scanAllowed = true;
                    }
                });
    }

    /**
     * Shown when the recording permission is denied.
     */
    void onRecordPermissionDenied() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.recording));
    }

    /**
     * Shown when the camera permission is denied.
     */
    void onCameraPermissionDenied() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    /**
     * Shows the same camera permission-disabled dialog as onCameraPermissionDenied.
     */
    void requestCameraPermissionForScan() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    /**
     * Shows the same recording permission-disabled dialog as onRecordPermissionDenied.
     */
    void requestRecordPermissionForNfc() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.recording));
    }

    /**
     * Explains the camera request and passes the pending request to the dialog so the user can
     * continue or cancel it.
     */
    void requestCameraPermission(permissions.dispatcher.PermissionRequest request) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.camera), request);
    }

    void requestRecordPermission(permissions.dispatcher.PermissionRequest request) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.recording), request);
    }

    /**
     * Handles a QR serial with the same outcome codes and flows as handleNfcTag, using the QR
     * serial fields, QR analytics events, the checkQrcodeSerial call and way 1. Unlike the NFC
     * path, it does not check service expiry or a showing loading dialog before taking the gate.
     */
    void handleQrCode(final String qrcodeSerial) {
        // The gate is claimed before the loading dialog appears, so a second result while one is
        // in progress returns at once.
        synchronized (scanLock) {
            if (scanAllowed) {
                scanAllowed = false;
            } else {
                return;
            }
        }
        loadingDialog.showWithTitle(context.getString(R.string.matching_point));
        io.reactivex.Observable.just(qrcodeSerial)
                .compose(PatrolRepository.ioSchedulers())
                .map(serial -> {
                    HttpResult<TaskInfo> result = new HttpResult<>();
                    result.code = 0;
                    ArrayList<TaskInfo> taskList = TaskDao.getTodayTasks();
                    for (int i = 0; i < taskList.size(); i++) {
                        TaskInfo taskInfo = taskList.get(i);
                        for (int j = 0; j < taskInfo.site_logs.size(); j++) {
                            SiteLogInfo siteLogInfo = taskInfo.site_logs.get(j);
                            if (qrcodeSerial.equals(siteLogInfo.site_qrcode_serial_number)) {
                                taskInfo.currentPatrolPosition = j;
                                result.data = taskInfo;
                                // Here an already-done match returns immediately, so code 3 names
                                // the first task containing the serial. The NFC and Bluetooth
                                // paths keep searching later tasks.
                                if (siteLogInfo.patrol_stamp > 0 || siteLogInfo.skip != null) {
                                    result.code = 3;
                                    return result;
                                } else {
                                    if (i == 0) {
                                        result.code = 1; // 当前任务内
                                    } else {
                                        result.code = 2; // 其它任务内
                                    }
                                    return result;
                                }
                            }
                        }
                    }
                    return result;
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ErrorToastSubscriber<HttpResult<TaskInfo>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<TaskInfo> result) {
                        // Site lookup uses the QR serial. The offline, server-check and add-site
                        // steps mirror the NFC flow, and the add screen receives the serial under
                        // qrcodeSerial.
                        if (result.code == 0) {
                            SiteInfo site = SiteDao.getSiteByQrcodeSerial(qrcodeSerial);
                            if (site == null) {
                                if (!NetworkUtils.isNetworkConnected(context)) {
                                    scanAllowed = true;
                                    ToastUtils.showToast(context.getString(R.string.network_to_identify_hardware));
                                    return;
                                }
                                LoadingDialog progress = new LoadingDialog(context);
                                progress.setCanceledOnTouchOutside(false);
                                progress.setOnCancelListener(new BaseFragment.FragmentCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        super.onCancel(dialog);
                                        scanAllowed = true;
                                    }
                                });
                                progress.showWithTitle(context.getString(R.string.querying_hardware_is_added));
                                PatrolApiClient.getInstance()
                                        .checkQrcodeSerial(qrcodeSerial)
                                        .compose(bindLifecycleAll())
                                        .subscribe(new ErrorToastSubscriber<Integer>() {
                                            @Override
                                            public void onError(Throwable e) {
                                                super.onError(e);
                                                progress.dismiss();
                                                scanAllowed = true;
                                            }

                                            @Override
                                            public void onNext(Integer result) {
                                                if (result == -1) {
                                                    scanAllowed = true;
                                                    progress.dismiss();
                                                    ToastUtils.showToast(context.getString(R.string.tips_use_correct_hardware));
                                                } else if (result == 0) {
                                                    progress.dismiss();
                                                    CustomDialog confirmDialog = new CustomDialog(context);
                                                    confirmDialog.setCancelable(false);
                                                    confirmDialog.setContent(context.getString(R.string.confirm_add_point));
                                                    confirmDialog.setOnPositiveListener(() -> {
                                                        scanAllowed = true;
                                                        Intent i = new Intent(context, SiteAddActivity.class);
                                                        i.putExtra("qrcodeSerial", qrcodeSerial);
                                                        startActivity(i);
                                                        return true;
                                                    });
                                                    confirmDialog.setOnNegativeListener(() -> {
                                                        scanAllowed = true;
                                                        return true;
                                                    });
                                                    confirmDialog.show();
                                                } else if (result == 1) {
                                                    progress.showWithTitle(context.getString(R.string.refresh_point_list));
                                                    PatrolApiClient.getInstance()
                                                            .getSiteList("", 1)
                                                            .compose(bindLifecycleAll())
                                                            .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<SiteInfo>>>(progress) {
                                                                @Override
                                                                public void onNext(HttpResult<ArrayList<SiteInfo>> result) {
                                                                    scanAllowed = true;
                                                                    SiteInfo site = SiteDao.getSiteByQrcodeSerial(qrcodeSerial);
                                                                    if (site == null) {
                                                                        ToastUtils.showToast(context.getString(R.string.cannot_match_point));
                                                                        startActivity(new Intent(context, PathSiteMgrActivity.class));
                                                                        return;
                                                                    }
                                                                    if (SiteLogDao.isPatrolLimited(site.id, 4)) {
                                                                        ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                                                        return;
                                                                    }
                                                                    MobclickAgent.onEvent(context, "sign_in_QR");
                                                                    Intent i = new Intent(context, IssueAddActivity.class);
                                                                    SiteLogInfo info = site.convertLog();
                                                                    info.way = 1;
                                                                    i.putExtra("info", info);
                                                                    startActivityForResult(i, 2);
                                                                }

                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    super.onError(e);
                                                                    scanAllowed = true;
                                                                }
                                                            });
                                                } else if (result == 2) {
                                                    scanAllowed = true;
                                                    progress.dismiss();
                                                    ToastUtils.showToast(context.getString(R.string.toast_point_had_added_other_project));
                                                } else {
                                                    scanAllowed = true;
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                            } else {
                                scanAllowed = true;
                                if (SiteLogDao.isPatrolLimited(site.id, 4)) {
                                    ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                    return;
                                }
                                MobclickAgent.onEvent(context, "sign_in_QR");
                                Intent i = new Intent(context, IssueAddActivity.class);
                                SiteLogInfo info = site.convertLog();
                                info.way = 1;
                                i.putExtra("info", info);
                                startActivityForResult(i, 2);
                            }
                        } else if (result.code == 1) {
                            scanAllowed = true;
                            TaskInfo info = (TaskInfo) result.data;
                            SiteLogInfo siteLog = info.site_logs.get(info.currentPatrolPosition);
                            if (info.in_order == 1 && info.currentPatrolPosition != info.nextPatrolPosition) {
                                ToastUtils.showToast(context.getString(R.string.toast_patrol_in_order));
                            } else {
                                if (SiteLogDao.isPatrolLimited(siteLog.site_id, info.type)) {
                                    ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                    return;
                                }
                                MobclickAgent.onEvent(context, "sign_in_QR");
                                Intent i = new Intent(context, SitePatrolActivity.class);
                                siteLog.way = 1;
                                i.putExtra("info", siteLog);
                                i.putExtra("needLocation", info.position == 1);
                                startActivityForResult(i, 1);
                            }
                        } else if (result.code == 2) {
                            TaskInfo info = (TaskInfo) result.data;
                            SiteLogInfo siteLog = info.site_logs.get(info.currentPatrolPosition);
                            CustomDialog confirmDialog = new CustomDialog(context);
                            confirmDialog.setTitleText(context.getString(R.string.tips));
                            confirmDialog.setContent(String.format(context.getString(R.string.tips_switch_task_s), info.name));
                            confirmDialog.setPositiveButton(context.getString(R.string.switch_), () -> {
                                scanAllowed = true;
                                SharedPrefs.putLong("current_task_id", info.task_id);
                                currentTask = info;
                                refreshTaskView();
                                if (info.in_order == 1 && info.currentPatrolPosition != info.nextPatrolPosition) {
                                    ToastUtils.showToast(context.getString(R.string.toast_patrol_in_order));
                                } else {
                                    if (SiteLogDao.isPatrolLimited(siteLog.site_id, info.type)) {
                                        ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                        return true;
                                    }
                                    MobclickAgent.onEvent(context, "sign_in_QR");
                                    Intent i = new Intent(context, SitePatrolActivity.class);
                                    siteLog.way = 1;
                                    i.putExtra("info", siteLog);
                                    i.putExtra("needLocation", info.position == 1);
                                    startActivityForResult(i, 1);
                                }
                                return true;
                            });
                            confirmDialog.setOnNegativeListener(() -> {
                                scanAllowed = true;
                                return true;
                            });
                            confirmDialog.setCancelable(false);
                            confirmDialog.show();
                        } else if (result.code == 3) {
                            scanAllowed = true;
                            TaskInfo task = (TaskInfo) result.data;
                            SiteInfo site = task.path.sites.get(task.currentPatrolPosition);
                            if (SiteLogDao.isPatrolLimited(site.id, 4)) {
                                ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                return;
                            }
                            MobclickAgent.onEvent(context, "sign_in_QR");
                            Intent i = new Intent(context, IssueAddActivity.class);
                            SiteLogInfo info = site.convertLog();
                            info.way = 1;
                            i.putExtra("info", info);
                            startActivityForResult(i, 2);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        scanAllowed = true;
                    }
                });
    }

    /**
     * Handles a beacon that came close enough, keyed by its MAC. It follows the same matching
     * codes as the tag handlers but shows no loading dialog for the local match. Each site match
     * records bleLastSeen and asks the user to confirm arrival before anything opens.
     */
    void handleBluetoothBeacon(final BluetoothInfo beacon) {
        synchronized (scanLock) {
            if (scanAllowed) {
                scanAllowed = false;
            } else {
                return;
            }
        }
        // Matching runs on the IO scheduler, away from the scan callback. BaseSubscriber is used
        // here, so the local match shows no error toast of its own.
        io.reactivex.Observable.just(beacon.mac)
                .compose(PatrolRepository.ioSchedulers())
                .map(mac -> {
                    HttpResult<TaskInfo> result = new HttpResult<>();
                    result.code = 0;
                    ArrayList<TaskInfo> taskList = TaskDao.getTodayTasks();
                    for (int i = 0; i < taskList.size(); i++) {
                        TaskInfo taskInfo = taskList.get(i);
                        for (int j = 0; j < taskInfo.site_logs.size(); j++) {
                            SiteLogInfo siteLogInfo = taskInfo.site_logs.get(j);
                            if (beacon.mac.equals(siteLogInfo.site_bluetooth_serial_number)) {
                                taskInfo.currentPatrolPosition = j;
                                result.data = taskInfo;
                                if (siteLogInfo.patrol_stamp > 0 || siteLogInfo.skip != null) {
                                    result.code = 3;
                                    break;
                                } else {
                                    if (i == 0) {
                                        result.code = 1; // 当前任务内
                                    } else {
                                        result.code = 2; // 其它任务内
                                    }
                                    return result;
                                }
                            }
                        }
                    }
                    return result;
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<HttpResult<TaskInfo>>() {
                    @Override
                    public void onNext(HttpResult<TaskInfo> result) {
                        if (result.code == 0) {
                            SiteInfo site = SiteDao.getSiteByBluetoothSerial(beacon.mac);
                            if (site == null) {
                                // A beacon that matched nothing is queried at most once every
                                // 5,000 ms. For example, a repeat 3 s after the last query only
                                // resets the dialog title and releases the gate, while one at 6 s
                                // goes on to the server check.
                                if (System.currentTimeMillis() - beacon.lastPatrolMillis < 5000) {
                                    scanAllowed = true;
                                    bleFoundDialog.setTitleText(context.getString(R.string.cannot_match_any_point));
                                    return;
                                } else {
                                    beacon.lastPatrolMillis = System.currentTimeMillis();
                                }
                                // Offline with an unknown beacon, the gate is released silently
                                // and nothing else happens.
                                if (!NetworkUtils.isNetworkConnected(context)) {
                                    scanAllowed = true;
                                    return;
                                }
                                LoadingDialog progress = new LoadingDialog(context);
                                progress.setCanceledOnTouchOutside(false);
                                progress.setOnCancelListener(new BaseFragment.FragmentCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        super.onCancel(dialog);
                                        scanAllowed = true;
                                    }
                                });
                                progress.showWithTitle(context.getString(R.string.querying_ble_is_added));
                                PatrolApiClient.getInstance()
                                        .checkBluetoothSerial(beacon.mac)
                                        .compose(bindLifecycleAll())
                                        .subscribe(new ErrorToastSubscriber<Integer>() {
                                            @Override
                                            public void onError(Throwable e) {
                                                super.onError(e);
                                                progress.dismiss();
                                                scanAllowed = true;
                                            }

                                            @Override
                                            public void onNext(Integer result) {
                                                if (result == -1) {
                                                    scanAllowed = true;
                                                    progress.dismiss();
                                                    ToastUtils.showToast(context.getString(R.string.tips_use_correct_ble));
                                                } else if (result == 0) {
                                                    progress.dismiss();
                                                    CustomDialog confirmDialog = new CustomDialog(context);
                                                    confirmDialog.setCancelable(false);
                                                    confirmDialog.setContent(context.getString(R.string.confirm_add_point_ble));
                                                    confirmDialog.setOnPositiveListener(() -> {
                                                        scanAllowed = true;
                                                        Intent i = new Intent(context, SiteAddActivity.class);
                                                        i.putExtra("bluetoothSerial", beacon.mac);
                                                        startActivity(i);
                                                        return true;
                                                    });
                                                    confirmDialog.setOnNegativeListener(() -> {
                                                        scanAllowed = true;
                                                        return true;
                                                    });
                                                    confirmDialog.show();
                                                } else if (result == 1) {
                                                    progress.showWithTitle(context.getString(R.string.refresh_point_list));
                                                    PatrolApiClient.getInstance()
                                                            .getSiteList("", 1)
                                                            .compose(bindLifecycleAll())
                                                            .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<SiteInfo>>>(progress) {
                                                                @Override
                                                                public void onNext(HttpResult<ArrayList<SiteInfo>> result) {
                                                                    scanAllowed = true;
                                                                    SiteInfo site = SiteDao.getSiteByBluetoothSerial(beacon.mac);
                                                                    if (site == null) {
                                                                        bleFoundDialog.setTitleText(context.getString(R.string.cannot_match_any_point));
                                                                        ToastUtils.showToast(context.getString(R.string.cannot_match_point));
                                                                        startActivity(new Intent(context, PathSiteMgrActivity.class));
                                                                        return;
                                                                    }
                                                                    if (SiteLogDao.isPatrolLimited(site.id, 4)) {
                                                                        ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                                                        return;
                                                                    }
                                                                    MobclickAgent.onEvent(context, "sign_in_BLE");
                                                                    Intent i = new Intent(context, IssueAddActivity.class);
                                                                    SiteLogInfo info = site.convertLog();
                                                                    info.way = 3;
                                                                    i.putExtra("info", info);
                                                                    startActivityForResult(i, 2);
                                                                }

                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    super.onError(e);
                                                                    scanAllowed = true;
                                                                }
                                                            });
                                                } else if (result == 2) {
                                                    // A beacon registered to another project releases
                                                    // the gate with no toast, unlike the NFC and QR
                                                    // paths.
                                                    scanAllowed = true;
                                                    progress.dismiss();
                                                } else {
                                                    scanAllowed = true;
                                                    progress.dismiss();
                                                }
                                            }
                                        });
                            } else {
                                // The time stamp in bleLastSeen mutes this beacon in the scan
                                // callback for two minutes. The status dialog closes before the
                                // non-cancelable arrival question appears.
                                bleLastSeen.put(beacon.mac, System.currentTimeMillis());
                                if (bleFoundDialog.isShowing()) {
                                    bleFoundDialog.dismiss();
                                }
                                CustomDialog confirmDialog = new CustomDialog(context);
                                confirmDialog.setTitleText(String.format(context.getString(R.string.confirm_location_has_been_reached_s), site.name));
                                confirmDialog.setOnNegativeListener(() -> {
                                    scanAllowed = true;
                                    return true;
                                });
                                confirmDialog.setOnPositiveListener(() -> {
                                    scanAllowed = true;
                                    if (SiteLogDao.isPatrolLimited(site.id, 4)) {
                                        ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                        return true;
                                    }
                                    MobclickAgent.onEvent(context, "sign_in_BLE");
                                    Intent i = new Intent(context, IssueAddActivity.class);
                                    SiteLogInfo info = site.convertLog();
                                    info.way = 3;
                                    i.putExtra("info", info);
                                    startActivityForResult(i, 2);
                                    return true;
                                });
                                confirmDialog.setCancelable(false);
                                confirmDialog.show();
                            }
                        } else if (result.code == 1) {
                            TaskInfo info = (TaskInfo) result.data;
                            SiteLogInfo siteLog = info.site_logs.get(info.currentPatrolPosition);
                            // Current-task match: the user confirms arrival first, and only the
                            // positive button applies the in-order and patrol-limit checks before
                            // SitePatrolActivity opens with way 3.
                            bleLastSeen.put(beacon.mac, System.currentTimeMillis());
                            if (bleFoundDialog.isShowing()) {
                                bleFoundDialog.dismiss();
                            }
                            CustomDialog confirmDialog = new CustomDialog(context);
                            confirmDialog.setTitleText(String.format(context.getString(R.string.confirm_location_has_been_reached_s), siteLog.site_name));
                            confirmDialog.setOnNegativeListener(() -> {
                                scanAllowed = true;
                                return true;
                            });
                            confirmDialog.setOnPositiveListener(() -> {
                                scanAllowed = true;
                                if (info.in_order == 1 && info.currentPatrolPosition != info.nextPatrolPosition) {
                                    ToastUtils.showToast(context.getString(R.string.toast_patrol_in_order));
                                } else {
                                    if (SiteLogDao.isPatrolLimited(siteLog.site_id, info.type)) {
                                        ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                        return true;
                                    }
                                    MobclickAgent.onEvent(context, "sign_in_BLE");
                                    Intent i = new Intent(context, SitePatrolActivity.class);
                                    siteLog.way = 3;
                                    i.putExtra("info", siteLog);
                                    i.putExtra("needLocation", info.position == 1);
                                    startActivityForResult(i, 1);
                                }
                                return true;
                            });
                            confirmDialog.setCancelable(false);
                            confirmDialog.show();
                        } else if (result.code == 2) {
                            TaskInfo info = (TaskInfo) result.data;
                            SiteLogInfo siteLog = info.site_logs.get(info.currentPatrolPosition);
                            bleLastSeen.put(beacon.mac, System.currentTimeMillis());
                            if (bleFoundDialog.isShowing()) {
                                bleFoundDialog.dismiss();
                            }
                            CustomDialog confirmDialog = new CustomDialog(context);
                            confirmDialog.setTitleText(context.getString(R.string.tips));
                            confirmDialog.setContent(String.format(context.getString(R.string.tips_switch_task_s), info.name));
                            // Confirming the switch does not release the gate. It persists the
                            // task, redraws the view, then asks about arrival, and only that
                            // second dialog's buttons set scanAllowed back.
                            confirmDialog.setPositiveButton(context.getString(R.string.switch_), () -> {
                                SharedPrefs.putLong("current_task_id", info.task_id);
                                currentTask = info;
                                refreshTaskView();

                                bleLastSeen.put(beacon.mac, System.currentTimeMillis());
                                if (bleFoundDialog.isShowing()) {
                                    bleFoundDialog.dismiss();
                                }
                                CustomDialog confirmDialog2 = new CustomDialog(context);
                                confirmDialog2.setTitleText(String.format(context.getString(R.string.confirm_location_has_been_reached_s), siteLog.site_name));
                                confirmDialog2.setOnNegativeListener(() -> {
                                    scanAllowed = true;
                                    return true;
                                });
                                confirmDialog2.setOnPositiveListener(() -> {
                                    scanAllowed = true;
                                    if (info.in_order == 1 && info.currentPatrolPosition != info.nextPatrolPosition) {
                                        ToastUtils.showToast(context.getString(R.string.toast_patrol_in_order));
                                    } else {
                                        if (SiteLogDao.isPatrolLimited(siteLog.site_id, info.type)) {
                                            ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                            return true;
                                        }
                                        MobclickAgent.onEvent(context, "sign_in_BLE");
                                        Intent i = new Intent(context, SitePatrolActivity.class);
                                        siteLog.way = 3;
                                        i.putExtra("info", siteLog);
                                        i.putExtra("needLocation", info.position == 1);
                                        startActivityForResult(i, 1);
                                    }
                                    return true;
                                });
                                confirmDialog2.setCancelable(false);
                                confirmDialog2.show();
                                return true;
                            });
                            confirmDialog.setOnNegativeListener(() -> {
                                scanAllowed = true;
                                return true;
                            });
                            confirmDialog.setCancelable(false);
                            confirmDialog.show();
                        } else if (result.code == 3) {
                            // Already-done match: the gate is released and an issue report opens
                            // with way 3, using the same site_logs index into path.sites as the
                            // other handlers.
                            scanAllowed = true;
                            TaskInfo task = (TaskInfo) result.data;
                            SiteInfo site = task.path.sites.get(task.currentPatrolPosition);
                            if (SiteLogDao.isPatrolLimited(site.id, 4)) {
                                ToastUtils.showToast(getString(R.string.tips_patrol_too_frequently));
                                return;
                            }
                            MobclickAgent.onEvent(context, "sign_in_BLE");
                            Intent i = new Intent(context, IssueAddActivity.class);
                            SiteLogInfo info = site.convertLog();
                            info.way = 3;
                            i.putExtra("info", info);
                            startActivityForResult(i, 2);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        scanAllowed = true;
                    }
                });
    }

    /**
     * Runs for each beacon not recently matched. It updates bleFoundDialog's proximity text when
     * the beacon is the nearest one, and hands it to handleBluetoothBeacon only when the gate is
     * open and the signal is strong enough.
     */
    void checkBeaconDistance(BluetoothInfo beacon) {
        if (nearestBeacon != null && beacon.mac.equals(nearestBeacon.mac)) {
            // RSSI bands: above -60 is arrived, above -75 is getting closer, anything else asks
            // the user to move closer. For example, -55 arrives, -70 is closer and -80 needs to be
            // closer.
            if (beacon.rssi > -60) {
                bleFoundDialog.setTitleText(context.getString(R.string.location_has_arrived));
            } else if (beacon.rssi > -75) {
                bleFoundDialog.setTitleText(context.getString(R.string.getting_closer_to_ble));
            } else {
                bleFoundDialog.setTitleText(context.getString(R.string.please_be_closer_ble));
            }
        }
        // The title update above happens even while another scan holds the gate; only the handling
        // below is skipped.
        if (!scanAllowed) {
            return;
        }

        // Only an RSSI above -60 starts matching, so a -70 beacon updates the dialog text but
        // never triggers a check-in.
        if (beacon.rssi > -60) {
            handleBluetoothBeacon(beacon);
        }
    }

    /**
     * Launches the QR scanner from this fragment through ScanLauncher, with false as its second
     * argument.
     */
    void startQrScan() {
        ScanLauncher.getInstance().startScanFromFragment(this, false);
    }
}
