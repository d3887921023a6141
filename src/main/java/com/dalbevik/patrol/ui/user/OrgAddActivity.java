/*
 * Lets the user find organizations by keyword or by scanning an invitation QR code, and then ask
 * to join one. Typing enables the search button, and each search asks the base list for page 1
 * through createRequest, which queries searchOrgs with the trimmed keyword and fills items for the
 * adapter. Tapping a result the user has not joined opens a department picker and then a
 * confirmation, after which addDepartmentMember is sent. The scan button goes through
 * CameraPermissionHelper to startScan, and the scanner's result comes back in onActivityResult,
 * where a matching invite link sends a membership request for the organization it names.
 */
package com.dalbevik.patrol.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.HexUtils;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.SpanTextBuilder;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.zxing.ScanLauncher;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.OrgInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;

import permissions.dispatcher.PermissionRequest;
import photo.picker.http.LoadingSubscriber;
import io.reactivex.Observable;

import java.util.ArrayList;

public class OrgAddActivity extends RecyclerListActivity<OrgInfo> {

    /**
     * Holds the search text; the adapter also reads it on every bind to highlight matches, so it
     * must be set in onViewReady before any row is drawn.
     */
    private EditText keywordInput;
    private TextView searchButton;
    private TextView scanButton;

    @Override
    protected String getPageTitle() {
        return String.format(context.getString(R.string.join_project_s), PatrolUtils.getOrgDescription(context));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_org_add;
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        // Results come from a single searchOrgs call that takes no page number, so paging past the
        // first page is turned off.
        return false;
    }

