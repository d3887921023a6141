/*
 * Asks the user for their name and saves it. The save button is enabled only while the field has
 * text. Saving trims and checks the name and sends it to the server. On success it stores
 * "user_name", returns RESULT_OK to the caller and closes.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

/**
 * 用户姓名设置界面
 */
public class UserNameEditActivity extends SwipeBackActivity implements View.OnClickListener {
    private EditText editText;
    private TextView commitView;
    private TextView titleView;

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        titleView = findCachedView(R.id.tv_top_title);
        editText = findCachedView(R.id.et_name);
        // The lambda reads commitView only when the text changes, after it is assigned below.
        // Length is taken before trimming, so "  " enables the button but is rejected as empty on
        // save.
        editText.addTextChangedListener(new TextInputHelper(editText, (view, s, start, before, count) -> {
            commitView.setEnabled(view.length() > 0);
        }));
        commitView = findCachedView(R.id.tv_commit);
        commitView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps that RepeatCallFilter flags as repeats are dropped, so a double tap cannot send two
        // updates.
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        switch (v.getId()) {
            case R.id.iv_top_back:
                finish();
                break;
            case R.id.tv_commit:
                final String name = editText.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showToast(context.getString(R.string.hint_name));
                    return;
                }
                // Names made only of digits, such as "12345", are rejected, matching the rule in
                // UserEditNameActivity.
                if (name.matches("[0-9]+")) {
                    ToastUtils.showToast(context.getString(R.string.tips_modify_name));
                    return;
                }
                loadingDialog.show(context.getString(R.string.submitting));
                PatrolApiClient.getInstance().updateProfile("name", name)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                ToastUtils.showToast(context.getString(R.string.modify_success));
                                SharedPrefs.putString("user_name", name);
                                // RESULT_OK tells a caller that started this screen for a result
                                // that the name was saved; the empty intent carries no data.
                                setResult(RESULT_OK, new Intent());
                                finish();
                            }
                        });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_name_edit);
        initViews();
        // The title is always the add-name text; the field starts empty rather than prefilled.
        titleView.setText(context.getString(R.string.add_name));
    }
}
