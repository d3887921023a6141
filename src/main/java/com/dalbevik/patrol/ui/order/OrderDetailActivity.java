/*
 * Loads one order by the serial number passed in the launching intent and fills a detail screen
 * from it: status, consignee, goods with a computed subtotal, charges, discount, invoice, partner
 * and creation time. onRefresh is the single loading path, used for the first load and for
 * pull-to-refresh, and it stores the result in orderInfo. The close, edit and pay actions then
 * read orderInfo. Closing goes through a confirm dialog and a server call, while editing and
 * paying open child screens whose results reload the order or mark it paid locally. finish hands
 * the current status back to the caller.
 */
package com.dalbevik.patrol.ui.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SpanTextBuilder;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.GoodsInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.OrderInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.text.DecimalFormat;

public class OrderDetailActivity extends SwipeBackActivity
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private RefreshView refreshView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Package-private, like commitLayout and orderInfo, so other classes in this package can reach
     * it.
     */
    TextView statusView;
    private TextView nameView;
    private TextView mobileView;
    private TextView addressView;
    private TextView remarkView;

    private RecyclerView goodsRecyclerView;
    private BaseQuickAdapter<GoodsInfo, BaseViewHolder> goodsAdapter;

    private TextView goodsPriceView;
    private View priceDividerView;
    private View installPriceLayout;
    private TextView installPriceView;
    private View freightPriceLayout;
    private TextView freightPriceView;
    private TextView discountPriceView;
    private TextView payPriceView;

    private TextView invoiceTypeView;

    private View invoiceTitleLayout;
    private TextView invoiceTitleView;
    private View dutyParagraphLayout;
    private TextView dutyParagraphView;
    private View emailLayout;
    private TextView emailView;

    private TextView orderSerialNumberView;
    private View partnerLayout;
    private TextView partnerNameView;
    private TextView timeView;

    View commitLayout;

    /**
     * Two decimals with grouping, e.g. 1234.5 shows as 1,234.50 where the default locale groups
     * with commas; every price on this screen goes through it.
     */
    private DecimalFormat priceFormat = new DecimalFormat("#,##0.00");
    /**
     * Null until the first successful load; the click handlers and onActivityResult read it, and
     * finish reports its status.
     */
    OrderInfo orderInfo;
    /**
     * Serial number from the launching intent; every refresh fetches by it.
     */
    private String orderSerialNumber = "";

    @Override
    public void finish() {
        // The caller gets the latest status under status with RESULT_OK, including a status set
        // locally after payment; if nothing has loaded, no result is set.
        if (orderInfo != null) {
            Intent intent = new Intent();
            intent.putExtra("status", orderInfo.status);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with no data intent are ignored, so neither child screen triggers a reload
        // unless it returns an intent.
        if (data == null) {
            return;
        }
        // 1: payment, 2: order edit
        if (requestCode == 1) {
            if (data.getBooleanExtra("isPaySuccess", false)) {
                // A successful payment marks the order paid locally without refetching and hides
                // the pay bar; any other payment outcome reloads the order from the server.
                orderInfo.status = 2;
                statusView.setText(context.getString(R.string.paid));
                statusView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.order_status_pay_on, 0, 0, 0);
                commitLayout.setVisibility(View.GONE);
            } else {
                onRefresh();
            }
        } else if (requestCode == 2) {
            // After editing, the order is reloaded so the changes show.
            onRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tv_close) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setMessage(context.getString(R.string.confirm_close_order));
            // On confirm it records an analytics event, shows the loading dialog and asks the
            // server to close the order; CloseOrderSubscriber gets this activity and the dialog to
            // handle the reply.
            dialog.setPositiveButton(context.getString(R.string.close), () -> {
                MobclickAgent.onEvent(context, "order_close");
                loadingDialog.show(context.getString(R.string.submitting));
                PatrolApiClient.getInstance().closeOrder(orderInfo.order_serial_number)
                        .compose(bindToLifecycle())
                        .subscribe(new CloseOrderSubscriber(this, loadingDialog));
                return true;
            });
            dialog.show();
        } else if (id == R.id.tv_edit) {
            Intent intent = new Intent(context, OrderUpdateActivity.class);
            intent.putExtra("info", orderInfo);
            startActivityForResult(intent, 2);
        } else if (id == R.id.tv_commit) {
            MobclickAgent.onEvent(context, "order_pay");
            Intent intent = new Intent(context, OrderPayActivity.class);
            // The payment screen gets the serial number and payable total; its outcome comes back
            // under request code 1 as isPaySuccess.
            intent.putExtra("order_serial_number", orderInfo.order_serial_number);
            intent.putExtra("total_price", orderInfo.total);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        orderSerialNumber = getIntent().getStringExtra("order_serial_number");
        // initViews must run before the first load, since it assigns refreshView and registers
        // this activity as its refresh listener.
        initViews();
        refreshView.onRefresh();
    }

    @Override
    public void onRefresh() {
        // The spinner shows until onNext or onError turns it off.
        refreshLayout.setRefreshing(true);
        PatrolApiClient.getInstance().getOrderDetail(orderSerialNumber)
                .subscribe(new BaseSubscriber<HttpResult<OrderInfo>>() {
                    @Override
                    public void onNext(HttpResult<OrderInfo> orderInfoHttpResult) {
                        refreshView.hide();
                        refreshLayout.setRefreshing(false);
                        orderInfo = orderInfoHttpResult.data;
                        // Status 1 is unpaid and shows the pay bar, 2 is paid, and any other value
                        // is shown as closed; paid and closed both hide the pay bar.
                        if (orderInfo.status == 1) {
                            statusView.setText(context.getString(R.string.unpaid));
                            statusView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.order_status_pay_off, 0, 0, 0);
                            commitLayout.setVisibility(View.VISIBLE);
                        } else if (orderInfo.status == 2) {
                            statusView.setText(context.getString(R.string.paid));
                            statusView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.order_status_pay_on, 0, 0, 0);
                            commitLayout.setVisibility(View.GONE);
                        } else {
                            statusView.setText(context.getString(R.string.closed));
                            statusView.setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.order_status_close, 0, 0, 0);
                            commitLayout.setVisibility(View.GONE);
                        }
                        // Only types 1 and 2 show the consignee, phone and address lines; the
                        // recipient, address and remark values go after their labels in a grey
                        // span.
                        if (orderInfo.type == 1 || orderInfo.type == 2) {
                            nameView.setVisibility(View.VISIBLE);
                            mobileView.setVisibility(View.VISIBLE);
                            addressView.setVisibility(View.VISIBLE);
                            nameView.setText(context.getString(R.string.consignee_colon));
                            SpanTextBuilder builder = new SpanTextBuilder(orderInfo.recipient);
                            builder.withColor(ContextCompat.getColor(context, R.color.text_99));
                            nameView.append(builder);
                            mobileView.setText(orderInfo.mobile);
                            addressView.setText(context.getString(R.string.shipping_address));
                            // Address parts are joined with single spaces in province, city,
                            // district, street order.
                            String address = orderInfo.province_name + " "
                                    + orderInfo.city_name + " "
                                    + orderInfo.district_name + " "
                                    + orderInfo.address;
                            builder = new SpanTextBuilder(address);
                            builder.withColor(ContextCompat.getColor(context, R.color.text_99));
                            addressView.append(builder);
                        } else {
                            nameView.setVisibility(View.GONE);
                            mobileView.setVisibility(View.GONE);
                            addressView.setVisibility(View.GONE);
                        }
                        remarkView.setText(context.getString(R.string.order_notes_colon));
                        SpanTextBuilder builder = new SpanTextBuilder(orderInfo.remark);
                        builder.withColor(ContextCompat.getColor(context, R.color.text_99));
                        remarkView.append(builder);
                        goodsAdapter.replaceData(orderInfo.items);
                        // The goods subtotal is summed here rather than read from the order: id
                        // 401 multiplies by both amounts, e.g. price 10, amount 2, amount_2 3
                        // gives 60, and adding an item at 5 × 4 gives 80, shown as ¥80.00.
                        double goodsPrice = 0.0;
                        for (GoodsInfo goods : orderInfo.items) {
                            double amount;
                            if (goods.id == 401) {
                                amount = goods.price * goods.amount * goods.amount_2;
                            } else {
                                amount = goods.price * goods.amount;
                            }
                            goodsPrice += amount;
                        }
                        goodsPriceView.setText("¥" + priceFormat.format(goodsPrice));
                        // The divider above the extra charges shows when installation or freight
                        // exists, and each charge row shows only when its entry is non-null.
                        if (orderInfo.installation == null && orderInfo.logistics == null) {
                            priceDividerView.setVisibility(View.GONE);
                        } else {
                            priceDividerView.setVisibility(View.VISIBLE);
                        }
                        if (orderInfo.installation == null) {
                            installPriceLayout.setVisibility(View.GONE);
                        } else {
                            installPriceLayout.setVisibility(View.VISIBLE);
                            installPriceView.setText("¥" + priceFormat.format(orderInfo.installation.price));
                        }
                        if (orderInfo.logistics == null) {
                            freightPriceLayout.setVisibility(View.GONE);
                        } else {
                            freightPriceLayout.setVisibility(View.VISIBLE);
                            freightPriceView.setText("¥" + priceFormat.format(orderInfo.logistics.price));
                        }
                        // The discount is original_total minus total, e.g. 120 and 100 show
                        // ¥20.00; the payable amount is total itself.
                        discountPriceView.setText("¥" + priceFormat.format(orderInfo.original_total - orderInfo.total));
                        payPriceView.setText("¥" + priceFormat.format(orderInfo.total));

                        // A missing invoice or required 0 means no invoice and hides all invoice
                        // rows; title_type 2 is a company invoice with a tax number row, anything
                        // else is personal, and both show title and email.
                        if (orderInfo.invoice == null || orderInfo.invoice.required == 0) {
                            invoiceTypeView.setText(context.getString(R.string.not_invoicing));
                            invoiceTitleLayout.setVisibility(View.GONE);
                            dutyParagraphLayout.setVisibility(View.GONE);
                            emailLayout.setVisibility(View.GONE);
                        } else {
                            if (orderInfo.invoice.title_type == 2) {
                                invoiceTypeView.setText(context.getString(R.string.company));
                                dutyParagraphLayout.setVisibility(View.VISIBLE);
                                dutyParagraphView.setText(orderInfo.invoice.tax_number);
                            } else {
                                invoiceTypeView.setText(context.getString(R.string.personal));
                                dutyParagraphLayout.setVisibility(View.GONE);
                            }
                            invoiceTitleLayout.setVisibility(View.VISIBLE);
                            invoiceTitleView.setText(orderInfo.invoice.title);
                            emailLayout.setVisibility(View.VISIBLE);
                            emailView.setText(orderInfo.invoice.email);
                        }

                        orderSerialNumberView.setText(orderInfo.order_serial_number);
                        if (orderInfo.partner == null) {
                            partnerLayout.setVisibility(View.GONE);
                        } else {
                            partnerLayout.setVisibility(View.VISIBLE);
                            partnerNameView.setText(orderInfo.partner.name);
                        }
                        timeView.setText(DateUtils2.formatTime2(orderInfo.create_time, "yyyy-MM-dd HH:mm:ss"));
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        // On failure refreshView shows the error message taken from ApiException
                        // and the spinner stops; orderInfo keeps any earlier value.
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(throwable));
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());
        TextView titleView = (TextView) findView(R.id.tv_top_title);
        titleView.setText(context.getString(R.string.order_detail));
        refreshView = (RefreshView) findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        statusView = (TextView) findView(R.id.tv_status);
        nameView = (TextView) findView(R.id.tv_name);
        mobileView = (TextView) findView(R.id.tv_mobile);
        addressView = (TextView) findView(R.id.tv_address);
        remarkView = (TextView) findView(R.id.tv_remark);
        goodsRecyclerView = (RecyclerView) findView(R.id.rv);
        goodsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Nested scrolling is off so the goods list moves with the page instead of scrolling on
        // its own.
        goodsRecyclerView.setNestedScrollingEnabled(false);
        goodsAdapter = new BaseQuickAdapter<GoodsInfo, BaseViewHolder>(R.layout.rv_item_order_detail) {
            @Override
            protected void convert(BaseViewHolder helper, GoodsInfo item) {
                // These locals belong to the row and shadow the activity's nameView field.
                TextView nameView = helper.getView(R.id.tv_name);
                TextView priceView = helper.getView(R.id.tv_price);
                nameView.setText(item.name);
                // Each row shows the bold unit price followed by a smaller grey quantity.
                SpanTextBuilder builder = new SpanTextBuilder("¥" + priceFormat.format(item.price));
                builder.withStyle(Typeface.BOLD);
                priceView.setText(builder);
                // Shows up to five decimals with trailing zeros dropped, so 3.0 prints as 3 and
                // 2.5 as 2.5; ids 401 and 402 show ×amount_2×amount, e.g. ×2.5×3, and others just
                // ×amount.
                DecimalFormat df = new DecimalFormat("#,##0.#####");
                String frequency;
                if (item.id == 401 || item.id == 402) {
                    frequency = "×" + df.format(item.amount_2) + "×" + df.format(item.amount);
                } else {
                    frequency = "×" + df.format(item.amount);
                }
                builder = new SpanTextBuilder(frequency);
                builder.withSize(13);
                builder.withColor(ContextCompat.getColor(context, R.color.text_99));
                priceView.append(builder);
            }
        };
        goodsRecyclerView.setAdapter(goodsAdapter);
        goodsPriceView = (TextView) findView(R.id.tv_goods_price);
        priceDividerView = findView(R.id.iv_divider_price);
        installPriceLayout = findView(R.id.ll_install_price);
        installPriceView = (TextView) findView(R.id.tv_install_price);
        freightPriceLayout = findView(R.id.ll_freight_price);
        freightPriceView = (TextView) findView(R.id.tv_freight_price);
        discountPriceView = (TextView) findView(R.id.tv_discount_price);
        payPriceView = (TextView) findView(R.id.tv_pay_price);
        invoiceTypeView = (TextView) findView(R.id.tv_invoice_type);
        invoiceTitleLayout = findView(R.id.ll_invoice_title);
        invoiceTitleView = (TextView) findView(R.id.tv_invoice_title);
        dutyParagraphLayout = findView(R.id.ll_duty_paragraph);
        dutyParagraphView = (TextView) findView(R.id.tv_duty_paragraph);
        emailLayout = findView(R.id.ll_email);
        emailView = (TextView) findView(R.id.tv_email);
        orderSerialNumberView = (TextView) findView(R.id.tv_order_serial_number);
        partnerLayout = findView(R.id.ll_partner);
        partnerNameView = (TextView) findView(R.id.tv_partner);
        timeView = (TextView) findView(R.id.tv_time);
        commitLayout = findView(R.id.ll_commit);
        findView(R.id.tv_close).setOnClickListener(this);
        findView(R.id.tv_edit).setOnClickListener(this);
        findView(R.id.tv_commit).setOnClickListener(this);
    }
}
