/*
 * Binds a WeChat login, identified by the union id passed in the launching intent, to a phone
 * number confirmed by an SMS code. On commit the server is first asked whether the number is
 * registered. If it is, the WeChat account is bound right away and the screen finishes with
 * RESULT_OK. If not, the union id, country code, number and code go to LoginWeChatPwdEditActivity
 * under request code 1, and a result from it also finishes this screen with RESULT_OK. The phone
 * and code fields, country code, dialog and SMS sending are inherited from PhoneCodeActivity.
 */
package com.dalbevik.patrol.ui.activity;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

/**
 * 描述：微信登录绑定手机
 */
public class LoginWeChatMobileVerifyActivity extends PhoneCodeActivity implements View.OnClickListener {
    private TextView smsCodeView;
    private TextView commitView;
    /**
     * Starts as "" and is replaced in initViews by the "user_union_id" extra, which is null if the
     * caller did not supply it.
     */
    private String unionId = "";

    @Override
    protected EditText getInviteCodeEdit() {
        return (EditText) findCachedView(R.id.et_sms_code);
    }

    @Override
    protected void initViews() {
        // The same union id is used by both the direct bind call and the password screen, so both
        // paths bind the same WeChat account.
        unionId = getIntent().getStringExtra("user_union_id");
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView topTitle = (TextView) findCachedView(R.id.tv_top_title);
        topTitle.setText(context.getString(R.string.bind_phone));

        smsCodeView = (TextView) findCachedView(R.id.tv_sms_code);
        smsCodeView.setOnClickListener(this);
        commitView = (TextView) findCachedView(R.id.tv_commit);
        commitView.setOnClickListener(this);
        // One listener is shared by both fields, so editing either one re-evaluates commit: it is
        // enabled only when the trimmed phone and code are both non-empty, e.g. phone "  " with
        // code "1234" keeps it disabled.
        TextInputHelper.OnTextChangedListener listener = (text, charSequence, start, before, count) -> {
            String phone = phoneEdit.getText().toString().trim();
            String code = inviteCodeEdit.getText().toString().trim();
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
                commitView.setEnabled(false);
            } else {
                commitView.setEnabled(true);
            }
        };

        TextInputHelper phoneHelper = new TextInputHelper(phoneEdit, listener);
        phoneHelper.setClearViewWithFocus(findCachedView(R.id.iv_clear_mobile), true);
        phoneEdit.addTextChangedListener(phoneHelper);

        TextInputHelper codeHelper = new TextInputHelper(inviteCodeEdit, listener);
        codeHelper.setClearViewWithFocus(findCachedView(R.id.iv_clear_code), true);
        inviteCodeEdit.addTextChangedListener(codeHelper);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 (the password screen) is acted on, and only when it returned a data
        // intent; resultCode itself is not examined.
        if (data == null) {
            return;
        }
        if (requestCode == 1) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps the filter reports as repeated are dropped before any branch runs, so a double tap
        // does not start two requests.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.tv_sms_code) {
            // The phone is read untrimmed here, and checkPhone alone decides whether a code is
            // sent.
            String phone = phoneEdit.getText().toString();
            if (checkPhone(phone)) {
                sendVerifyCode(phone);
            }
        } else if (id == R.id.tv_commit) {
            String phone = phoneEdit.getText().toString();
            String code = inviteCodeEdit.getText().toString();
            if (checkInputs(phone, code)) {
                loadingDialog.show(context.getString(R.string.checking_phone_is_registered));
                // Phone and code are captured at tap time, so later edits do not change what the
                // nested calls send.
                PatrolApiClient.getInstance().checkMobileExistence(countryCode, phone)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<Boolean>(loadingDialog, false) {
                            @Override
                            public void onNext(Boolean isRegistered) {
                                // The checking dialog is closed before branching, so the bind
                                // branch can reopen it with its own message.
                                loadingDialog.dismiss();
                                if (isRegistered) { //手机号码已注册，绑定
                                    loadingDialog.show(context.getString(R.string.binding_phone));
                                    // The last argument is an empty password, whereas the password
                                    // screen sends the one the user typed.
                                    PatrolApiClient.getInstance().bindWeChatAccount(unionId,
                                            countryCode, phone, code, "")
                                            .compose(bindLifecycle())
                                            .subscribe(new ErrorToastSubscriber<HttpResult<UserInfo>>(loadingDialog, true) {
                                                @Override
                                                public void onNext(HttpResult<UserInfo> httpResult) {
                                                    // The response body is not read; any onNext counts
                                                    // as a successful bind.
                                                    setResult(RESULT_OK, new Intent());
                                                    finish();
                                                }
                                            });
                                } else { //手机号码未注册，跳转到密码设置页面
                                    Intent intent = new Intent(context, LoginWeChatPwdEditActivity.class);
                                    intent.putExtra("user_union_id", unionId);
                                    intent.putExtra("user_country_code", countryCode);
                                    intent.putExtra("user_mobile", phone);
                                    intent.putExtra("user_sms_code", code);
                                    // Request code 1 is the value onActivityResult checks for.
                                    startActivityForResult(intent, 1);
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected void updateCodeButton(String text, boolean enabled) {
        // Hook from the base class that mirrors the send-code state onto tv_sms_code's label and
        // enabled flag.
        smsCodeView.setText(text);
        smsCodeView.setEnabled(enabled);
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
    protected int getLayoutId() {
        // The layout is shared with MobileVerifyActivity, which looks up the same view ids.
        return R.layout.activity_mobile_verify;
    }

}
