/*
 * Lets a user edit an organization record passed in as the "info" extra, transfer it to another
 * member, or dissolve it, each through an ApiService call. onCreate copies the record into the
 * form and into the activity's orgType, region-number and region-name fields. The type dialog and
 * the address picker overwrite those fields, and the commit path checks them and posts them. On
 * success each path writes the new state into the local stores and preferences, and edit and
 * transfer return the updated record with RESULT_OK. Transfer is two steps: MemberPickActivity
 * under request code 1, then a confirm dialog in onActivityResult.
 */
package com.dalbevik.patrol.ui.org;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ParamsBuilder;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.MemberDao;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.ui.user.MemberPickActivity;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.AreaInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.OrgType;
import com.dalbevik.patrol.model.entity.UserOrgMember;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.OrgEmptyActivity;
import com.dalbevik.patrol.widget.AddressPickDialog;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

import org.json.JSONObject;

public class OrgEditActivity extends BaseActivity implements View.OnClickListener {
    private TextView typeView;
    private TextView addressView;
    private EditText nameEdit;
    private EditText addressEdit;
    private EditText userNameEdit;
    private EditText mobileEdit;

    /**
     * Chosen industrial classification. It starts as the record's own, is replaced by the type
     * dialog, and commit refuses to submit while it is null.
     */
    private OrgType orgType;
    /**
     * When a lower level is not picked, its number repeats the level above (see applyAddress). A
     * provinceNumber of 0 blocks commit.
     */
    private long provinceNumber;
    private long cityNumber;
    private long districtNumber;
    /**
     * Copied into the record only after a successful update. Empty strings mark a city or district
     * that was not picked.
     */
    public String provinceName = "", cityName = "", districtName = "";


    /**
     * addressPickDialog is created once in onCreate. typeDialog is built on the first type tap,
     * after the list is fetched, and is then reused.
     */
    private AddressPickDialog addressPickDialog;
    private MultiChoiceDialog<OrgType> typeDialog;
    /**
     * Record read from the intent. onCreate dereferences organization and its
     * industrial_classification without null checks, so the caller must pass a complete record.
     * The success handlers change it in place and send it back.
     */
    private UserOrgMember userOrgMember;

    /**
     * Looks views up in the inflated layout, so it must run after setContentView.
     */
    private void initViews() {
        ((TextView) findView(R.id.tv_top_title)).setText(R.string.project_info);
        findView(R.id.iv_top_back).setOnClickListener(this::onBackClick);
        typeView = (TextView) findView(R.id.tv_type);
        typeView.setOnClickListener(this);
        addressView = (TextView) findView(R.id.tv_address);
        addressView.setOnClickListener(this);
        nameEdit = (EditText) findView(R.id.et_name);
        addressEdit = (EditText) findView(R.id.et_address);
        userNameEdit = (EditText) findView(R.id.et_user_name);
        mobileEdit = (EditText) findView(R.id.et_mobile);
        findView(R.id.tv_dissolve).setOnClickListener(this);
        findView(R.id.tv_commit).setOnClickListener(this);
    }

