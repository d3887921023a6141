/*
 * Exercises the account and profile screens under Robolectric against the StandIn server returned
 * by connect. It covers the options screen that repoints the API domain, the user agreement links,
 * WeChat login and binding, profile edits, creating a first organisation, and switching
 * organisations. Robolectric does not launch the activities a screen starts, so tests build each
 * next screen from its intent and feed results back with returnResult or receiveResult. WeChat is
 * never installed: its callback activity is built directly with a SendAuth response, and unionidOf
 * computes the unionid the tests expect for a code. Outcomes are checked in SharedPrefs, on the
 * views, and in the server's users, members and files maps.
 */
package com.dalbevik.patrol;

import static com.dalbevik.patrol.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckedTextView;

import com.alibaba.fastjson.JSONObject;
import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.activity.UCropActivity;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.test.wxapi.WXEntryActivity;
import com.dalbevik.patrol.ui.activity.LoginWeChatMobileVerifyActivity;
import com.dalbevik.patrol.ui.activity.LoginWeChatPwdEditActivity;
import com.dalbevik.patrol.ui.activity.OrgEmptyActivity;
import com.dalbevik.patrol.ui.user.UserAvatarActivity;
import com.dalbevik.patrol.ui.user.UserEditNameActivity;
import com.dalbevik.patrol.ui.user.UserInfoActivity;
import com.dalbevik.patrol.ui.user.UserNameEditActivity;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.tab.PatrolTaskFragment;
import com.dalbevik.patrol.tab.StatisticsHomeFragment;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.LoginActivity;
import com.dalbevik.patrol.ui.activity.PrivacyActivity;
import com.dalbevik.patrol.ui.activity.RegisterActivity;
import com.dalbevik.patrol.ui.activity.UserProtocolActivity;
import com.dalbevik.patrol.ui.options.OptionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** The profile jobs through the app's own screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Set in setUp from connect. It supplies the domain, the SMS codes and the user, member and
     * file maps.
     */
    private StandInServer server;

    /**
     * Every LoginActivity built through login is kept here so tearDown can destroy it after the
     * test.
     */
    private final java.util.List<org.robolectric.android.controller.ActivityController<LoginActivity>> logins = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = connect();
    }

    /** Login screens leave the process-wide local broadcast receivers they registered when destroyed. */
    @org.junit.After
    public void tearDown() {
        for (org.robolectric.android.controller.ActivityController<LoginActivity> login : logins) {
            login.destroy();
        }
    }

    /**
     * Builds and sets up a login screen, records its controller, and returns the activity itself.
     */
    private Activity login() {
        logins.add(Robolectric.buildActivity(LoginActivity.class).setup());
        return logins.get(logins.size() - 1).get();
    }

    /**
     * A plain click with no dialog confirmation.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void fiveTapsAndALongPressOnTheLoginTitleOpenTheOptionsThatRepointTheServer() throws Exception {
        Activity login = login();
        View title = login.findViewById(R.id.tv_top_title);
        // Five taps followed by a long press start OptionsActivity. The started intent is read
        // back and built by hand.
        for (int i = 0; i < 5; i++) {
            title.performClick();
        }
        title.performLongClick();
        Intent optionsIntent = next(login);
        assertEquals(OptionsActivity.class.getName(), optionsIntent.getComponent().getClassName());

        // The saved domain and the client are first pointed at loopback port 1. The later
        // successful call can then only go through the domain typed below.
        SharedPrefs.putString("url_domain", "http://127.0.0.1:1/");
        PatrolApiClient.getInstance().initService("http://127.0.0.1:1/", "app/", "v11/");
        Activity options = Robolectric.buildActivity(OptionsActivity.class, optionsIntent).setup().get();
        // the debug switch (custom addresses count only with it on)
        android.widget.CompoundButton debug = options.findViewById(R.id.cb_debug);
        // Unchecking and then checking shows that the box writes DebugSwitch both ways, and it
        // leaves debug on for the domain change.
        debug.setChecked(false);
        assertTrue(!DebugSwitch.isDebugEnabled());
        debug.setChecked(true);
        assertTrue(DebugSwitch.isDebugEnabled());

        tap(options, R.id.tv_url_domain);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        // a domain without the closing slash is refused
        input.setText(server.domain().substring(0, server.domain().length() - 1));
        dialog.findViewById(R.id.btn_dialog_right).performClick();
        assertEquals("必须以/结尾", toastText());
        assertEquals("http://127.0.0.1:1/", SharedPrefs.getString("url_domain"));

        // The full domain, ending in a slash, is saved and shown behind the label prefix.
        input.setText(server.domain());
        dialog.findViewById(R.id.btn_dialog_right).performClick();
        assertEquals(server.domain(), SharedPrefs.getString("url_domain"));
        assertEquals("域名：" + server.domain(), ((TextView) options.findViewById(R.id.tv_url_domain)).getText().toString());
        // the rebuilt client reaches the stand-in again
        await(PatrolApiClient.getInstance().checkMobileExistence("86", "13000000000"));

        // the scan test shows the raw text the scanner returns
        tap(options, R.id.tv_scan);
        Intent scan = next(options);
        // The scanner's answer comes back as the SCAN_RESULT extra, and the view displays it
        // unchanged.
        shadowOf(options).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "organization_id=1001"));
        assertEquals("organization_id=1001", ((TextView) options.findViewById(R.id.tv_scan)).getText().toString());
    }

    @Test
    public void theUserAgreementOpensFromThePrivacyNoticeAndFromRegister() throws Exception {
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        TextView detail = privacy.findViewById(R.id.tv_detail);
        Spanned text = (Spanned) detail.getText();
        // The first clickable span in the privacy text opens the agreement, and its onClick is
        // called directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(detail);
        Intent protocolIntent = next(privacy);
        assertEquals(UserProtocolActivity.class.getName(), protocolIntent.getComponent().getClassName());
        Activity protocol = Robolectric.buildActivity(UserProtocolActivity.class, protocolIntent).setup().get();
        WebView web = protocol.findViewById(R.id.webView);
        // The agreement is a bundled asset loaded into the WebView.
        assertEquals("file:///android_asset/dalbevik_patrol_protocol.html", shadowOf(web).getLastLoadedUrl());
        tap(protocol, R.id.iv_top_back);
        assertTrue(protocol.isFinishing());

        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        tap(register, R.id.tv_protocol);
        // Register's protocol link opens the same agreement screen.
        assertEquals(UserProtocolActivity.class.getName(), next(register).getComponent().getClassName());
    }

    /** The callback activity's intent as the WeChat app delivers a SendAuth response with a code. */
    private static Intent wechatAuth(String code) {
        // A successful response carrying the given code and a fixed state. wechatAnswer turns it
        // into the intent for WXEntryActivity.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "wechat_sdk_demo_test";
        return wechatAnswer(WXEntryActivity.class, resp);
    }

    private static String unionidOf(String code) {
        // o followed by the first 27 hex digits of the MD5 of wechat: plus the code, 28 characters
        // in all. The assertions on stored unionids hold only if the server derives them the same
        // way.
        return "o" + md5("wechat:" + code).substring(0, 27);
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, 32 for the 16-byte MD5. A failure
            // in the digest or the encoding fails the test.
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Scans the server's users for that mobile and returns the first match, or null if no user has
     * it.
     */
    private JSONObject user(String mobile) {
        for (JSONObject user : server.users.values()) {
            if (mobile.equals(user.getString("mobile"))) {
                return user;
            }
        }
        return null;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Checks that the callee has finished, then hands its result code and intent to the caller
     * under the intent that started it.
     */
    private static void returnResult(Activity caller, Intent started, Activity callee) {
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    @Test
    public void weChatLoginBindsTheAccountsNumberTheFirstTimeThenLogsStraightIn() throws Exception {
        String mobile = newAccount();
        // The saved token is emptied before the login screen is built, and again before the second
        // login below.
        SharedPrefs.putString("user_token", "");
        Activity login = login();
        // the SDK answers as on a phone without WeChat
        tap(login, R.id.iv_login_wechat);
        assertEquals(login.getString(R.string.toast_weChat_not_install), toastText());

        // No WeChat app runs, so the callback activity is built with the auth response. The login
        // screen answers by starting the number check, carrying the unionid for this code.
        Robolectric.buildActivity(WXEntryActivity.class, wechatAuth("wx-code-5")).setup();
        Intent verifyIntent = next(login);
        assertEquals(LoginWeChatMobileVerifyActivity.class.getName(), verifyIntent.getComponent().getClassName());
        assertEquals(unionidOf("wx-code-5"), verifyIntent.getStringExtra("user_union_id"));

        Activity verify = Robolectric.buildActivity(LoginWeChatMobileVerifyActivity.class, verifyIntent).setup().get();
        type(verify, R.id.et_mobile, mobile);
        tap(verify, R.id.tv_sms_code);
        waitFor(() -> server.smsCodeFor("86", mobile) != null);
        // a wrong code is refused by the server; the screen stays
        type(verify, R.id.et_sms_code, "000000".equals(server.smsCodeFor("86", mobile)) ? "111111" : "000000");
        tap(verify, R.id.tv_commit);
        waitFor(() -> "验证码错误".equals(toastText()));
        assertTrue(!verify.isFinishing());
        // Waits past one second so the next commit tap is not dropped as a repeat of the first.
        Thread.sleep(1100);
        type(verify, R.id.et_sms_code, server.smsCodeFor("86", mobile));
        tap(verify, R.id.tv_commit);
        waitFor(verify::isFinishing);
        // The verify screen's result goes back to login, which then opens OrgEmptyActivity. The
        // unionid is now stored on the existing user, and the login type is saved as 1.
        returnResult(login, verifyIntent, verify);
        assertEquals(OrgEmptyActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals(unionidOf("wx-code-5"), user(mobile).getString("unionid"));
        assertEquals(1, SharedPrefs.getInt("user_login_type"));

        // the next WeChat login finds the bound account at once
        SharedPrefs.putString("user_token", "");
        // A second login with the same code goes straight to OrgEmptyActivity as the bound user,
        // with no number check.
        Activity again = login();
        Robolectric.buildActivity(WXEntryActivity.class, wechatAuth("wx-code-5")).setup();
        assertEquals(OrgEmptyActivity.class.getName(), next(again).getComponent().getClassName());
        assertEquals(user(mobile).getLongValue("id"), SharedPrefs.getLong("user_id"));
    }

    @Test
    public void aWrongCodeWhileBindingTheNumberLeavesNoLoadingDialogInTheWay() throws Exception {
        String mobile = newAccount();
        SharedPrefs.putString("user_token", "");
        Activity login = login();
        Robolectric.buildActivity(WXEntryActivity.class, wechatAuth("wx-code-5c")).setup();
        Activity verify = Robolectric.buildActivity(LoginWeChatMobileVerifyActivity.class, next(login)).setup().get();
        type(verify, R.id.et_mobile, mobile);
        tap(verify, R.id.tv_sms_code);
        waitFor(() -> server.smsCodeFor("86", mobile) != null);
        type(verify, R.id.et_sms_code, "000000".equals(server.smsCodeFor("86", mobile)) ? "111111" : "000000");
        tap(verify, R.id.tv_commit);
        waitFor(() -> "验证码错误".equals(toastText()));
        // After the refusal the newest dialog is the binding one. The test checks its title, that
        // it is no longer showing, and that the verify screen is still open.
        Dialog binding = ShadowDialog.getLatestDialog();
        assertEquals(verify.getString(R.string.binding_phone), ((TextView) binding.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertTrue("the binding dialog stays up", !binding.isShowing());   // the user can correct the code
        assertTrue(!verify.isFinishing());
    }

    @Test
    public void weChatLoginWithANewNumberSetsItsPassword() throws Exception {
        // A number newAccount never made: 137 plus the counter padded to eight digits, so a
        // counter of 42 gives 13700000042.
        String mobile = "137" + String.format("%08d", ++nextMobile);
        Activity login = login();
        Robolectric.buildActivity(WXEntryActivity.class, wechatAuth("wx-code-5b")).setup();
        Intent verifyIntent = next(login);
        Activity verify = Robolectric.buildActivity(LoginWeChatMobileVerifyActivity.class, verifyIntent).setup().get();
        type(verify, R.id.et_mobile, mobile);
        tap(verify, R.id.tv_sms_code);
        waitFor(() -> server.smsCodeFor("86", mobile) != null);
        type(verify, R.id.et_sms_code, server.smsCodeFor("86", mobile));
        tap(verify, R.id.tv_commit);
        // For this number the verify screen moves on to the password screen instead of finishing.
        Intent pwdIntent = next(verify);
        assertEquals(LoginWeChatPwdEditActivity.class.getName(), pwdIntent.getComponent().getClassName());
        Activity pwd = Robolectric.buildActivity(LoginWeChatPwdEditActivity.class, pwdIntent).setup().get();
        type(pwd, R.id.et_pwd, "secret5b");
        tap(pwd, R.id.tv_commit);
        waitFor(pwd::isFinishing);
        // Results go back innermost first: password to verify, then verify to login.
        returnResult(verify, pwdIntent, pwd);
        returnResult(login, verifyIntent, verify);
        assertEquals(OrgEmptyActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals(unionidOf("wx-code-5b"), user(mobile).getString("unionid"));
        // the new account also signs in with its number and password
        await(PatrolApiClient.getInstance().loginByAccount("86", mobile, "secret5b"));
    }

    @Test
    public void editNameGenderAndAvatarFromTheProfile() throws Exception {
        String mobile = newAccount();
        // Makes the account admin of an organisation and refreshes, so the profile has a member
        // whose employee number can be edited.
        adminOf(mobile, "资料单位");
        await(PatrolApiClient.getInstance().refreshUserInfo());
        org.robolectric.android.controller.ActivityController<UserInfoActivity> controller =
                Robolectric.buildActivity(UserInfoActivity.class).setup();
        Activity info = controller.get();

        tap(info, R.id.tv_name);
        Intent nameIntent = next(info);
        assertEquals(UserEditNameActivity.class.getName(), nameIntent.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(UserEditNameActivity.class, nameIntent).setup().get();
        // a name of digits only is refused before any request
        type(edit, R.id.et_content, "12345");
        tap(edit, R.id.tv_top_commit);
        // The refusal is only a toast. The test then waits past one second before the next tap.
        assertEquals(edit.getString(R.string.tips_modify_name), toastText());
        Thread.sleep(1100);
        type(edit, R.id.et_content, "张巡");
        tap(edit, R.id.tv_top_commit);
        waitFor(edit::isFinishing);
        assertEquals("张巡", user(mobile).getString("name"));
        // The profile shows the new name here only after going through pause and resume.
        controller.pause().resume();
        assertEquals("张巡", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());

        Thread.sleep(1100);
        // The employee number reuses the name editor screen. It is saved on the member record
        // found by the signed-in member id.
        tap(info, R.id.tv_employee_number);
        Activity number = Robolectric.buildActivity(UserEditNameActivity.class, next(info)).setup().get();
        type(number, R.id.et_content, "A-017");
        tap(number, R.id.tv_top_commit);
        waitFor(number::isFinishing);
        assertEquals("A-017", server.members.get(SharedPrefs.getLong("user_member_id")).getString("employee_number"));

        // Choosing female saves gender 2 on the server, checks the option, and stores 2 in
        // user_sex.
        tap(info, R.id.tv_sex_female);
        waitFor(() -> user(mobile).getIntValue("gender") == 2);
        waitFor(() -> ((CheckedTextView) info.findViewById(R.id.tv_sex_female)).isChecked());
        assertEquals(2, SharedPrefs.getInt("user_sex"));

        // avatar: a photo from the camera, cropped, then uploaded
        tap(info, R.id.iv_avatar);
        Intent avatarIntent = next(info);
        assertEquals(UserAvatarActivity.class.getName(), avatarIntent.getComponent().getClassName());
        Activity avatar = Robolectric.buildActivity(UserAvatarActivity.class, avatarIntent).setup().get();
        tap(avatar, R.id.tv_change_avatar);
        Intent pickIntent = next(avatar);
        assertEquals(PhotoPickActivity.class.getName(), pickIntent.getComponent().getClassName());
        // Camera permission is granted on the application before the pick screen is built, so the
        // camera action starts without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        PhotoPickActivity pick = Robolectric.buildActivity(PhotoPickActivity.class, pickIntent).setup().get();
        // Action 3 with argument 0 starts the camera app, as the next assertion checks.
        pick.onPhotoAction(3, 0);
        Intent camera = next(pick);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A real JPEG is written in the disk cache folder under the file name of the camera's
        // output URI. Success is then reported with an empty intent.
        File photo = new File(FileUtils.getDiskCachePath(pick), shot.getLastPathSegment());
        writeJpeg(photo);
        shadowOf(pick).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The pick screen has finished with the photo, and its result leads the avatar screen to
        // start the cropper.
        returnResult(avatar, pickIntent, pick);
        Intent cropIntent = next(avatar);
        assertEquals(UCropActivity.class.getName(), cropIntent.getComponent().getClassName());
        Uri cropped = cropIntent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The cropper never runs, so the photo is copied to its output path and the crop result is
        // handed back by hand.
        java.nio.file.Files.copy(photo.toPath(), new File(cropped.getPath()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(avatar).receiveResult(cropIntent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // Only after a crop does the avatar screen show its commit view.
        assertEquals(View.VISIBLE, avatar.findViewById(R.id.tv_top_commit).getVisibility());
        tap(avatar, R.id.tv_top_commit);
        // The upload has completed once the server user's avatar is set and the same value has
        // reached user_avatar in SharedPrefs.
        waitFor(() -> !user(mobile).getString("avatar").isEmpty());
        waitFor(() -> user(mobile).getString("avatar").equals(SharedPrefs.getString("user_avatar")));
        // Some file stored on the server must have its path inside the avatar URL.
        assertTrue(server.files.values().stream().anyMatch(f -> user(mobile).getString("avatar").contains(f.getString("path"))));
    }

    private static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 64×64 RGB image with one red pixel, written as JPEG with ImageIO.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff0000);
        javax.imageio.ImageIO.write(image, "jpg", file);
    }

    @Test
    public void aDoubleTapOnTheNameStraddlingTheRepeatFiltersTidyUpOpensOneEditor() throws Exception {
        adminOf(newAccount(), "连点单位");
        await(PatrolApiClient.getInstance().refreshUserInfo());
        Activity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // the repeat filter tidies its records once a second; start that second now
        Thread.sleep(1100);
        // A call on a fresh object starts the filter's second. The two taps then land about 970 ms
        // and 1010 ms later, 40 ms apart on either side of the tidy-up, and only one editor may
        // open.
        RepeatCallFilter.isRepeatedCall(new Object());
        Thread.sleep(970);
        tap(info, R.id.tv_name);
        Thread.sleep(40);
        tap(info, R.id.tv_name);
        assertEquals(UserEditNameActivity.class.getName(), next(info).getComponent().getClassName());
        // No second start was recorded.
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void bindAndUnbindWeChatOnTheProfile() throws Exception {
        String mobile = newAccount();
        adminOf(mobile, "微信单位");
        await(PatrolApiClient.getInstance().refreshUserInfo());
        Activity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        waitFor(() -> true);
        tap(info, R.id.layout_wechat_bind);
        // Without WeChat installed, the bind row only shows a tip.
        assertEquals(info.getString(R.string.weChat_tips), toastText());

        // An auth response delivered while the profile is open binds the account. The bound
        // account is shown by the nickname stored under the user's wechat object.
        Robolectric.buildActivity(WXEntryActivity.class, wechatAuth("wx-code-10")).setup();
        waitFor(() -> unionidOf("wx-code-10").equals(user(mobile).getString("unionid")));
        TextView name = info.findViewById(R.id.tv_wechat_name);
        waitFor(() -> name.getVisibility() == View.VISIBLE);
        assertEquals(user(mobile).getJSONObject("wechat").getString("nickname"), name.getText().toString());

        Thread.sleep(1100);
        // Past the one-second repeat window, a tap on the bound row opens a dialog whose single
        // button unbinds.
        tap(info, R.id.layout_wechat_bind);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_single).performClick();
        waitFor(() -> name.getVisibility() == View.GONE);
        // Unbinding removes the unionid on the server and empties user_wechat.
        assertEquals(null, user(mobile).getString("unionid"));
        assertEquals("", SharedPrefs.getString("user_wechat"));
    }

    @Test
    public void switchTheCurrentOrganisationFromTheProfile() throws Exception {
        String mobile = newAccount();
        long first = adminOf(mobile, "甲单位");
        long second = adminOf(mobile, "乙单位");
        await(PatrolApiClient.getInstance().refreshUserInfo());
        long current = SharedPrefs.getLong("user_org_id");
        // The account is admin of two organisations. Whichever one refreshUserInfo made current,
        // the other is chosen, so the switch always changes something.
        long other = current == first ? second : first;
        String otherName = other == first ? "甲单位" : "乙单位";

        // MainActivity is built first so its tabs exist and can follow the switch.
        android.support.v4.app.FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        waitFor(() -> true);
        tap(info, R.id.tv_org_name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        // The dialog's list is measured and laid out by hand so its rows exist before they are
        // read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // index keeps the last row that names the other organisation, and stays -1 if no row does.
        int index = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (find(row(list, i), TextView.class).getText().toString().equals(otherName)) {
                index = i;
            }
        }
        row(list, index).performClick();
        waitFor(() -> true);

        // The switch updates the saved organisation id and name as well as the profile's label.
        assertEquals(other, SharedPrefs.getLong("user_org_id"));
        assertEquals(otherName, SharedPrefs.getString("user_org_name"));
        assertEquals(otherName, ((TextView) info.findViewById(R.id.tv_org_name)).getText().toString());
        // the home and patrol tabs follow the new organisation
        waitFor(() -> true);
        // Exactly two fragments, the statistics home tab and the patrol task tab, must show the
        // new name in their titles.
        int titles = 0;
        for (android.support.v4.app.Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof StatisticsHomeFragment || tab instanceof PatrolTaskFragment) {
                assertEquals(otherName, ((TextView) tab.getView().findViewById(R.id.tv_top_title)).getText().toString());
                titles++;
            }
        }
        assertEquals(2, titles);
    }

    @Test
    public void aNameIsAskedBeforeCreatingTheFirstOrganisation() throws Exception {
        String mobile = newAccount();
        signIn(mobile);
        await(PatrolApiClient.getInstance().refreshUserInfo());
        Activity empty = Robolectric.buildActivity(OrgEmptyActivity.class).setup().get();
        waitFor(() -> true);
        // Creating an organisation without a name first shows a toast and opens the name screen.
        tap(empty, R.id.iv_org_create);
        assertEquals(empty.getString(R.string.hint_name_first), toastText());
        Intent nameIntent = next(empty);
        assertEquals(UserNameEditActivity.class.getName(), nameIntent.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(UserNameEditActivity.class, nameIntent).setup().get();
        type(edit, R.id.et_name, "李巡");
        tap(edit, R.id.tv_commit);
        waitFor(edit::isFinishing);
        assertEquals("李巡", user(mobile).getString("name"));
        // Once the name is saved, returning the editor's result makes the empty screen open
        // organisation creation, checked by class name.
        returnResult(empty, nameIntent, edit);
        assertEquals("com.dalbevik.patrol.ui.user.OrgCreateActivity", next(empty).getComponent().getClassName());
    }
}
