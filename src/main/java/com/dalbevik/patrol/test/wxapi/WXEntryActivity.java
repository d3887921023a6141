/*
 * Receives callbacks from the WeChat SDK, shows share outcomes as toasts, passes a login
 * authorization code on to the rest of the app, and then closes. onCreate and onNewIntent hand the
 * current intent to IWXAPI.handleIntent, which calls onReq or onResp. Both of those finish the
 * activity. A successful auth response is broadcast with the action that LoginActivity's receiver
 * listens for, carrying the code as the "code" extra.
 */
package com.dalbevik.patrol.test.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.patrol.test.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * @Description: 微信登录功能activity
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty layout is enough, because the activity exists only to receive the SDK callback
        // and close.
        setContentView(new LinearLayout(this));
        String appId = getString(R.string.wx_app_id);
        wxApi = WXAPIFactory.createWXAPI(this, appId, false);
        wxApi.registerApp(appId);
        // If handleIntent throws, the activity closes instead of staying open with nothing to
        // show.
        try {
            wxApi.handleIntent(this.getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest callback, not
        // the one that first launched the activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(final BaseReq baseReq) {
        Logger.logObject(JSON.toJSONString(baseReq));
        baseReq.getType();
        finish();
    }

    @Override
    public void onResp(final BaseResp baseResp) {
        Logger.logObject(JSON.toJSONString(baseResp));
        int result;
        int type = baseResp.getType();
        int errCode = baseResp.errCode;
        // Share results map to string resources, e.g. ERR_USER_CANCEL shows cancel_sharing; the
        // literal -1 shows parameter_error, and any other code falls back to unknown_error.
        if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            switch (errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    result = R.string.share_success;
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = R.string.cancel_sharing;
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = R.string.share_was_rejected;
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    result = R.string.does_not_support_sharing;
                    break;
                case -1:
                    result = R.string.parameter_error;
                    break;
                default:
                    result = R.string.unknown_error;
                    break;
            }
            ToastUtils.showToast(context.getString(result));
        }else if (type == ConstantsAPI.COMMAND_SENDAUTH) {
            // Only a successful auth response is forwarded; a cancelled or denied login closes the
            // activity without any message.
            if(errCode == BaseResp.ErrCode.ERR_OK) {
                SendAuth.Resp authResponse = (SendAuth.Resp) baseResp;
                // 获取授权code
                Intent data = new Intent("com.dalbevik.patrol.test.action.auth_wechat");
                data.putExtra("code", authResponse.code);
                data.setPackage(getPackageName());
                // Sent both through LocalBroadcastManager, where LoginActivity registers
                // authReceiver, and as a global broadcast limited to this package by setPackage.
                LocalBroadcastManager.getInstance(context).sendBroadcast(data);
                sendBroadcast(data);
            }
        }
        // Reached for every response type, so the activity never stays on screen after a callback.
        finish();
    }

}
