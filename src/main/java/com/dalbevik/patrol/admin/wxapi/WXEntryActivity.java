/*
 * Receives callbacks from WeChat: it builds an IWXAPI with the app id, registers it, and passes
 * each launch intent to the SDK, which calls onReq or onResp. Share results become toast messages
 * chosen by error code, and a successful login authorisation sends its code out in a broadcast.
 * Both callbacks finish the activity, so it lives only long enough to handle one callback.
 */
package com.dalbevik.patrol.admin.wxapi;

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

    /**
     * Created in onCreate and reused by onNewIntent, which relies on onCreate having run first.
     */
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty layout leaves nothing visible; the activity exists only to receive the
        // callback.
        LinearLayout layout = new LinearLayout(this);
        setContentView(layout);

        String wx_app_id = getString(R.string.wx_app_id);
        wxApi = WXAPIFactory.createWXAPI(this, wx_app_id, false);
        wxApi.registerApp(wx_app_id);

        // Exceptions from a malformed launch intent are logged, and the activity then finishes.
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
        // setIntent keeps getIntent in step with the newest intent before the SDK dispatches it.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Logger.logObject(JSON.toJSONString(req));
        // No request types are handled; the request is only logged before the activity closes.
        switch (req.getType()) {
        }

        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.logObject(JSON.toJSONString(resp));

        int type = resp.getType();
        int code = resp.errCode;
        // Share result: each known error code picks its own message and any other code falls to
        // the unknown-error message.
        if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            switch (code) {
                case BaseResp.ErrCode.ERR_OK:
                    ToastUtils.showToast(context.getString(R.string.share_success));//"分享成功";
                    break;

                case BaseResp.ErrCode.ERR_COMM:
                    ToastUtils.showToast(context.getString(R.string.parameter_error));//参数错误
                    break;

                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ToastUtils.showToast(context.getString(R.string.cancel_sharing));//取消分享
                    break;

                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    ToastUtils.showToast(context.getString(R.string.does_not_support_sharing));//"不支持分享";
                    break;

                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    ToastUtils.showToast(context.getString(R.string.share_was_rejected));//"分享被拒绝";
                    break;

                default:
                    ToastUtils.showToast(context.getString(R.string.unknown_error));//"未知错误";
                    break;
            }
        } else if (type == ConstantsAPI.COMMAND_SENDAUTH) {
            // Only a successful authorisation is forwarded; any other code just closes the
            // activity.
            if (code == BaseResp.ErrCode.ERR_OK) {
                // Auth responses are SendAuth.Resp, which carries the authorisation code.
                SendAuth.Resp res = (SendAuth.Resp) resp;
                Intent refresh = new Intent("com.dalbevik.patrol.test.action.auth_wechat");
                refresh.setPackage(context.getPackageName());
                refresh.putExtra("code", res.code);
                // Sent both through LocalBroadcastManager and as a system broadcast limited to
                // this package, so a receiver registered either way gets the code.
                LocalBroadcastManager.getInstance(context).sendBroadcast(refresh);
                context.sendBroadcast(refresh);
            }
        }
        // Runs for every response, including types neither branch matches.
        finish();
    }
}
