/*
 * Confirms by SMS code that a phone number belongs to an existing account, then returns the
 * country code, number and code to the caller. Both the send-code and commit buttons first ask the
 * server whether the number is registered. An unregistered number gets a dialog offering to go to
 * RegisterActivity. For a registered number, send-code calls sendVerifyCode and commit calls
 * verifySms, which finishes with RESULT_OK and the three values as extras. Fields, country code
 * and SMS sending are inherited from PhoneCodeActivity, and commit is enabled only when both
 * fields are non-empty.
 */
package com.dalbevik.patrol.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

public class MobileVerifyActivity extends PhoneCodeActivity implements View.OnClickListener {
    private TextView smsCodeView;
    /**
     * Both views are set in initViews; updateCodeButton relies on smsCodeView being assigned by
     * then.
     */
    private TextView commitView;

    @Override
    public void onClick(View v) {
        // Taps the filter reports as repeated are dropped, so one tap starts at most one
        // registration check.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.tv_sms_code) {
            String phone = phoneEdit.getText().toString();
            if (checkPhone(phone)) {
                // The registration check comes before sending, so a code is requested only for
                // numbers the server reports as registered.
                loadingDialog.show(context.getString(R.string.checking_phone_is_registered));
                PatrolApiClient.getInstance().checkMobileExistence(countryCode, phone)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<Boolean>(loadingDialog, false) {
                            @Override
                            public void onNext(Boolean isRegistered) {
                                // The checking dialog is closed before branching, so either the
                                // send flow or the tips dialog starts from a clear screen.
                                loadingDialog.dismiss();
                                if (isRegistered) { //手机号码已注册，发送验证码
                                    sendVerifyCode(phone);
                                } else { //手机号码未注册，提示
                                    CustomDialog dialog = new CustomDialog(context);
                                    dialog.setTitleText(context.getString(R.string.tips));
                                    dialog.setContent(context.getString(R.string.toast_phone_not_register));
                                    // Picking register closes this screen and opens
                                    // RegisterActivity; the commit branch does the same in the
                                    // opposite order.
                                    dialog.setRightButton(context.getString(R.string.register), () -> {
                                        finish();
                                        startActivity(new Intent(context, RegisterActivity.class));
                                        return true;
                                    });
                                    dialog.show();
                                }
                            }
                        });
            }
        } else if (id == R.id.tv_commit) {
            String phone = phoneEdit.getText().toString();
            String code = inviteCodeEdit.getText().toString();
            if (checkInputs(phone, code)) {
                loadingDialog.show(context.getString(R.string.checking_phone_is_registered));
                // Commit repeats the registration check even if the send-code tap already did it,
                // since the number may have been edited in between.
                PatrolApiClient.getInstance().checkMobileExistence(countryCode, phone)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<Boolean>(loadingDialog, false) {
                            @Override
                            public void onNext(Boolean isRegistered) {
                                loadingDialog.dismiss();
                                if (isRegistered) { //手机号码已注册，验证验证码
                                    // The phone and code captured at tap time are rechecked, not
                                    // the current field contents.
                                    if (checkInputs(phone, code)) {
                                        loadingDialog.show(context.getString(R.string.verifying_phone));
                                        // The verifying dialog reuses loadingDialog, which the
                                        // subscriber takes for its own handling.
                                        PatrolApiClient.getInstance().verifySms(countryCode, phone, code)
                                                .compose(bindLifecycle())
                                                .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                                                    @Override
                                                    public void onNext(HttpResult<String> httpResult) {
                                                        // The verifySms body is not read; onNext alone marks
                                                        // success, and the entered code is handed back as
                                                        // "user_sms_code".
                                                        Intent intent = new Intent();
                                                        intent.putExtra("user_country_code", countryCode);
                                                        intent.putExtra("user_mobile", phone);
                                                        intent.putExtra("user_sms_code", code);
                                                        setResult(RESULT_OK, intent);
                                                        finish();
                                                    }
                                                });
                                    }
                                } else { //手机号码未注册，提示
                                    CustomDialog dialog = new CustomDialog(context);
                                    dialog.setTitleText(context.getString(R.string.tips));
                                    dialog.setContent(context.getString(R.string.toast_phone_not_register));
                                    dialog.setRightButton(context.getString(R.string.register), () -> {
                                        startActivity(new Intent(context, RegisterActivity.class));
                                        finish();
                                        return true;
                                    });
                                    dialog.show();
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected int getLayoutId() {
        // Same layout as the WeChat binding screen, so both screens share these view ids.
        return R.layout.activity_mobile_verify;
    }

    @Override
    protected void updateCodeButton(String prompt, boolean bEnable) {
        // Base-class hook that reflects the send-code state on tv_sms_code's label and enabled
        // flag.
        smsCodeView.setText(prompt);
        smsCodeView.setEnabled(bEnable);
    }

    @Override
    protected TextView getCountryView() {
        return (TextView) findCachedView(R.id.tv_country_code);
    }

    @Override
    protected EditText getPhoneEdit() {
        return (EditText) findCachedView(R.id.et_mobile);
    }

    @Override
    protected EditText getInviteCodeEdit() {
        return (EditText) findCachedView(R.id.et_sms_code);
    }

    @Override
    protected void initViews() {
        // No title is set here, unlike the WeChat binding screen, so tv_top_title keeps whatever
        // the layout gives it.
        findCachedView(R.id.iv_top_back).setOnClickListener(this);

        smsCodeView = (TextView) findCachedView(R.id.tv_sms_code);
        smsCodeView.setOnClickListener(this);
        commitView = (TextView) findCachedView(R.id.tv_commit);
        commitView.setOnClickListener(this);
        // One listener serves both fields: commit is enabled only when the trimmed phone and code
        // are both non-empty, e.g. "138" with "" stays disabled.
        TextInputHelper.OnTextChangedListener listener = (text, charSequence, start, before, count) -> {
            String phone = phoneEdit.getText().toString().trim();
            String code = inviteCodeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
                commitView.setEnabled(false);
            } else {
                commitView.setEnabled(true);
            }
        };

        // Each field gets its own helper, with its own clear button shown according to focus,
        // while both report to the shared listener.
        TextInputHelper phoneHelper = new TextInputHelper(phoneEdit, listener);
        phoneHelper.setClearViewWithFocus(findCachedView(R.id.iv_clear_mobile), true);
        phoneEdit.addTextChangedListener(phoneHelper);

        TextInputHelper codeHelper = new TextInputHelper(inviteCodeEdit, listener);
        codeHelper.setClearViewWithFocus(findCachedView(R.id.iv_clear_code), true);
        inviteCodeEdit.addTextChangedListener(codeHelper);
    }

}
