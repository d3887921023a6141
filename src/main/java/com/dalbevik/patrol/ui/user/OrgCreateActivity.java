/*
 * Collects a new organization's name, optional address and contact details, and creates the
 * organization on the server. The name is required and enables the commit button, while the
 * address and contact rows stay hidden until expanded, and a region picker fills the province,
 * city and district numbers. After createOrganization succeeds, the user info is refreshed, the
 * member for the new organization is saved as current and MainActivity replaces the task. If that
 * refresh fails, the user goes to login or back to the previous screen, depending on whether any
 * organization is stored.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.AreaInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.LoginActivity;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.widget.AddressPickDialog;

import photo.picker.http.ErrorToastSubscriber;

import org.json.JSONObject;

public class OrgCreateActivity extends BaseActivity implements View.OnClickListener {
    private EditText nameInput;
    private TextView addressView;
    private EditText addressInput;
    private EditText userNameInput;
    private EditText mobileInput;
    private View addressLayout;
    private View addressDetailLayout;
    private View userNameLayout;
    private View mobileLayout;
    private TextView expandButton;
    private View commitButton;
    /**
     * Starts false, so onCreate opens the form with the extra rows collapsed.
     */
    private boolean expanded = false;
    /**
     * Region numbers sent with the request. They stay 0 until a region is picked, and a coarser
     * pick copies its number into the finer fields.
     */
    private long provinceNumber;
    private long cityNumber;
    private long districtNumber;
    private AddressPickDialog addressPickDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_create);
        initViews();
        // The contact fields start with the saved user name and mobile, with the cursor placed
        // after the text.
        userNameInput.setText(SharedPrefs.getString("user_name"));
        userNameInput.setSelection(userNameInput.length());
        mobileInput.setText(SharedPrefs.getString("user_mobile"));
        mobileInput.setSelection(mobileInput.length());
        addressPickDialog = new AddressPickDialog(context);
        // The picker's region numbers cascade downward, so each level also fills the levels below
        // it. Picking only a province P gives P, P, P; adding city C gives P, C, C; adding
        // district D gives P, C, D. With no province, neither the numbers nor the address text
        // change.
        addressPickDialog.setPositiveListener(d -> {
            d.dismiss();
            AreaInfo province = d.getProvince();
            if (province != null) {
                addressView.setText(province.name);
                cityNumber = provinceNumber = province.number;
                districtNumber = provinceNumber;
                AreaInfo city = d.getCity();
                if (city != null) {
                    addressView.append(" " + city.name);
                    districtNumber = cityNumber = city.number;
                    AreaInfo district = d.getDistrict();
                    if (district != null) {
                        addressView.append(" " + district.name);
                        districtNumber = district.number;
                    }
                }
            }
        });
        setMoreInfoExpanded(expanded);
    }

    private void initViews() {
        ((TextView) findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.create_project));
        View backView = findCachedView(R.id.iv_top_back);
        backView.setOnClickListener(v -> onBackPressed());
        addressView = (TextView) findCachedView(R.id.tv_address);
        addressView.setOnClickListener(this);
        nameInput = (EditText) findCachedView(R.id.et_name);
        // The commit button is enabled only while the name has any characters; a name made only of
        // spaces enables it but is rejected in onClick after trimming.
        nameInput.addTextChangedListener(new TextInputHelper(nameInput, (input, s, start, before, count) -> commitButton.setEnabled(input.length() > 0)));
        addressInput = (EditText) findCachedView(R.id.et_address);
        userNameInput = (EditText) findCachedView(R.id.et_user_name);
        mobileInput = (EditText) findCachedView(R.id.et_mobile);
        addressLayout = findCachedView(R.id.layout_address);
        addressDetailLayout = findCachedView(R.id.layout_address_detail);
        userNameLayout = findCachedView(R.id.layout_user_name);
        mobileLayout = findCachedView(R.id.layout_mobile);
        expandButton = (TextView) findCachedView(R.id.tv_expand);
        expandButton.setOnClickListener(v -> setMoreInfoExpanded(!expanded));
        commitButton = findCachedView(R.id.tv_commit);
        commitButton.setOnClickListener(this);
    }

    /**
     * Shows or hides the four optional rows together and swaps the button label and arrow to match
     * the new state.
     */
    private void setMoreInfoExpanded(boolean expand) {
        expanded = expand;
        if (expanded) {
            addressLayout.setVisibility(View.VISIBLE);
            addressDetailLayout.setVisibility(View.VISIBLE);
            userNameLayout.setVisibility(View.VISIBLE);
            mobileLayout.setVisibility(View.VISIBLE);
            expandButton.setText(context.getString(R.string.collapse_more_info));
            expandButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_gray, 0);
        } else {
            addressLayout.setVisibility(View.GONE);
            addressDetailLayout.setVisibility(View.GONE);
            userNameLayout.setVisibility(View.GONE);
            mobileLayout.setVisibility(View.GONE);
            expandButton.setText(context.getString(R.string.expand_more_info));
            expandButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right_gray, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving only when the name, the picked region or the address detail has
        // text; the contact name and mobile are not checked.
        if (nameInput.length() > 0 || addressView.length() > 0 || addressInput.length() > 0) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.confirm_exit_info_not_saved));
            // Only the left return button leaves the screen; no other button is set on this dialog
            // here.
            dialog.setLeftButton(context.getString(R.string.return_), () -> {
                super.onBackPressed();
                return true;
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Repeat clicks caught by RepeatCallFilter are ignored for both the address and commit
        // views.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tv_address) {
            addressPickDialog.show();
            return;
        }
        // Any other view id is ignored.
        if (id != R.id.tv_commit) {
            return;
        }
        String orgName = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(orgName)) {
            ToastUtils.showToast(context.getString(R.string.toast_progect_name));
            return;
        }
        String address = addressInput.getText().toString().trim();
        String userName = userNameInput.getText().toString().trim();
        // Empty contact fields fall back to saved values: the name to user_name, and the phone to
        // user_mobile, then to user_account when that is also empty.
        if (TextUtils.isEmpty(userName)) {
            userName = SharedPrefs.getString("user_name");
        }
        String userMobile = mobileInput.getText().toString().trim();
        if (TextUtils.isEmpty(userMobile)) {
            userMobile = SharedPrefs.getString("user_mobile");
        }
        if (TextUtils.isEmpty(userMobile)) {
            userMobile = SharedPrefs.getString("user_account");
        }

        // Region numbers go in as they are, so an unpicked region is sent as 0.
        SafeJsonObject body = SafeJsonObject.create();
        body.put("name", orgName);
        body.put("province_number", provinceNumber);
        body.put("city_number", cityNumber);
        body.put("district_number", districtNumber);
        body.put("address", address);
        body.put("contact", userName);
        body.put("phone", userMobile);
        loadingDialog.setMessage(context.getString(R.string.submitting));
        PatrolApiClient.getInstance().createOrganization((JSONObject) body)
                .compose(bindLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<MemberInfo>>(loadingDialog, false) {
                    @Override
                    public void onNext(HttpResult<MemberInfo> response) {
                        // A successful create stores the tips_org_free_experience flag, then
                        // refreshes the user info so the new membership can be found.
                        SharedPrefs.putBoolean("tips_org_free_experience", true);
                        loadingDialog.setMessage(context.getString(R.string.create_success));
                        PatrolApiClient.getInstance().refreshUserInfo()
                                .compose(bindLifecycle())
                                .subscribe(new ErrorToastSubscriber<HttpResult<UserInfo>>(loadingDialog) {
                                    @Override
                                    public void onNext(HttpResult<UserInfo> result) {
                                        // switch to the membership of the newly created organization
                                        if (response.data != null) {
                                            // Members are matched by organization_id against the
                                            // created organization. If none matches, or the create
                                            // response has no data, no member is saved but
                                            // MainActivity still opens.
                                            for (MemberInfo memberInfo : result.data.members) {
                                                if (memberInfo.organization_id == response.data.organization_id) {
                                                    PatrolUtils.saveMemberInfo(memberInfo);
                                                    break;
                                                }
                                            }
                                        }
                                        Intent intent = new Intent(context, MainActivity.class);
                                        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh
                                        // task, removing this screen and the rest of the back
                                        // stack.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        context.startActivity(intent);
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        super.onError(t);
                                        // After the error toast from super.onError, a user with no
                                        // stored organization is sent to LoginActivity in a new
                                        // task with the saved auto_login flag; otherwise this
                                        // screen just closes.
                                        if (!OrganizationDao.hasAnyOrganization()) {
                                            Intent intent = new Intent(context, LoginActivity.class);
                                            intent.putExtra("auto_login", SharedPrefs.getBoolean("auto_login"));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        } else {
                                            finish();
                                        }
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }
                                });
                    }
                });
    }
}
