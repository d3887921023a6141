/*
 * Receives callbacks from the WeChat SDK after the app has sent a share or login request. onCreate
 * builds an IWXAPI for the configured app id and passes it the launching intent, and onNewIntent
 * does the same for later intents; the SDK then calls onReq or onResp. Share results become
 * toasts, and a successful auth response is rebroadcast inside this package with its code as an
 * extra. Both callbacks end with finish, so the activity stays open with an empty layout only for
 * one callback.
 */
package com.dalbevik.patrol.debug.wxapi;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Bundle;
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

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty LinearLayout is set as the content so the screen has a view while the activity
        // only relays a result.
        LinearLayout linearLayout = new LinearLayout(this);
        setContentView(linearLayout);

        String wxAppId = getString(R.string.wx_app_id);
        // wxApi is kept in a field because onNewIntent reuses it without a null check, relying on
        // onCreate having run first as the activity lifecycle ensures.
        wxApi = WXAPIFactory.createWXAPI(this, wxAppId, false);
        wxApi.registerApp(wxAppId);
        // Any exception raised while the SDK reads the intent is printed, and the activity finishes.
        try {
            wxApi.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent so later getIntent calls return this one rather
        // than the launching intent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // The request is serialized to JSON with fastjson and logged before the activity closes.
        Logger.logObject((Object) JSON.toJSONString(baseReq));
        int type = baseReq.getType();

        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logger.logObject((Object) JSON.toJSONString(baseResp));
        int type = baseResp.getType();
        int errCode = baseResp.errCode;
        // Send-message results are mapped to toast strings by errCode; ERR_COMM shows two toasts
        // in a row, the parameter error text and then the cancel text.
        if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            switch (errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    ToastUtils.showToast(context.getString(R.string.share_success));
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ToastUtils.showToast(context.getString(R.string.cancel_sharing));
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    ToastUtils.showToast(context.getString(R.string.share_was_rejected));
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    ToastUtils.showToast(context.getString(R.string.does_not_support_sharing));
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    ToastUtils.showToast(context.getString(R.string.parameter_error));
                    ToastUtils.showToast(context.getString(R.string.cancel_sharing));
                    break;
                default:
                    ToastUtils.showToast(context.getString(R.string.unknown_error));
                    break;
            }
        } else if (type == ConstantsAPI.COMMAND_SENDAUTH) {
            if (errCode == BaseResp.ErrCode.ERR_OK) {
                SendAuth.Resp sendAuthResp = (SendAuth.Resp) baseResp;
                Intent intent = new Intent("com.dalbevik.patrol.test.action.auth_wechat");
                // setPackage limits delivery to receivers in this app's own package, and the
                // "code" extra carries the auth response's code.
                intent.setPackage(getPackageName());
                intent.putExtra("code", sendAuthResp.code);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                context.sendBroadcast(intent);
            }
        }
        // finish runs for every response type, including types neither branch handles.
        finish();
    }
}
