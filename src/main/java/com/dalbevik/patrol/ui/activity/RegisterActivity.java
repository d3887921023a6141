/*
 * Registers a new account with phone number, SMS code and password. It builds on
 * PhoneCodeActivity, which gets this screen's layout, phone and code fields, country view and
 * code-button updates through the overrides. Requesting a code first asks the server whether the
 * phone is already registered, and a code is sent only if it is not. Commit validates the inputs,
 * the password length and agreement to the user protocol, checks registration again, and then
 * calls registerAccount. On success, registerAccount returns the country code, phone and password
 * to the caller with RESULT_OK.
 */
package com.dalbevik.patrol.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

/**
 * 注册相关
 * <p>
 */
public class RegisterActivity extends PhoneCodeActivity implements View.OnClickListener {

    private TextView smsCodeButton, commitButton, protocolText;
    private EditText passwordInput;
    private NestedScrollView scrollView;
    /**
     * Starts false and is toggled only by tapping the protocol icon. Commit is refused until it is
     * true.
     */
    private boolean protocolAgreed = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected EditText getPhoneEdit() {
        return (EditText) findCachedView(R.id.et_mobile);
    }

    @Override
    protected EditText getInviteCodeEdit() {
        // The field returned as the invite-code edit is the SMS code input, and this class uses it
        // as the SMS code throughout.
        return (EditText) findCachedView(R.id.et_sms_code);
    }

    @Override
    protected void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        // The login link only closes this screen and returns to whatever started it.
        findCachedView(R.id.tv_login).setOnClickListener(v -> finish());
        smsCodeButton = (TextView) findCachedView(R.id.tv_sms_code);
        smsCodeButton.setOnClickListener(this);
        passwordInput = (EditText) findCachedView(R.id.et_pwd);
        ImageView pwdStatusView = (ImageView) findCachedView(R.id.iv_pwd_status);
        pwdStatusView.setOnClickListener(v -> {
            if (passwordInput.getTransformationMethod() instanceof PasswordTransformationMethod) {
                passwordInput.setTransformationMethod(new HideReturnsTransformationMethod());
                pwdStatusView.setImageResource(R.drawable.login_pwd_open);
            } else {
                passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                pwdStatusView.setImageResource(R.drawable.login_pwd_close);
            }
            passwordInput.setSelection(passwordInput.length());
        });

        commitButton = (TextView) findCachedView(R.id.tv_commit);
        commitButton.setOnClickListener(this);

        ImageView protocolIcon = (ImageView) findCachedView(R.id.iv_protocol);
        protocolText = (TextView) findCachedView(R.id.tv_protocol);
        protocolIcon.setOnClickListener(v -> {
            // Each tap flips the flag and swaps the checkbox image and text colour to match.
            protocolAgreed = !protocolAgreed;
            if (protocolAgreed) {
                protocolIcon.setImageResource(R.drawable.cb_login_on);
                protocolText.setTextColor(Color.parseColor("#4990e2"));
            } else {
                protocolIcon.setImageResource(R.drawable.cb_login_off);
                protocolText.setTextColor(ContextCompat.getColor(context, R.color.text_99));
            }
        });
        // Tapping the protocol text opens the agreement without changing the agreed flag.
        protocolText.setOnClickListener(v -> {
            Intent intent = new Intent(context, UserProtocolActivity.class);
            startActivity(intent);
        });

