/*
 * Shows the user's profile from SharedPrefs and lets each row be changed. The avatar, name,
 * employee number and password rows open their own screens, and onResume redraws from preferences
 * so those edits show on return. Gender is sent to the server directly, and the organization is
 * switched through a single-choice dialog. WeChat is bound through the SDK's auth request, whose
 * code arrives through a local broadcast handled by wechatReceiver; unbinding goes through a
 * confirmation dialog. A pull-to-refresh, also started once by initViews, reloads the profile from
 * the server.
 */
package com.dalbevik.patrol.ui.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.activity.UCropActivity;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.OrgInfo;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.entity.WeChatInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.LoginActivity;
import com.dalbevik.patrol.ui.activity.PwdUpdateActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yalantis.ucrop.UCrop;

import photo.picker.http.ApiException;
import photo.picker.http.ErrorToastSubscriber;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;

/**
 * 我的页面
 */
public class UserInfoActivity extends SwipeBackActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Cropped avatar from the flow in onActivityResult; deleted in onDestroy.
     */
    private File avatarFile;
    private SwipeRefreshLayout refreshLayout;
    private ImageView avatarView;
    private TextView nameView;
    private CheckedTextView maleCheckView, femaleCheckView;
    private TextView mobileView;
    /**
     * Holds the organization rows, shown only when the user belongs to an organization.
     */
    private View orgMgrLayout;
    private TextView orgNameView;
    private TextView departmentNameView;
    private TextView roleNameView;
    private TextView employeeNumberView;
    /**
     * wechatNameView is visible only while a WeChat account is bound, and onClick uses that
     * visibility to choose between bind and unbind.
     */
    TextView wechatNameView;
    TextView wechatBindView;
    /**
     * WeChat SDK handle, created and registered in onCreate and used to start the bind
     * authorization.
     */
    private IWXAPI api;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result can arrive without an intent, and both branches read extras from it.
        if (data == null) return;
        if (requestCode == 1) {
            String headImage = data.getStringExtra("key_selected");
            File file = new File(headImage);
            if (!file.exists()) {
                ToastUtils.showToast(context.getString(R.string.photo_not_exist));
                return;
            }
            // The picked photo (request 1) is cropped square into a fixed file in the cache dir;
            // the crop comes back as request 2.
            Uri destinationUri = Uri.fromFile(new File(context.getCacheDir(),
                    "user_avatar.jpg"));
            startActivityForResult(UCrop.of(Uri.fromFile(new File(headImage)), destinationUri)
                    .withAspectRatio(1, 1)
                    .getIntent(context).setClass(context, UCropActivity.class),
                    2);
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                final Uri resultUri = UCrop.getOutput(data);
                // The cropped file is uploaded at once, with no preview step. The profile reply's
                // data is replaced with the uploaded URL so onNext can show and store it.
                avatarFile = new File(resultUri.getPath());
                loadingDialog.show(context.getString(R.string.updating_avatar));
                PatrolApiClient.getInstance().uploadFile(avatarFile)
                        .flatMap((Function) ((Function<String, ObservableSource>) avatarUrl -> PatrolApiClient.getInstance()
                                .updateProfile("avatar", avatarUrl)
                                .compose(bindLifecycle())
                                .doOnNext((Consumer<HttpResult>) result -> result.data = avatarUrl)))
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                ToastUtils.showToast(context.getString(R.string.modify_success));
                                ImageUtils.loadRelativeImage(avatarView, result.data);
                                SharedPrefs.putString("user_avatar", result.data);
                            }
                        });
            } else if (resultCode == UCrop.RESULT_ERROR) {
                // Only errors that UCrop reports are shown; other result codes are ignored.
                final Throwable cropError = UCrop.getError(data);
                if (cropError == null) return;
                cropError.printStackTrace();
                ToastUtils.showToast(ApiException.getErrorMessage(cropError));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that RepeatCallFilter flags as repeats are dropped.
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        switch (v.getId()) {
            case R.id.iv_top_back:
                finish();
                break;
            case R.id.tv_pwd_edit:
                startActivity(new Intent(context, PwdUpdateActivity.class));
                break;
            case R.id.iv_avatar:
            case R.id.ll_avatar:
                startActivity(new Intent(context, UserAvatarActivity.class));
                break;
            case R.id.tv_name:
                Intent nameIntent = new Intent(context, UserEditNameActivity.class);
                // Type 0 opens UserEditNameActivity on the name field.
                nameIntent.putExtra("type", 0);
                startActivity(nameIntent);
                break;
            case R.id.tv_sex_male:
            case R.id.tv_sex_female:
                // Gender codes sent are "1" for male and "2" for female; the same numbers are
                // stored under "user_sex".
                String gender = v.getId() == R.id.tv_sex_female ? "2" : "1";
                // No loading dialog is shown, and the checkmarks change only after the server
                // accepts, so a failure keeps the old state.
                PatrolApiClient.getInstance().updateProfile("gender", gender)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>() {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                // v is the tapped view captured from onClick, so the stored value
                                // matches the code that was sent.
                                final int sex = v.getId() == R.id.tv_sex_male ? 1 : 2;
                                SharedPrefs.putInt("user_sex", sex);
                                maleCheckView.setChecked(sex == 1);
                                femaleCheckView.setChecked(sex == 2);
                            }
                        });
                break;

            case R.id.tv_org_name:
                // A MemberInfo holding only the current member id is passed as the selected item
                // to mark the current organization.
                MemberInfo memberInfo = new MemberInfo();
                memberInfo.id = SharedPrefs.getLong("user_member_id");
                MultiChoiceDialog<MemberInfo> choiceDialog = new MultiChoiceDialog<>(context);
                choiceDialog.setSingleChoice();
                choiceDialog.setTitleText(PatrolUtils.getOrgDescription(context) +
                        " " + context.getString(R.string.choose));
                // Every organization in the list can be chosen.
                choiceDialog.setSelectableFilter(c -> true);
                // Entries without an organization are shown as blank text.
                choiceDialog.setTextConverter(member -> {
                    OrgInfo orgInfo = member.organization;
                    if (orgInfo == null) return "";
                    return orgInfo.name;
                });
                choiceDialog.setItems(OrganizationDao.getUserOrganizations());
                choiceDialog.setSelectedItems(memberInfo);
                choiceDialog.setItemSelectListener((dialog, which) -> {
                    MemberInfo selectedMember = dialog.getItem(which);
                    // Choosing the organization that is already current does nothing.
                    if (selectedMember.id != SharedPrefs.getLong("user_member_id")) {
                        // 如果选中的是单位与当前不同，则先保存单位信息
                        PatrolUtils.saveMemberInfo(selectedMember);
                        // Redraws the organization rows from the values that saveMemberInfo just
                        // stored.
                        updateOrgInfo();
                        // Sent with context.sendBroadcast, not LocalBroadcastManager, to announce
                        // the organization change.
                        context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.org_change"));
                    }
                    return true;
                });
                choiceDialog.show();
                break;
            case R.id.tv_employee_number:
                Intent employIntent = new Intent(context, UserEditNameActivity.class);
                // Type 1 opens the same edit screen on the employee number.
                employIntent.putExtra("type", 1);
                startActivity(employIntent);
                break;
            case R.id.layout_wechat_bind:
                // Works out the bound state again from "user_wechat", the same way updateUserInfo
                // does, so the choice below uses the current stored value.
                wechatNameView.setVisibility(View.GONE);
                wechatBindView.setText(context.getString(R.string.unbind));
                final String weChat = SharedPrefs.getString("user_wechat");
                if (!TextUtils.isEmpty(weChat)) {
                    WeChatInfo weChatInfo = SafeJsonObject.parseObject(weChat, WeChatInfo.class);
                    if (weChatInfo != null) {
                        wechatNameView.setVisibility(View.VISIBLE);
                        wechatNameView.setText(weChatInfo.nickname);
                        wechatBindView.setText(context.getString(R.string.had_bind));
                    }
                }

                // GONE means no account is bound, so authorization starts; otherwise the user is
                // asked to confirm unbinding.
                if (wechatNameView.getVisibility() == View.GONE) {
                    if (api.isWXAppInstalled()) {
                        SendAuth.Req req = new SendAuth.Req();
                        // snsapi_userinfo asks for access to the user's profile; the state string
                        // is passed with the request.
                        req.scope = "snsapi_userinfo";
                        req.state = "wechat_sdk_demo_test";
                        // The reply is not handled here; wechatReceiver acts on a local
                        // auth_wechat broadcast carrying a "code" extra.
                        api.sendReq(req);
                    } else {
                        ToastUtils.showToast(context.getString(R.string.weChat_tips));
                    }
                } else {
                    CustomDialog dialog = new CustomDialog(context);
                    dialog.setTitleText(context.getString(R.string.tips));
                    dialog.setContent(context.getString(R.string.confirm_unbind_weChat));
                    dialog.setSingleListener(() -> {
                        loadingDialog.show(context.getString(R.string.unbinding_weChat));
                        PatrolApiClient.getInstance().unbindWechat()
                                .compose(bindLifecycle())
                                .subscribe(new WechatUnbindSubscriber(this, loadingDialog));
                        return true;
                    });
                    dialog.show();
                }
                break;
            case R.id.tv_logout:
                Intent loginIntent = new Intent(context, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the task, so Back from the login
                // screen cannot return here.
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginIntent);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // initViews ends with onRefresh, so a server refresh starts each time the screen is
        // created.
        initViews();
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(context, getString(R.string.wx_app_id), false);
        // 将该app注册到微信
        api.registerApp(getString(R.string.wx_app_id));
        // Registered with LocalBroadcastManager, so only broadcasts sent through it within the app
        // reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(wechatReceiver, new IntentFilter("com.dalbevik.patrol.test.action.auth_wechat"));
    }

    @Override
    protected void onDestroy() {
        if (avatarFile != null && avatarFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            avatarFile.delete();
        }
        // Matches the registration in onCreate; otherwise the manager would keep holding the
        // receiver and, through it, this activity.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(wechatReceiver);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Set by hand because onRefresh is also called directly from initViews and wechatReceiver,
        // not only by the pull gesture.
        refreshLayout.setRefreshing(true);
        // 刷新用户信息
        PatrolApiClient.getInstance().refreshUserInfo()
                .compose(bindLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<UserInfo>>() {
                    @Override
                    public void onNext(HttpResult<UserInfo> result) {
                        // The views are redrawn from SharedPrefs, not from result, so they show
                        // the stored values as they stand after the call.
                        refreshLayout.setRefreshing(false);
                        updateUserInfo();
                        updateOrgInfo();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Keeps the base class's error handling, then stops the spinner.
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading preferences on each resume shows edits made in the child screens on return.
        updateUserInfo();
        updateOrgInfo();
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        findCachedView(R.id.tv_pwd_edit).setOnClickListener(this);
        avatarView = findCachedView(R.id.iv_avatar);
        avatarView.setOnClickListener(this);
        findCachedView(R.id.ll_avatar).setOnClickListener(this);
        nameView = findCachedView(R.id.tv_name);
        nameView.setOnClickListener(this);
        maleCheckView = findCachedView(R.id.tv_sex_male);
        maleCheckView.setOnClickListener(this);
        femaleCheckView = findCachedView(R.id.tv_sex_female);
        femaleCheckView.setOnClickListener(this);
        mobileView = findCachedView(R.id.tv_mobile);

        orgMgrLayout = findCachedView(R.id.layout_org_mgr);
        orgNameView = findCachedView(R.id.tv_org_name);
        orgNameView.setOnClickListener(this);
        departmentNameView = findCachedView(R.id.tv_department_name);
        roleNameView = findCachedView(R.id.tv_role_name);
        employeeNumberView = findCachedView(R.id.tv_employee_number);
        employeeNumberView.setOnClickListener(this);
        findCachedView(R.id.layout_wechat_bind).setOnClickListener(this);
        wechatNameView = findCachedView(R.id.tv_wechat_name);
        wechatBindView = findCachedView(R.id.tv_wechat_bind);

        findCachedView(R.id.tv_logout).setOnClickListener(this);
        refreshLayout = findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        onRefresh();
    }

    /**
     * Fills the organization rows from preferences, or hides them when OrganizationDao holds no
     * organization.
     */
    private void updateOrgInfo() {
        if (OrganizationDao.hasAnyOrganization()) {
            orgMgrLayout.setVisibility(View.VISIBLE);
            orgNameView.setText(SharedPrefs.getString("user_org_name"));
            departmentNameView.setText(SharedPrefs.getString("user_department_name"));
            final long roleId = SharedPrefs.getLong("user_member_role_id");
            // Role ids map to labels: 5 organization admin, 8 admin assistant, 6 department admin,
            // 7 member; any other id, such as 0, shows empty text.
            if (5 == roleId) {
                roleNameView.setText(R.string.role_org_admin);
            } else if (8 == roleId) {
                roleNameView.setText(R.string.role_org_admin_assistant);
            } else if (6 == roleId) {
                roleNameView.setText(R.string.role_department_admin);
            } else if (7 == roleId) {
                roleNameView.setText(R.string.role_member);
            } else {
                roleNameView.setText("");
            }
            employeeNumberView.setText(SharedPrefs.getString("user_employee_number"));
        } else {
            orgMgrLayout.setVisibility(View.GONE);
        }
    }

    private void updateUserInfo() {
        ImageUtils.loadRelativeImage(avatarView, SharedPrefs.getString("user_avatar"));
        nameView.setText(SharedPrefs.getString("user_name"));
        // 1 checks male and 2 checks female; any other value leaves both unchecked.
        int sex = SharedPrefs.getInt("user_sex");
        maleCheckView.setChecked(sex == 1);
        femaleCheckView.setChecked(sex == 2);
        mobileView.setText(SharedPrefs.getString("user_mobile"));

        // Starts from the unbound look; only a non-empty "user_wechat" that parses into WeChatInfo
        // switches to bound with the nickname.
        wechatNameView.setVisibility(View.GONE);
        wechatBindView.setText(context.getString(R.string.unbind));
        final String weChat = SharedPrefs.getString("user_wechat");
        if (!TextUtils.isEmpty(weChat)) {
            WeChatInfo weChatInfo = SafeJsonObject.parseObject(weChat, WeChatInfo.class);
            if (weChatInfo != null) {
                wechatNameView.setVisibility(View.VISIBLE);
                wechatNameView.setText(weChatInfo.nickname);
                wechatBindView.setText(context.getString(R.string.had_bind));
            }
        }
    }

    /**
     * Completes a WeChat bind when the auth code arrives by local broadcast.
     */
    private BroadcastReceiver wechatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalbevik.patrol.test.action.auth_wechat".equals(intent.getAction())) {
                String code = intent.getStringExtra("code");
                // context here is the receiver's parameter, which shadows the activity's field.
                loadingDialog.show(context.getString(R.string.binding_weChat));
                // The code is sent to the server first, and that reply's data is cast to UserInfo.
                // Its unionid is passed to a second bind call, and success calls onRefresh to
                // reload the profile and redraw the rows.
                PatrolApiClient.getInstance().bindWechatCode(code)
                        .compose(bindLifecycle())
                        .flatMap((Function) ((Function<HttpResult, ObservableSource>) result -> PatrolApiClient.getInstance()
                                .bindWechatUnion(((UserInfo) result.data).unionid)
                                .compose(bindLifecycle())))
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                UserInfoActivity.this.onRefresh();
                            }
                        });
            }
        }
    };
}
