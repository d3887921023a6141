/*
 * Receives payment results from the WeChat SDK. It creates an IWXAPI for the configured app id and
 * passes each incoming intent to handleIntent, closing itself when that call returns false. A pay
 * response is relayed as a broadcast limited to this package, carrying errCode and errStr, so
 * whichever receiver listens for that action interprets the outcome. Every callback ends with
 * finish.
 */
package com.dalbevik.patrol.debug.wxapi;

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
        LinearLayout linearLayout = new LinearLayout(this);
        setContentView(linearLayout);

        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id));
        // When handleIntent returns false no callback will arrive, so the activity finishes at
        // once instead of staying open empty.
        boolean isIntentSucceed = wxApi.handleIntent(getIntent(), this);
        if (!isIntentSucceed) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent consistent with the intent being handled.
        setIntent(intent);
        boolean isIntentSucceed = wxApi.handleIntent(intent, this);
        if (!isIntentSucceed) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Logger.logObject((Object) JSON.toJSONString(baseReq));
        int type = baseReq.getType();

        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logger.logObject((Object) JSON.toJSONString(baseResp));
        int type = baseResp.getType();
        int errCode = baseResp.errCode;
        String errStr = baseResp.errStr;
        // Only pay responses are broadcast; other types are logged and the activity simply closes.
        if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent("com.dalbevik.patrol.test.action.pay_wechat");
            // setPackage keeps the broadcast inside this app's package.
            intent.setPackage(getPackageName());
            intent.putExtra("errCode", errCode);
            intent.putExtra("errStr", errStr);
            sendBroadcast(intent);
        }
        finish();
    }
}
