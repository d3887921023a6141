/*
 * Activity that receives WeChat pay results from the open SDK and forwards them as a broadcast
 * within this package. It creates the API object, hands the launch intent and any later intent to
 * the SDK with itself as handler, and finishes whenever the SDK has nothing to dispatch. Requests
 * are not answered and only close the activity.
 */
package com.dalbevik.patrol.wxapi;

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

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new LinearLayout(this));

        // The two-argument factory is used and the app is not registered here.
        api = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id));
        if(!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if(!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Logger.logObject(JSON.toJSONString(req));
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
        int type = resp.getType();
        // errCode and errStr are passed on unchanged; receivers of the pay action decide what they
        // mean.
        int code = resp.errCode;
        String codeStr = resp.errStr;

        switch (type) {
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                Intent intent = new Intent("com.dalbevik.patrol.test.action.pay_wechat");
                intent.setPackage(getPackageName());
                intent.putExtra("errCode", code);
                intent.putExtra("errStr", codeStr);
                // A normal broadcast restricted by setPackage, so only this app's receivers
                // registered for the pay action get it.
                sendBroadcast(intent);
                break;
        }

        // Other response types send nothing, but the activity still closes.
        finish();
    }


}
