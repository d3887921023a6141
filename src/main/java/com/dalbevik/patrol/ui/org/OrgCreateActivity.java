/*
 * Collects the fields for a new organization and submits them to the server. The type choices load
 * lazily: the first tap fetches them and keeps the single-choice dialog in typeDialog, and later
 * taps reuse it. The region comes from an AddressPickDialog whose picks fill provinceNumber,
 * cityNumber and districtNumber. Submitting checks the fields, then creates the organization and
 * fetches the user info. On success it restarts at MainActivity in a new task; on failure it opens
 * login if the user isn't logged in, or else just closes.
 */
package com.dalbevik.patrol.ui.org;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import base.http.rx.observer.ProgressObserver;

import com.dalbevik.libs.base.BaseActivity2;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.ClickUtils;
import com.dalbevik.libs.utils.ParamsBuilder;
import com.dalbevik.libs.utils.PrefUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.data.local.LevelUtils;
import com.dalbevik.patrol.common.PatrolUtils;
import com.dalbevik.patrol.model.entity.AreaInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.OrgType;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.http.ApiService;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.LoginActivity;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.widget.AddressPickDialog;

import java.util.ArrayList;

public class OrgCreateActivity extends BaseActivity2 implements View.OnClickListener {

    /**
     * Stays null until a type fetch succeeds, so after a failed fetch the next tap fetches again.
     */
    private MultiChoiceDialog<OrgType> typeDialog;
    private AddressPickDialog addressDialog;
    /**
     * Zero means no region picked; submit checks only provinceNumber.
     */
    private long provinceNumber;
    private long cityNumber;
    private long districtNumber;
    private EditText nameEdit;
    private TextView typeView;
    private EditText userNameEdit;
    private EditText mobileEdit;
    private TextView regionView;
    private EditText addressEdit;
    /**
     * Null until the user picks a type; submit refuses to go on while it is null.
     */
    private OrgType _orgType;

    private void initViews() {
        ((TextView) findView(R.id.tv_top_title)).setText(context.getString(R.string.create_project));
        findView(R.id.iv_top_back).setOnClickListener(this::onTopBackClick);

        typeView = findView(R.id.tv_type);
        typeView.setOnClickListener(this);

        regionView = findView(R.id.tv_address);
        regionView.setOnClickListener(this);

        nameEdit = findView(R.id.et_name);
        addressEdit = findView(R.id.et_address);

        userNameEdit = findView(R.id.et_user_name);
        mobileEdit = findView(R.id.et_mobile);

        findView(R.id.tv_commit).setOnClickListener(this);
    }

    private void onTopBackClick(View v) {
        onBackPressed();
    }

    /**
     * Calls the base onBackPressed directly, skipping this class's override, which would show the
     * confirm dialog again.
     */
    private boolean exitWithoutConfirm() {
        super.onBackPressed();
        return true;
    }

