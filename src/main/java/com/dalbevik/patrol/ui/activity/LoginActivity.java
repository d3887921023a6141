/*
 * Login screen that supports account-and-password login, WeChat login and a hidden tap gesture
 * that opens the options page. Fields are filled from saved preferences. Auto-login is switched
 * off on entry and switched back on only after a login succeeds. Password login calls loginCached
 * and then refreshUserInfoIfNeeded. On success it saves the credentials and opens MainActivity or
 * OrgEmptyActivity, depending on whether any organization is stored. WeChat login sends an auth
 * request. The code comes back as a local broadcast, which authReceiver exchanges with the server.
 * Results from register (0), password-reset verification (1), reset (2) and WeChat mobile
 * verification (3) all come back through onActivityResult.
 */
package com.dalbevik.patrol.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.model.entity.CountryInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.options.OptionsActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * @Description: 登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView countryCodeView;
    private EditText accountInput;
    private EditText pwdInput;
    private TextView commitButton;

    /**
     * Used when neither saved preferences nor a child screen supply a country code.
     */
    private String countryCode = "86";
    /**
     * Carries weighted title clicks: 2 per tap, 1 per long press, and 0 as a reset.
     */
    private Subject<Integer> titleClickSubject;
    private IWXAPI wxApi;

    /**
     * Registered with LocalBroadcastManager at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalbevik.patrol.test.action.auth_wechat".equals(intent.getAction())) {
                String code = intent.getStringExtra("code");
                // WeChat login takes two server steps: loginByWechatCode with the code, then
                // refreshUserInfo once the first call returns result code 0.
                loadingDialog.showLoading(LoginActivity.this.context.getString(R.string.getting_login_information));
                // 调用自己的服务器接口
                PatrolApiClient.getInstance().loginByWechatCode(code)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<UserInfo>>(loadingDialog, false) {
                            @Override
                            public void onNext(HttpResult<UserInfo> httpResult) {
                                // For any non-zero result code, the unionid in the response data
                                // is passed to the mobile verify screen, and its result returns
                                // under request code 3.
                                loadingDialog.dismiss();
                                if (httpResult.code == 0) {
                                    loadingDialog.showLoading(LoginActivity.this.context.getString(R.string.getting_user_information));
                                    PatrolApiClient.getInstance().refreshUserInfo()
                                            .compose(bindLifecycle())
                                            .subscribe(new ErrorToastSubscriber<HttpResult<UserInfo>>(loadingDialog) {
                                                @Override
                                                public void onNext(HttpResult<UserInfo> userInfoHttpResult) {
                                                    // Login type 1 marks a WeChat login; login() stores
                                                    // 0 for a password login.
                                                    SharedPrefs.putInt("user_login_type", 1);
                                                    SharedPrefs.putBoolean("auto_login", true);
                                                    if (OrganizationDao.hasAnyOrganization()) {
                                                        startActivity(new Intent(LoginActivity.this.context, MainActivity.class));
                                                    } else {
                                                        startActivity(new Intent(LoginActivity.this.context, OrgEmptyActivity.class));
                                                    }
                                                    finish();
                                                }
                                            });
                                }else{
                                    Intent verifyIntent = new Intent(LoginActivity.this.context, LoginWeChatMobileVerifyActivity.class);
                                    verifyIntent.putExtra("user_union_id", httpResult.data.unionid);
                                    startActivityForResult(verifyIntent, 3);
                                }
                            }
                        });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();

        // 通过WXAPIFactory工厂获取IWXApI的示例
        String appId = getString(R.string.wx_app_id);
        wxApi = WXAPIFactory.createWXAPI(context, appId, false);
        wxApi.registerApp(appId);

        // 进入登录页时先关闭自动登录，登录成功后再开启
        SharedPrefs.putBoolean("auto_login", false);

        // An empty saved code falls back to 86, and the label always shows it with a leading "+".
        String code = SharedPrefs.getString("user_country_code");
        countryCode = TextUtils.isEmpty(code) ?  "86" : code;
        countryCodeView.setText("+" + countryCode);
        String account = SharedPrefs.getString("user_account");
        accountInput.setText(account);
        accountInput.setSelection(accountInput.length());
        String pwd = SharedPrefs.getString("user_pwd");
        pwdInput.setText(pwd);
        pwdInput.setSelection(pwdInput.length());

        // Logs in automatically only when the caller asked for it and both restored fields are
        // non-empty.
        if (getIntent().getBooleanExtra("auto_login", false) && accountInput.length() > 0 && pwdInput.length() > 0) {
            login();
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(authReceiver, new IntentFilter("com.dalbevik.patrol.test.action.auth_wechat"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(authReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the presence of data decides whether a result is handled; resultCode is not read.
        if (data == null) return;
        switch (requestCode) {
            // 注册、重置密码成功
            case 0:
            // Register (0) and password reset (2) return the country code, mobile and password,
            // which are filled into the form and logged in at once.
            case 2:
                String countryCode = data.getStringExtra("user_country_code");
                this.countryCode = TextUtils.isEmpty(countryCode) ? "86" : countryCode;
                String mobile = data.getStringExtra("user_mobile");
                String pwd = data.getStringExtra("user_pwd");
                countryCodeView.setText("+" + this.countryCode);
                accountInput.setText(mobile);
                accountInput.setSelection(accountInput.length());
                pwdInput.setText(pwd);
                pwdInput.setSelection(pwdInput.length());
                login();
                break;

            // 重置密码
            case 1:
                // The verification result intent is reused and sent to PwdResetActivity with all
                // of its extras; its result returns as request code 2.
                data.setClass(context, PwdResetActivity.class);
                startActivityForResult(data, 2);
                break;
            // After WeChat mobile verification, only the user info is fetched; it is stored the
            // same way as the direct WeChat path, with login type 1.
            case 3:
                loadingDialog.showLoading(context.getString(R.string.getting_user_information));
                PatrolApiClient.getInstance().refreshUserInfo()
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<UserInfo>>(loadingDialog) {
                            @Override
                            public void onNext(HttpResult<UserInfo> userInfoHttpResult) {
                                SharedPrefs.putInt("user_login_type", 1);
                                SharedPrefs.putBoolean("auto_login", true);
                                if (OrganizationDao.hasAnyOrganization()) {
                                    startActivity(new Intent(context, MainActivity.class));
                                } else {
                                    startActivity(new Intent(context, OrgEmptyActivity.class));
                                }
                                finish();
                            }
                        });
        }
    }

    @Override
    public void onClick(View v) {
        // Drops rapid repeat clicks so a login or screen start is not triggered twice.
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        int id = v.getId();
        if (id == R.id.tv_commit) {
            login();
        } else if (id == R.id.tv_register) {
            Intent intent = new Intent(context, RegisterActivity.class);
            intent.putExtra("user_country_code", countryCode);
            // The register and verify screens receive the current country code and the trimmed
            // account as the mobile number.
            intent.putExtra("user_mobile", accountInput.getText().toString().trim());
            startActivityForResult(intent, 0);
        } else if (id == R.id.tv_forget_pwd) {
            Intent intent = new Intent(context, MobileVerifyActivity.class);
            intent.putExtra("user_country_code", countryCode);
            intent.putExtra("user_mobile", accountInput.getText().toString().trim());
            startActivityForResult(intent, 1);
        }
    }

    private void initViews() {
        // Taps add 2 and a long press adds 1, then resets to 0, so only a long press can make the
        // odd total 11. E.g. five taps (10) followed by a long press reach 11 and open the options
        // page. Three seconds with no title events also resets the sum.
        titleClickSubject = PublishSubject.create();
        // 三秒内连续点击，多次点击开启隐藏配置页面
        Observable<Integer> resetSubject = titleClickSubject.debounce(3000, TimeUnit.MILLISECONDS).map(e -> 0);
        // scan has no seed, so the first value passes as it is; filter hides the zero resets from
        // the subscriber.
        titleClickSubject.mergeWith(resetSubject)
                .scan((BiFunction<Integer, Integer, Integer>) (t1, t2) -> t2 == 0 ? 0 : t1 + t2)
                .filter(e -> e > 0)
                .subscribe(new BaseSubscriber<Integer>() {
                    @Override
                    public void onNext(Integer eventSum) {
                        if (eventSum == 11) {
                            startActivity(new Intent(context, OptionsActivity.class));
                        }
                    }
                });
        findCachedView(R.id.tv_top_title).setOnClickListener(v -> titleClickSubject.onNext(2));
        findCachedView(R.id.tv_top_title).setOnLongClickListener(v -> {
            titleClickSubject.onNext(1);
            titleClickSubject.onNext(0);
            return false;
        });
        countryCodeView = (TextView) findCachedView(R.id.tv_country_code);
        countryCodeView.setOnClickListener(v -> {
            String[] countryNames = context.getResources().getStringArray(R.array.country_names);
            // Codes pair with the country_names resource by index, so that array must list at most
            // four entries, in this same order.
            String[] countryCodes = new String[]{"86", "853", "852", "886"};
            ArrayList<CountryInfo> countryInfos = new ArrayList<>();
            for (int i = 0; i < countryNames.length; i++) {
                CountryInfo info = new CountryInfo();
                info.name = countryNames[i];
                info.code = countryCodes[i];
                countryInfos.add(info);
            }
            LoginCountryDialog dialog = new LoginCountryDialog(this, context);
            dialog.setSingleChoice();
            dialog.setTitleText(getString(R.string.select_country_and_region));
            dialog.setItemFilter((String text) -> true);
            dialog.setItems(countryInfos);
            dialog.setOnItemSelectedListener((dialog1, position) -> {
                CountryInfo countryInfo = (CountryInfo) dialog1.getItem(position);
                // The selection updates only the field and the label; it is saved to preferences
                // only after a successful login.
                countryCode = countryInfo.code;
                countryCodeView.setText("+" + countryCode);
                return true;
            });
            dialog.show();
        });

        accountInput = (EditText) findCachedView(R.id.et_account);
        pwdInput = (EditText) findCachedView(R.id.et_pwd);
        // 输入法回车相当于点击登录按钮
        pwdInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login();
            }
            return true;
        });

        // 账号或密码改变时检查是否要激活提交按钮
        TextInputHelper.OnTextChangedListener listener = (editText, text, start, lengthBefore, lengthAfter) -> {
            boolean enabled = accountInput.length() > 0 && pwdInput.length() > 0;
            commitButton.setEnabled(enabled);
        };
        TextInputHelper helper = new TextInputHelper(accountInput, listener);
        helper.setClearViewWithFocus(findCachedView(R.id.iv_clear_account), true);
        accountInput.addTextChangedListener(helper);
        helper = new TextInputHelper(pwdInput, listener);
        helper.setClearViewWithFocus(findCachedView(R.id.iv_clear_pwd), true);
        pwdInput.addTextChangedListener(helper);

        findCachedView(R.id.tv_register).setOnClickListener(this);
        findCachedView(R.id.tv_forget_pwd).setOnClickListener(this);
        commitButton = (TextView) findCachedView(R.id.tv_commit);
        commitButton.setOnClickListener(this);

        findCachedView(R.id.iv_login_wechat).setOnClickListener(v -> {

            // If WeChat is not installed, only a toast is shown; otherwise the auth response later
            // arrives in WXEntryActivity.
            if (wxApi.isWXAppInstalled()) {
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                wxApi.sendReq(req);
                MobclickAgent.onEvent(context, "login_WeChat");
            } else {
                ToastUtils.showToast(context.getString(R.string.toast_weChat_not_install));
            }

        });

        // Shows the versionName with a "v" prefix; if the lookup fails, the view keeps its layout
        // text.
        TextView versionView = (TextView) findCachedView(R.id.tv_version);
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionView.setText("v" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the trimmed account first and then the password, and shows a toast for the first
     * empty one without calling the server.
     */
    private void login() {
        String account = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            ToastUtils.showToast(context.getString(R.string.hint_input_account));
            return;
        }
        String password = pwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(context.getString(R.string.hint_input_password));
            return;
        }
        loadingDialog.showLoading(context.getString(R.string.signing_in));
        // flatMap runs refreshUserInfoIfNeeded only after loginCached emits, and both are bound to
        // the lifecycle; an error in either step goes to ErrorToastSubscriber with the loading
        // dialog.
        PatrolApiClient.getInstance().loginCached(countryCode, account, password)
                .compose(bindLifecycle())
                .flatMap(result -> PatrolApiClient.getInstance().refreshUserInfoIfNeeded()
                        .compose(bindLifecycle()))
                .subscribe(new ErrorToastSubscriber<HttpResult<UserInfo>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<UserInfo> userInfoHttpResult) {
                        // Credentials are saved only on success and are read again from the inputs
                        // at that moment; these are the keys GuideActivity keeps when it clears
                        // preferences.
                        SharedPrefs.putString("user_country_code", countryCode);
                        SharedPrefs.putString("user_account", accountInput.getText().toString().trim());
                        SharedPrefs.putString("user_pwd", pwdInput.getText().toString().trim());
                        SharedPrefs.putInt("user_login_type", 0);
                        SharedPrefs.putBoolean("auto_login", true);
                        if (OrganizationDao.hasAnyOrganization()) {
                            startActivity(new Intent(context, MainActivity.class));
                        } else {
                            startActivity(new Intent(context, OrgEmptyActivity.class));
                        }
                        finish();
                    }
         });
    }

}
