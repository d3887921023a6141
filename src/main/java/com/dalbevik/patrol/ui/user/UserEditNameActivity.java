/*
 * Edits one field of the user's profile, chosen by the int "type" extra: 0 edits the name, 1 the
 * employee number. onCreate reads the type after initViews, then sets the title, hint, length
 * limit and current value from SharedPrefs for that type. Saving trims and checks the input and
 * sends it to the server. On success the value is written to preferences, and for type 1 also to
 * OrganizationDao, and the screen closes.
 */
package com.dalbevik.patrol.ui.user;

import android.os.Bundle;
import android.text.InputFilter;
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
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

public class UserEditNameActivity extends SwipeBackActivity implements View.OnClickListener {
    // 修改类型（0：修改名称，1：修改员工号）
    private int type = 0;
    private EditText editText;
    private TextView titleView;
    private String[] titles;
    /**
     * Maximum input lengths indexed by type: 15 characters for a name, 20 for an employee number.
     */
    private int[] maxLengths = new int[]{15, 20};

    private void initViews() {
        // Titles from R.array.title_type are also indexed by type and appear in the title, the
        // hint and the empty-input toast.
        titles = getResources().getStringArray(R.array.title_type);
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        titleView = findCachedView(R.id.tv_top_title);
        editText = findCachedView(R.id.et_content);
        // type is still its default of 0 at this point, so this first filter is the 15-character
        // name limit.
        InputFilter[] filters = {new InputFilter.LengthFilter(maxLengths[type])};
        editText.setFilters(filters);
        TextInputHelper textInputHelper = new TextInputHelper(editText, null);
        textInputHelper.setClearViewWithFocus(findCachedView(R.id.iv_clear), true);
        editText.addTextChangedListener(textInputHelper);
        TextView commitView = findCachedView(R.id.tv_top_commit);
        commitView.setText(context.getString(R.string.save));
        commitView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        switch (v.getId()) {
            case R.id.iv_top_back:
                finish();
                break;
            case R.id.tv_top_commit:
                // The text is trimmed, so input made only of spaces counts as empty.
                final String text = editText.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.showToast(context.getString(R.string.please_input) + titles[type]);
                    return;
                }

                if (type == 0) {
                    // Names made only of digits, such as "12345", are rejected; "A12" passes.
                    if (text.matches("[0-9]+")) {
                        ToastUtils.showToast(context.getString(R.string.tips_modify_name));
                        return;
                    }
                    loadingDialog.show(context.getString(R.string.submitting));
                    PatrolApiClient.getInstance().updateProfile("name", text)
                            .compose(bindLifecycle())
                            .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                                @Override
                                public void onNext(HttpResult<String> result) {
                                    ToastUtils.showToast(context.getString(R.string.modify_success));
                                    SharedPrefs.putString("user_name", text );
                                    finish();
                                }
                            });
                } else if (type == 1) {
                    // Employee numbers skip the digit check; any non-empty text is sent.
                    loadingDialog.show(context.getString(R.string.submitting));
                    PatrolApiClient.getInstance().updateMemberField("employee_number", text)
                            .compose(bindLifecycle())
                            .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                                @Override
                                public void onNext(HttpResult<String> result) {
                                    ToastUtils.showToast(context.getString(R.string.modify_success));
                                    SharedPrefs.putString("user_employee_number", text);
                                    // Also updates the local organization record of the current
                                    // member, so readers of OrganizationDao get the new number.
                                    OrganizationDao.setEmployeeNumber(SharedPrefs.getLong("user_member_id"), text);
                                    finish();
                                }
                            });
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit_name);
        initViews();
        // Falls back to 0, the name, when the extra is absent.
        type = getIntent().getIntExtra("type", type);
        // Wraps a type past the titles array back into range: with two titles, type 3 becomes 3 %
        // 2 = 1.
        if (type >= titles.length) type = type % titles.length;
        titleView.setText(context.getString(R.string.modify) + titles[type]);
        editText.setHint(context.getString(R.string.please_input) + titles[type]);
        // 类型在此处才确定，按类型重新设置长度限制
        if (type < maxLengths.length) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengths[type])});
        }
        if (type == 0) {
            // Prefills the current value; any type other than 0 gets the employee number.
            editText.setText(SharedPrefs.getString("user_name"));
        } else {
            editText.setText(SharedPrefs.getString("user_employee_number"));
        }
        // Puts the cursor after the prefilled text.
        editText.setSelection(editText.length());
    }
}
