/*
 * Shows a bottom sheet that shares the app's download page through the WeChat open SDK, either to
 * a single chat or to Moments. The constructor creates the SDK handle and registers the app id
 * once, and every click reuses that handle. The single click callback dismisses the sheet and
 * stops on cancel or when the WeChat client is missing. Otherwise it builds a webpage message with
 * a title, description and launcher-icon thumbnail. The clicked view id picks both the analytics
 * event and the target scene.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.dalbevik.libs.dialog.BottomDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.test.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

public class WeChatShareDialog extends BottomDialog {

    private IWXAPI iwxapi;

    public WeChatShareDialog(@NonNull Context context) {
        super(context);

        setContentView(R.layout.dialog_wechat_share);

        // The app id comes from resources; the handle is created and registered with it here,
        // once, and every later sendReq reuses it.
        String appId = getContext().getString(R.string.wx_app_id);
        iwxapi = WXAPIFactory.createWXAPI(getContext(), appId);
        iwxapi.registerApp(appId);

        // Routes clicks on these three views to the listener below.
        setClickIds(R.id.tv_share_friend, R.id.tv_share_time_line, R.id.tv_cancel);

        setOnClickListener((dialog, id) -> {
            // Dismisses first so the sheet closes on every path, including cancel and the
            // missing-client toast.
            dialog.dismiss();

            if (id == R.id.tv_cancel) {
                return;
            }
            // Checks for the installed client before any message is built; the toast asks the user
            // to install WeChat.
            if (!iwxapi.isWXAppInstalled()) {
                ToastUtils.showToast("请先安装微信客户端");
                return;
            }

            WXWebpageObject weChatWebpage = new WXWebpageObject();
            weChatWebpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.dalbevik.patrol.test";

            WXMediaMessage mediaMessage = new WXMediaMessage(weChatWebpage);
            mediaMessage.title = "巡查蝠";
            mediaMessage.description = "“巡查蝠”智慧巡查APP，有效解决人员偷懒、漏检等问题，帮助企业管理者解决巡检上的困难,提高工作效率和质量，适用于小区楼宇、大型商超、学校、医养场所、工厂、景点等场所。管理人员通过”巡查蝠”系统可跟踪和监督巡查人员的工作状态，并对日常巡检、设备设施运维、异常情况进行统筹管理。";

            Bitmap bmpLogo = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher);
            // Encodes the launcher icon with PatrolUtils.bitmapToBytes to use as the message
            // thumbnail.
            mediaMessage.thumbData = PatrolUtils.bitmapToBytes(bmpLogo, true);

            SendMessageToWX.Req sendMessageReq = new SendMessageToWX.Req();
            // The transaction tag is "webpage" followed by the current milliseconds, which keeps
            // each request's tag distinct.
            sendMessageReq.transaction = "webpage" + System.currentTimeMillis();
            sendMessageReq.message = mediaMessage;
            // The Moments button uses WXSceneTimeline with its own analytics event; every other id
            // falls to the else branch and shares to a single chat through WXSceneSession.
            if (id == R.id.tv_share_time_line) {
                MobclickAgent.onEvent(getContext(), "share_friends_circle");
                sendMessageReq.scene = SendMessageToWX.Req.WXSceneTimeline;
            } else {
                MobclickAgent.onEvent(getContext(), "share_friend");
                sendMessageReq.scene = SendMessageToWX.Req.WXSceneSession;
            }
            iwxapi.sendReq(sendMessageReq);

        });
    }
}
