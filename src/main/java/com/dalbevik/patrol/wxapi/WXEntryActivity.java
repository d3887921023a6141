/*
 * Activity that WeChat's open SDK launches to deliver requests and responses for this app. On
 * creation it shows an empty layout, creates the SDK API object with the app id from resources,
 * registers the app, and passes the launch intent to the SDK with itself as the event handler. The
 * SDK then calls onReq or onResp, and both of them finish the activity, so each launch serves one
 * callback. A successful login response is rebroadcast with its auth code, and share results are
 * turned into toasts.
 */
package com.dalbevik.patrol.wxapi;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.test.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty layout gives the activity a view while it only relays SDK callbacks.
        setContentView(new LinearLayout(this));

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        String appId = getString(R.string.wx_app_id);
        // The third argument false is the SDK's signature-check flag.
        api = WXAPIFactory.createWXAPI(this, appId, false);

        // 将该app注册到微信
        api.registerApp(appId);

        try {
            // handleIntent returns false when the intent holds nothing the SDK can dispatch; since
            // no callback will follow, the activity closes itself here.
            if (!api.handleIntent(getIntent(), this)) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest launch, since this activity may be
        // reused instead of recreated.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Logger.logObject(JSON.toJSONString(req));
        // Every request type, the two named ones included, just closes the activity; nothing is
        // answered back.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                finish();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.logObject(JSON.toJSONString(resp));
        // result holds the string resource id of the share message; it stays 0 for login responses
        // and for ERR_COMM.
        int result = 0;

        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                // Only errCode 0 forwards the login; a failed or cancelled login falls through to
                // finish with no broadcast.
                if (resp.errCode == 0) {
                    SendAuth.Resp sResp = (SendAuth.Resp) resp;
                    // The auth code goes out both through LocalBroadcastManager and as a normal
                    // broadcast limited to this package, so receivers registered either way get
                    // it.
                    Intent authIntent = new Intent("com.dalbevik.patrol.test.action.auth_wechat");
                    authIntent.setPackage(getPackageName());
                    authIntent.putExtra("code", sResp.code);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(authIntent);
                    context.sendBroadcast(authIntent);
                }
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: {
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        result = R.string.share_success;
                        ToastUtils.showToast(context.getString(result));
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        result = R.string.cancel_sharing;
                        ToastUtils.showToast(context.getString(result));
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        result = R.string.share_was_rejected;
                        ToastUtils.showToast(context.getString(result));
                        break;
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                        result = R.string.does_not_support_sharing;
                        ToastUtils.showToast(context.getString(result));
                        break;
                    case BaseResp.ErrCode.ERR_COMM:
                        ToastUtils.showToast(context.getString(R.string.parameter_error));
                        break;
                    default:
                        result = R.string.unknown_error;
                        ToastUtils.showToast(context.getString(result));
                        break;
                }

                break;
            }
            default:
                break;
        }

        // Runs after every response type, including those not handled above.
        finish();
    }
}
