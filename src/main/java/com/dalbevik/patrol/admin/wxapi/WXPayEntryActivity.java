/*
 * Receives WeChat payment callbacks: the SDK parses the launch intent and calls onReq or onResp,
 * and a payment response is rebroadcast to this app's package with its error code and message
 * before the activity closes.
 */
package com.dalbevik.patrol.admin.wxapi;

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

        LinearLayout layout = new LinearLayout(this);
        setContentView(layout);

        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id));

        // handleIntent returns false when the SDK cannot handle the intent, so the activity closes
        // at once; otherwise the callbacks close it.
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Logger.logObject(JSON.toJSONString(req));
        // No request types are handled.
        switch (req.getType()) {
        }

        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.logObject(JSON.toJSONString(resp));

        int type = resp.getType();
        int code = resp.errCode;
        String info = resp.errStr;
        // Every payment result is broadcast, success or not, and receivers decide by errCode; it
        // goes out only as a system broadcast limited to this package, not through
        // LocalBroadcastManager.
        if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent refresh = new Intent("com.dalbevik.patrol.test.action.pay_wechat");
            refresh.setPackage(getPackageName());
            refresh.putExtra("errCode", code);
            refresh.putExtra("errStr", info);
            sendBroadcast(refresh);
        }
        finish();
    }
}
