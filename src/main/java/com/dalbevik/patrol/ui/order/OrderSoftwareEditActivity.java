/*
 * Lets the user renew the organisation's software service for 1–5 years and previews the new
 * expiry date and price. onCreate reads the OrgServiceInfo from the "info" extra, defaults the
 * renewal to one year covering site_limit sites, and fills the labels and the function list.
 * Tapping the year field opens a popup whose options are trimmed by how far away the current
 * expiry is; picking one updates day_count through setDayCountByYear and then refreshes the new
 * expiry and the total. Commit only offers a dialog to phone a manager.
 */
package com.dalbevik.patrol.ui.order;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.PopupWindowCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.BasePopupWindow;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.GoodsInfo;
import com.dalbevik.patrol.model.entity.OrgServiceInfo;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * 软件续费
 */
public class OrderSoftwareEditActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Grouped to two decimals, so 2500 shows as "2,500.00".
     */
    private DecimalFormat priceFormat = new DecimalFormat("#,##0.00");
    private TextView sitePriceView;
    private TextView yearCountView;
    private TextView siteLimitView;
    private TextView dateOldView;
    private TextView dateNewView;
    private TextView totalPriceView;
    private RecyclerView functionRecyclerView;
    private BaseQuickAdapter<GoodsInfo, BaseViewHolder> functionAdapter;
    /**
     * Shared between onCreate, the year popup and the price labels; day_count and site_count on it
     * are what every total is computed from.
     */
    private OrgServiceInfo orgServiceInfo;

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());
        ((TextView) findCachedView(R.id.tv_top_title)).setText(activity.getString(R.string.renewal_fee));
        sitePriceView = (TextView) findCachedView(R.id.tv_site_price);
        yearCountView = (TextView) findCachedView(R.id.tv_year_count);
        yearCountView.setOnClickListener(this);
        siteLimitView = (TextView) findCachedView(R.id.tv_site_limit);
        dateOldView = (TextView) findCachedView(R.id.tv_date_old);
        dateNewView = (TextView) findCachedView(R.id.tv_date_new);
        totalPriceView = (TextView) findCachedView(R.id.tv_total_price);
        functionRecyclerView = (RecyclerView) findCachedView(R.id.rv_function);
        functionRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        functionRecyclerView.setNestedScrollingEnabled(false);
        functionRecyclerView.addItemDecoration(new RVDivider(activity, R.color.divider, 1f));
        // Each row shows a GoodsInfo name and its raw price followed by the per-day unit string;
        // the price is not passed through priceFormat.
        functionAdapter = new BaseQuickAdapter<GoodsInfo, BaseViewHolder>(R.layout.rv_item_function_edit) {
            @Override
            protected void convert(BaseViewHolder helper, GoodsInfo item) {
                TextView nameView = helper.getView(R.id.tv_name);
                TextView priceView = helper.getView(R.id.tv_price);
                nameView.setText(item.name);
                priceView.setText(item.price + OrderSoftwareEditActivity.this.activity.getString(R.string.Yuan_day));
            }
        };
        functionRecyclerView.setAdapter(functionAdapter);
        findCachedView(R.id.tv_commit).setOnClickListener(this);
    }

    /**
     * A null result is ignored whatever the request code; only request code 1 with data is
     * forwarded to the caller with RESULT_OK before finishing.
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
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        // Clicks that RepeatCallFilter reports as repeats are already dropped above, so a double
        // tap cannot open two popups.
        if (v == yearCountView) {//选择服务续费时间
            BasePopupWindow popupWindow = new BasePopupWindow(activity, R.layout.popup_order_year_pick);
            // Truncated to today's local midnight and converted to seconds, matching
            // service_expire, which is multiplied by 1000 elsewhere to get milliseconds.
            Calendar ceil = Calendar.getInstance();
            ceil.set(Calendar.HOUR_OF_DAY, 0);
            ceil.set(Calendar.MINUTE, 0);
            ceil.set(Calendar.SECOND, 0);
            long now = ceil.getTimeInMillis() / 1000;
            // When the service has already expired, nothing is hidden and all five options stay
            // available.
            if (orgServiceInfo.service_expire > now) {//没有过期
                long expire = orgServiceInfo.service_expire - now;
                // Whole 365-day years left, rounded up: 400 days is 34,560,000 s, ÷ 31,536,000
                // gives 1, and the remainder makes it 2.
                long maxYearCount = expire / (365 * 24 * 60 * 60);//向下取整
                if (expire % (365 * 24 * 60 * 60) != 0) {//有余数
                    maxYearCount += 1;//向上取整加1年
                }
                // Four or more full years plus any remainder (ceiling 5 or more) blocks renewal
                // with a toast showing that count.
                if (maxYearCount >= 5) {//显示不下，过期时间太长
                    ToastUtils.showToast(String.format(activity.getString(R.string.toast_cannot_renewal_fee), maxYearCount));
                    return;
                }
                // Hides from the top down: a ceiling of 1 hides only tv_5, 2 hides tv_4–tv_5, 3
                // hides tv_3–tv_5, and 4 leaves only tv_1.
                if (maxYearCount == 1) {
                    popupWindow.findCachedView(R.id.tv_5).setVisibility(View.GONE);
                } else if (maxYearCount == 2) {
                    popupWindow.findCachedView(R.id.tv_5).setVisibility(View.GONE);
                    popupWindow.findCachedView(R.id.tv_4).setVisibility(View.GONE);
                } else if (maxYearCount == 3) {
                    popupWindow.findCachedView(R.id.tv_5).setVisibility(View.GONE);
                    popupWindow.findCachedView(R.id.tv_4).setVisibility(View.GONE);
                    popupWindow.findCachedView(R.id.tv_3).setVisibility(View.GONE);
                } else if (maxYearCount == 4) {
                    popupWindow.findCachedView(R.id.tv_5).setVisibility(View.GONE);
                    popupWindow.findCachedView(R.id.tv_4).setVisibility(View.GONE);
                    popupWindow.findCachedView(R.id.tv_3).setVisibility(View.GONE);
                    popupWindow.findCachedView(R.id.tv_2).setVisibility(View.GONE);
                }
            }
            // Clicks on these ids go to the interceptor below; hidden ones cannot be tapped.
            popupWindow.setClickableIds(R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5);
            popupWindow.setInterceptor(clickedId -> {
                // Starts at 1, so tv_1 or any other clicked id falls through to a one-year
                // renewal.
                int yearCount = 1;
                if (clickedId == R.id.tv_2) {
                    yearCount = 2;
                } else if (clickedId == R.id.tv_3) {
                    yearCount = 3;
                } else if (clickedId == R.id.tv_4) {
                    yearCount = 4;
                } else if (clickedId == R.id.tv_5) {
                    yearCount = 5;
                }
                yearCountView.setText(yearCount + activity.getString(R.string.year));
                // Must run before the date and total refresh, which both read the updated
                // day_count.
                orgServiceInfo.setDayCountByYear(yearCount);
                //刷新服务到期时间 （以前的日期加上选择的天数）
                Calendar calendar = Calendar.getInstance();
                // The new expiry is the old expiry plus day_count calendar days, counted from
                // service_expire rather than from today.
                calendar.setTimeInMillis(orgServiceInfo.service_expire * 1000);
                calendar.add(Calendar.DAY_OF_MONTH, orgServiceInfo.day_count);
                dateNewView.setText(DateUtils2.formatTime(calendar.getTimeInMillis(), "yyyy-MM-dd"));
                //刷新总金额
                totalPriceView.setText("¥" + priceFormat.format(orgServiceInfo.site_price * orgServiceInfo.day_count * orgServiceInfo.site_count));
                return true;
            });
            // A y offset of minus the anchor's height places the popup over the year field instead
            // of below it.
            PopupWindowCompat.showAsDropDown(popupWindow, v, 0, -v.getHeight(), Gravity.TOP);
        } else if (id == R.id.tv_commit) {//购买
            // There is no zero-count check here, because onCreate sets site_count to site_limit.
            MobclickAgent.onEvent(activity, "order_buy_new");
            //联系经理购买
            CustomDialog customDialog = new CustomDialog(activity);
            customDialog.setContent(activity.getString(R.string.contact_manager_to_purchase));
            // Dials a fixed number only if an app resolves ACTION_DIAL; exceptions are printed and
            // swallowed, and the handler returns true regardless.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_software_edit);//设置布局
        initViews();//初始化界面
        //获取订单数据
        OrgServiceInfo info = (OrgServiceInfo) getIntent().getSerializableExtra("info");
        orgServiceInfo = info;
        // Defaults to one year so the first expiry and total shown match a one-year renewal before
        // the popup is used.
        orgServiceInfo.setDayCountByYear(1);
        // The renewal is priced for every site the organisation is allowed, not a count the user
        // enters.
        orgServiceInfo.site_count = orgServiceInfo.site_limit;
        orgServiceInfo.freight_count = 0;

        sitePriceView.setText(activity.getString(R.string.point_colon) + priceFormat.format(orgServiceInfo.site_price) + activity.getString(R.string.Yuan_ge_day));// 点位单价
        siteLimitView.setText(orgServiceInfo.site_limit + "");// 点位权限
        dateOldView.setText(DateUtils2.formatTime2(orgServiceInfo.service_expire, "yyyy-MM-dd"));// 原服务到期时间
        //刷新服务到期时间
        Calendar calendar = Calendar.getInstance();
        // Same date arithmetic as the popup interceptor; formatTime2 is given the raw seconds
        // value, while formatTime is given milliseconds.
        calendar.setTimeInMillis(orgServiceInfo.service_expire * 1000);
        calendar.add(Calendar.DAY_OF_MONTH, orgServiceInfo.day_count);
        dateNewView.setText(DateUtils2.formatTime(calendar.getTimeInMillis(), "yyyy-MM-dd"));
        //功能列表
        functionAdapter.replaceData(orgServiceInfo.functions_list);
        if (orgServiceInfo.functions_list.isEmpty()) {
            functionRecyclerView.setVisibility(View.GONE);
        } else {
            functionRecyclerView.setVisibility(View.VISIBLE);
        }
        //总金额
        totalPriceView.setText("¥" + priceFormat.format(orgServiceInfo.site_price * orgServiceInfo.day_count * orgServiceInfo.site_count));
    }
}
