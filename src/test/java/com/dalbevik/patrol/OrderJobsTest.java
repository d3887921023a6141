/*
 * Runs purchase jobs through the order screens against a StandInServer. setUp gives each test a
 * new administrator and organisation stored by refreshUserInfo. Tests tap through real activities
 * built by Robolectric: they read each started Intent with next or screen and build the next
 * activity from it. placeOrder makes an unpaid order straight through the client, for tests that
 * start from an existing order. Results are checked on the views, in toasts, in SharedPrefs and in
 * the server's orders and organizations maps. Orders stay unpaid unless a test sets status 2 on
 * the server.
 */
package com.dalbevik.patrol;

import static com.dalbevik.patrol.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.OrderInfo;
import com.dalbevik.patrol.model.entity.OrgServiceInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.tab.StatisticsHomeFragment;
import com.dalbevik.patrol.test.wxapi.WXPayEntryActivity;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.ui.order.InviteCodeActivity;
import com.dalbevik.patrol.ui.order.OrderCustomFeaturesActivity;
import com.dalbevik.patrol.ui.order.OrderDetailActivity;
import com.dalbevik.patrol.ui.order.OrderFunctionListActivity;
import com.dalbevik.patrol.ui.order.OrderListActivity;
import com.dalbevik.patrol.ui.order.OrderOrgConfirmActivity;
import com.dalbevik.patrol.ui.order.OrderOrgOpenEditActivity;
import com.dalbevik.patrol.ui.order.OrderPayActivity;
import com.dalbevik.patrol.ui.order.OrderTagEditActivity;
import com.dalbevik.patrol.ui.order.OrderTypeActivity;
import com.dalbevik.patrol.ui.order.OrderUpdateActivity;
import com.dalbevik.patrol.ui.order.TrialCodeActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** Purchase jobs through the order screens against the stand-in; billing answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    private StandInServer server;
    /**
     * Organisation made in setUp; tests use it to find their orders and records in the server
     * maps.
     */
    private long orgId;

    @Before
    public void setUp() throws Exception {
        server = StandIn.connect();
        orgId = adminOf(newAccount(), "J68仓库" + nextMobile);
        await(PatrolApiClient.getInstance().refreshUserInfo());
    }

    @Test
    public void theHomeTabsBuyAndTrialButtonsOpenThePurchaseOrTheUnpaidOrders() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = null;
        // Finds the statistics tab's view; if no such fragment is attached, home stays null and
        // the clicks below throw.
        for (android.support.v4.app.Fragment tab : ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            home = tab instanceof StatisticsHomeFragment ? tab.getView() : home;
        }
        // With no orders and no partner, buying must open the invitation-code screen first.
        home.findViewById(R.id.tv_service_buy).performClick();           // never bought, no partner yet
        assertEquals(InviteCodeActivity.class.getName(), screen(main));
        home.findViewById(R.id.tv_service_trial).performClick();
        assertEquals(TrialCodeActivity.class.getName(), screen(main));

        placeOrder();
        // With one unpaid order, the same button must open the order list instead, and tapAgain
        // waits past the repeat filter for the second tap.
        tapAgain(home.findViewById(R.id.tv_service_buy));                // an unpaid order comes first
        assertEquals(OrderListActivity.class.getName(), screen(main));
    }

    @Test
    public void invitationCodeLeadsToTheFormAndTheConfirmedOrderIsPlaced() throws Exception {
        JSONObject partner = new JSONObject();
        partner.put("id", 7);
        partner.put("name", "王经理");
        partner.put("mobile", "13800000007");
        // The invitation is keyed by a code that includes the organisation id, so it matches only
        // this test's organisation.
        server.invitations.put("INV" + orgId, partner);

        Activity invite = Robolectric.buildActivity(InviteCodeActivity.class).setup().get();
        ((EditText) invite.findViewById(R.id.et_invite_code)).setText("INV" + orgId);
        invite.findViewById(R.id.tv_next_step).performClick();
        TextView name = invite.findViewById(R.id.tv_name);
        // The partner's name is shown only after the server answers the code check, so the test
        // waits for it before tapping again.
        waitFor(() -> name.getText().toString().endsWith("王经理"));
        tapAgain(invite.findViewById(R.id.tv_next_step));
        Intent form = next(invite);
        assertEquals(OrderOrgOpenEditActivity.class.getName(), form.getComponent().getClassName());

        Activity edit = Robolectric.buildActivity(OrderOrgOpenEditActivity.class, form).setup().get();
        // Committing with no site count must be refused locally with the point-count toast.
        edit.findViewById(R.id.tv_commit).performClick();              // no sites yet: refused
        assertEquals(edit.getString(R.string.toast_input_point_count), toastText());
        ((EditText) edit.findViewById(R.id.et_site_count)).setText("20");
        ((EditText) edit.findViewById(R.id.et_tag_count)).setText("20");
        tapAgain(edit.findViewById(R.id.tv_commit));
        // With counts entered, the form shows a dialog instead of starting a screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());         // contact the partner to buy

        // The confirm screen is built from the form's own info with the counts filled in, as the
        // form would pass it on.
        OrgServiceInfo info = (OrgServiceInfo) form.getSerializableExtra("info");
        info.site_count = 20;
        info.tag_count = 20;
        Intent confirmIntent = new Intent().putExtra("type", 1).putExtra("info", info);
        Activity confirm = Robolectric.buildActivity(OrderOrgConfirmActivity.class, confirmIntent).setup().get();
        ((EditText) confirm.findViewById(R.id.et_name)).setText("张三");
        ((EditText) confirm.findViewById(R.id.et_mobile)).setText("13900000000");
        ((EditText) confirm.findViewById(R.id.et_address)).setText("一号路");
        confirm.findViewById(R.id.tv_address).performClick();
        // Picking the address opens a dialog whose commit button fills in the area before the
        // order is submitted.
        Dialog area = ShadowDialog.getLatestDialog();
        waitFor(() -> true);
        area.findViewById(R.id.tv_commit).performClick();
        confirm.findViewById(R.id.tv_commit).performClick();
        Intent pay = next(confirm);
        assertEquals(OrderPayActivity.class.getName(), pay.getComponent().getClassName());

        // Finds this organisation's order on the server; the pay screen must get the same serial
        // number, and the order must be unpaid (status 1) with the entered recipient.
        JSONObject order = server.orders.values().stream()
                .filter(o -> o.getLongValue("organization_id") == orgId).findFirst().get();
        assertEquals(pay.getStringExtra("order_serial_number"), order.getString("order_serial_number"));
        assertEquals(1, order.getIntValue("status"));
        assertEquals("张三", order.getString("recipient"));
        // Confirming must also have bound the partner from the invitation to the organisation.
        assertEquals("王经理", server.organizations.get(orgId).getJSONObject("partner").getString("name"));
    }

    @Test
    public void withAKnownPartnerTheTypeMenuOpensHardwareAndCustomFeatures() throws Exception {
        JSONObject partner = new JSONObject();
        partner.put("id", 8);
        partner.put("name", "赵经理");
        // The partner is put on the server before the service info is fetched, so the info passed
        // to the type menu carries it.
        server.organizations.get(orgId).put("partner", partner);
        OrgServiceInfo info = await(PatrolApiClient.getInstance().getOrgServiceInfo()).data;
        Activity type = Robolectric.buildActivity(OrderTypeActivity.class, new Intent().putExtra("info", info)).setup().get();

        type.findViewById(R.id.layout_type_4).performClick();
        Intent hardware = next(type);
        assertEquals(OrderTagEditActivity.class.getName(), hardware.getComponent().getClassName());
        // Setting up the hardware screen checks that it starts from the Intent the menu built.
        Robolectric.buildActivity(OrderTagEditActivity.class, hardware).setup();

        type.findViewById(R.id.layout_type_5).performClick();
        Activity custom = Robolectric.buildActivity(OrderCustomFeaturesActivity.class, next(type)).setup().get();
        custom.findViewById(R.id.tv_top_commit).performClick();
        Activity functions = Robolectric.buildActivity(OrderFunctionListActivity.class, next(custom)).setup().get();
        ExpandableListView modules = functions.findViewById(R.id.elv);
        // The function list loads from the server, so the test waits until the adapter shows one
        // module group.
        waitFor(() -> modules.getExpandableListAdapter() != null && modules.getExpandableListAdapter().getGroupCount() == 1);
    }

    @Test
    public void trialCodeIsRefusedAndNothingIsUnlocked() throws Exception {
        Activity trial = Robolectric.buildActivity(TrialCodeActivity.class).setup().get();
        // An empty code must be refused before any request is sent.
        trial.findViewById(R.id.tv_next_step).performClick();          // empty code: checked locally
        assertEquals(trial.getString(R.string.toast_experience_code), toastText());
        ((EditText) trial.findViewById(R.id.et_invite_code)).setText("TRIAL-1");
        tapAgain(trial.findViewById(R.id.tv_next_step));
        // The server refuses the code, and neither the stored expiry nor the organisation's expiry
        // may change from 0.
        waitFor(() -> "试用码无效".equals(toastText()));
        assertEquals(0, SharedPrefs.getLong("org_service_expire"));
        assertEquals(0, server.organizations.get(orgId).getLongValue("service_expire"));
    }

    @Test
    public void ordersAreListedShownAndClosed() throws Exception {
        String serial = placeOrder().order_serial_number;
        Activity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        RecyclerView rows = find(list.getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> row(rows, 0) != null);
        // The row shows the order date as yyyy-MM-dd, which must be today's date for an order
        // placed just now.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
                ((TextView) row(rows, 0).findViewById(R.id.tv_time)).getText().toString());     // placed today

        Activity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("order_serial_number", serial)).setup().get();
        TextView status = detail.findViewById(R.id.tv_status);
        // The detail screen loads the order, so the test waits until its status reads as unpaid.
        waitFor(() -> detail.getString(R.string.unpaid).equals(status.getText().toString()));
        detail.findViewById(R.id.tv_edit).performClick();
        Activity update = Robolectric.buildActivity(OrderUpdateActivity.class, next(detail)).setup().get();
        ((EditText) update.findViewById(R.id.et_remark)).setText("下午送货");
        update.findViewById(R.id.tv_top_commit).performClick();
        // The remark edit is checked on the server, where the update must arrive.
        waitFor(() -> server.orders.values().stream().anyMatch(o -> "下午送货".equals(o.getString("remark"))));
        detail.findViewById(R.id.tv_close).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        // Closing, after confirming in the dialog, must set the order's status to 0 on the server.
        waitFor(() -> server.orders.values().stream().anyMatch(o -> serial.equals(o.getString("order_serial_number"))
                && o.getIntValue("status") == 0));
    }

    @Test
    public void wechatPayLeavesTheOrderUnpaidUnlessTheTestPaysIt() throws Exception {
        OrderInfo order = placeOrder();
        assertFalse(payByWechat(order));
        // After the unpaid attempt, the pay check still reports status 1.
        assertEquals(1, (int) await(PatrolApiClient.getInstance().checkPayResult(order.order_serial_number)).data);

        server.orders.get(order.id).put("status", 2);                  // paid, by test code only
        // Once the server has the order as paid, the same WeChat answer must now count as success.
        assertTrue(payByWechat(order));
    }

    /** The next screen the activity starts, passing over the system requests (permissions) it makes. */
    private static String screen(Activity activity) throws InterruptedException {
        // Holds the class name found inside the lambda, so it can be returned once waitFor ends.
        java.util.concurrent.atomic.AtomicReference<String> name = new java.util.concurrent.atomic.AtomicReference<>();
        waitFor(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Each getNextStartedActivity call takes one started Intent, so Intents with no
            // component, such as system requests, are read and passed over.
            name.set(started == null || started.getComponent() == null ? null : started.getComponent().getClassName());
            return name.get() != null;
        });
        return name.get();
    }

    /** A second tap on the same view, past the app's one-second repeat filter. */
    private static void tapAgain(View view) throws InterruptedException {
        // Sleeps 1100 ms, more than the one second filter, so the next click is not dropped as a
        // repeat.
        Thread.sleep(1100);
        view.performClick();
    }

    @Test
    public void alipayWithoutTheAlipayAppLeavesTheOrderUnpaid() throws Exception {
        OrderInfo order = placeOrder();
        Intent intent = new Intent().putExtra("order_serial_number", order.order_serial_number).putExtra("total_price", order.total);
        Activity pay = Robolectric.buildActivity(OrderPayActivity.class, intent).setup().get();
        ((ViewGroup) pay.findViewById(R.id.rb_1).getParent()).getChildAt(1).performClick();   // Alipay
        pay.findViewById(R.id.tv_pay).performClick();
        waitFor(pay::isFinishing);
        // The default is true, so the check passes only if the screen set isPaySuccess to false
        // itself.
        assertFalse(shadowOf(pay).getResultIntent().getBooleanExtra("isPaySuccess", true));
        // Without the Alipay app nothing is paid, and the order must still have status 1 on the
        // server.
        assertEquals(1, server.orders.get(order.id).getIntValue("status"));
    }

    private OrderInfo placeOrder() throws Exception {
        SafeJsonObject params = SafeJsonObject.create();
        // A single goods line built with org.json, since SafeJsonObject takes that array type.
        JSONArray goods = new JSONArray().put(new org.json.JSONObject().put("goods_id", 401).put("amount", 10).put("amount_2", 365));
        params.put("goods_list", goods);
        params.put("recipient", "李四");
        params.put("mobile", "13900000001");
        params.put("province_number", 110000);
        params.put("address", "二号路");
        // The order is made through the client rather than the screens, and the returned OrderInfo
        // has the serial number, id and total the tests use.
        return await(PatrolApiClient.getInstance().submitOrder(params)).data;
    }

    /** Taps pay with WeChat, then WeChat answers the app as its SDK delivers a PayResp; true if paid. */
    private boolean payByWechat(OrderInfo order) throws Exception {
        Intent intent = new Intent().putExtra("order_serial_number", order.order_serial_number).putExtra("total_price", order.total);
        // The controller is kept so the same pay screen can be checked after WeChat's answer.
        org.robolectric.android.controller.ActivityController<OrderPayActivity> pay =
                Robolectric.buildActivity(OrderPayActivity.class, intent).setup();
        pay.get().findViewById(R.id.tv_pay).performClick();
        waitFor(() -> true);

        PayResp resp = new PayResp();
        // errCode 0 reports success from WeChat in every call, so the returned value shows what
        // the app decides beyond that, which the tests tie to the order's status on the server.
        resp.errCode = 0;
        // Starts the WeChat entry activity with the response packed as the SDK would deliver it.
        Robolectric.buildActivity(WXPayEntryActivity.class, wechatAnswer(WXPayEntryActivity.class, resp)).setup();
        waitFor(() -> pay.get().isFinishing());
        // Defaults to false, so a finished screen that sets no result counts as unpaid.
        return shadowOf(pay.get()).getResultIntent().getBooleanExtra("isPaySuccess", false);
    }
}
