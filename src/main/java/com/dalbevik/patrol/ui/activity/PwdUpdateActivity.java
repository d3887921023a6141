/*
 * Changes the logged-in user's password from three fields: current, new and confirmation. Each
 * field gets the same clear button and show/hide toggle, and every text change checks whether all
 * three are non-empty before enabling commit. On commit, the current password is checked against
 * the copy stored in SharedPrefs, not by the server. The new one is checked for length and for a
 * matching confirmation, and only the new password is sent through updatePassword. After success
 * the stored copy is replaced, so the next change is checked against it.
 */
package com.dalbevik.patrol.ui.activity;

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
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

public class PwdUpdateActivity extends BaseActivity implements View.OnClickListener, TextInputHelper.OnTextChangedListener {

    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private TextView commitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_update);
        initViews();
    }

    protected void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView tvTitle = (TextView) findCachedView(R.id.tv_top_title);
        tvTitle.setText(context.getString(R.string.modify_password));

        oldPasswordInput = (EditText) findCachedView(R.id.et_pwd_src);
        // This activity is the listener for all three helpers, so onTextChanged recomputes the
        // button state from all the fields at once.
        TextInputHelper helper = new TextInputHelper(oldPasswordInput, this);
        helper.setClearViewWithFocus(findCachedView(R.id.iv_clear_src), true);
        oldPasswordInput.addTextChangedListener(helper);
        findCachedView(R.id.iv_view_src).setOnClickListener(v -> {
            if (oldPasswordInput.getTransformationMethod() instanceof PasswordTransformationMethod) {
                oldPasswordInput.setTransformationMethod(new HideReturnsTransformationMethod());
                ((ImageView) v).setImageResource(R.drawable.login_pwd_open);
            } else {
                oldPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
                ((ImageView) v).setImageResource(R.drawable.login_pwd_close);
            }
            // Keeps the cursor at the end after switching between hidden and visible text.
            oldPasswordInput.setSelection(oldPasswordInput.length());
        });

        newPasswordInput = (EditText) findCachedView(R.id.et_pwd_new);
        // The same local variable is reused for each helper. Each helper is attached to its own
        // field before the variable is reassigned.
        helper = new TextInputHelper(newPasswordInput, this);
        helper.setClearViewWithFocus(findCachedView(R.id.iv_clear_new), true);
        newPasswordInput.addTextChangedListener(helper);
        findCachedView(R.id.iv_view_new).setOnClickListener(v -> {
            if (newPasswordInput.getTransformationMethod() instanceof PasswordTransformationMethod) {
                newPasswordInput.setTransformationMethod(new HideReturnsTransformationMethod());
                ((ImageView) v).setImageResource(R.drawable.login_pwd_open);
            } else {
                newPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
                ((ImageView) v).setImageResource(R.drawable.login_pwd_close);
            }
            newPasswordInput.setSelection(newPasswordInput.length());
        });

        confirmPasswordInput = (EditText) findCachedView(R.id.et_pwd_confirm);
        helper = new TextInputHelper(confirmPasswordInput, this);
        helper.setClearViewWithFocus(findCachedView(R.id.iv_clear_confirm), true);
        confirmPasswordInput.addTextChangedListener(helper);
        findCachedView(R.id.iv_view_confirm).setOnClickListener(v -> {
            if (confirmPasswordInput.getTransformationMethod() instanceof PasswordTransformationMethod) {
                confirmPasswordInput.setTransformationMethod(new HideReturnsTransformationMethod());
                ((ImageView) v).setImageResource(R.drawable.login_pwd_open);
            } else {
                confirmPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
                ((ImageView) v).setImageResource(R.drawable.login_pwd_close);
            }
            confirmPasswordInput.setSelection(confirmPasswordInput.length());
        });
        // Done (IME action 6) submits only when the button is enabled, that is when all the fields
        // are filled. Every action is consumed by returning true.
        confirmPasswordInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == 6 && commitButton.isEnabled()) {
                commitButton.performClick();
            }
            return true;
        });
        // The editor lambda above reads commitButton only when an action arrives, which is after
        // this assignment.
        commitButton = (TextView) findCachedView(R.id.tv_commit);
        commitButton.setOnClickListener(this);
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
            // Checks run in a fixed order, and the first failure shows its toast and stops:
            // current empty, current wrong, new empty, new shorter than 6, confirmation empty,
            // confirmation different.
            String oldPassword = oldPasswordInput.getText().toString().trim();
            if (TextUtils.isEmpty(oldPassword)) {
                ToastUtils.showToast(context.getString(R.string.hint_old_password));
                return;
            }
            // The current password is checked locally against the value saved under user_pwd. It
            // is not sent to the server.
            String correctPassword = SharedPrefs.getString("user_pwd");
            if (!correctPassword.equals(oldPassword)) {
                ToastUtils.showToast(context.getString(R.string.toast_old_password_error));
                return;
            }
            // Trimmed like the other fields, so " abcdef " is sent as "abcdef" and passes the
            // 6-character minimum.
            final String newPassword = newPasswordInput.getText().toString().trim();
            if (TextUtils.isEmpty(newPassword)) {
                ToastUtils.showToast(context.getString(R.string.hint_new_password));
                return;
            }
            if (newPassword.length() < 6) {
                ToastUtils.showToast(context.getString(R.string.toast_password_length));
                return;
            }
            String confirmPassword = confirmPasswordInput.getText().toString().trim();
            if (TextUtils.isEmpty(confirmPassword)) {
                ToastUtils.showToast(context.getString(R.string.hint_new_password_agin));
                return;
            }
            // Both values are trimmed before they are compared, so trailing spaces alone never
            // cause a mismatch.
            if (!confirmPassword.equals(newPassword)) {
                ToastUtils.showToast(context.getString(R.string.toast_password_not_same));
                return;
            }

            loadingDialog.show(context.getString(R.string.submitting));
            PatrolApiClient.getInstance().updatePassword(newPassword)
                    .compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                        @Override
                        public void onNext(HttpResult<String> stringHttpResult) {
                            // Keeps the stored copy in step with the server, so the next change on
                            // this screen is checked against the new value.
                            SharedPrefs.putString("user_pwd", newPassword);
                            finish();
                        }
                    });
        }
    }

    @Override
    public void onTextChanged(EditText view, CharSequence s, int start, int before, int count) {
        // All three fields must be non-empty. Length counts raw characters, so spaces alone enable
        // the button, and the click handler then rejects them after trimming.
        commitButton.setEnabled(oldPasswordInput.length() > 0
                && newPasswordInput.length() > 0 && confirmPasswordInput.length() > 0);
    }

}
