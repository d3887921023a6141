/*
 * Lets a user set a new password after SMS verification, using the country code, mobile and SMS
 * code passed in by the caller. The commit button is enabled while the field is non-empty, and the
 * keyboard's done action presses it. A click validates the trimmed password and then calls
 * resetPassword. On success the activity returns the country code, mobile and new password to the
 * caller with RESULT_OK and finishes.
 */
package com.dalbevik.patrol.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

public class PwdResetActivity extends BaseActivity implements View.OnClickListener {

    private EditText passwordInput;
    /**
     * Default for when the caller passes no country code. onCreate puts it back after the extra
     * overwrites it with null or an empty string.
     */
    private String countryCode = "86";
    private String mobile, smsCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_reset);
        // Views are set up before the extras are read. The listeners read these fields only when
        // clicked, and by then the fields are filled.
        initViews();
        Intent intent = getIntent();
        countryCode = intent.getStringExtra("user_country_code");
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "86";
        }
        mobile = intent.getStringExtra("user_mobile");
        smsCode = intent.getStringExtra("user_sms_code");
    }

    protected void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView tvTitle = (TextView) findCachedView(R.id.tv_top_title);
        tvTitle.setText(context.getString(R.string.reset_password));

        passwordInput = (EditText) findCachedView(R.id.et_pwd);
        final View commitButton = findCachedView(R.id.tv_commit);
        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            // 6 is EditorInfo.IME_ACTION_DONE. Returning true consumes every editor action, so
            // other actions do nothing.
            if (actionId == 6) {
                commitButton.performClick();
            }
            return true;
        });
        ImageView pwdStatusView = (ImageView) findCachedView(R.id.iv_pwd_status);
        pwdStatusView.setOnClickListener(v -> {
            if (passwordInput.getTransformationMethod() instanceof PasswordTransformationMethod) {
                passwordInput.setTransformationMethod(new HideReturnsTransformationMethod());
                pwdStatusView.setImageResource(R.drawable.login_pwd_open);
            } else {
                passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                pwdStatusView.setImageResource(R.drawable.login_pwd_close);
            }
            // Puts the cursor back at the end of the text after switching between hidden and
            // visible text.
            passwordInput.setSelection(passwordInput.length());
        });
        commitButton.setOnClickListener(this);

        TextInputHelper helper = new TextInputHelper(passwordInput, (text, s, start, before, count) -> {
            // Commit is enabled for any non-empty input, even spaces only. The click handler
            // rejects that after trimming.
            commitButton.setEnabled(passwordInput.length() > 0);
        });
        helper.setClearViewWithFocus(findCachedView(R.id.iv_clear_pwd), true);
        passwordInput.addTextChangedListener(helper);
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks that RepeatCallFilter reports as repeated, so a double tap does not send
        // two requests.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.tv_commit) {
            // The password is trimmed before it is checked and sent. For example, "  abc12 "
            // becomes "abc12" (5 chars) and is rejected by the 6-character minimum.
            final String password = passwordInput.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                ToastUtils.showToast(context.getString(R.string.hint_password));
                return;
            }
            if (password.length() < 6) {
                ToastUtils.showToast(context.getString(R.string.toast_password_length));
                return;
            }

            loadingDialog.show(context.getString(R.string.resetting_password));
            PatrolApiClient.getInstance()
                    .resetPassword(countryCode, mobile, password, smsCode)
                    .compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                        @Override
                        public void onNext(HttpResult<String> stringHttpResult) {
                            Intent intent = new Intent();
                            // Hands back the same credentials that were used, so the caller can
                            // fill them in without asking again.
                            intent.putExtra("user_country_code", countryCode);
                            intent.putExtra("user_mobile", mobile);
                            intent.putExtra("user_pwd", password);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
        }
    }

}