    @Override
    public void finish() {
        // A result is set only when shouldRefresh is true; otherwise the caller gets Android's
        // default RESULT_CANCELED with no data.
        if (shouldRefresh) {
            Intent intent = new Intent();
            intent.putExtra("shouldRefresh", shouldRefresh);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
        // Applied after super.finish() so the screen fades out, matching the fade set in onCreate.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Flag returned to the caller as the shouldRefresh extra when this screen finishes.
     */
    boolean shouldRefresh;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result without an Intent is ignored, whatever the request code.
        if (data == null) {
            return;
        }
        // result of the QR code scanner
        if (requestCode == 1818) {
            String content = data.getStringExtra("SCAN_RESULT");
            if (TextUtils.isEmpty(content)) {
                ToastUtils.showToast(context.getString(R.string.scan_failed));
                return;
            }
            // The scanned text is treated as a URI, and only the download path, compared without
            // regard to case, counts as a project code.
            Uri uri = Uri.parse(content);
            if ("/app/system/download".equalsIgnoreCase(uri.getPath())) {
                String host = uri.getHost();
                if (TextUtils.isEmpty(host)) {
                    ToastUtils.showToast(context.getString(R.string.not_support_qr_code));
                    return;
                }
                // operate selects the action and organization_id names the organization; any
                // operate other than invite is reported as needing a newer version.
                String operate = uri.getQueryParameter("operate");
                String orgId = uri.getQueryParameter("organization_id");
                // The invite host is compared with the host of the saved url_domain preference, or
                // with the host of the built-in default when none is saved.
                String currentHost = Uri.parse(SharedPrefs.getString("url_domain", "https://service.example/")).getHost();
                if ("invite".equalsIgnoreCase(operate)) {
                    // only invitations from the configured server are accepted
                    if (host.equalsIgnoreCase(currentHost)) {
                        // organization_id is converted with HexUtils.toLong and sent with
                        // department id 0L, because the link carries no department.
                        PatrolApiClient.getInstance().addDepartmentMember(HexUtils.toLong(orgId), 0L)
                                .compose(bindLifecycle())
                                .subscribe(new LoadingSubscriber<HttpResult<String>>(loadingDialog) {
                                    @Override
                                    public void onNext(HttpResult<String> nilHttpResult) {
                                        // On success a tips dialog tells the user that the
                                        // application was sent; confirm is its only button.
                                        CustomDialog dialog = new CustomDialog(context);
                                        dialog.setTitleText(context.getString(R.string.tips));
                                        dialog.setContent(String.format(context.getString(R.string.apply_have_sent), PatrolUtils.getOrgDescription(context)));
                                        dialog.setRightButton(context.getString(R.string.confirm), () -> true);
                                        dialog.show();
                                    }
                                });
                    } else {
                        ToastUtils.showToast(context.getString(R.string.not_support_qr_code));
                    }
                } else {
                    ToastUtils.showToast(context.getString(R.string.version_not_support_qr_code));
                }
            } else {
                ToastUtils.showToast(context.getString(R.string.not_support_qr_code));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        // Rows are drawn as one continuous card, so each row's background, padding and divider
        // depend on its position in items.
        BaseQuickAdapter<OrgInfo, BaseViewHolder> adapter = new BaseQuickAdapter<OrgInfo, BaseViewHolder>(R.layout.rv_item_org_add, items) {
            @Override
            protected void convert(BaseViewHolder holder, OrgInfo item) {
                int dp5 = ImageUtils.dpToPx(5);
                int adapterPosition = holder.getAdapterPosition();
                // With three items, row 0 gets the top background and no divider, row 1 the center
                // background, and row 2 the bottom background with 7dp bottom padding. A single
                // item takes this first branch and gets the full card background instead.
                if (adapterPosition == 0) {
                    holder.setVisible(R.id.iv_divider, false);
                    if (items.size() == 1) {
                        holder.itemView.setBackgroundResource(R.drawable.card_item_bg);
                        holder.itemView.setPadding(dp5, ImageUtils.dpToPx(3), dp5, ImageUtils.dpToPx(7));
                    } else {
                        holder.itemView.setBackgroundResource(R.drawable.card_item_bg_top);
                        holder.itemView.setPadding(dp5, ImageUtils.dpToPx(3), dp5, 0);
                    }
                } else if (adapterPosition == items.size() - 1) {
                    holder.setVisible(R.id.iv_divider, true);
                    holder.itemView.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    holder.itemView.setPadding(dp5, 0, dp5, ImageUtils.dpToPx(7));
                } else {
                    holder.setVisible(R.id.iv_divider, true);
                    holder.itemView.setBackgroundResource(R.drawable.card_item_bg_center);
                    holder.itemView.setPadding(dp5, 0, dp5, 0);
                }

                TextView tvName = holder.getView(R.id.tv_name);
                TextView tvAddress = holder.getView(R.id.tv_address);
                // The keyword is read from the input at bind time, so highlighting follows the
                // current text rather than the text the search used.
                String keyword = keywordInput.getText().toString().trim();
                tvName.setText(PatrolUtils.highlightText(item.name, keyword, ContextCompat.getColor(context, R.color.top_bar_bg)));

                // The joined label shows only when joined equals 1, the same test the click
                // handler uses to refuse a second join.
                holder.setVisible(R.id.tv_status, item.joined == 1);

                // Province, city and district are joined with no separator, then a space and the
                // street address.
                tvAddress.setText(String.format("%s%s%s %s", item.province_name, item.city_name, item.district_name, item.address));
            }
        };
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            OrgInfo item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            if (item.joined == 1) {
                ToastUtils.showToast(String.format(context.getString(R.string.has_joined), PatrolUtils.getOrgDescription(context)));
                return;
            }
            // A null or empty list gets one blank DepartmentInfo, so the picker has an entry to
            // show and get(0) below has something to preselect.
            if (item.departments == null) {
                item.departments = new ArrayList<>();
            }
            if (item.departments.isEmpty()) {
                item.departments.add(new DepartmentInfo());
            }
            MultiChoiceDialog dialog = new MultiChoiceDialog<>(context);
            dialog.setSingleChoiceDismiss(false);
            dialog.setTextConverter((MultiChoiceDialog.ChoiceTextConverter<DepartmentInfo>) info -> info.name);
            dialog.setTitleText(context.getString(R.string.department_choose));
            dialog.setItems(item.departments);
            // The first department starts selected.
            dialog.setSelectedItems(new DepartmentInfo[]{item.departments.get(0)});
            dialog.setRightListener((MultiChoiceDialog.ButtonClickListener<Object>) dialog1 -> {
                ArrayList<Object> selectedItems = dialog1.getSelectedItems();
                // With nothing selected the handler shows a toast and returns false; otherwise it
                // takes the first selected department and asks for confirmation in a second
                // dialog.
                if (selectedItems.isEmpty()) {
                    ToastUtils.showToast(context.getString(R.string.toast_select_depart));
                    return false;
                }
                DepartmentInfo departmentInfo = (DepartmentInfo) selectedItems.get(0);
                CustomDialog dialog2 = new CustomDialog(context);
                dialog2.setTitleText(context.getString(R.string.tips));
                dialog2.setContent(String.format(context.getString(R.string.confirm_join_project), PatrolUtils.getOrgDescription(context)));
                dialog2.setConfirmListener(() -> {
                    loadingDialog.setMessage(context.getString(R.string.submitting));
                    // The request sends the tapped organization's id with the chosen department's
                    // id, and ApplySentDialogSubscriber receives this activity and the loading
                    // dialog that was just given the submitting message.
                    PatrolApiClient.getInstance().addDepartmentMember(item.id, departmentInfo.id)
                            .compose(bindLifecycle())
                            .subscribe(new ApplySentDialogSubscriber(this, loadingDialog));
                    return true;
                });
                dialog2.show();
                return true;
            });
            dialog.show();
        });
        return adapter;
    }

    @Override
    protected void onViewReady() {
        int dp10 = ImageUtils.dpToPx(10);
        // Horizontal padding on the list leaves 10dp on each side of the cards.
        recyclerView.setPadding(dp10, 0, dp10, 0);
        keywordInput = (EditText) findCachedView(R.id.et_keyword);
        keywordInput.setHint(R.string.org_search_hint);
        // While the input is empty, the listener disables the search button and dims it to half
        // opacity. It reads searchButton only when text changes, so searchButton must be assigned
        // below before any text is entered.
        TextInputHelper inputHelper = new TextInputHelper(keywordInput, (input, s, start, before, count) -> {
            searchButton.setEnabled(input.length() > 0);
            if (input.length() > 0) {
                searchButton.setEnabled(true);
                searchButton.setAlpha(1f);
            } else {
                searchButton.setEnabled(false);
                searchButton.setAlpha(0.5f);
            }
        });
        inputHelper.setClearView(findCachedView(R.id.iv_keyword_clear));
        keywordInput.addTextChangedListener(inputHelper);

        searchButton = (TextView) findCachedView(R.id.tv_search);
        searchButton.setOnClickListener(v -> loadPage(1));
        scanButton = (TextView) findCachedView(R.id.tv_scan);
        scanButton.setOnClickListener(v -> {
            // Repeated taps caught by RepeatCallFilter are dropped, so a burst of taps starts only
            // one permission flow.
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            // Opening the scanner goes through CameraPermissionHelper with this activity rather
            // than calling startScan directly.
            CameraPermissionHelper.requestCameraPermission(this);
        });
        refreshView.setBackgroundResource(R.color.gray_light_bg);
        refreshView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Shows the camera rationale dialog and hands it the PermissionRequest, whose proceed or
     * cancel lets the pending permission request continue or stop.
     */
    void requestCameraPermissionWithCallback(PermissionRequest callback) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.camera), callback);
    }

    /**
     * Shows the dialog for a camera permission that is turned off; requestCameraPermissionRetry
     * shows the same dialog.
     */
    void requestCameraPermission() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    void requestCameraPermissionRetry() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    void startScan() {
        // Opens the scanner from this activity; its result is read in onActivityResult under
        // request code 1818.
        ScanLauncher.getInstance().startScanFromActivity(this, true);
    }

    @Override
    protected RecyclerView.ItemDecoration createDivider(int count, float margin) {
        // Gaps of 4f between cards are drawn in the light gray background color, and setDrawLast
        // adds one after the last row too.
        RVDivider divider = new RVDivider(context, R.color.gray_light_bg, 4f);
        divider.setDrawLast(true);
        return divider;
    }

    @Override
    protected void onPageLoaded(int page) {
        super.onPageLoaded(page);
        // When a search returns nothing, the refresh tips show a headline and then, after two line
        // breaks, a description in 12-size gray text.
        if (items.isEmpty()) {
            TextView tvTips = refreshView.findViewById(R.id.tv_refresh_tips);
            tvTips.setText(R.string.tips_not_search_project);
            tvTips.setGravity(Gravity.CENTER);
            SpanTextBuilder builder = new SpanTextBuilder("\n\n" + getString(R.string.tips_not_search_project_description));
            builder.withSize(12);
            builder.withColor(ContextCompat.getColor(context, R.color.text_99));
            tvTips.append(builder);
        }
    }

    @Override
    protected Observable<HttpResult<ArrayList<OrgInfo>>> createRequest(int page) {
        String keyword = keywordInput.getText().toString().trim();
        // An empty keyword returns null instead of a request and puts the search hint in the empty
        // tips; a keyword of only spaces trims to empty and takes this path too.
        if (TextUtils.isEmpty(keyword)) {
            refreshView.setEmptyTips(getString(R.string.org_search_hint));
            return null;
        }
        return PatrolApiClient.getInstance().searchOrgs(keyword);
    }
}