    /**
     * Each missing level takes its parent's number. With only a province picked, all three numbers
     * equal the province number; with province and city, city and district both take the city
     * number. If no province was picked, the text and numbers keep their old values.
     */
    private void applyPickedAddress(AddressPickDialog dialog) {
        dialog.dismiss();
        AreaInfo province = dialog.getProvince();
        if (null != province) {
            regionView.setText(province.name);
            provinceNumber = cityNumber = districtNumber = province.number;
            AreaInfo city = dialog.getCity();
            if (null != city) {
                regionView.append(" " + city.name);
                cityNumber = districtNumber = city.number;
                AreaInfo district = dialog.getDistrict();
                if (null != district) {
                    regionView.append(" " + district.name);
                    districtNumber = district.number;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only name, region and address are checked. The user name and mobile fields start filled
        // from preferences and are not checked.
        if (nameEdit.length() > 0 || regionView.length() > 0 || addressEdit.length() > 0) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.confirm_exit_info_not_saved));
            dialog.setRightButton(context.getString(R.string.return_), () -> exitWithoutConfirm());
            dialog.show();
        } else super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeat taps, which would otherwise start duplicate fetches or dialogs.
        if (ClickUtils.isFastClick(v)) return;

        int viewId = v.getId();
        if (viewId == R.id.tv_type) {
            if (null == typeDialog) {
                String tips = "正在获取行业分类信息";
                baseView.showMessage(tips);
                ApiService.getInstance().getOrgTypes().compose(lifecycle()).subscribe(new ProgressObserver<HttpResult<ArrayList<OrgType>>>(baseView) {
                    private boolean onTypeSelected(MultiChoiceDialog<OrgType> dialog, int pos) {
                        _orgType = dialog.getItem(pos);
                        typeView.setText(_orgType.abbreviation);
                        return true;
                    }

                    @Override
                    public void onNext(HttpResult<ArrayList<OrgType>> result) {
                        // Single-choice dialog whose rows show each type's abbreviation; picking
                        // one stores it in _orgType and shows its abbreviation.
                        typeDialog = new MultiChoiceDialog<OrgType>(context).setSingleChoice().setSingleButton(dialog -> true).setTitleText(context.getString(R.string.data_filter)).setTextConverter(type -> type.abbreviation).setItems(result.data).setItemSelectListener(this::onTypeSelected);
                        typeDialog.show();
                    }
                });
            } else {
                typeDialog.show();
            }
        } else if (viewId == R.id.tv_address) {
            // addressDialog is built in onCreate before any click can arrive.
            addressDialog.show();
        } else if (viewId == R.id.tv_commit) {
            String name = nameEdit.getText().toString().trim();
            // Checks run in order (name, type, province, address), and only the first failure
            // shows a toast.
            if (TextUtils.isEmpty(name)) {
                String tips = context.getString(R.string.toast_progect_name);
                ToastUtils.show(tips);
                return;
            }
            if (null == _orgType) {
                ToastUtils.show(getString(R.string.hint_select_org_type));
                return;
            }
            if (0 == provinceNumber) {
                ToastUtils.show(getString(R.string.tips_select_org_region));
                return;
            }
            String address = addressEdit.getText().toString().trim();
            if (TextUtils.isEmpty(address)) {
                ToastUtils.show(getString(R.string.tips_input_address));
                return;
            }
            // Blank contact fields fall back to stored values. The phone tries the field, then
            // user_mobile, then user_account.
            String userName = userNameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(userName)) {
                userName = PrefUtils.getString("user_name");
            }
            String mobile = mobileEdit.getText().toString().trim();
            if (TextUtils.isEmpty(mobile)) {
                mobile = PrefUtils.getString("user_mobile");
            }
            if (TextUtils.isEmpty(mobile)) {
                mobile = PrefUtils.getString("user_account");
            }
            ParamsBuilder params = ParamsBuilder.getInstance().put("name", name)
                    .put("industrial_classification_id",_orgType.id)
                    .put("province_number",provinceNumber)
                    .put("city_number",cityNumber)
                    .put("district_number",districtNumber)
                    .put("address",address)
                    .put("contact",userName)
                    .put("phone",mobile);
            baseView.showMessage(context.getString(R.string.submitting));
            ApiService.getInstance().createOrg(params).compose(lifecycle()).subscribe(new ProgressObserver<HttpResult<MemberInfo>>(baseView,false) {
                @Override
                public void onNext(HttpResult<MemberInfo> memberResult) {
                    // Stores the free-experience flag, then fetches the user info before leaving
                    // this screen.
                    PrefUtils.putBoolean("tips_org_free_experience", true);
                    baseView.showMessage(context.getString(R.string.create_success));
                    ApiService.getInstance().getUserInfo().compose(lifecycle()).subscribe(new ProgressObserver<HttpResult<UserInfo>>(baseView) {
                        @Override
                        public void onNext(HttpResult<UserInfo> member) {

                            // Switches to the current user ID, then starts MainActivity with
                            // NEW_TASK and CLEAR_TASK so this and earlier screens are removed.
                            PatrolUtils.setCurrentUser(LevelUtils.getCurrentUserId());

                            Intent intent = new Intent(context, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Runs the base error handling first, then routes to login with the
                            // saved auto_login setting or simply closes.
                            super.onError(e);
                            if (!LevelUtils.isLoggedIn()) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                boolean autoLogin = PrefUtils.getBoolean("auto_login");
                                intent.putExtra("auto_login", autoLogin);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_create);
        initViews();

        userNameEdit.setText(PrefUtils.getString("user_name"));
        mobileEdit.setText(PrefUtils.getString("user_mobile"));

        addressDialog = new AddressPickDialog(context);
        addressDialog.setPositiveListener(this::applyPickedAddress);
    }

    @Override
    protected void onDestroy() {
        // Drops the dialog reference, whose listener points back at this activity.
        addressDialog = null;
        super.onDestroy();
    }
}
