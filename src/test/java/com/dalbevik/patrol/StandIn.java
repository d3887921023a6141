package com.dalbevik.patrol;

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

import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.patrol.IssueAddActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.reactivex.Observable;
import standin.server.StandInServer;

/** Test helper: one stand-in server for the run, reached through the app's own settings. */
public final class StandIn {
    static StandInServer server;
    public static int nextMobile = (int) (System.currentTimeMillis() % 100000);

    private StandIn() {
    }

    /** Starts the stand-in once and points the app at it, as OptionsActivity stores the settings. */
    public static synchronized StandInServer connect() throws IOException {
        if (server == null) {
            server = StandInServer.start(0);
        }
        // Background work a finished test left behind may call back into the next test's (new)
        // application; print such errors instead of letting the app's crash handlers end the JVM.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(Throwable::printStackTrace);
        // The support library keeps two process-wide singletons that outlive a test's application:
        // FileProvider's roots (under the previous test's data folder) and the local broadcast
        // manager (with receivers of screens a previous test left open). A new test starts both afresh.
        forget(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        forget(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        DebugSwitch.setDebugEnabled(true);
        SharedPrefs.putString("url_domain", server.domain());
        SharedPrefs.putString("url_update_domain", server.domain());
        // as OptionsActivity re-initialises the client when the address changes
        PatrolApiClient.getInstance().initService(server.domain(), "app/", "v11/");
        return server;
    }

    /** The text of the latest toast the app showed (ToastUtils shows it in a view of its own). */
    public static String toastText() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        TextView text = toast == null ? null : find(toast.getView(), TextView.class);
        return text == null ? null : text.getText().toString();
    }

    /** Asserts a user sees and reaches the control: it has a size, is not pushed off its window and a button has its word. */
    public static void reachable(View control) {
        shadowOf(Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue(control.getGlobalVisibleRect(new android.graphics.Rect()));
        if (control instanceof TextView && !(control instanceof android.widget.EditText)) {
            org.junit.Assert.assertTrue(((TextView) control).getText().length() > 0);             // and shows its word
        }
    }

    /** The intent the WeChat app delivers a response with to the app's callback activity. */
    public static Intent wechatAnswer(Class<?> callback, com.tencent.mm.opensdk.modelbase.BaseResp resp) {
        android.os.Bundle bundle = new android.os.Bundle();
        resp.toBundle(bundle);
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, callback).putExtras(bundle);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_sdkVersion", 0x27000d00);
        intent.putExtra("_mmessage_appPackage", "com.tencent.mm");
        intent.putExtra("_mmessage_content", "weixin://sendresp?appid=" + app.getString(R.string.wx_app_id));
        intent.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(
                intent.getStringExtra("_mmessage_content"), 0x27000d00, "com.tencent.mm"));
        intent.putExtra("_wxapi_command_type", resp.getType());
        return intent;
    }

