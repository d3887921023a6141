/*
 * Lets the user find an organization by keyword search or by scanning a QR invite, and ask to join
 * it. The base list activity calls createRequest with the trimmed keyword and shows the results
 * through the adapter from createAdapter. Searching always loads page 1 and load-more is off.
 * onListLoaded adds a hint when nothing matches. Tapping a row confirms, then sends a join
 * request; after a successful request and confirming the dialog, refreshNeeded is set and finish
 * returns RESULT_OK with a shouldRefresh extra. The scan button goes through PermissionHelper to
 * the QR scanner, whose result is checked in onActivityResult.
 */
package com.dalbevik.patrol.ui.org;

import permissions.dispatcher.PermissionRequest;
import io.reactivex.Observable;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import base.http.rx.observer.ProgressObserver;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.ClearableTextWatcher;
import com.dalbevik.libs.utils.ClickUtils;
import com.dalbevik.libs.utils.CoordUtils;
import com.dalbevik.libs.utils.DensityUtils;
import com.dalbevik.libs.utils.DialogUtils;
import com.dalbevik.libs.utils.PrefUtils;
import com.dalbevik.libs.utils.StyledText;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.zxing.QrScanner;
import com.dalbevik.patrol.data.local.LevelUtils;
import com.dalbevik.patrol.common.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.OrgInfo;
import com.dalbevik.patrol.model.http.ApiService;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.BaseListActivity;

import java.util.ArrayList;

public class OrgAddActivity extends BaseListActivity<OrgInfo> {

    /**
     * Set only by finishWithRefresh after a row's join request succeeds; finish reads it to decide
     * whether to report a result. The scan-invite join path never sets it.
     */
    private boolean refreshNeeded;
    private EditText searchEdit;
    private TextView searchButton;
    private TextView scanButton;

    // explains why the camera permission is needed before asking again
    void requestCameraPermissionWithCallback(PermissionRequest callback) {
        String cameraPermission = context.getString(R.string.camera);
        DialogUtils.showPermissionDialogWithCallback(context, cameraPermission, callback);
    }

