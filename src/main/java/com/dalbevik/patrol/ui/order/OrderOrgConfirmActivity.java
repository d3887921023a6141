/*
 * Shows an order confirmation screen for a service package passed in by the launching intent,
 * renders itemized prices and a running total, collects recipient and invoice details, and submits
 * the order. onCreate reads the order type and the OrgServiceInfo, wires views through initViews,
 * then hides or fills price rows by type and by each goods entry's inventory and count. The
 * install checkbox and the address picker both change orgServiceInfo.install_count, which
 * calculateTotalPrice reads, so the shown total and the installation flag sent stay in step.
 * Commit validates input, builds a JSON request and routes it to one of four API calls by order
 * type; success opens the payment screen, whose result is passed back to this activity's caller.
 */
package com.dalbevik.patrol.ui.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SpanTextBuilder;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.AreaInfo;
import com.dalbevik.patrol.model.entity.GoodsInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.OrderInfo;
import com.dalbevik.patrol.model.entity.OrgServiceInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.widget.AddressPickDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

import org.json.JSONArray;

import photo.picker.http.ErrorToastSubscriber;

public class OrderOrgConfirmActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Renders amounts with thousands separators and two decimals, e.g. 1234.5 becomes "1,234.50";
     * shared by every price row, the function list and the total.
     */
    private DecimalFormat priceFormat = new DecimalFormat("#,##0.00");
    /**
     * Area numbers from the address picker; all three stay 0 until a province is picked, and
     * submit treats three zeros as no area chosen. They are sent as they are even when the
     * recipient section is hidden.
     */
    public long provinceNumber;
    public long cityNumber;
    public long districtNumber;
    private AddressPickDialog addressPickDialog;
    /**
     * Selects the layout and the submit endpoint; 1 is used unless the intent carries a "type"
     * extra. Types 1 and 2 show the recipient section, types 1, 3 and 4 show the site price row,
     * and types 1 and 3 list and charge the function items.
     */
    private int orderType = 1;
    /**
     * Read from the "info" extra in onCreate and used by nearly every method; its install_count is
     * changed in place by the install checkbox and the address picker.
     */
    private OrgServiceInfo orgServiceInfo;
    private TextView sitePriceView;
    private TextView sitePriceTipsView;
    private TextView tagPriceView;
    private TextView bluetoothPriceView;
    private TextView nfcReaderPriceView;
    private TextView freightPriceView;
    private View sitePriceLayout;
    private View tagPriceLayout;
    private View bluetoothPriceLayout;
    private View nfcReaderPriceLayout;
    private View freightPriceLayout;
    private RecyclerView functionRecyclerView;
    /**
     * Renders functions_list items, each priced per day and multiplied by day_count.
     */
    private BaseQuickAdapter<GoodsInfo, BaseViewHolder> functionAdapter;
    private View recipientLayout;
    private EditText nameEdit;
    private EditText mobileEdit;
    private EditText addressEdit;
    private EditText remarkEdit;
    private EditText emailEdit;
    private EditText invoiceTitleEdit;
    private EditText dutyParagraphEdit;
    private RadioButton noInvoiceRadio;
    private RadioButton personalInvoiceRadio;
    private RadioButton companyInvoiceRadio;
    private CheckBox installCheckBox;
    private TextView addressView;
    private View emailLayout;
    private View invoiceTitleLayout;
    private View dutyParagraphLayout;
    private TextView totalPriceView;

    /**
     * Only the payment screen's result (request code 1) is handled: when it returns any data, that
     * data is passed on with RESULT_OK and this screen closes, whatever resultCode the payment
     * screen set. With null data nothing happens and this screen stays open.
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

    /**
     * Asks for confirmation because the order is not yet submitted; the screen closes only when
     * the dialog's confirm action runs. The top-bar back icon is routed here too.
     */
    @Override
    public void onBackPressed() {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(context.getString(R.string.order_not_submitted));
        dialog.setContent(context.getString(R.string.tips_order_not_submitted));
        dialog.setOnConfirmListener(() -> {
            finish();
            return true;
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Returns without acting when RepeatCallFilter reports a repeated call for this view,
        // which keeps a fast double tap on commit from reaching the submit code twice.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_address:
                addressPickDialog.show();
                break;

            // Validation and request building are interleaved: each failed check shows a toast and
            // returns before the loading dialog or any network call, so nothing is sent until
            // every visible required field is filled.
            case R.id.tv_commit:
                // 提交
                SafeJsonObject parameter = SafeJsonObject.create();
                parameter.put("invitation_code", orgServiceInfo.invitation_code);

                String name = nameEdit.getText().toString().trim();
                String mobile = mobileEdit.getText().toString().trim();
                String address = addressEdit.getText().toString().trim();
                // Recipient checks apply only to types 1 and 2, where the section is visible; for
                // other types the same fields are still sent, normally empty, with area numbers of
                // 0.
                if (recipientLayout.getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(name)) {
                        ToastUtils.showToast(context.getString(R.string.toast_consignee_name));
                        return;
                    }

                    if (TextUtils.isEmpty(mobile)) {
                        ToastUtils.showToast(context.getString(R.string.toast_consignee_phone));
                        return;
                    }

                    // Rejects only when all three are zero; the picker sets every level to at
                    // least the province number, so any province choice passes.
                    if (provinceNumber == 0 && cityNumber == 0 && districtNumber == 0) {
                        ToastUtils.showToast(context.getString(R.string.toast_choose_area));
                        return;
                    }

                    if (TextUtils.isEmpty(address)) {
                        ToastUtils.showToast(context.getString(R.string.toast_consignee_detail_address));
                        return;
                    }
                }

                // "mobile" and "phone" both carry the same trimmed input.
                parameter.put("recipient", name);
                parameter.put("mobile", mobile);
                parameter.put("phone", mobile);
                parameter.put("province_number", provinceNumber);
                parameter.put("city_number", cityNumber);
                parameter.put("district_number", districtNumber);
                parameter.put("address", address);
                parameter.put("remark", remarkEdit.getText().toString().trim());

                // 发票
                SafeJsonObject invoiceParameter = new SafeJsonObject();
                parameter.put("invoice", invoiceParameter);
                // No invoice sends only required "0". Otherwise type is fixed at "2" and email and
                // title are mandatory; a personal title gives title_type "1" with an empty tax
                // number, a company title gives "2" and requires the tax id field. Address, phone,
                // bank and account are sent empty.
                if (noInvoiceRadio.isChecked()) {
                    invoiceParameter.put("required", "0");
                } else {
                    invoiceParameter.put("required", "1");
                    invoiceParameter.put("type", "2");
                    String email = emailEdit.getText().toString().trim();
                    String title = invoiceTitleEdit.getText().toString().trim();
                    String dutyParagraph = dutyParagraphEdit.getText().toString().trim();

                    if (TextUtils.isEmpty(email)) {
                        ToastUtils.showToast(context.getString(R.string.toast_receiving_mail));
                        return;
                    }
                    invoiceParameter.put("email", email);

                    if (TextUtils.isEmpty(title)) {
                        ToastUtils.showToast(context.getString(R.string.toast_invoice));
                        return;
                    }
                    invoiceParameter.put("title", title);

                    if (personalInvoiceRadio.isChecked()) {
                        invoiceParameter.put("title_type", "1");
                        invoiceParameter.put("tax_number", "");
                    } else {
                        invoiceParameter.put("title_type", "2");

                        if (TextUtils.isEmpty(dutyParagraph)) {
                            ToastUtils.showToast(context.getString(R.string.toast_tax_id));
                            return;
                        }
                        invoiceParameter.put("tax_number", dutyParagraph);
                    }
                    invoiceParameter.put("address", "");
                    invoiceParameter.put("phone", "");
                    invoiceParameter.put("bank", "");
                    invoiceParameter.put("account", "");
                }

                // Express type is "1" for every order.
                SafeJsonObject expressParameter = new SafeJsonObject();
                parameter.put("express", expressParameter);
                expressParameter.put("type", "1");

                SafeJsonObject installationParameter = new SafeJsonObject();
                parameter.put("installation", installationParameter);
                // The installation flag mirrors install_count, which the checkbox leaves at 1 only
                // when the chosen area contains the required city.
                if (orgServiceInfo.install_count > 0) {
                    installationParameter.put("required", "1");
                } else {
                    installationParameter.put("required", "0");
                }

                // Each goods entry has goods_id, amount and amount_2. Sites send amount =
                // site_count and amount_2 = day_count, e.g. 10 sites for 365 days; tags, bluetooth
                // devices and NFC readers send their count with amount_2 = 1. An entry is added
                // only when its count is above zero; inventory is not checked for these four.
                JSONArray goodsListParameter = new JSONArray();
                parameter.put("goods_list", goodsListParameter);
                if (orgServiceInfo.site_count > 0) {
                    SafeJsonObject goodsParameter = new SafeJsonObject();
                    goodsListParameter.put(goodsParameter);
                    goodsParameter.put("goods_id", orgServiceInfo.site_goods_id);
                    goodsParameter.put("amount", orgServiceInfo.site_count);
                    goodsParameter.put("amount_2", orgServiceInfo.day_count);
                }

                if (orgServiceInfo.tag_count > 0) {
                    SafeJsonObject goodsParameter = new SafeJsonObject();
                    goodsListParameter.put(goodsParameter);
                    goodsParameter.put("goods_id", orgServiceInfo.tag_goods_id);
                    goodsParameter.put("amount", orgServiceInfo.tag_count);
                    goodsParameter.put("amount_2", 1);
                }

                if (orgServiceInfo.bluetooth_count > 0) {
                    SafeJsonObject goodsParameter = new SafeJsonObject();
                    goodsListParameter.put(goodsParameter);
                    goodsParameter.put("goods_id", orgServiceInfo.bluetooth_goods_id);
                    goodsParameter.put("amount", orgServiceInfo.bluetooth_count);
                    goodsParameter.put("amount_2", 1);
                }

                if (orgServiceInfo.nfc_reader_count > 0) {
                    SafeJsonObject goodsParameter = new SafeJsonObject();
                    goodsListParameter.put(goodsParameter);
                    goodsParameter.put("goods_id", orgServiceInfo.nfc_reader_goods_id);
                    goodsParameter.put("amount", orgServiceInfo.nfc_reader_count);
                    goodsParameter.put("amount_2", 1);
                }

                // Functions are billed per day: amount carries day_count and amount_2 is 1. Items
                // with inventory 0 are left out, as they are in the total.
                if (orderType == 1 || orderType == 3) {
                    for (GoodsInfo goodsInfo : orgServiceInfo.functions_list) {
                        if (goodsInfo.inventory != 0) {
                            SafeJsonObject goodsParameter = new SafeJsonObject();
                            goodsListParameter.put(goodsParameter);
                            goodsParameter.put("goods_id", goodsInfo.id);
                            goodsParameter.put("amount", orgServiceInfo.day_count);
                            goodsParameter.put("amount_2", 1);
                        }
                    }
                }

                // On success, records an analytics event and opens the payment screen with the
                // server's order serial number and the client-computed total as a double; request
                // code 1 links its result to onActivityResult. The loading dialog is handed to
                // ErrorToastSubscriber.
                ErrorToastSubscriber<HttpResult<OrderInfo>> subscriber = new ErrorToastSubscriber<HttpResult<OrderInfo>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<OrderInfo> result) {
                        MobclickAgent.onEvent(context, "order_submit");
                        Intent intent = new Intent(context, OrderPayActivity.class);
                        intent.putExtra("order_serial_number", result.data.order_serial_number);
                        // calculateTotalPrice also rewrites the total view; here its return value
                        // is what is passed on.
                        intent.putExtra("total_price", calculateTotalPrice());
                        startActivityForResult(intent, 1);
                    }
                };

                // Shown only after every validation step has passed, so a failed check never
                // leaves this dialog open.
                loadingDialog.show(context.getString(R.string.submitting));

                // Each type goes to its own endpoint; types 3 and 4 add their quantity as a string
                // field just before sending, e.g. day_count 365 becomes "days": "365".
                if (orderType == 1) {
                    PatrolApiClient.getInstance().submitOrder(parameter).compose(bindLifecycle()).subscribe(subscriber);
                } else if (orderType == 2) {
                    PatrolApiClient.getInstance().submitDeviceOrder(parameter).compose(bindLifecycle()).subscribe(subscriber);
                } else if (orderType == 3) {
                    parameter.put("days", "" + orgServiceInfo.day_count);
                    PatrolApiClient.getInstance().submitDaysOrder(parameter).compose(bindLifecycle()).subscribe(subscriber);
                } else if (orderType == 4) {
                    parameter.put("sites", "" + orgServiceInfo.site_count);
                    PatrolApiClient.getInstance().submitSitesOrder(parameter).compose(bindLifecycle()).subscribe(subscriber);
                } else {
                    ToastUtils.showToast(context.getString(R.string.not_support_yet));
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_org_confirm);

        Intent intent = getIntent();
        // The type extra overrides the default of 1. The info extra is required, since every step
        // below dereferences orgServiceInfo.
        orderType = intent.getIntExtra("type", orderType);
        orgServiceInfo = (OrgServiceInfo) intent.getSerializableExtra("info");

        // Must run before the visibility and price setup below, which uses the views it assigns.
        initViews();

        if (orderType != 1 && orderType != 2) {
            recipientLayout.setVisibility(View.GONE);
        } else {
            recipientLayout.setVisibility(View.VISIBLE);
        }

        // Site row example: site_price 0.5, day_count 730, site_count 10 shows "¥0.50" then
        // "×365×2×10" with the year-based hint; day_count 30 shows "×30×10". A day_count of 0 also
        // passes the modulo test and shows "×365×0".
        if (orderType == 1 || orderType == 3 || orderType == 4) {
            String price = "¥" + priceFormat.format(orgServiceInfo.site_price);
            sitePriceView.setText(new SpanTextBuilder(price).withStyle(Typeface.BOLD));
            sitePriceTipsView.setText("（1个点位1天的价格)");

            String tips;
            if (orgServiceInfo.day_count % 365 == 0) {
                tips = "×365×" + (orgServiceInfo.day_count / 365) + "×" + orgServiceInfo.site_count;
                sitePriceTipsView.append("×(1年的天数)×(年数)×(点位数)");
            } else {
                tips = "×" + orgServiceInfo.day_count + "×" + orgServiceInfo.site_count;
                sitePriceTipsView.append("×(天数)×(点位数)");
            }

            sitePriceView.append(new SpanTextBuilder(tips).withSize(13).withColor(ContextCompat.getColor(context, R.color.text_99)));
        } else {
            sitePriceLayout.setVisibility(View.GONE);
        }

        // Tag, bluetooth and NFC reader rows follow one rule: hidden when the goods entry is
        // missing from goodsInfoMap, has inventory 0 or has a count of 0 or less; otherwise the
        // unit price is bold and "×count" follows in smaller grey text.
        GoodsInfo tagGoodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.tag_goods_id);
        if (tagGoodsInfo == null || tagGoodsInfo.inventory == 0 || orgServiceInfo.tag_count <= 0) {
            tagPriceLayout.setVisibility(View.GONE);
        } else {
            String price = "¥" + priceFormat.format(tagGoodsInfo.price);
            tagPriceView.setText(new SpanTextBuilder(price).withStyle(Typeface.BOLD));
            String tips = "×" + orgServiceInfo.tag_count;
            tagPriceView.append(new SpanTextBuilder(tips).withSize(13).withColor(ContextCompat.getColor(context, R.color.text_99)));
        }

        GoodsInfo bluetoothGoodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.bluetooth_goods_id);
        if (bluetoothGoodsInfo == null || bluetoothGoodsInfo.inventory == 0 || orgServiceInfo.bluetooth_count <= 0) {
            bluetoothPriceLayout.setVisibility(View.GONE);
        } else {
            String price = "¥" + priceFormat.format(bluetoothGoodsInfo.price);
            bluetoothPriceView.setText(new SpanTextBuilder(price).withStyle(Typeface.BOLD));
            String tips = "×" + orgServiceInfo.bluetooth_count;
            bluetoothPriceView.append(new SpanTextBuilder(tips).withSize(13).withColor(ContextCompat.getColor(context, R.color.text_99)));
        }

        GoodsInfo nfcReaderGoodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.nfc_reader_goods_id);
        if (nfcReaderGoodsInfo == null || nfcReaderGoodsInfo.inventory == 0 || orgServiceInfo.nfc_reader_count <= 0) {
            nfcReaderPriceLayout.setVisibility(View.GONE);
        } else {
            String price = "¥" + priceFormat.format(nfcReaderGoodsInfo.price);
            nfcReaderPriceView.setText(new SpanTextBuilder(price).withStyle(Typeface.BOLD));
            String tips = "×" + orgServiceInfo.nfc_reader_count;
            nfcReaderPriceView.append(new SpanTextBuilder(tips).withSize(13).withColor(ContextCompat.getColor(context, R.color.text_99)));
        }

        // Function items appear only for types 1 and 3, the same types whose submit and total
        // include them.
        if (orderType == 1 || orderType == 3) {
            functionAdapter.replaceData(orgServiceInfo.functions_list);
            functionRecyclerView.setVisibility(View.VISIBLE);
        } else {
            functionRecyclerView.setVisibility(View.GONE);
        }

        // The freight row shows only the unit price when freight_count is positive; the total
        // multiplies it by freight_count.
        if (orgServiceInfo.freight_count > 0) {
            String price = "¥" + priceFormat.format(orgServiceInfo.freight_price);
            freightPriceView.setText(new SpanTextBuilder(price).withStyle(Typeface.BOLD));
        } else {
            freightPriceLayout.setVisibility(View.GONE);
        }

        // Fills the total view once at start; the install checkbox calls it again on each change.
        calculateTotalPrice();

        // Invoice detail rows start hidden; the personal and company radio listeners reveal them.
        emailLayout.setVisibility(View.GONE);
        invoiceTitleLayout.setVisibility(View.GONE);
        dutyParagraphLayout.setVisibility(View.GONE);

        addressPickDialog = new AddressPickDialog(context);
        // Builds the address text from whichever levels the dialog returns: province first, then
        // city and district if present. Lower area numbers start as the province's number, so
        // picking only a province sends it for all three, and a province and city without a
        // district leave district at the province number. With no province nothing changes.
        addressPickDialog.setPositiveListener(dialog -> {
            dialog.dismiss();
            AreaInfo province;
            AreaInfo city;
            AreaInfo district;
            province = dialog.getProvince();
            if (province != null) {
                provinceNumber = province.number;
                cityNumber = province.number;
                districtNumber = province.number;
                addressView.setText(province.name);

                city = dialog.getCity();
                if (city != null) {
                    cityNumber = city.number;
                    addressView.append(" " + city.name);

                    district = dialog.getDistrict();
                    if (district != null) {
                        districtNumber = district.number;
                        addressView.append(" " + district.name);
                    }
                }
            }

            // A new area can undo an earlier install choice: if installation was on and the new
            // text lacks the hard-coded city name, install_count is reset and the box unchecked,
            // which fires the checkbox listener and refreshes the total.
            String address = addressView.getText().toString().trim();
            if (orgServiceInfo.install_count == 1 && !address.contains("广州")) {
                orgServiceInfo.install_count = 0;
                installCheckBox.setChecked(false);
            }
        });
    }

    private void initViews() {
        // The back icon goes through onBackPressed so it shows the same unsubmitted-order prompt.
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());

        TextView titleView = findCachedView(R.id.tv_top_title);
        titleView.setText(context.getString(R.string.confirm_order));

        sitePriceLayout = findCachedView(R.id.ll_site_price);
        sitePriceView = findCachedView(R.id.tv_site_price);
        sitePriceTipsView = findCachedView(R.id.tv_site_price_tips);

        tagPriceLayout = findCachedView(R.id.ll_tag_price);
        tagPriceView = findCachedView(R.id.tv_tag_price);

        bluetoothPriceLayout = findCachedView(R.id.ll_bluetooth_price);
        bluetoothPriceView = findCachedView(R.id.tv_bluetooth_price);

        nfcReaderPriceLayout = findCachedView(R.id.ll_nfc_reader_price);
        nfcReaderPriceView = findCachedView(R.id.tv_nfc_reader_price);

        freightPriceLayout = findCachedView(R.id.ll_freight_price);
        freightPriceView = findCachedView(R.id.tv_freight_price);

        functionRecyclerView = findCachedView(R.id.rv_function);
        functionRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Nested scrolling is off so the list scrolls with the surrounding NestedScrollView
        // instead of on its own.
        functionRecyclerView.setNestedScrollingEnabled(false);
        functionRecyclerView.addItemDecoration(new RVDivider(context, R.color.divider, 1.0f));
        // Each row shows the item name with a smaller grey suffix, the bold per-day price and a
        // hint of what it is multiplied by.
        functionAdapter = new BaseQuickAdapter<GoodsInfo, BaseViewHolder>(R.layout.rv_item_function_confirm) {
            @Override
            protected void convert(BaseViewHolder helper, GoodsInfo item) {
                TextView nameView = helper.getView(R.id.tv_name);
                TextView priceView = helper.getView(R.id.tv_price);
                TextView tipsView = helper.getView(R.id.tv_price_tips);

                nameView.setText(item.name);
                nameView.append(new SpanTextBuilder(" (增值服务)").withSize(13).withColor(ContextCompat.getColor(context, R.color.text_99)));

                String price = "¥" + priceFormat.format(item.price);
                priceView.setText(new SpanTextBuilder(price).withStyle(Typeface.BOLD));

                tipsView.setText("(1天的价格)");
                String tips;
                // Same years-or-days rule as the site row but without a site count, e.g. day_count
                // 365 gives "×365×1", 90 gives "×90".
                if (orgServiceInfo.day_count % 365 == 0) {
                    tips = "×365×" + (orgServiceInfo.day_count / 365);
                    tipsView.append("×(1年的天数)×(年数)");
                } else {
                    tips = "×" + orgServiceInfo.day_count;
                    tipsView.append("×(天数)");
                }
                priceView.append(new SpanTextBuilder(tips).withSize(13).withColor(ContextCompat.getColor(context, R.color.text_99)));
            }
        };
        functionRecyclerView.setAdapter(functionAdapter);

        recipientLayout = findCachedView(R.id.layout_recipient);

        nameEdit = findCachedView(R.id.et_name);

        mobileEdit = findCachedView(R.id.et_mobile);

        addressEdit = findCachedView(R.id.et_address);

        remarkEdit = findCachedView(R.id.et_remark);

        emailEdit = findCachedView(R.id.et_email);

        invoiceTitleEdit = findCachedView(R.id.et_invoice_title);

        dutyParagraphEdit = findCachedView(R.id.et_duty_paragraph);

        installCheckBox = findCachedView(R.id.cb_install_price);
        // Checking the box sets install_count to 1 first, then undoes it with a toast if the
        // address text is empty or lacks the city from the GuangZhou resource. setChecked(false)
        // inside the listener re-enters it with isChecked false, which zeroes install_count again
        // and recalculates, so the total is computed twice in that case.
        installCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                orgServiceInfo.install_count = 1;
                String address = addressView.getText().toString().trim();
                if (TextUtils.isEmpty(address)) {
                    orgServiceInfo.install_count = 0;
                    buttonView.setChecked(false);
                    ToastUtils.showToast(context.getString(R.string.toast_choose_area));
                } else {
                    if (!address.contains(context.getString(R.string.GuangZhou))) {
                        orgServiceInfo.install_count = 0;
                        buttonView.setChecked(false);
                        ToastUtils.showToast(context.getString(R.string.install_area));
                    }
                }
            } else {
                orgServiceInfo.install_count = 0;
            }

            calculateTotalPrice();
        });

        addressView = findCachedView(R.id.tv_address);
        addressView.setOnClickListener(this);

        // The radio listeners capture this to jump to the bottom so newly shown invoice fields
        // come into view.
        NestedScrollView scrollView = findCachedView(com.yalantis.ucrop.R.id.scrollView);

        emailLayout = findCachedView(R.id.ll_email);

        invoiceTitleLayout = findCachedView(R.id.ll_invoice_title);

        dutyParagraphLayout = findCachedView(R.id.ll_duty_paragraph);

        // The three radios switch invoice fields: none hides all three rows, personal shows email
        // and title, company also shows the tax id row. Submit reads noInvoiceRadio and
        // personalInvoiceRadio, so company is the branch taken when neither is checked.
        noInvoiceRadio = findCachedView(R.id.rb_1);
        noInvoiceRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                emailLayout.setVisibility(View.GONE);
                invoiceTitleLayout.setVisibility(View.GONE);
                dutyParagraphLayout.setVisibility(View.GONE);
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        personalInvoiceRadio = findCachedView(R.id.rb_2);
        personalInvoiceRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                emailLayout.setVisibility(View.VISIBLE);
                invoiceTitleLayout.setVisibility(View.VISIBLE);
                dutyParagraphLayout.setVisibility(View.GONE);
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        companyInvoiceRadio = findCachedView(R.id.rb_3);
        companyInvoiceRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                emailLayout.setVisibility(View.VISIBLE);
                invoiceTitleLayout.setVisibility(View.VISIBLE);
                dutyParagraphLayout.setVisibility(View.VISIBLE);
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        totalPriceView = findCachedView(R.id.tv_total_price);

        findCachedView(R.id.tv_commit).setOnClickListener(this);
    }

    /**
     * Recomputes the order total from orgServiceInfo, writes it to the total view and returns it;
     * the same value goes to the payment screen on success.
     */
    private double calculateTotalPrice() {
        double total = 0;

        // Site cost is added for every order type; example site_price 0.5 × day_count 365 ×
        // site_count 10 adds 1825.0, shown as "¥1,825.00". A zero count or day_count adds 0.
        total += orgServiceInfo.site_price * orgServiceInfo.day_count * orgServiceInfo.site_count;

        // Tag, bluetooth and NFC reader costs are price times count, added only when the goods
        // entry exists and has non-zero inventory.
        GoodsInfo tagGoodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.tag_goods_id);
        if (tagGoodsInfo != null && tagGoodsInfo.inventory != 0) {
            total += tagGoodsInfo.price * orgServiceInfo.tag_count;
        }

        GoodsInfo bluetoothGoodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.bluetooth_goods_id);
        if (bluetoothGoodsInfo != null && bluetoothGoodsInfo.inventory != 0) {
            total += bluetoothGoodsInfo.price * orgServiceInfo.bluetooth_count;
        }

        GoodsInfo nfcReaderGoodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.nfc_reader_goods_id);
        if (nfcReaderGoodsInfo != null && nfcReaderGoodsInfo.inventory != 0) {
            total += nfcReaderGoodsInfo.price * orgServiceInfo.nfc_reader_count;
        }

        // Freight and installation are price times count; install_price counts only while
        // install_count is 1, which the checkbox and address picker control.
        total += orgServiceInfo.freight_price * orgServiceInfo.freight_count;
        total += orgServiceInfo.install_price * orgServiceInfo.install_count;

        // Functions are charged only as submit sends them: those with non-zero inventory, and
        // only for types 1 and 3.
        for (GoodsInfo item : orgServiceInfo.functions_list) {
            if ((orderType == 1 || orderType == 3) && item.inventory != 0) {
                total += item.price * orgServiceInfo.day_count;
            }
        }

        // Rounding to two decimals happens only in the displayed text; the returned double is
        // unrounded.
        totalPriceView.setText("¥" + priceFormat.format(total));
        return total;
    }
}
