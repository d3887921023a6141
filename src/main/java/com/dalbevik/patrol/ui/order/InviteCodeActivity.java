/*
 * Lets the user type or scan an invite code, looks it up through PatrolApiClient and, once found,
 * shows the account manager's name and contact and turns the search button into a next button. The
 * queried flag and orgServiceInfo are shared by the lookup callbacks, the text listener and the
 * click handler. A successful lookup sets both, and any edit of the code clears the flag so the
 * button searches again. Next opens OrderOrgOpenEditActivity with the found info, and that form's
 * result is passed back to this screen's caller before it closes. The scan icon hands camera
 * permission handling to InviteCodeCameraPermissions, and startCamera launches the scanner.
 */
package com.dalbevik.patrol.ui.order;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.link.QMUILinkTextView;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.zxing.ScanLauncher;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.OrgServiceInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

public class InviteCodeActivity extends SwipeBackActivity implements View.OnClickListener {

    private EditText editText;
    private TextView nextButton;
    private TextView nameView;
    private TextView mobileView;

    /**
     * True once a lookup for the current text has succeeded; it decides whether the next button
     * searches or opens the form, and the text listener sets it back to false.
     */
    private boolean queried;
    /**
     * Result of the last successful lookup, passed on to OrderOrgOpenEditActivity; the click
     * handler reads it only while queried is true.
     */
    private OrgServiceInfo orgServiceInfo;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result without a data intent is ignored, so a form that returns no intent leaves
        // this screen open.
        if (data == null) {
            return;
        }
        // 1818: QR code scan, 1: organization opening form
        if (requestCode == 1818) {
            String result = data.getStringExtra("SCAN_RESULT");
            if (TextUtils.isEmpty(result)) {
                ToastUtils.showToast(context.getString(R.string.scan_failed));
            } else {
                // The scanned code is shown in the field so the user can see and edit it, with the
                // cursor placed after the last character.
                editText.setText(result);
                editText.setSelection(editText.length());
                loadingDialog.show(context.getString(R.string.getting_invitation_code));
                // The scanned text is looked up as it is, without the trim applied to typed codes;
                // compose(bindToLifecycle()) ties the request to this activity's lifecycle.
                PatrolApiClient.getInstance().getInviteCodeInfo(result)
                        .compose(bindToLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<OrgServiceInfo>>(loadingDialog) {
                            @Override
                            public void onNext(HttpResult<OrgServiceInfo> orgServiceInfoHttpResult) {
                                orgServiceInfo = orgServiceInfoHttpResult.data;
                                queried = true;
                                // Each label is reset before the partner's name and mobile are
                                // appended, so repeated lookups don't stack values; with no
                                // partner only the bare labels show.
                                nextButton.setText(context.getString(R.string.next));
                                nameView.setText(context.getString(R.string.account_manager_colon));
                                mobileView.setText(context.getString(R.string.contact_colon));
                                if (orgServiceInfo.partner != null) {
                                    nameView.append(orgServiceInfo.partner.name);
                                    mobileView.append(orgServiceInfo.partner.mobile);
                                }
                                nameView.setVisibility(View.VISIBLE);
                                mobileView.setVisibility(View.VISIBLE);
                            }
                        });
            }
        } else if (requestCode == 1) {
            // The form's result intent is handed unchanged to whoever started this activity,
            // whatever resultCode it came with, and this screen then closes.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that RepeatCallFilter reports as repeats of the same view are dropped.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        // The next button has two roles: after a successful lookup it opens the opening form with
        // the found info, otherwise it looks up the typed code.
        if (v == nextButton) {
            if (queried) {
                Intent intent = new Intent(context, OrderOrgOpenEditActivity.class);
                intent.putExtra("info", orgServiceInfo);
                startActivityForResult(intent, 1);
            } else {
                // Surrounding spaces are trimmed, so a blank or space-only entry only gets the
                // input prompt and sends no request.
                String inviteCode = editText.getText().toString().trim();
                if (TextUtils.isEmpty(inviteCode)) {
                    ToastUtils.showToast(context.getString(R.string.toast_input_invitation));
                    return;
                }
                loadingDialog.show(context.getString(R.string.getting_invitation_code));
                PatrolApiClient.getInstance().getInviteCodeInfo(inviteCode)
                        .compose(bindToLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<OrgServiceInfo>>(loadingDialog) {
                            @Override
                            public void onNext(HttpResult<OrgServiceInfo> orgServiceInfoHttpResult) {
                                orgServiceInfo = orgServiceInfoHttpResult.data;
                                queried = true;
                                nextButton.setText(context.getString(R.string.next));
                                nameView.setText(context.getString(R.string.account_manager_colon));
                                mobileView.setText(context.getString(R.string.contact_colon));
                                if (orgServiceInfo.partner != null) {
                                    nameView.append(orgServiceInfo.partner.name);
                                    mobileView.append(orgServiceInfo.partner.mobile);
                                }
                                nameView.setVisibility(View.VISIBLE);
                                mobileView.setVisibility(View.VISIBLE);
                            }
                        });
            }
        } else if (id == R.id.iv_qrcode_scan) {
            InviteCodeCameraPermissions.requestCamera(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_invite_code);
        initViews();
        // The manager lines start INVISIBLE, keeping their space in the layout, until a lookup
        // succeeds; this must follow initViews, which assigns both fields.
        nameView.setVisibility(View.INVISIBLE);
        mobileView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the request code and grant results, together with this activity, to
        // InviteCodeCameraPermissions.
        InviteCodeCameraPermissions.handleRequestResult(InviteCodeActivity.this, requestCode, grantResults);
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());
        TextView titleView = (TextView) findView(R.id.tv_top_title);
        titleView.setText(context.getString(R.string.open_project));
        editText = (EditText) findView(R.id.et_invite_code);
        // Any edit invalidates the previous lookup: it hides the manager lines, turns the button
        // back to search and enables it only while the field is non-empty.
        editText.addTextChangedListener(new TextInputHelper(editText, (s, start, before, count, after) -> {
            queried = false;
            nameView.setVisibility(View.INVISIBLE);
            mobileView.setVisibility(View.INVISIBLE);
            nextButton.setText(context.getString(R.string.search));
            nextButton.setEnabled(editText.length() > 0);
        }));
        findView(R.id.iv_qrcode_scan).setOnClickListener(this);
        QMUILinkTextView tipsView = (QMUILinkTextView) findView(R.id.tv_tips);
        tipsView.setOnLinkClickListener(new QMUILinkTextView.OnLinkClickListener() {
            // Web and mail links in the tips do nothing when tapped; only phone numbers are
            // handled.
            @Override
            public void onWebUrlLinkClick(String link) {
            }

            @Override
            public void onMailLinkClick(String link) {
            }

            @Override
            public void onTelLinkClick(String phoneNumber) {
                try {
                    // ACTION_DIAL opens the dialer with the tapped number filled in but places no
                    // call; resolveActivity skips devices without a dialer, and other exceptions
                    // are only logged.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        nameView = (TextView) findView(R.id.tv_name);
        mobileView = (TextView) findView(R.id.tv_mobile);
        nextButton = (TextView) findView(R.id.tv_next_step);
        nextButton.setOnClickListener(this);
    }

    /**
     * Launches the scanner from this activity; onActivityResult handles the scan under request
     * code 1818 and reads the text from SCAN_RESULT.
     */
    void startCamera() {
        ScanLauncher.getInstance().startScanFromActivity(InviteCodeActivity.this, true);
    }

    /**
     * Denied and never-ask-again both show the same permission-disabled dialog naming the camera.
     */
    void onCameraDenied() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    void onCameraNeverAskAgain() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    /**
     * Shows a request dialog naming the camera and passes the PermissionRequest on to it.
     */
    void showRationaleForCamera(permissions.dispatcher.PermissionRequest request) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.camera), request);
    }
}