    /**
     * Returns true to the dialog's right-button callback at once; the request itself finishes
     * later in the observer, which shows the sent dialog.
     */
    private boolean sendJoinRequest(OrgInfo org) {
        baseView.showMessage(context.getString(R.string.submitting));
        ApiService.getInstance().requestJoin(org.id).compose(lifecycle()).subscribe(new ProgressObserver<HttpResult<String>>(baseView) {
            // The flag must be set before finish(), because finish reads it to attach the
            // shouldRefresh result.
            private boolean finishWithRefresh() {
                refreshNeeded = true;
                finish();
                return true;
            }

            @Override
            public void onNext(HttpResult<String> result) {
                String tips = String.format(context.getString(R.string.apply_have_sent), PatrolUtils.getAppName(context));
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.tips));
                dialog.setContent(tips);
                dialog.setSingleButton(context.getString(R.string.confirm), () -> finishWithRefresh());
                dialog.show();
            }
        });
        return true;
    }

    /**
     * adapter is the list's own adapter, so the item is read from it. Rows with no item at that
     * position are ignored. Only joined == 1 counts as already joined; any other value leads to
     * the join prompt.
     */
    private void onJoinItemClick(BaseQuickAdapter adapter, BaseQuickAdapter clickedAdapter, View view, int position) {
        OrgInfo org = (OrgInfo) adapter.getItem(position);
        if (null == org) return;

        if (org.joined == 1) {
            String tips = context.getString(R.string.has_joined);
            ToastUtils.show(tips);
            return;
        }
        String tips = String.format(context.getString(R.string.confirm_join_project), PatrolUtils.getAppName(context));
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(context.getString(R.string.tips));
        dialog.setContent(tips);
        dialog.setRightButton(() -> sendJoinRequest(org));
        dialog.show();
    }

    /**
     * Untrimmed length drives the state, so a box holding only spaces enables the button;
     * createRequest then trims it to empty and shows the hint instead of searching. Clearing the
     * last character gives length 0, which disables the button and sets alpha to 0.5.
     */
    private void onKeywordChanged(EditText editText, CharSequence s, int start, int before, int count) {
        searchButton.setEnabled(editText.length() > 0);
        if (editText.length() > 0) {
            searchButton.setEnabled(true);
            searchButton.setAlpha(1f);
        } else {
            searchButton.setEnabled(false);
            searchButton.setAlpha(0.5f);
        }
    }

    private void onSearchClick(View v) {
        // Restarts from the first page, so each search replaces the previous results.
        loadData(1);
    }

    private void onScanClick(View v) {
        // Ignores rapid repeat taps so the permission flow isn't started twice.
        if (ClickUtils.isFastClick(v)) return;

        PermissionHelper.requestPermission(this);
    }

    /**
     * Without refreshNeeded no result is set, so the caller gets the default result. The fade
     * matches the one used in onCreate.
     */
    @Override
    public void finish() {
        if (refreshNeeded) {
            Intent data = new Intent();
            data.putExtra("shouldRefresh", refreshNeeded);
            setResult(RESULT_OK, data);
        }
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onListLoaded(int count) {
        super.onListLoaded(count);
        // When a load leaves the list empty, the refresh tips view shows a centered "not found"
        // line. A smaller grey description is appended two lines below it.
        if (items.isEmpty()) {
            TextView tvRefreshTips = listLayout.findViewById(R.id.tv_refresh_tips);
            tvRefreshTips.setText(R.string.tips_not_search_project);
            tvRefreshTips.setGravity(Gravity.CENTER);
            StyledText description = new StyledText("\n\n" + getString(R.string.tips_not_search_project_description)).size(12).color(ContextCompat.getColor(context, R.color.text_99));
            tvRefreshTips.append(description);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fade transition on entry, matching the one in finish.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // runs once the camera permission is granted
    void startQrScan() {
        QrScanner.getInstance().startScan(this, true);
    }

    /**
     * Shows the camera permission dialog without a callback, unlike
     * requestCameraPermissionWithCallback.
     */
    void checkCameraPermission() {
        String cameraPermission = context.getString(R.string.camera);
        DialogUtils.showPermissionDialog(context, cameraPermission);
    }

    void requestCameraPermission() {
        String cameraPermission = context.getString(R.string.camera);
        DialogUtils.showPermissionDialog(context, cameraPermission);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that carries no Intent is ignored, whatever its request code.
        if (null == data) return;

        // result of the QR code scan
        if (1818 == requestCode) {
            // The scanned text must be non-empty, parse as a URI whose path equals /navigate/
            // (ignoring case), and have a host; any failure shows a toast and stops.
            String resultCodeValue = data.getStringExtra("SCAN_RESULT");
            if (TextUtils.isEmpty(resultCodeValue)) {
                String tips = context.getString(R.string.scan_failed);
                ToastUtils.show(tips);
                return;
            }

            Uri intentUri = Uri.parse(resultCodeValue);
            if (!"/navigate/".equalsIgnoreCase(intentUri.getPath())) {
                String tips = context.getString(R.string.not_support_qr_code);
                ToastUtils.show(tips);
                return;
            }

            String host = intentUri.getHost();
            if (TextUtils.isEmpty(host)) {
                String tips = context.getString(R.string.not_support_qr_code);
                ToastUtils.show(tips);
                return;
            }
            String operate = intentUri.getQueryParameter("operate");
            String orgId = intentUri.getQueryParameter("organization_id");

            // The host of the stored url_domain preference (or the built-in default when unset) is
            // the current service host; invites from any other host are rejected.
            String currUrl = PrefUtils.getString("url_domain", "https://service.example/");
            Uri currUrlUri = Uri.parse(currUrl);
            String currHost = currUrlUri.getHost();
            // Any operate value other than invite, including a missing one, gets the
            // version-not-supported toast.
            if ("invite".equalsIgnoreCase(operate)) {
                if (!host.equalsIgnoreCase(currHost)) {
                    String tips = context.getString(R.string.not_support_qr_code);
                    ToastUtils.show(tips);
                    return;
                }

                // The organization id is parsed to a long and checked against local data first, so
                // an already-joined organization never reaches the server.
                long orgIdLong = CoordUtils.parseId(orgId);
                boolean joined = LevelUtils.isJoined(orgIdLong);
                if (joined) {
                    String tips = context.getString(R.string.has_joined);
                    ToastUtils.show(tips);
                    return;
                }

                // checkInvite returns the organization, whose name fills the confirm dialog;
                // confirming calls requestJoin. Unlike sendJoinRequest, success here only shows a
                // dialog whose button stays on this screen and leaves refreshNeeded unset.
                ApiService.getInstance().checkInvite(orgIdLong).compose(lifecycle()).subscribe(new ProgressObserver<HttpResult<OrgInfo>>(baseView) {
                    private boolean requestJoin(long orgIdLong) {
                        ApiService.getInstance().requestJoin(orgIdLong).compose(lifecycle())
                                .subscribe(new ProgressObserver<HttpResult<String>>(baseView) {
                                    @Override
                                    public void onNext(HttpResult<String> result) {
                                        String tips = String.format(context.getString(R.string.apply_have_sent), PatrolUtils.getAppName(context));
                                        CustomDialog dialog = new CustomDialog(context);
                                        dialog.setTitleText(context.getString(R.string.tips));
                                        dialog.setContent(tips);
                                        dialog.setSingleButton(context.getString(R.string.confirm), () -> true);
                                        dialog.show();
                                    }
                                });
                        return true;
                    }

                    @Override
                    public void onNext(HttpResult<OrgInfo> result) {
                        CustomDialog dialog = new CustomDialog(context);
                        dialog.setTitleText("是否申请加入此项目？");
                        dialog.setContent(result.data.name);
                        dialog.setRightButton(getString(R.string.confirm), () -> requestJoin(orgIdLong));
                        dialog.show();
                    }
                });
            } else {
                String tips = context.getString(R.string.version_not_support_qr_code);
                ToastUtils.show(tips);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results to PermissionHelper after the base handling.
        PermissionHelper.onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration(int orientation, float height) {
        RVDivider dividerItemDecoration = new RVDivider(context, R.color.gray_light_bg, 4.0f);
        dividerItemDecoration.setDrawLast(true);
        return dividerItemDecoration;
    }

    @Override
    protected Observable<HttpResult<ArrayList<OrgInfo>>> createRequest(int page) {
        // page is unused because searchOrgs takes only the keyword. For an empty keyword the empty
        // tips show the search hint and null is returned in place of a request.
        String keyword = searchEdit.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            listLayout.setEmptyTips(getString(R.string.org_search_hint));
            return null;
        }
        return ApiService.getInstance().searchOrgs(keyword);
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        // All matches arrive in one response, so there is no paging.
        return false;
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        BaseQuickAdapter allAdapter = new BaseQuickAdapter<OrgInfo, BaseViewHolder>(R.layout.rv_item_org_add, items) {
            @Override
            protected void convert(BaseViewHolder holder, OrgInfo org) {
                // Rows are styled as one card. Row 0 gets the top shape with its divider hidden,
                // the last row the bottom shape, and others the center shape. With three items,
                // row 0 gets 3dp top padding, row 1 no vertical padding, and row 2 7dp bottom
                // padding. A single item gets the full card with both paddings.
                int paddingValue = DensityUtils.dp2px(5);
                int pos = holder.getAdapterPosition();
                if (0 == pos) {
                    holder.setVisible(R.id.iv_divider, false);
                    if (items.size() == 1) {
                        holder.itemView.setBackgroundResource(R.drawable.card_item_bg);
                        holder.itemView.setPadding(paddingValue, DensityUtils.dp2px(3), paddingValue, DensityUtils.dp2px(7));
                    } else {
                        holder.itemView.setBackgroundResource(R.drawable.card_item_bg_top);
                        holder.itemView.setPadding(paddingValue, DensityUtils.dp2px(3), paddingValue, 0);
                    }
                } else if (pos == items.size() - 1) {
                    holder.setVisible(R.id.iv_divider, true);
                    holder.itemView.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    holder.itemView.setPadding(paddingValue, 0, paddingValue, DensityUtils.dp2px(7));
                } else {
                    holder.setVisible(R.id.iv_divider, true);
                    holder.itemView.setBackgroundResource(R.drawable.card_item_bg_center);
                    holder.itemView.setPadding(paddingValue, 0, paddingValue, 0);
                }

                //项目名称
                TextView nameView = holder.getView(R.id.tv_name);
                TextView tvAddress = holder.getView(R.id.tv_address);

                // The keyword is read again at bind time, so editing the box after a search
                // changes the highlight when rows rebind.
                String keyword = searchEdit.getText().toString().trim();
                int highlightColor = ContextCompat.getColor(context, R.color.top_bar_bg);
                nameView.setText(PatrolUtils.highlightKeyword(org.name, keyword, highlightColor));

                //是否已加入
                holder.setVisible(R.id.tv_status, org.joined == 1);

                //地址
                tvAddress.setText(String.format("%s%s%s %s", org.province_name, org.city_name, org.district_name, org.address));
            }
        };

        // The listener passes allAdapter first so onJoinItemClick reads the item from this
        // adapter.
        allAdapter.setOnItemClickListener((adapter, view, position) -> onJoinItemClick(allAdapter, adapter, view, position));
        return allAdapter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_org_add;
    }

    @Override
    protected String getPageTitle() {
        return String.format(context.getString(R.string.join_project_s), PatrolUtils.getAppName(context));
    }

    @Override
    protected void initViews() {
        // Adds 10dp side padding to the root. The text watcher drives onKeywordChanged and is
        // bound to the clear icon.
        int padding = DensityUtils.dp2px(10);
        rootLayout.setPadding(padding, 0, padding, 0);
        searchEdit = findView(R.id.et_keyword);
        searchEdit.setHint(R.string.org_search_hint);
        searchEdit.addTextChangedListener(new ClearableTextWatcher(searchEdit, this::onKeywordChanged).bindClearButton(findView(R.id.iv_keyword_clear)));

        searchButton = findView(R.id.tv_search);
        searchButton.setOnClickListener(this::onSearchClick);

        scanButton = findView(R.id.tv_scan);
        scanButton.setOnClickListener(this::onScanClick);

        listLayout.setBackgroundResource(R.color.gray_light_bg);
        listLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    }
}