    private static void forget(Class<?> owner, String field, Object fresh) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, fresh);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (requests run on real IO threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    // --- shared by the job tests: accounts through the app's own calls, taps on rows and dialogs ---

    public static String newAccount() throws Exception {
        String mobile = "139" + String.format("%08d", ++nextMobile);
        await(PatrolApiClient.getInstance().sendInviteCode("86", mobile));
        await(PatrolApiClient.getInstance().registerAccount("86", mobile, "secret1", StandIn.server.smsCodeFor("86", mobile)));
        return mobile;
    }

    public static void signIn(String mobile) throws Exception {
        await(PatrolApiClient.getInstance().loginByAccount("86", mobile, "secret1"));
        SharedPrefs.putString("user_account", mobile);
    }

    public static long adminOf(String mobile, String orgName) throws Exception {
        signIn(mobile);
        HttpResult<MemberInfo> result = await(PatrolApiClient.getInstance().createOrganization(new JSONObject().put("name", orgName)));
        return result.data.organization_id;
    }

    /** A site with the basic item (inspection 1) and a QR label, added as the site screens add it; its id. */
    public static long addQrSite(String name) throws Exception {
        return addQrSite(name, 1);
    }

    /** A site with this item and a QR label, added as the site screens add it; its id. */
    public static long addQrSite(String name, long inspectionId) throws Exception {
        SafeJsonObject site = SafeJsonObject.create();
        site.put("name", name);
        site.put("qrcode_serial_number", "QR" + System.nanoTime());
        site.put("group_id", 0);
        site.put("inspections", new org.json.JSONArray().put(new JSONObject()
                .put("inspection_id", "" + inspectionId).put("department_id", "" + SharedPrefs.getLong("user_department_id"))));
        return await(PatrolApiClient.getInstance().addSite(site)).data.id;
    }

    /**
     * A free patrol of the site through IssueAddActivity: its first item normal, or, given a
     * remark of up to 4 characters, abnormal on the screen the app opens for it, with that remark
     * and fixed or unrepaired picked; the finished screen.
     */
    public static Activity freePatrol(long siteId, String abnormalRemark, boolean fixed) throws Exception {
        SiteLogInfo info = await(PatrolApiClient.getInstance().getSiteDetail(siteId)).data.convertLog();
        info.way = 1;
        Activity issue = Robolectric.buildActivity(IssueAddActivity.class, new Intent().putExtra("info", info)).setup().get();
        waitFor(() -> issue.findViewById(R.id.rb_1) != null);
        issue.findViewById(abnormalRemark == null ? R.id.rb_1 : R.id.rb_2).performClick();
        if (abnormalRemark != null) {
            waitFor(() -> true);
            itemRow(issue).findViewById(R.id.tv_status).performClick();
            Intent open = started(issue);
            Activity item = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                    .asSubclass(Activity.class), open).setup().get();
            item.findViewById(fixed ? R.id.rb_fixed : R.id.rb_unrepaired).performClick();
            ((EditText) item.findViewById(R.id.et_remark)).setText(abnormalRemark);
            item.findViewById(R.id.tv_top_commit).performClick();
            shadowOf(issue).receiveResult(open, Activity.RESULT_OK, shadowOf(item).getResultIntent());
            waitFor(() -> true);
            org.junit.Assert.assertEquals(issue.getString(fixed ? R.string.state_fixed : R.string.state_unrepaired) + "-" + abnormalRemark,
                    ((TextView) itemRow(issue).findViewById(R.id.tv_status)).getText().toString());
        }
        issue.findViewById(R.id.tv_top_commit).performClick();
        waitFor(issue::isFinishing);
        return issue;
    }

    /** The row of the first inspection item in a patrol screen's list. */
    public static View itemRow(Activity screen) {
        ViewGroup list = screen.findViewById(R.id.elv);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.rb_2) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no item row");
    }

    /** The start of a day counted from today, in seconds. */
    public static long day(int fromToday) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, fromToday);
        return calendar.getTimeInMillis() / 1000;
    }

    @SuppressWarnings("unchecked")
    public static <T> T await(Observable<T> request) throws InterruptedException {
        AtomicReference<Object> done = new AtomicReference<>();
        request.subscribe(done::set, done::set);
        StandIn.waitFor(() -> done.get() != null);
        if (done.get() instanceof Throwable) {
            throw new AssertionError((Throwable) done.get());
        }
        return (T) done.get();
    }

    public static Intent next(Activity activity) throws InterruptedException {
        AtomicReference<Intent> next = new AtomicReference<>();
        StandIn.waitFor(() -> {
            next.set(shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    /** The next screen the app starts, past the permission requests the screens make on opening. */
    public static Intent started(Activity activity) throws InterruptedException {
        Intent intent = next(activity);
        while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = next(activity);
        }
        return intent;
    }

    public static void tapRight(Dialog dialog) throws InterruptedException {
        StandIn.waitFor(() -> true);
        dialog.findViewById(R.id.btn_dialog_right).performClick();
        StandIn.waitFor(() -> true);
    }

    public static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    public static String status(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_status)).getText().toString();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