        scrollView = (NestedScrollView) findCachedView(com.yalantis.ucrop.R.id.scrollView);
        // Shared by all three fields: commit is enabled only while phone, code and password are
        // all non-empty.
        TextInputHelper.OnTextChangedListener onTextChangedListener = (view, s, start, before, count) -> {
            commitButton.setEnabled(phoneEdit.length() > 0 && inviteCodeEdit.length() > 0 && passwordInput.length() > 0);
        };
        TextInputHelper helper = new TextInputHelper(phoneEdit, onTextChangedListener);
        helper.setClearViewWithFocus(findCachedView(R.id.iv_clear_mobile), true);
        phoneEdit.addTextChangedListener(helper);
        helper = new TextInputHelper(inviteCodeEdit, onTextChangedListener);
        helper.setClearViewWithFocus(findCachedView(R.id.iv_clear_code), true);
        inviteCodeEdit.addTextChangedListener(helper);
        helper = new TextInputHelper(passwordInput, onTextChangedListener);
        // When the password field gains focus, the scroll view moves to its bottom if any content
        // lies below the visible area.
        helper.setClearViewWithFocusListener(findCachedView(R.id.iv_clear_pwd), true, (v, hasFocus) -> {
            if (hasFocus) {
                // Scroll arithmetic: with content 1200 px high, an 800 px view and 100 px already
                // scrolled, 1200 > 900, so it scrolls to 400, which lines up the content's bottom
                // edge with the view's bottom.
                int bottom = scrollView.getChildAt(0).getMeasuredHeight();
                int height = scrollView.getHeight();
                int scrolledHeight = scrollView.getScrollY();
                if (bottom > height + scrolledHeight) {
                    scrollView.scrollTo(0, bottom - height);
                }
            }
        });
        passwordInput.addTextChangedListener(helper);
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tv_sms_code) {
            // checkPhone decides whether the number can be used. Only then is the server asked
            // whether the number is taken.
            final String phone = phoneEdit.getText().toString();
            if (checkPhone(phone)) {
                loadingDialog.show(context.getString(R.string.checking_phone_is_registered));
                PatrolApiClient.getInstance().checkMobileExistence(countryCode, phone)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<Boolean>(loadingDialog, false){
                            @Override
                            public void onNext(Boolean aBoolean) {
                                loadingDialog.dismiss();
                                if (aBoolean) {
                                    ToastUtils.showToast(context.getString(R.string.phone_had_registered));
                                } else {
                                    // Only an unregistered number gets a verification code.
                                    sendVerifyCode(phone);
                                }
                            }
                        });
            }
        } else if (id == R.id.tv_commit) {
            final String phone = phoneEdit.getText().toString();
            final String smsCode = inviteCodeEdit.getText().toString();
            // checkInputs validates the phone and SMS code before the password and protocol checks
            // run.
            if (checkInputs(phone, smsCode)) {
                final String password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    ToastUtils.showToast(context.getString(R.string.hint_password));
                    return;
                }
                if (password.length() < 6) {
                    ToastUtils.showToast(context.getString(R.string.toast_password_length));
                    return;
                }
                // If the protocol is not accepted, scrolls the content to its bottom when it is
                // not already there, then stops with a toast asking the user to read the
                // agreement.
                if (!protocolAgreed) {
                    int bottom = scrollView.getChildAt(0).getMeasuredHeight();
                    int height = scrollView.getHeight();
                    int scrolledHeight = scrollView.getScrollY();
                    if (bottom > height + scrolledHeight) {
                        scrollView.scrollTo(0, bottom - height);
                    }
                    ToastUtils.showToast(context.getString(R.string.toast_read_user_agreement));
                    return;
                }
                // Registration is checked again on commit, since the phone field can be edited
                // after a code was sent.
                loadingDialog.show(context.getString(R.string.checking_phone_is_registered));
                PatrolApiClient.getInstance().checkMobileExistence(countryCode, phone)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<Boolean>(loadingDialog, false){
                            @Override
                            public void onNext(Boolean aBoolean) {
                                loadingDialog.dismiss();
                                if (aBoolean) {
                                    ToastUtils.showToast(context.getString(R.string.phone_had_registered));
                                } else if (checkInputs(phone, smsCode)) {
                                    registerAccount(phone, smsCode, password);
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected TextView getCountryView() {
        return (TextView) findCachedView(R.id.tv_country_code);
    }

    @Override
    protected void updateCodeButton(String text, boolean enabled) {
        smsCodeButton.setText(text);
        smsCodeButton.setEnabled(enabled);
    }

    /**
     * Sends country code, phone, password and SMS code. On success, returns the credentials to the
     * caller with RESULT_OK so they can be used without typing them again.
     */
    private void registerAccount(String phone, String smsCode, String password) {
        loadingDialog.show(context.getString(R.string.registing));
        PatrolApiClient.getInstance()
                .registerAccount(countryCode, phone, password, smsCode)
                .compose(bindLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<String> stringHttpResult) {
                        Intent intent = new Intent();
                        intent.putExtra("user_country_code", countryCode);
                        intent.putExtra("user_mobile", phone);
                        intent.putExtra("user_pwd", password);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
    }

}
