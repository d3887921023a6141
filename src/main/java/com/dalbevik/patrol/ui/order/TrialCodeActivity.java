/*
 * Lets a user type or scan a trial code, look up its details, and then activate it. The two steps
 * are tracked by hasTrialInfo. A successful lookup stores trialInfo, shows the partner, site limit
 * and month rows, and relabels the button; any edit to the code clears the flag and hides those
 * rows again. Activation either sends the user to OrgEmptyActivity when no current organization
 * exists, or extends the stored expiry, saves it to SharedPrefs and broadcasts a change. Camera
 * permission for scanning goes through TrialCodeCameraPermissions.
 */
package com.dalbevik.patrol.ui.order;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.link.QMUILinkTextView;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.zxing.ScanLauncher;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.TrialCodeInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.OrgEmptyActivity;

import permissions.dispatcher.PermissionRequest;
import photo.picker.http.ErrorToastSubscriber;

public class TrialCodeActivity extends SwipeBackActivity implements View.OnClickListener {


    private TextView nameView;
    private TextView mobileView;
    private TextView monthView;
    private TextView siteLimitView;
    private EditText inviteCodeEdit;
    private TextView nextStepView;


    /**
     * True only after a lookup succeeded for the current text. The text watcher resets it on every
     * edit, and onClick uses it to choose between lookup and activation.
     */
    private boolean hasTrialInfo;


    /**
     * Set together with hasTrialInfo; activation reads its month count.
     */
    private TrialCodeInfo trialInfo;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with no data are ignored, and only request code 1818 is handled.
        if (data == null) return;
        if (requestCode == 1818) {
            String result = data.getStringExtra("SCAN_RESULT");
            if (TextUtils.isEmpty(result)) {
                ToastUtils.showToast(context.getString(R.string.scan_failed));
                return;
            }
            // setText notifies the watcher from initViews, which resets hasTrialInfo and hides the
            // rows before the lookup below fills them again.
            inviteCodeEdit.setText(result);
            inviteCodeEdit.setSelection(inviteCodeEdit.length());


            // A scanned code is looked up at once, just like a manual search.
            loadingDialog.show(context.getString(R.string.getting_experience_info));
            PatrolApiClient.getInstance().getTrialCodeInfo(result)
                    .compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<TrialCodeInfo>(loadingDialog) {
                        @Override
                        public void onNext(TrialCodeInfo info) {
                            trialInfo = info;
                            hasTrialInfo = true;
                            nextStepView.setText(context.getString(R.string.open_project));
                            nameView.setText(context.getString(R.string.account_manager) + "：" + trialInfo.partner_name);
                            mobileView.setText(context.getString(R.string.contact_colon) + trialInfo.partner_mobile);
                            nameView.setVisibility(View.VISIBLE);
                            mobileView.setVisibility(View.VISIBLE);
                            siteLimitView.setText(String.format(context.getString(R.string.open_point_ge), trialInfo.site_limit));
                            monthView.setText(String.format(context.getString(R.string.trial_period_month), trialInfo.month));
                            siteLimitView.setVisibility(View.VISIBLE);
                            monthView.setVisibility(View.VISIBLE);

                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        int id = v.getId();
        // Matches on view identity rather than on id.
        if (v == nextStepView) {

            // Second step. Any edit would have cleared hasTrialInfo, so the text here is the code
            // whose details are held in trialInfo.
            if (hasTrialInfo) {
                String safeCode = inviteCodeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(safeCode)) {
                    ToastUtils.showToast(context.getString(R.string.toast_experience_code));
                    return;
                }
                loadingDialog.show(context.getString(R.string.submitting));
                PatrolApiClient.getInstance().activateTrialCode(safeCode)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                            @Override
                            public void onNext(HttpResult<String> data) {
                                ToastUtils.showToast(context.getString(R.string.open_success));
                                MemberInfo temp = OrganizationDao.getCurrentOrganization();
                                // With no current organization, the member info is cleared and
                                // OrgEmptyActivity starts as a new task, which clears the back
                                // stack.
                                if (temp == null) {
                                    PatrolUtils.saveMemberInfo(null);
                                    Intent intent = new Intent(context, OrgEmptyActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else {

                                    // The new expiry is the current time in seconds plus one
                                    // 30-day month per trial month; e.g. month 3 adds 3*30*24*3600
                                    // = 7,776,000 seconds.
                                    long aligns = System.currentTimeMillis() / 1000 + trialInfo.month * 30 * 24 * 3600;
                                    temp.organization.service_expire = aligns;
                                    temp.organization.trial = 1;
                                    // Keeps the local copy in SharedPrefs in step with the
                                    // in-memory organization, then broadcasts the change action.
                                    SharedPrefs.putInt("org_service_trial", 1);
                                    SharedPrefs.putLong("org_service_expire", aligns);
                                    context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.org_service_change"));
                                }
                                // Runs in both branches, after the new task or the broadcast.
                                finish();
                            }
                        });

            } else {
                // First step: look up the typed code without activating it.
                String safeCode = inviteCodeEdit.getText().toString().trim();

                if (TextUtils.isEmpty(safeCode)) {
                    ToastUtils.showToast(context.getString(R.string.toast_experience_code));
                    return;
                }
                loadingDialog.show(context.getString(R.string.getting_experience_code));
                PatrolApiClient.getInstance().getTrialCodeInfo(safeCode)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<TrialCodeInfo>(loadingDialog) {
                            @Override
                            public void onNext(TrialCodeInfo info) {
                                trialInfo = info;
                                hasTrialInfo = true;
                                nextStepView.setText(context.getString(R.string.open_project));
                                nameView.setText(context.getString(R.string.account_manager) + "：" + trialInfo.partner_name);
                                mobileView.setText(context.getString(R.string.contact_colon) + trialInfo.partner_mobile);
                                nameView.setVisibility(View.VISIBLE);
                                mobileView.setVisibility(View.VISIBLE);
                                siteLimitView.setText(String.format(context.getString(R.string.open_point_ge), trialInfo.site_limit));
                                monthView.setText(String.format(context.getString(R.string.trial_period_month), trialInfo.month));
                                siteLimitView.setVisibility(View.VISIBLE);
                                monthView.setVisibility(View.VISIBLE);
                            }
                        });


            }

        } else if (id == R.id.iv_qrcode_scan) {
            // Scanning starts only through the camera permission flow.
            TrialCodeCameraPermissions.requestCamera(this);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_trial_code);
        initViews();
        // INVISIBLE keeps the space of the detail rows until a lookup fills them.
        nameView.setVisibility(View.INVISIBLE);
        mobileView.setVisibility(View.INVISIBLE);
        siteLimitView.setVisibility(View.INVISIBLE);
        monthView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so TrialCodeCameraPermissions can act on the grant or denial.
        TrialCodeCameraPermissions.handleRequestResult(this, requestCode, grantResults);
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());
        ((TextView) findView(R.id.tv_top_title)).setText(context.getString(R.string.open_project));


