package com.dalbevik.patrol;

import static com.dalbevik.patrol.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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

/** The profile jobs (J3, J5, J9, J10, J11, J13) through the app's own screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = connect();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        TextView text = toast == null ? null : find(toast.getView(), TextView.class);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void j13FiveTapsAndALongPressOnTheLoginTitleOpenTheOptionsThatRepointTheServer() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View title = login.findViewById(R.id.tv_top_title);
        for (int i = 0; i < 5; i++) {
            title.performClick();
        }
        title.performLongClick();
        Intent optionsIntent = next(login);
        assertEquals(OptionsActivity.class.getName(), optionsIntent.getComponent().getClassName());

        SharedPrefs.putString("url_domain", "http://127.0.0.1:1/");
        PatrolApiClient.getInstance().initService("http://127.0.0.1:1/", "app/", "v11/");
        Activity options = Robolectric.buildActivity(OptionsActivity.class, optionsIntent).setup().get();
        // the debug switch (custom addresses count only with it on)
        android.widget.CompoundButton debug = options.findViewById(R.id.cb_debug);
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

        input.setText(server.domain());
        dialog.findViewById(R.id.btn_dialog_right).performClick();
        assertEquals(server.domain(), SharedPrefs.getString("url_domain"));
        assertEquals("域名：" + server.domain(), ((TextView) options.findViewById(R.id.tv_url_domain)).getText().toString());
        // the rebuilt client reaches the stand-in again
        await(PatrolApiClient.getInstance().checkMobileExistence("86", "13000000000"));
    }

    @Test
    public void j3TheUserAgreementOpensFromThePrivacyNoticeAndFromRegister() throws Exception {
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        TextView detail = privacy.findViewById(R.id.tv_detail);
        Spanned text = (Spanned) detail.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(detail);
        Intent protocolIntent = next(privacy);
        assertEquals(UserProtocolActivity.class.getName(), protocolIntent.getComponent().getClassName());
        Activity protocol = Robolectric.buildActivity(UserProtocolActivity.class, protocolIntent).setup().get();
        WebView web = protocol.findViewById(R.id.webView);
        assertEquals("file:///android_asset/dalbevik_patrol_protocol.html", shadowOf(web).getLastLoadedUrl());
        tap(protocol, R.id.iv_top_back);
        assertTrue(protocol.isFinishing());

        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        tap(register, R.id.tv_protocol);
        assertEquals(UserProtocolActivity.class.getName(), next(register).getComponent().getClassName());
    }
}
