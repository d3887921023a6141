/*
 * Collects the fields for a new patrol point and the inspection items each department checks
 * there, then submits the point to the server. The point arrives as a serialized extra and is
 * edited in place. The group, location and inspection pickers write their results back into it
 * through onActivityResult, while address and remark are read from the footer views only when
 * leaving or committing. Departments and their inspections are shown in an expandable list whose
 * groups are departments and whose children are inspection items, and the department data is
 * requested as soon as the screen opens. Committing validates the point, posts it as JSON, stores
 * it and its inspections locally and finishes with the point as result; backing out can instead
 * hand the unsaved draft back.
 */
package com.dalbevik.patrol.ui.site;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.InspectionDao;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.store.SiteInspectionDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.widget.WeChatShareDialog;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

/**
 * 新增点位，并按部门配置检查项
 */
public class SiteInspectionAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that tell apart the three pickers whose answers arrive in onActivityResult.
     */
    private static final int REQUEST_LOCATION = 2;
    private static final int REQUEST_INSPECTION_PICK = 3;
    private static final int REQUEST_GROUP_PICK = 4;
    /**
     * Result code for a point created on the server. Its value 1 equals
     * Activity.RESULT_FIRST_USER, so callers can tell it apart from RESULT_OK (-1), which
     * onBackPressed uses for an unsaved draft.
     */
    private static final int RESULT_ADD_SITE = 1;

    TextView commitView;
    private TextView expandView;
    private TextView siteGroupView;
    private TextView addressView;
    private EditText remarkEdit;
    private ExpandableListView expandableListView;

    private View siteGroupLayout;
    private View addressLayout;
    private View remarkLayout;

    RefreshView refreshView;

    /**
     * Point being built: taken from the launching intent, changed in place by the pickers, the
     * back dialog and the commit step, and returned under the "info" extra.
     */
    SiteInfo site;
    /**
     * Whether the footer's group, address and remark rows are shown; the screen starts collapsed.
     */
    private boolean expanded = false;

    DepartmentInspectionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elv_commit);

        // No null check follows, so the caller must supply a SiteInfo under "info"; the lines
        // below dereference it at once.
        site = (SiteInfo) getIntent().getSerializableExtra("info");

        // Views must exist before the pre-fill below and before onRefresh, whose listener is
        // attached inside initViews.
        initViews();
        siteGroupView.setText(site.group_name);
        addressView.setText(site.address);
        remarkEdit.setText(site.remark);
        // Applies the initial collapsed state so the footer rows start hidden and match the expand
        // label.
        setExpanded(expanded);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);

        // Calls the listener set in initViews directly, so the department inspections load once on
        // open even though the pull gesture is disabled.
        refreshView.onRefresh();
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        ((TextView)findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.site_add));

        commitView = (TextView) findCachedView(R.id.tv_top_commit);
        commitView.setText(context.getString(R.string.complement));
        commitView.setVisibility(View.GONE);
        commitView.setOnClickListener(this);

        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        // Each refresh asks the server for the departments with their inspections and hands the
        // response to DepartmentLoadCallback.
        refreshView.setOnRefreshListener(() -> {
            PatrolApiClient.getInstance()
                    .getDepartmentInspections()
                    .compose(bindLifecycleDefault())
                    .subscribe(new DepartmentLoadCallback(this));

        });
        // Turns off pull-to-refresh, so loading only happens through the direct onRefresh call.
        findCachedView(R.id.refreshLayout).setEnabled(false);

        // The footer is inflated without a parent and wrapped in a BaseViewHolder only for its
        // typed getView lookups. It holds the group, address and remark rows plus the toggle that
        // shows or hides them.
        BaseViewHolder footerHolder = new BaseViewHolder(View.inflate(context, R.layout.elv_footer_site_inspection_add, null));
        addressView = footerHolder.getView(R.id.tv_address);
        remarkEdit = footerHolder.getView(R.id.et_remark);
        footerHolder.getView(R.id.layout_address).setOnClickListener(this);

        siteGroupView = footerHolder.getView(R.id.tv_site_group);
        siteGroupView.setOnClickListener(this);

        expandView = footerHolder.getView(R.id.tv_expand);
        expandView.setOnClickListener(v -> setExpanded(!expanded));
        siteGroupLayout = footerHolder.getView(R.id.layout_site_group);
        addressLayout = footerHolder.getView(R.id.layout_address_group);
        remarkLayout = footerHolder.getView(R.id.layout_remark);

        expandableListView = (ExpandableListView) findCachedView(R.id.elv);
        View headerView = View.inflate(context, R.layout.elv_header_site_inspection_add, null);
        // Header and footer are added before setAdapter, which older ListView versions require for
        // them to appear.
        expandableListView.addHeaderView(headerView);
        expandableListView.addFooterView(footerHolder.itemView);

        // Starts empty; the department load fills it.
        adapter = new DepartmentInspectionAdapter(context);
        expandableListView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns no intent, so the point keeps its previous values.
        if (data == null)
            return;

        if (requestCode == REQUEST_LOCATION) {
            addressView.setText(data.getStringExtra("address"));
            // The current coordinates serve as defaults, so a result missing either extra leaves
            // that coordinate as it was.
            site.longitude = data.getDoubleExtra("longitude", site.longitude);
            site.latitude = data.getDoubleExtra("latitude", site.latitude);
        } else if (requestCode == REQUEST_INSPECTION_PICK) {
            // The picker returns the whole selection for one department, not an addition. The list
            // at groupPosition, recorded when its add button was tapped, is cleared and refilled,
            // and each item is stamped with that department's id and name.
            ArrayList<InspectionInfo> inspections = (ArrayList<InspectionInfo>) data.getSerializableExtra("infos");
            DepartmentInfo department = (DepartmentInfo) adapter.getGroup(groupPosition);
            department.inspections.clear();
            for (InspectionInfo info : inspections) {
                info.department_id = department.id;
                info.department_name = department.name;
                department.inspections.add(info);
            }
            adapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_GROUP_PICK) {
            SiteGroupInfo group = (SiteGroupInfo) data.getSerializableExtra("info");
            // A picker result without a group leaves the current group unchanged.
            if(group != null){
                site.group_id = group.id;
                site.group_name = group.name;
                siteGroupView.setText(site.group_name);
            }
        }
    }

    /**
     * Swaps the toggle label and arrow and shows or hides the three footer rows together; it
     * touches only the footer, not the department cards.
     */
    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (expanded) {
            expandView.setText(context.getString(R.string.collapse_details_point));
            expandView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_gray, 0);
            siteGroupLayout.setVisibility(View.VISIBLE);
            addressLayout.setVisibility(View.VISIBLE);
            remarkLayout.setVisibility(View.VISIBLE);
        } else {
            expandView.setText(context.getString(R.string.expand_details_point));
            expandView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_gray, 0);
            siteGroupLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            remarkLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always asks first. The dialog cannot be cancelled, so one of its three buttons must
        // be used; the close icon only dismisses it and leaves the screen open.
        BaseDialog dialog = new BaseDialog(context);
        dialog.setContentView(R.layout.layout_site_inspection_add_go_back);
        dialog.setClickIds(R.id.iv_close,
                R.id.tv_left,
                R.id.tv_right);
        dialog.setCancelable(false);
        dialog.setOnClickListener((iDialog, viewId) -> {
            iDialog.dismiss();
            // Left discards the draft through the normal back behaviour, which sets no result
            // data.
            if (viewId == R.id.tv_left) {
                super.onBackPressed();
            } else if (viewId == R.id.tv_right) {
                // Right keeps the draft: the footer text and every department's inspections,
                // flattened and stamped with their department, are written into the point and
                // returned with RESULT_OK without contacting the server.
                site.address = addressView.getText().toString().trim();
                site.remark = remarkEdit.getText().toString().trim();
                site.inspections.clear();
                for (DepartmentInfo department : adapter.getItems()) {
                    for (InspectionInfo info : department.inspections) {
                        info.department_id = department.id;
                        info.department_name = department.name;
                        site.inspections.add(info);
                    }
                }
                Intent i = new Intent();
                i.putExtra("info", site);
                setResult(RESULT_OK, i);
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Drops rapid repeated taps on the same view so a picker or the commit request is not
        // started twice.
        if (RepeatCallFilter.isRepeatedCall(v))
            return;
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            onBackPressed();
        } else if (id == R.id.layout_address) {
            // The location picker opens only through the location permission check in
            // SitePermissions; the system's answers come back through onRequestPermissionsResult.
            SitePermissions.checkPermissions(this);
        } else if (id == R.id.tv_site_group) {
            Intent i = new Intent(context, SiteGroupPickActivity.class);
            // The current group is passed so the picker can show it as the selection.
            SiteGroupInfo group = new SiteGroupInfo();
            group.id = site.group_id;
            group.name = site.group_name;
            i.putExtra("info", group);
            startActivityForResult(i, REQUEST_GROUP_PICK);
        } else if (id == R.id.tv_top_commit) {

            SafeJsonObject json = SafeJsonObject.create();

            // Address and remark are copied into the point before validation, so they stay in it
            // even if a check below rejects the commit.
            site.address = addressView.getText().toString().trim();
            // A cleared address also clears the coordinates, so a location is never sent without
            // an address.
            if (TextUtils.isEmpty(site.address)) {
                site.latitude = 0;
                site.longitude = 0;
            }
            json.put("address", site.address);
            json.put("longitude", site.longitude);
            json.put("latitude", site.latitude);

            site.remark = remarkEdit.getText().toString().trim();
            json.put("remark", site.remark);

            // Checks run in this order and stop at the first failure: name, at least one of the
            // label, QR code or Bluetooth serials, at least one department, at least one
            // inspection item. Keys already put into json are thrown away with it.
            if (TextUtils.isEmpty(site.name)) {
                ToastUtils.showToast(context.getString(R.string.hint_input_name));
                return;
            }

            json.put("name", site.name);

            // Example: a point with only a QR code serial passes; one with all three serials empty
            // shows the toast.
            if (TextUtils.isEmpty(site.label_serial_number) &&
                    TextUtils.isEmpty(site.qrcode_serial_number) &&
                    TextUtils.isEmpty(site.bluetooth_serial_number)) {
                ToastUtils.showToast(context.getString(R.string.patrol_way_at_least));
                return;
            }

            json.put("label_serial_number", site.label_serial_number);
            json.put("qrcode_serial_number", site.qrcode_serial_number);
            json.put("bluetooth_serial_number", site.bluetooth_serial_number);

            json.put("group_id", site.group_id);

            ArrayList<DepartmentInfo> departments = adapter.getItems();
            if (departments.size() == 0) {
                ToastUtils.showToast(context.getString(R.string.add_depart_at_least));
                return;
            }

            // Each inspection becomes its own entry pairing inspection id and department id, both
            // sent as strings; a department with three items yields three entries.
            JSONArray array = new JSONArray();
            json.put("inspections", array);
            for (int i = 0; i < departments.size(); i++) {
                DepartmentInfo departmentInfo = departments.get(i);
                for (InspectionInfo inspectionInfo : departmentInfo.inspections) {
                    SafeJsonObject item = SafeJsonObject.create();
                    array.put(item);
                    item.put("inspection_id", inspectionInfo.id + "");
                    item.put("department_id", departmentInfo.id + "");
                }
            }

            // Departments can exist with no items, so this is checked separately: two departments
            // with empty lists give an empty array and the commit stops here.
            if (array.length() == 0) {
                ToastUtils.showToast(context.getString(R.string.add_inspect_item_depart_at_least));
                return;
            }

            loadingDialog.show(context.getString(R.string.adding));
            // The loading dialog is handed to ErrorToastSubscriber along with the request; onNext
            // below handles the successful response.
            PatrolApiClient.getInstance()
                    .addSite(json)
                    .compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<SiteInfo>>(loadingDialog) {
                        @Override
                        public void onNext(HttpResult<SiteInfo> result) {
                            MobclickAgent.onEvent(context, "add_point");

                            // Read before saving, because afterwards it would be true every time;
                            // false means this is the first point stored locally.
                            boolean hasSites = SiteDao.hasSites();

                            // The server-assigned id is set before the local saves below, which
                            // receive the whole point.
                            site.id = result.data.id;
                            // The flattened list is rebuilt from the department lists captured at
                            // commit, each item stamped with its department, the same way the back
                            // dialog does it.
                            site.inspections.clear();
                            for (DepartmentInfo department : departments) {
                                for (InspectionInfo info : department.inspections) {
                                    info.department_id = department.id;
                                    info.department_name = department.name;
                                    site.inspections.add(info);
                                }
                            }
                            // Inspections are stored first, then the point itself.
                            SiteInspectionDao.saveInspections(site);

                            SiteDao.saveSite(site);

                            // A point that is not the first just shows a toast and finishes with
                            // RESULT_ADD_SITE.
                            if (hasSites) {
                                ToastUtils.showToast(context.getString(R.string.add_success));
                                Intent i = new Intent();
                                i.putExtra("info", site);
                                setResult(RESULT_ADD_SITE, i);
                                finish();
                                return;
                            }

                            // The first point instead gets a non-cancellable success dialog
                            // offering a WeChat share.
                            BaseDialog dialog = new BaseDialog(context);
                            dialog.setContentView(R.layout.dialog_site_add_success);
                            dialog.setCancelable(false);
                            dialog.setClickIds(R.id.iv_close, R.id.iv_share);
                            dialog.setOnClickListener((iDialog, viewId) -> {
                                iDialog.dismiss();
                                // Any button other than share, here the close icon, finishes with
                                // the new point.
                                if (viewId != R.id.iv_share) {
                                    Intent data = new Intent();
                                    data.putExtra("info", site);
                                    setResult(RESULT_ADD_SITE, data);
                                    finish();
                                    return;
                                }

                                String wx_app_id = context.getString(R.string.wx_app_id);
                                IWXAPI wxApi = WXAPIFactory.createWXAPI(context, wx_app_id);

                                // Without WeChat installed, the success dialog is already
                                // dismissed, so the screen stays open after the toast; the point
                                // is already saved by then.
                                if (!wxApi.isWXAppInstalled()) {
                                    ToastUtils.showToast(context.getString(R.string.weChat_tips));
                                    return;
                                }

                                WeChatShareDialog shareDialog = new WeChatShareDialog(context);
                                shareDialog.setCancelable(false);
                                // However the share dialog is closed, its dismissal finishes the
                                // screen with the new point as result.
                                shareDialog.setOnDismissListener(dialog1 -> {

                                    Intent data = new Intent();
                                    data.putExtra("info", site);
                                    setResult(RESULT_ADD_SITE, data);
                                    finish();
                                });
                                shareDialog.show();
                            });
                            dialog.show();
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results to SitePermissions, which handles this request code.
        SitePermissions.onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page timing uses the title string as the page name; onPause ends it before calling
        // super, mirroring onResume, which starts it after super.
        MobclickAgent.onPageStart(context.getString(R.string.site_add));
        MobclickAgent.onResume(context);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd(context.getString(R.string.site_add));
        MobclickAgent.onPause(context);
        super.onPause();
    }

    /**
     * Shows the explanation dialog for the location permission; the listener is passed on so that
     * dialog can continue or cancel the request.
     */
    void requestPositionPermission(permissions.dispatcher.PermissionRequest listener) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.position), listener);
    }

    /**
     * showPositionTip and showPositionHint both show the same permission-disabled dialog for
     * location.
     */
    void showPositionTip() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    void showPositionHint() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.position));
    }

    /**
     * Opens the map picker for the point's location; it is not called within this class.
     */
    void startLocation() {
        Intent i = new Intent(context, SiteLocationActivity.class);
        // Coordinates are preset only when both are non-zero: latitude 0 with longitude 120 counts
        // as no position, so the picker starts without one.
        if (site.latitude != 0 && site.longitude != 0) {
            i.putExtra("latLng", new LatLng(site.latitude, site.longitude));
            i.putExtra("address", addressView.getText().toString().trim());
        }
        startActivityForResult(i, REQUEST_LOCATION);
    }

    // group whose inspections are being picked
    int groupPosition;

    /**
     * Adapter whose groups are DepartmentInfo objects and whose children come straight from each
     * department's inspections list, so edits to those lists show after notifyDataSetChanged.
     */
    class DepartmentInspectionAdapter extends ELVAdapter<DepartmentInfo, InspectionInfo> {

        public DepartmentInspectionAdapter(Context context) {
            super(context);
        }

        /**
         * Merges a flat inspection list into the departments by department_id and sets them as the
         * groups. Items whose department is absent are dropped, and matched items are appended to
         * any inspections a department already holds.
         */
        public void loadData(ArrayList<DepartmentInfo> items, ArrayList<InspectionInfo> inspectionInfos) {
            // With no inspections at all, the locally stored inspection with id 1, if present, is
            // assigned to the user's own department as a default.
            if (inspectionInfos.isEmpty()) {
                InspectionInfo inspectionInfo = InspectionDao.findById(1L);
                if (inspectionInfo != null) {
                    inspectionInfo.department_id = SharedPrefs.getLong("user_department_id");
                    inspectionInfo.department_name = SharedPrefs.getString("user_department_name");
                    inspectionInfos.add(inspectionInfo);
                }
            }

            // the user's own department first, the rest by id
            Collections.sort(items, (self, other) -> {
                // Example: with the user's department 7 and ids 3, 7, 5, the order becomes 7, 3,
                // 5.
                long id = SharedPrefs.getLong("user_department_id");
                if (self.id == id)
                    return -1;
                if (other.id == id)
                    return 1;
                return Long.compare(self.id, other.id);
            });

            // Id lookup so each inspection finds its department without scanning the list.
            LongSparseArray<DepartmentInfo> array = new LongSparseArray<>();
            for (DepartmentInfo info : items) {
                array.put(info.id, info);
            }

            for (InspectionInfo info : inspectionInfos) {
                DepartmentInfo department = array.get(info.department_id);
                if (department != null)
                    department.inspections.add(info);
            }

            super.setItems(items);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int viewType) {
            View view = View.inflate(context, R.layout.elv_group_site_inspection_edit, null);
            return new DepartmentGroupHolder(view);
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int viewType) {
            View view = View.inflate(context, R.layout.elv_child_site_inspection_edit, null);
            return new InspectionChildHolder(view);
        }

        @Override
        protected ArrayList<InspectionInfo> getChildItems(DepartmentInfo group) {
            return group.inspections;
        }

        /**
         * Group row: shows the department name with its item count and an add button that opens
         * the inspection picker for that department.
         */
        private class DepartmentGroupHolder extends ELVGroupHolder<DepartmentInfo> implements View.OnClickListener {

            private View dividerView;
            private View cardLayout;
            private ImageView expandIcon;
            private TextView nameView;
            private TextView addButton;

            public DepartmentGroupHolder(View itemView) {
                super(itemView);

                dividerView = getView(R.id.iv_divider);
                cardLayout = getView(R.id.layout_card_item);
                expandIcon = (ImageView) getView(R.id.iv_expand);
                nameView = (TextView) getView(R.id.tv_name);

                addButton = (TextView) getView(R.id.tv_add);
                addButton.setOnClickListener(this);
            }

            @Override
            public void bind() {
                // Draws the departments as one card split into pieces: the first group takes the
                // top, middle groups the centre and the last group the bottom, with the rounded
                // end moved to the last child when children are shown; a single department without
                // children is a whole card. Example: three departments, the last expanded with
                // items, give top, centre, centre, and that group's last child draws the bottom.
                int padding = ImageUtils.dpToPx(5);
                // groupPosition here is the holder's own position, which hides the activity's
                // field of the same name; that is why onClick qualifies its assignment.
                if (groupPosition == 0) {
                    dividerView.setVisibility(View.GONE);
                    if (getGroupCount() == 1) {
                        if (getChildrenCount(groupPosition) == 0) {
                            cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                            cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                        } else {
                            if (expanded) {
                                cardLayout.setBackgroundResource(R.drawable.card_item_bg_top);
                                cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                            } else {
                                cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                                cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                            }
                        }
                    } else {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg_top);
                        cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                    }
                } else if (groupPosition == getGroupCount() - 1) {
                    dividerView.setVisibility(View.VISIBLE);
                    if (getChildrenCount(groupPosition) == 0) {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                        cardLayout.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                    } else {
                        if (expanded) {
                            cardLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                            cardLayout.setPadding(padding, 0, padding, 0);
                        } else {
                            cardLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                            cardLayout.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                        }
                    }
                } else {
                    dividerView.setVisibility(View.VISIBLE);
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                    cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                }

                if (expanded) {
                    expandIcon.setRotation(90f);
                } else {
                    expandIcon.setRotation(0f);
                }
                // Example: a department named Security with three items reads "Security(3)".
                nameView.setText(String.format("%s(%d)", data.name, data.inspections.size()));
                // An organization admin can add items only to their own department; other users
                // see the button on every department.
                if (PatrolUtils.isOrgAdmin() && data.id != SharedPrefs.getLong("user_department_id")) {
                    addButton.setVisibility(View.GONE);
                } else {
                    addButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                if (RepeatCallFilter.isRepeatedCall(v))
                    return;
                if (v == addButton) {
                    // Records which department the picker result belongs to; onActivityResult
                    // reads it back.
                    SiteInspectionAddActivity.this.groupPosition = groupPosition;
                    Intent i = new Intent(DepartmentInspectionAdapter.this.context, InspectionPickActivity.class);
                    // The current items are passed so the picker starts from them; its answer
                    // replaces them.
                    i.putExtra("infos", data.inspections);
                    startActivityForResult(i, REQUEST_INSPECTION_PICK);
                }
            }
        }

        /**
         * Child row: one inspection item with a delete button.
         */
        private class InspectionChildHolder extends ELVChildHolder<InspectionInfo> implements View.OnClickListener {

            private View cardLayout;
            private TextView nameView;
            private ImageView deleteButton;

            public InspectionChildHolder(View itemView) {
                super(itemView);

                cardLayout = getView(R.id.layout_card_item);
                nameView = (TextView) getView(R.id.tv_name);
                deleteButton = (ImageView) getView(R.id.iv_delete);
                deleteButton.setOnClickListener(this);
            }

            @Override
            public void bind() {
                int padding = ImageUtils.dpToPx(5);
                // Only the last child of the last department closes the card with the bottom
                // piece; every other child is a centre piece.
                if (this.isLastChild && groupPosition == getGroupCount() - 1) {
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    cardLayout.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                } else {
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                    cardLayout.setPadding(padding, 0, padding, 0);
                }

                nameView.setText(data.name);
            }

            @Override
            public void onClick(View v) {
                if (RepeatCallFilter.isRepeatedCall(v))
                    return;
                if (v == deleteButton) {
                    // Removes by position from the owning department's live list and refreshes the
                    // whole list, which also updates the count in the group title.
                    ArrayList<InspectionInfo> inspections = ((DepartmentInfo) DepartmentInspectionAdapter.this.getGroup(groupPosition)).inspections;
                    inspections.remove(childPosition);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