        inviteCodeEdit = findView(R.id.et_invite_code);

        // Fires on every text change, including setText from a scan result.
        inviteCodeEdit.addTextChangedListener(new TextInputHelper(inviteCodeEdit, (editText, sequence, start, lengthBefore, lengthAfter) -> {

            hasTrialInfo = false;
            nameView.setVisibility(View.INVISIBLE);
            mobileView.setVisibility(View.INVISIBLE);
            siteLimitView.setVisibility(View.INVISIBLE);
            monthView.setVisibility(View.INVISIBLE);
            nextStepView.setText(context.getString(R.string.search));
            // The search button is enabled only while the code is not empty.
            nextStepView.setEnabled(inviteCodeEdit.length() > 0);
        }));

        findView(R.id.iv_qrcode_scan).setOnClickListener(this);

        QMUILinkTextView tipView = findView(R.id.tv_tips);
        // Only telephone links act, by opening the dialer with the link text; web and mail link
        // clicks do nothing.
        tipView.setOnLinkClickListener(new QMUILinkTextView.OnLinkClickListener() {
            @Override
            public void onWebUrlLinkClick(String link) {
            }

            @Override
            public void onMailLinkClick(String link) {
            }

            @Override
            public void onTelLinkClick(String link) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + link));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // These are bound after the watcher is added, which is fine because the watcher only runs
        // on later text changes.
        nameView = findView(R.id.tv_name);
        mobileView = findView(R.id.tv_mobile);
        siteLimitView = findView(R.id.tv_site_limit);

        monthView = findView(R.id.tv_month);


        nextStepView = findView(R.id.tv_next_step);
        nextStepView.setOnClickListener(this);
    }

    /**
     * Not called within this class; starts the scanner from this activity.
     */
    void startCamera() {
        ScanLauncher.getInstance().startScanFromActivity(this, true);
    }

    void onCameraNeverAskAgain() {
        // Shows the camera-permission-disabled dialog, the same one as
        // onCameraDenied.
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    void onCameraDenied() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    /**
     * Passes the pending request to the dialog, so the user's choice there decides whether the
     * request continues.
     */
    void showRationaleForCamera(final PermissionRequest callback) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.camera), callback);
    }
}