    /**
     * Sends the top back icon through onBackPressed so it asks for confirmation too.
     */
    private void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_edit);
        userOrgMember = (UserOrgMember) getIntent().getSerializableExtra("info");
        initViews();
        // The transfer row is wired only when PatrolUtils.isOrgOwner() is true. Otherwise it is
        // hidden, so request code 1 is never started.
        if (PatrolUtils.isOrgOwner()) {
            findView(R.id.layout_transfer).setOnClickListener(this);
        } else {
            findView(R.id.layout_transfer).setVisibility(View.GONE);
        }
        nameEdit.setText(userOrgMember.organization.name);
        nameEdit.setSelection(nameEdit.length());
        typeView.setText(userOrgMember.organization.industrial_classification.abbreviation);
        // Seeding orgType from the record lets an unchanged type pass the commit check and be
        // preselected in the type dialog.
        orgType = userOrgMember.organization.industrial_classification;
        provinceNumber = userOrgMember.organization.province_number;
        cityNumber = userOrgMember.organization.city_number;
        districtNumber = userOrgMember.organization.district_number;
        provinceName = userOrgMember.organization.province_name;
        cityName = userOrgMember.organization.city_name;
        districtName = userOrgMember.organization.district_name;
        // Builds the same "province city district" text that applyAddress produces, skipping an
        // empty city or district.
        addressView.setText(provinceName);
        if (!TextUtils.isEmpty(userOrgMember.organization.city_name)) {
            addressView.append(" " + userOrgMember.organization.city_name);
        }
        if (!TextUtils.isEmpty(userOrgMember.organization.district_name)) {
            addressView.append(" " + userOrgMember.organization.district_name);
        }
        addressEdit.setText(userOrgMember.organization.address);
        userNameEdit.setText(userOrgMember.organization.contact);
        mobileEdit.setText(userOrgMember.organization.phone);

        // The picker's positive button hands the dialog to applyAddress, which reads the selected
        // levels from it.
        addressPickDialog = new AddressPickDialog(context);
        addressPickDialog.setPositiveListener(this::applyAddress);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored. Only request code 1, the member pick, is handled.
        if (data == null) {
            return;
        }
        if (requestCode == 1) {
            // Only the first picked member is used, matching the isSingle extra sent to the
            // picker.
            ArrayList<MemberInfo> infos = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
            if (infos != null && !infos.isEmpty()) {
                MemberInfo info = infos.get(0);
                // Picking oneself, compared against the stored user_id, is refused with a toast
                // and no dialog.
                if (info.user_id == SharedPrefs.getLong("user_id")) {
                    ToastUtils.show("不能将项目转移给自己");
                    return;
                }
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitle(getString(R.string.org_turn_label_name));
                dialog.setMessage(String.format(getString(R.string.sure_to_transfer_s_to_s), PatrolUtils.getOrgName(context), info.name));
                // The transfer request starts only from the confirm button. The message names the
                // org from PatrolUtils.getOrgName and the picked member.
                dialog.setOnConfirm(() -> transferOrg(info));
                dialog.show();
            } else {
                ToastUtils.show(getString(R.string.select_nobody));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always asks first. Only the confirm button calls superOnBackPressed and leaves the
        // screen, discarding unsaved edits.
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(context.getString(R.string.confirm_exit_info_not_saved));
        dialog.setConfirmButton(context.getString(R.string.return_), this::superOnBackPressed);
        dialog.show();
    }

    /**
     * Wraps super.onBackPressed in the boolean-returning callback form that setConfirmButton
     * takes.
     */
    private boolean superOnBackPressed() {
        super.onBackPressed();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Taps that ClickUtils.isFastClick reports as too quick are dropped, so a double tap does
        // not start two requests.
        if (RepeatCallFilter.isRepeatedCall(view)) {
            return;
        }
        int id = view.getId();
        if (id == R.id.tv_type) {
            // The first tap fetches the type list behind the loading dialog. Later taps reuse the
            // built dialog and its items without fetching again.
            if (typeDialog == null) {
                loadingDialog.setMessage("正在获取行业分类信息");
                PatrolApiClient.getInstance().getOrgTypes().compose(bindToLifecycle()).subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<OrgType>>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<ArrayList<OrgType>> httpResult) {
                        // The dialog is built with multiple(), but each selection callback
                        // replaces orgType with the tapped item, so the last tapped type is the
                        // one submitted.
                        typeDialog = new MultiChoiceDialog<OrgType>(context).multiple()
                                .setFilter(item -> true)
                                .setTitleText(context.getString(R.string.data_filter))
                                .setItemText(orgType -> orgType.abbreviation)
                                .setItems(httpResult.data)
                                .setOnItemSelected(this::onTypeSelected);
                        // Preselects the current type so the user sees what is stored.
                        if (orgType != null) {
                            typeDialog.setSelected(new OrgType[]{orgType});
                        }
                        typeDialog.show();
                    }

                    private boolean onTypeSelected(MultiChoiceDialog dialog, int pos) {
                        orgType = (OrgType) dialog.getItem(pos);
                        typeView.setText(orgType.abbreviation);
                        return true;
                    }
                });
            } else {
                typeDialog.show();
            }
        } else if (id == R.id.tv_address) {
            addressPickDialog.show();
        } else if (id == R.id.layout_transfer) {
            // Opens the member picker for a single, required choice within this org. The pick
            // comes back through onActivityResult under request code 1.
            Intent intent = new Intent(context, MemberPickActivity.class);
            intent.putExtra("title", getString(R.string.org_turn_label_name));
            intent.putExtra("isSingle", true);
            intent.putExtra("mustPick", true);
            intent.putExtra("org_id", userOrgMember.organization_id);
            startActivityForResult(intent, 1);
        } else if (id == R.id.tv_dissolve) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitle(getString(R.string.tips));
            dialog.setMessage("确定要解散这个项目吗？");
            // Dissolving runs only from the confirm button of this dialog.
            dialog.setConfirmButton(getString(R.string.confirm), this::dissolveOrg);
            dialog.show();
        } else if (id == R.id.tv_commit) {
            // Fields are checked in order: name, type, region, address. The first failure shows a
            // toast and returns, so no request is sent.
            String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.show(context.getString(R.string.toast_progect_name));
                return;
            }
            if (orgType == null) {
                ToastUtils.show(getString(R.string.hint_select_org_type));
                return;
            }
            // 0 means neither the record nor the picker supplied a province.
            if (provinceNumber == 0) {
                ToastUtils.show(getString(R.string.tips_select_org_region));
                return;
            }
            String address = addressEdit.getText().toString().trim();

            if (TextUtils.isEmpty(address)) {
                ToastUtils.show(getString(R.string.tips_input_address));
                return;
            }

            // A blank contact falls back to the stored user_name.
            String userName = userNameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(userName)) {
                userName = SharedPrefs.getString("user_name");
            }

            // A blank phone falls back to user_mobile, and then to user_account below.
            String mobile = mobileEdit.getText().toString().trim();
            if (TextUtils.isEmpty(mobile)) {
                mobile = SharedPrefs.getString("user_mobile");
            }
            // Fall back to the account name when no phone number is known
            if (TextUtils.isEmpty(mobile)) {
                mobile = SharedPrefs.getString("user_account");
            }
            // city_number and district_number can equal the province number when those levels were
            // not picked. For example, province 100 with no city sends 100, 100, 100.
            JSONObject params = ParamsBuilder.create()
                    .put("current_organization_id", userOrgMember.organization_id)
                    .put("name", name)
                    .put("industrial_classification_id", orgType.id)
                    .put("province_number", provinceNumber)
                    .put("city_number", cityNumber)
                    .put("district_number", districtNumber)
                    .put("address", address)
                    .put("contact", userName)
                    .put("phone", mobile);
            loadingDialog.setMessage(context.getString(R.string.submitting));
            // bindToLifecycle ties the request to this activity's lifecycle, and ProgressObserver
            // drives loadingDialog while the call runs.
            PatrolApiClient.getInstance().updateOrganization(params).compose(bindToLifecycle()).subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                @Override
                public void onNext(HttpResult<String> result) {
                    // The local record changes only after the server accepts. It uses the values
                    // captured at submit time, not the current form.
                    userOrgMember.organization.name = name;
                    userOrgMember.organization.industrial_classification_id = orgType.id;
                    userOrgMember.organization.industrial_classification = orgType;
                    userOrgMember.organization.address = address;
                    userOrgMember.organization.province_number = provinceNumber;
                    userOrgMember.organization.city_number = cityNumber;
                    userOrgMember.organization.district_number = districtNumber;
                    userOrgMember.organization.province_name = provinceName;
                    userOrgMember.organization.city_name = cityName;
                    userOrgMember.organization.district_name = districtName;
                    // Contact and phone are read back from params, so the fallback values are
                    // stored instead of blank fields.
                    userOrgMember.organization.contact = params.optString("contact");
                    userOrgMember.organization.phone = params.optString("phone");
                    // Persists the edited record through LevelUtils. If it is the org held in
                    // user_org_id, the cached org name is refreshed too.
                    OrganizationDao.update(userOrgMember);
                    if (userOrgMember.organization_id == SharedPrefs.getLong("user_org_id")) {
                        SharedPrefs.putString("user_org_name", name);
                    }
                    // Returns the changed record so the caller can refresh without reloading.
                    Intent intent = new Intent();
                    intent.putExtra("info", userOrgMember);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    /**
     * Each picked level overwrites the levels below it. Province 100 alone gives 100/100/100 with
     * empty city and district names. Adding city 200 gives 100/200/200, and district 300 gives
     * 100/200/300. With no province, the previous selection stays.
     */
    private void applyAddress(AddressPickDialog dialog) {
        dialog.dismiss();
        AreaInfo province = dialog.getProvince();
        if (province != null) {
            addressView.setText(province.name);
            provinceNumber = cityNumber = districtNumber = province.number;
            cityName = districtName = "";
            provinceName = province.name;
            AreaInfo city = dialog.getCity();
            if (city != null) {
                addressView.append(" " + city.name);
                cityNumber = districtNumber = city.number;
                cityName = city.name;
                AreaInfo district = dialog.getDistrict();
                if (district != null) {
                    addressView.append(" " + district.name);
                    districtNumber = district.number;
                    districtName = district.name;
                }
            }
        }
    }


    /**
     * Returns true to the confirm callback as soon as the request is started, before any reply
     * arrives.
     */
    private boolean transferOrg(MemberInfo member) {
        loadingDialog.show();
        PatrolApiClient.getInstance().transferOrganization(userOrgMember.organization_id, member.id)
                .subscribe(new ErrorToastSubscriber<HttpResult<MemberInfo>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<MemberInfo> result) {
                        ToastUtils.show(getString(R.string.transfer_success));
                        // The picked member's cached role is set to 5, then this user's own role
                        // is set as below.
                        MemberDao.updateRole(member.id, 5);
                        // Own role defaults to 7 unless the server returns the new one
                        userOrgMember.role_id = 7;
                        if (result.data != null) {
                            userOrgMember.role_id = result.data.role_id;
                        }
                        long userId = SharedPrefs.getLong("user_member_id");
                        // This user's new role is written to MemberCache and LevelUtils. For the
                        // org held in user_org_id, the stored role pref is updated and
                        // org_role_change is broadcast.
                        MemberDao.updateRole(userId, userOrgMember.role_id);
                        OrganizationDao.updateRole(userOrgMember.organization_id, userOrgMember.role_id);
                        if (userOrgMember.organization_id == SharedPrefs.getLong("user_org_id")) {
                            SharedPrefs.putLong("user_member_role_id", userOrgMember.role_id);
                            context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.org_role_change"));
                        }
                        // Sends the record with its new role_id back to the caller.
                        Intent intent = new Intent();
                        intent.putExtra("info", userOrgMember);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
        return true;
    }

    /**
     * Returns true to the confirm callback at once; the work continues in onNext.
     */
    private boolean dissolveOrg() {
        loadingDialog.show();
        PatrolApiClient.getInstance().dissolveOrganization(userOrgMember.organization_id).compose(bindToLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        ToastUtils.show(getString(R.string.dissolve_success));
                        // Removes the dissolved org's cached members, then drops the org itself.
                        MemberDao.deleteByOrgId(userOrgMember.organization_id);
                        OrganizationDao.delete(userOrgMember.organization_id);
                        // The first remaining org from LevelUtils.getFirst is passed to switchOrg,
                        // even when it is null.
                        UserOrgMember member = OrganizationDao.getFirst();
                        PatrolUtils.switchOrg(member);
                        if (member == null) {
                            // With no org left, OrgEmptyActivity replaces the whole task through
                            // NEW_TASK and CLEAR_TASK. Otherwise org_change is broadcast and this
                            // screen finishes.
                            Intent intent = new Intent(context, OrgEmptyActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.org_change"));
                            finish();
                        }
                    }
                });
        return true;
    }
}
