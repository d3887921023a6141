/*
 * Sets a password for a number that has no account and binds the WeChat union id to that number in
 * a single bindWeChatAccount request. The union id, country code, number and SMS code come in as
 * intent extras read in onCreate. Commit checks the trimmed password (non-empty, at least 6
 * characters), then sends the request. On success it returns the country code, number and password
 * to the caller with RESULT_OK.
 */
package com.dalbevik.patrol.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

/**
 * 描述：微信登录设置密码
 */
public class LoginWeChatPwdEditActivity extends BaseActivity implements View.OnClickListener {
    private EditText passwordEdit;
    /**
     * These four hold the intent extras from onCreate; each is null if its extra was absent.
     */
    private String countryCode;
    private String mobile;
    private String smsCode;
    private String unionId;

    protected void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView topTitle = (TextView) findCachedView(R.id.tv_top_title);
        topTitle.setText(context.getString(R.string.set_password));

        passwordEdit = (EditText) findCachedView(R.id.et_pwd);
        View commitView = findCachedView(R.id.tv_commit);
        // Done clicks commit so the same checks run, and returning true consumes every editor
        // action, not only Done.
        passwordEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                commitView.performClick();
            }
            return true;
        });

        ImageView pwdStatusView = (ImageView) findCachedView(R.id.iv_pwd_status);
        pwdStatusView.setOnClickListener(v -> {
            // Toggles masking: a password transformation is swapped for one that shows the
            // characters, and the icon follows the new state.
            if (passwordEdit.getTransformationMethod() instanceof PasswordTransformationMethod) {
                passwordEdit.setTransformationMethod(new HideReturnsTransformationMethod());
                pwdStatusView.setImageResource(R.drawable.login_pwd_open);
            } else {
                passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
                pwdStatusView.setImageResource(R.drawable.login_pwd_close);
            }
            // Moves the cursor back to the end of the text after the switch.
            passwordEdit.setSelection(passwordEdit.length());
        });

        commitView.setOnClickListener(this);
        TextInputHelper inputHelper = new TextInputHelper(passwordEdit, (text, s, start, before, count) -> {
            // Uses the untrimmed length, so "   " enables commit; onClick then trims it to empty
            // and shows the hint toast.
            boolean enable = passwordEdit.length() > 0;
            commitView.setEnabled(enable);
        });
        inputHelper.setClearViewWithFocus(findCachedView(R.id.iv_clear_pwd), true);
        passwordEdit.addTextChangedListener(inputHelper);
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.tv_commit) {
            String password = passwordEdit.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                ToastUtils.showToast(context.getString(R.string.hint_password));
                return;
            }
            // For example "abc12" (5 characters) gets the length toast, while "abc123" goes on to
            // the request.
            if (password.length() < 6) {
                ToastUtils.showToast(context.getString(R.string.toast_password_length));
                return;
            }

            loadingDialog.show(context.getString(R.string.setting_password));
            // The single-argument subscriber is used here, unlike the two-argument form on the
            // binding screen.
            PatrolApiClient.getInstance().bindWeChatAccount(unionId, countryCode, mobile, smsCode, password)
                    .compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<UserInfo>>(loadingDialog) {
                        @Override
                        public void onNext(HttpResult<UserInfo> httpResult) {
                            Intent intent = new Intent();
                            intent.putExtra("user_country_code", countryCode);
                            intent.putExtra("user_mobile", mobile);
                            // The trimmed password is returned, the same value that was sent to
                            // the server.
                            intent.putExtra("user_pwd", password);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_reset);
        // initViews runs before the extras are read; this order works because the fields are only
        // used in onClick, after onCreate has returned.
        initViews();
        Intent intent = getIntent();
        countryCode = intent.getStringExtra("user_country_code");
        mobile = intent.getStringExtra("user_mobile");
        smsCode = intent.getStringExtra("user_sms_code");
        unionId = intent.getStringExtra("user_union_id");
    }

}
