/*
 * Lets the user enter how many patrol sites (点位) to buy and shows the price of that purchase up to
 * the current service expiry. onCreate builds the views, then takes the OrgServiceInfo passed as
 * the "info" extra and keeps it in orgServiceInfo, a shared working copy that both the text
 * watcher and the click handler read and write. Each edit of the count field recomputes site_count
 * and the total from the unit price and the remaining day count. Committing needs a non-zero
 * count, then only offers a dialog to phone a manager; no order is placed here.
 */
package com.dalbevik.patrol.ui.order;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.HexUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.OrgServiceInfo;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

/**
 * 购买点位
 */
public class OrderSiteEditActivity extends SwipeBackActivity implements View.OnClickListener, TextWatcher {
    /**
     * Grouped to two decimals, so 1234.5 shows as "1,234.50" and 0 as "0.00".
     */
    private DecimalFormat priceFormat = new DecimalFormat("#,##0.00");
    private EditText siteCountInput;
    private TextView sitePriceView;
    private TextView siteLimitView;
    private TextView dateView;
    private TextView totalPriceView;
    private OrgServiceInfo orgServiceInfo;

    /**
     * 监听返回键
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only wires views and listeners; it runs before onCreate assigns orgServiceInfo, so the
     * listeners set here rely on that field only when the user acts later.
     */
    private void initViews() {
        //返回
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());
        ((TextView) findCachedView(R.id.tv_top_title)).setText(activity.getString(R.string.buy_point));
        //关闭
        findCachedView(R.id.iv_close).setOnClickListener(v -> ((View) v.getParent()).setVisibility(View.GONE));
        //申请点位数量
        siteCountInput = (EditText) findCachedView(R.id.et_site_count);
        // Every keystroke in the count field goes to onTextChanged, which keeps
        // orgServiceInfo.site_count and the total label in step with the text.
        siteCountInput.addTextChangedListener(this);
        //点位单价
        sitePriceView = (TextView) findCachedView(R.id.tv_site_price);
        sitePriceView.setOnClickListener(this);
        //点位权限
        siteLimitView = (TextView) findCachedView(R.id.tv_site_limit);
        //有效期
        dateView = (TextView) findCachedView(R.id.tv_date);
        //总金额
        totalPriceView = (TextView) findCachedView(R.id.tv_total_price);
        //提交
        findCachedView(R.id.tv_commit).setOnClickListener(this);
    }

    /**
     * A null result is ignored whatever the request code; only request code 1 with data is passed
     * back to the caller with RESULT_OK, and this screen then closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (requestCode == 1) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that RepeatCallFilter reports as repeats on the same view are dropped, so a fast
        // double tap cannot open two dialogs.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();//购买
        if (id == R.id.tv_commit) {
            // site_count is zero when the field has been emptied, because onTextChanged resets it
            // first; before any typing it still holds the value from the intent.
            if (orgServiceInfo.site_count == 0) {
                ToastUtils.showToast(activity.getString(R.string.input_add_point_count));
                return;
            }
            MobclickAgent.onEvent(activity, "order_buy_new");
            //联系经理购买
            CustomDialog customDialog = new CustomDialog(activity);
            customDialog.setContent(activity.getString(R.string.contact_manager_to_purchase));
            // Opens the dialer with a fixed number only if some app can handle ACTION_DIAL; any
            // exception is printed and swallowed, and the handler returns true either way.
            customDialog.setRightButton(activity.getString(R.string.contact_now), () -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
            customDialog.show();
        }
    }

    /**
     * 申请点位数量
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reset first so an empty field leaves site_count at 0 and the total at 0.00 rather than
        // keeping the previous count.
        orgServiceInfo.site_count = 0;
        int length = siteCountInput.length();
        double total = 0;
        if (length > 0) {
            String pricesString = siteCountInput.getText().toString().trim();
            orgServiceInfo.site_count = HexUtils.parseCount(pricesString);
            // Total is unit price × remaining days × count, e.g. 0.5 × 100 days × 20 sites = 1000,
            // shown as "¥1,000.00".
            total += orgServiceInfo.site_price * orgServiceInfo.day_count * orgServiceInfo.site_count;
        }
        totalPriceView.setText("¥" + priceFormat.format(total));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_site_edit);//设置布局
        initViews();//初始化界面
        //获取订单数据
        OrgServiceInfo info = (OrgServiceInfo) getIntent().getSerializableExtra("info");
        orgServiceInfo = info;
        // day_count is derived from service_expire by getDayCountBySecond and is the day factor of
        // every total on this screen; freight_count is zeroed for this order.
        orgServiceInfo.day_count = orgServiceInfo.getDayCountBySecond(info.service_expire);
        orgServiceInfo.freight_count = 0;

        sitePriceView.setText(priceFormat.format(orgServiceInfo.site_price) + activity.getString(R.string.Yuan_ge_day));// 点位单价
        siteLimitView.setText(orgServiceInfo.site_limit + "");// 点位权限
        dateView.setText(DateUtils2.formatTime2(orgServiceInfo.service_expire, "yyyy-MM-dd"));// 服务到期时间
        // The first total uses the site_count carried in the intent, until the user edits the
        // field.
        totalPriceView.setText("¥" + priceFormat.format(orgServiceInfo.site_price * orgServiceInfo.day_count * orgServiceInfo.site_count));// 总金额
    }
}
