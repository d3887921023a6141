/*
 * Receives WeChat payment callbacks, republishes the result as a broadcast limited to this
 * package, and then closes. Unlike the login entry activity, it does not call registerApp. It
 * finishes whenever handleIntent returns false, both at creation and for a new intent.
 */
package com.dalbevik.patrol.test.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.patrol.test.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new LinearLayout(this));
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id));
        // A false return means the intent was not a WeChat callback, so nothing else would close
        // the activity.
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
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
        int type = baseResp.getType();
        int errCode = baseResp.errCode;
        String errStr = baseResp.errStr;
        // Only payment responses are broadcast, and errCode and errStr are passed through
        // unchanged; the action is sent for failures too, so receivers must check errCode
        // themselves.
        if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent paySuccess = new Intent("com.dalbevik.patrol.test.action.pay_wechat");
            paySuccess.setPackage(getPackageName());
            paySuccess.putExtra("errCode", errCode);
            paySuccess.putExtra("errStr", errStr);
            // This is a global broadcast restricted by setPackage, not a LocalBroadcastManager
            // one, so receivers must be registered with the context.
            sendBroadcast(paySuccess);
        }
        finish();
    }

}
