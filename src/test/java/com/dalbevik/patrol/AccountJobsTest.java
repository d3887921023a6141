/*
 * Drives the account flows end to end under Robolectric. Accounts are first made on the server
 * from StandIn.connect() through PatrolApiClient. The tests then type into the app's screens,
 * click views, and check which activity starts next and what is left in SharedPrefs. Each screen
 * is built on its own with Robolectric.buildActivity, so returnResult carries a finished screen's
 * result back to the screen that started it. Asynchronous replies and SMS codes are awaited with
 * StandIn.waitFor, and the codes are read from the server by country code and number.
 */
package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dalbevik.patrol.StandIn.toastText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.LoginActivity;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.ui.activity.MobileVerifyActivity;
import com.dalbevik.patrol.ui.activity.OrgEmptyActivity;
import com.dalbevik.patrol.ui.activity.PwdResetActivity;
import com.dalbevik.patrol.ui.activity.PwdUpdateActivity;
import com.dalbevik.patrol.ui.activity.ReLoginTipActivity;
import com.dalbevik.patrol.ui.activity.RegisterActivity;
import com.dalbevik.patrol.ui.user.UserInfoActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServer;

/** The account jobs through the app's own screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * A new server connection is made before every test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.connect();
    }

    /** An account on the stand-in made through the app's own calls, optionally with an organisation. */
    private void account(String country, String mobile, String pwd, boolean withOrg) throws Exception {
        PatrolApiClient api = PatrolApiClient.getInstance();
        AtomicReference<Object> done = new AtomicReference<>();
        // The invite code is awaited first because registerAccount needs the SMS code the server
        // holds for that number.
        api.sendInviteCode(country, mobile).subscribe(done::set, done::set);
        StandIn.waitFor(() -> done.get() != null);
        // Reset so that the next wait does not pass at once on the first call's result.
        done.set(null);
        api.registerAccount(country, mobile, pwd, server.smsCodeFor(country, mobile))
                .flatMap(r -> api.loginByAccount(country, mobile, pwd))
                .flatMap(r -> withOrg ? api.createOrganization(new JSONObject().put("name", "二号仓库")) : api.refreshUserInfo())
                .subscribe(done::set, done::set);
        StandIn.waitFor(() -> done.get() != null);
        assertTrue(String.valueOf(done.get()), done.get() instanceof HttpResult);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Polls until some activity has been started; getNextStartedActivity consumes the intent, so
     * the next call returns a later start.
     */
    private static Intent next(Activity activity) throws InterruptedException {
        AtomicReference<Intent> next = new AtomicReference<>();
        StandIn.waitFor(() -> {
            next.set(shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }


    /** Passes a finished screen's result back to the screen that started it for a result. */
    private static void returnResult(Activity caller, Intent started, Activity callee) {
        // Requires the screen to have finished, so a screen still open fails the test rather than
        // handing back an unset result.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    @Test
    public void loginWithCountryCodeOpensTheMainScreenForAMember() throws Exception {
        account("852", "61000004", "secret4", true);
        // Empties the stored token first, so the non-empty check at the end shows that this login
        // stored a new one.
        SharedPrefs.putString("user_token", "");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // pick +852 in the country dialog
        tap(login, R.id.tv_country_code);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = findList(dialog.getWindow().getDecorView());
        // The dialog's list is measured and laid out by hand so that view holders exist; position
        // 2 is the row expected to read +852.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("+852", ((TextView) login.findViewById(R.id.tv_country_code)).getText().toString());
        type(login, R.id.et_account, "61000004");
        type(login, R.id.et_pwd, "secret4");
        tap(login, R.id.tv_commit);

        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("852", SharedPrefs.getString("user_country_code"));
        assertEquals("61000004", SharedPrefs.getString("user_account"));
        assertTrue(SharedPrefs.getBoolean("auto_login"));
        assertNotEquals("", SharedPrefs.getString("user_token"));
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() throws Exception {
        account("86", "13900000004", "secret4", false);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, "13900000004");
        type(login, R.id.et_pwd, "wrong-one");
        tap(login, R.id.tv_commit);
        // Waits for the server's refusal text in a toast; afterwards no screen is started and the
        // login screen stays open.
        StandIn.waitFor(() -> "账号或密码错误".equals(toastText()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void registerThenLoginOpensTheNoOrganisationScreen() throws Exception {
        // No account exists yet; the number typed here must reach the register screen through its
        // intent.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, "13900000006");
        tap(login, R.id.tv_register);
        Intent registerIntent = next(login);
        assertEquals(RegisterActivity.class.getName(), registerIntent.getComponent().getClassName());

        Activity register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
        assertEquals("13900000006", ((EditText) register.findViewById(R.id.et_mobile)).getText().toString());
        tap(register, R.id.tv_sms_code);
        StandIn.waitFor(() -> server.smsCodeFor("86", "13900000006") != null);
        type(register, R.id.et_sms_code, server.smsCodeFor("86", "13900000006"));
        type(register, R.id.et_pwd, "secret6");
        tap(register, R.id.iv_protocol);
        tap(register, R.id.tv_commit);
        StandIn.waitFor(register::isFinishing);
        // Once the register result is back, the login screen logs the new account in itself.
        returnResult(login, registerIntent, register);

        // the login screen logs the new account in; it has no organisation yet
        assertEquals(OrgEmptyActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("13900000006", SharedPrefs.getString("user_account"));
        assertEquals("secret6", SharedPrefs.getString("user_pwd"));
    }

    @Test
    public void resetPasswordLogsInWithTheCountryCode() throws Exception {
        account("853", "66000007", "old-secret7", true);
        SharedPrefs.putString("user_country_code", "853");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, "66000007");
        tap(login, R.id.tv_forget_pwd);
        Intent verifyIntent = next(login);
        assertEquals(MobileVerifyActivity.class.getName(), verifyIntent.getComponent().getClassName());

        Activity verify = Robolectric.buildActivity(MobileVerifyActivity.class, verifyIntent).setup().get();
        // This is still the code from registration; waiting until the server's code differs
        // ensures the code typed next is the new one.
        String registerCode = server.smsCodeFor("853", "66000007");
        tap(verify, R.id.tv_sms_code);
        StandIn.waitFor(() -> !registerCode.equals(server.smsCodeFor("853", "66000007")));
        type(verify, R.id.et_sms_code, server.smsCodeFor("853", "66000007"));
        tap(verify, R.id.tv_commit);
        StandIn.waitFor(verify::isFinishing);
        returnResult(login, verifyIntent, verify);

        // Verification leads to the reset screen, and the reset result leads to the main screen,
        // with the new password stored.
        Intent resetIntent = next(login);
        assertEquals(PwdResetActivity.class.getName(), resetIntent.getComponent().getClassName());
        Activity reset = Robolectric.buildActivity(PwdResetActivity.class, resetIntent).setup().get();
        type(reset, R.id.et_pwd, "new-secret7");
        tap(reset, R.id.tv_commit);
        StandIn.waitFor(reset::isFinishing);
        returnResult(login, resetIntent, reset);

        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("853", SharedPrefs.getString("user_country_code"));
        assertEquals("new-secret7", SharedPrefs.getString("user_pwd"));
    }

    @Test
    public void changePasswordFromTheProfile() throws Exception {
        account("86", "13900000008", "secret8", true);
        // Seeds the stored password with the account's current one before the profile screen
        // opens.
        SharedPrefs.putString("user_pwd", "secret8");
        Activity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        tap(info, R.id.tv_pwd_edit);
        Intent pwdIntent = next(info);
        assertEquals(PwdUpdateActivity.class.getName(), pwdIntent.getComponent().getClassName());

        Activity update = Robolectric.buildActivity(PwdUpdateActivity.class, pwdIntent).setup().get();
        type(update, R.id.et_pwd_src, "secret8");
        type(update, R.id.et_pwd_new, "better8");
        type(update, R.id.et_pwd_confirm, "better8");
        tap(update, R.id.tv_commit);
        StandIn.waitFor(update::isFinishing);
        assertEquals("better8", SharedPrefs.getString("user_pwd"));

        // the stand-in now takes the new password and refuses the old one
        AtomicReference<Object> done = new AtomicReference<>();
        // Both logins go straight to the server: the new password must yield an HttpResult and the
        // old one an error.
        PatrolApiClient.getInstance().loginByAccount("86", "13900000008", "better8").subscribe(done::set, done::set);
        StandIn.waitFor(() -> done.get() != null);
        assertTrue(String.valueOf(done.get()), done.get() instanceof HttpResult);
        done.set(null);
        PatrolApiClient.getInstance().loginByAccount("86", "13900000008", "secret8").subscribe(done::set, done::set);
        StandIn.waitFor(() -> done.get() != null);
        assertTrue(done.get() instanceof Throwable);
    }

    @Test
    public void logoutAndForcedReLogin() throws Exception {
        account("86", "13900000012", "secret12", true);
        Activity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        tap(info, R.id.tv_logout);
        Intent loginIntent = next(info);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // Logout must clear the task so that no earlier screen stays under the login screen.
        assertTrue((loginIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        SharedPrefs.putBoolean("auto_login", true);
        Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
        // auto_login was set just before, so its being false shows that opening the login screen
        // from the logout intent clears it.
        assertTrue(!SharedPrefs.getBoolean("auto_login"));

        // the server refuses a token it no longer knows: the re-login tip opens
        SharedPrefs.putString("user_token", "revoked");
        Robolectric.buildActivity(UserInfoActivity.class).setup();
        AtomicReference<Intent> tip = new AtomicReference<>();
        StandIn.waitFor(() -> {
            // The tip is started from the application, not from an activity, so the application's
            // started intents are searched. Other started screens are skipped until the tip
            // appears.
            tip.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return tip.get() != null && tip.get().getComponent().getClassName().equals(ReLoginTipActivity.class.getName());
        });
        Activity tipActivity = Robolectric.buildActivity(ReLoginTipActivity.class, tip.get()).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_right).performClick();
        // Runs work posted to the main looper by the button click before the next started screen
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), next(tipActivity).getComponent().getClassName());

        // with a token the server knows, "log in again" claims the pushes for this device and closes the tip
        account("86", "13900000013", "secret13", true);
        Activity again = Robolectric.buildActivity(ReLoginTipActivity.class, tip.get()).setup().get();
        // Pushes are stopped while the tip is shown and must be running again once it closes.
        assertTrue(cn.jpush.android.api.JPushInterface.isPushStopped(again));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_left).performClick();
        StandIn.waitFor(again::isFinishing);
        assertTrue(!cn.jpush.android.api.JPushInterface.isPushStopped(again));
    }

    /**
     * Depth-first search of the view tree for the first RecyclerView; null if there is none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
