/*
 * Lets a user edit an existing order, passed as the "info" intent extra, and save the changes.
 * onCreate first runs initViews, which binds every view and creates the goods adapter. It then
 * fills the goods list, freight row, recipient block (for types 1 and 2 only), remark and invoice
 * choice from the OrderInfo, and wires the address picker. The province, city and district numbers
 * live in fields: the order sets them first, the picker can replace them, and onClick reads them.
 * Saving checks the visible fields, builds a JSON body with a nested invoice object and sends it
 * with updateOrder, finishing with RESULT_OK on success.
 */
package com.dalbevik.patrol.ui.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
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
import com.dalbevik.patrol.model.entity.InvoiceInfo;
import com.dalbevik.patrol.model.entity.OrderInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.widget.AddressPickDialog;

import java.text.DecimalFormat;

import photo.picker.http.ErrorToastSubscriber;

public class OrderUpdateActivity extends SwipeBackActivity implements View.OnClickListener {

    private View freightPriceLayout;
    private TextView freightPriceView;
    private TextView installPriceView;
    private RecyclerView goodsRecyclerView;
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
    private View emailLayout;
    private View invoiceTitleLayout;
    private View dutyParagraphLayout;
    private TextView addressView;


    private OrderInfo orderInfo;

    /**
     * Zero in all three area numbers means no area has been set; onClick rejects that case while
     * the recipient block is visible.
     */
    public long provinceNumber;
    public long cityNumber;
    public long districtNumber;
    private AddressPickDialog addressPickDialog;
    private BaseQuickAdapter<GoodsInfo, BaseViewHolder> goodsAdapter;

    /**
     * Grouped thousands with exactly two decimals, e.g. 1234.5 formats as 1,234.50 and 15 as
     * 15.00.
     */
    private DecimalFormat priceFormat = new DecimalFormat("#,##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_update);
        // Every later step reads orderInfo, so this extra must be present.
        orderInfo = (OrderInfo) getIntent().getSerializableExtra("info");
        // Must run before replaceData below, because goodsAdapter is created inside initViews.
        initViews();

        goodsAdapter.replaceData(orderInfo.items);

        // With no logistics record the freight row is hidden entirely; otherwise the price is
        // shown bold after a yen sign, e.g. 15 becomes ¥15.00.
        if (orderInfo.logistics == null) {
            freightPriceLayout.setVisibility(View.GONE);
        } else {
            SpanTextBuilder freightBuilder = new SpanTextBuilder("¥" + priceFormat.format(orderInfo.logistics.price));
            freightBuilder.withStyle(Typeface.BOLD);
            freightPriceView.setText(freightBuilder);
        }

        // Only order types 1 and 2 show and prefill the recipient block. onClick later uses this
        // visibility to decide whether the recipient fields must be validated.
        switch (orderInfo.type) {
            case 1:
            case 2:
                recipientLayout.setVisibility(View.VISIBLE);
                nameEdit.setText(orderInfo.recipient);
                // Puts the caret at the end of the prefilled name.
                nameEdit.setSelection(nameEdit.length());
                mobileEdit.setText(orderInfo.mobile);
                // Seeds the area fields from the order, so saving without reopening the picker
                // sends the original area.
                provinceNumber = orderInfo.province_number;
                cityNumber = orderInfo.city_number;
                districtNumber = orderInfo.district_number;
                addressView.setText(orderInfo.province_name + " " + orderInfo.city_name + " " + orderInfo.district_name);
                addressEdit.setText(orderInfo.address);
                // Marks the install row with the checked drawable when the order carries an
                // installation.
                if (orderInfo.installation != null) {
                    installPriceView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rb_single_choice_on, 0, 0, 0);
                }
                break;
            default:
                recipientLayout.setVisibility(View.GONE);
                break;
        }

        remarkEdit.setText(orderInfo.remark);

        // All invoice detail rows start hidden. Checking a radio below fires its listener from
        // initViews, which shows the rows that invoice kind needs.
        emailLayout.setVisibility(View.GONE);
        invoiceTitleLayout.setVisibility(View.GONE);
        dutyParagraphLayout.setVisibility(View.GONE);
        InvoiceInfo invoiceInfo = orderInfo.invoice;
        // A missing invoice or required == 0 selects no invoice. Otherwise title_type 2 selects
        // company and fills the tax number, and any other title_type selects personal.
        if (invoiceInfo == null || invoiceInfo.required == 0) {
            noInvoiceRadio.setChecked(true);
        } else {
            invoiceTitleEdit.setText(invoiceInfo.title);
            emailEdit.setText(orderInfo.invoice.email);
            if (orderInfo.invoice.title_type == 2) {
                companyInvoiceRadio.setChecked(true);
                dutyParagraphEdit.setText(orderInfo.invoice.tax_number);
            } else {
                personalInvoiceRadio.setChecked(true);
            }
        }

        // The positive callback rebuilds the area from whichever levels were picked.
        addressPickDialog = new AddressPickDialog(context);
        addressPickDialog.setPositiveListener(dialog -> {
            dialog.dismiss();

            // These locals shadow the fields, so the picked values are only committed after the
            // installation check below passes.
            String name = "";
            long number = 0;
            long cityNumber = 0;
            long districtNumber = 0;
            // With only a province picked, city and district both take the province number; e.g.
            // province 44 with no city gives 44/44/44. With no province, all numbers stay 0 and
            // the name stays empty.
            AreaInfo areaInfo = dialog.getProvince();
            if (areaInfo != null) {
                number = areaInfo.number;
                name = areaInfo.name;

                areaInfo = dialog.getCity();
                if (areaInfo != null) {
                    cityNumber = areaInfo.number;
                    name += " " + areaInfo.name;

                    areaInfo = dialog.getDistrict();
                    if (areaInfo != null) {
                        districtNumber = areaInfo.number;
                        name += " " + areaInfo.name;

                    } else {
                        // no district level: fall back to the city number
                        districtNumber = cityNumber;
                    }


                } else {
                    districtNumber = cityNumber = number;
                }


            }

            // For orders with an installation, the joined area name must contain the
            // R.string.GuangZhou text. Otherwise a toast is shown and the previous area stays
            // unchanged. An empty name also fails this check.
            if (orderInfo.installation != null && !name.contains(context.getString(R.string.GuangZhou))) {
                ToastUtils.showToast(context.getString(R.string.toast_area));
                return;
            }

            provinceNumber = number;
            // Qualified with OrderUpdateActivity.this because the local variables shadow the
            // fields.
            OrderUpdateActivity.this.cityNumber = cityNumber;
            OrderUpdateActivity.this.districtNumber = districtNumber;
            addressView.setText(name);

        });

    }

    /**
     * Binds all view fields and listeners that onCreate and onClick read later.
     */
    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());
        ((TextView) findView(R.id.tv_top_title)).setText(context.getString(R.string.edit_order));
        TextView commitView = findView(R.id.tv_top_commit);
        commitView.setText(context.getString(R.string.save));
        commitView.setOnClickListener(this);

        freightPriceView = findView(R.id.tv_freight_price);
        freightPriceLayout = findView(R.id.ll_freight_price);
        goodsRecyclerView = findView(R.id.rv_goods);
        goodsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Leaves scrolling to an enclosing scroll parent instead of the list.
        goodsRecyclerView.setNestedScrollingEnabled(false);
        goodsRecyclerView.addItemDecoration(new RVDivider(context, R.color.divider, 1));

        // Each row shows the bold price, then appends a smaller grey quantity after it.
        goodsAdapter = new BaseQuickAdapter<GoodsInfo, BaseViewHolder>(R.layout.rv_item_function_detail) {
            @Override
            protected void convert(BaseViewHolder helper, GoodsInfo item) {
                TextView nameView = helper.getView(R.id.tv_name);
                TextView priceView = helper.getView(R.id.tv_price);

                nameView.setText(item.name);


                String s = "¥" + priceFormat.format(item.price);
                SpanTextBuilder builder1 = new SpanTextBuilder(s);
                builder1.withStyle(Typeface.BOLD);
                priceView.setText(builder1);
                // Goods with id 401 show two quantities, amount_2 and then amount; e.g. amount_2 3
                // and amount 2 give ×3×2. All other goods show only ×amount.
                s = item.id == 401 ? "×" + item.amount_2 + "×" + item.amount : "×" + item.amount;
                SpanTextBuilder builder2 = new SpanTextBuilder(s);
                builder2.withSize(13);
                builder2.withColor(ContextCompat.getColor(context, R.color.text_99));
                priceView.append(builder2);
            }
        };
        goodsRecyclerView.setAdapter(goodsAdapter);


        recipientLayout = findView(R.id.layout_recipient);
        nameEdit = findView(R.id.et_name);
        mobileEdit = findView(R.id.et_mobile);
        addressEdit = findView(R.id.et_address);
        remarkEdit = findView(R.id.et_remark);


        emailEdit = findView(R.id.et_email);
        invoiceTitleEdit = findView(R.id.et_invoice_title);
        dutyParagraphEdit = findView(R.id.et_duty_paragraph);

        installPriceView = findView(R.id.tv_install_price);
        // Tapping the install row only shows a toast; the installation choice cannot be changed
        // here.
        installPriceView.setOnClickListener(v -> {
            if (orderInfo.installation == null) {
                ToastUtils.showToast(context.getString(R.string.toast_install_fail));
            } else {
                ToastUtils.showToast(context.getString(R.string.toast_install_fail));
            }
        });

        addressView = findView(R.id.tv_address);
        // Handled in onClick, which opens the address picker.
        addressView.setOnClickListener(this);

        emailLayout = findView(R.id.ll_email);
        invoiceTitleLayout = findView(R.id.ll_invoice_title);
        dutyParagraphLayout = findView(R.id.ll_duty_paragraph);
        // Each radio reacts only when it becomes checked. None hides the email, title and tax
        // rows; personal shows email and title; company shows all three.
        noInvoiceRadio = findView(R.id.rb_1);
        noInvoiceRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                emailLayout.setVisibility(View.GONE);
                invoiceTitleLayout.setVisibility(View.GONE);
                dutyParagraphLayout.setVisibility(View.GONE);
            }
        });


        personalInvoiceRadio = findView(R.id.rb_2);
        personalInvoiceRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                emailLayout.setVisibility(View.VISIBLE);
                invoiceTitleLayout.setVisibility(View.VISIBLE);
                dutyParagraphLayout.setVisibility(View.GONE);
            }
        });


        companyInvoiceRadio = findView(R.id.rb_3);
        companyInvoiceRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                emailLayout.setVisibility(View.VISIBLE);
                invoiceTitleLayout.setVisibility(View.VISIBLE);
                dutyParagraphLayout.setVisibility(View.VISIBLE);
            }
        });


    }


    /**
     * The top back arrow also calls this. The screen finishes only when the positive button of the
     * confirmation dialog is pressed.
     */
    @Override
    public void onBackPressed() {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(context.getString(R.string.order_not_saved));
        dialog.setContent(context.getString(R.string.confirm_exit_order));
        dialog.setOnPositiveListener(() -> {
            finish();
            return true;
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Ignores the tap when RepeatCallFilter reports it as a repeated call on this view.
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        int id = v.getId();
        if (id == R.id.tv_address) {
            addressPickDialog.show();
        } else if (id == R.id.tv_top_commit) {
            SafeJsonObject json = SafeJsonObject.create();
            json.put("order_serial_number", orderInfo.order_serial_number);

            String name = nameEdit.getText().toString().trim();
            String mobile = mobileEdit.getText().toString().trim();
            String address = addressEdit.getText().toString().trim();

            // Recipient fields are checked in this order: name, mobile, area, address. The first
            // empty one shows a toast and aborts without sending anything.
            if (recipientLayout.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showToast(context.getString(R.string.toast_consignee_name));
                    return;
                }


                if (TextUtils.isEmpty(mobile)) {
                    ToastUtils.showToast(context.getString(R.string.toast_consignee_phone));
                    return;
                }

                if (provinceNumber == 0 && cityNumber == 0 && districtNumber == 0) {
                    ToastUtils.showToast(context.getString(R.string.toast_choose_area));
                    return;
                }

                if (TextUtils.isEmpty(address)) {
                    ToastUtils.showToast(context.getString(R.string.toast_consignee_detail_address));
                    return;
                }
            }


            // These keys are sent even when the recipient block is hidden; they then carry the
            // edit texts and whatever area numbers the fields hold. The mobile value is sent as
            // both mobile and phone.
            json.put("recipient", name);
            json.put("mobile", mobile);
            json.put("phone", mobile);
            json.put("province_number", provinceNumber);
            json.put("city_number", cityNumber);
            json.put("district_number", districtNumber);
            json.put("address", address);
            json.put("remark", remarkEdit.getText().toString().trim());

            SafeJsonObject invoice = new SafeJsonObject();
            json.put("invoice", invoice);

            // Invoice values are sent as strings. When an invoice is wanted, type is always 2, and
            // email, then title, then (for company only) tax number are required in that order.
            if (noInvoiceRadio.isChecked()) {
                invoice.put("required", "0");
            } else {
                invoice.put("required", "1");
                invoice.put("type", "2");

                String mail = emailEdit.getText().toString().trim();
                String title = invoiceTitleEdit.getText().toString().trim();
                String number = dutyParagraphEdit.getText().toString().trim();

                if (TextUtils.isEmpty(mail)) {
                    ToastUtils.showToast(context.getString(R.string.toast_receiving_mail));
                    return;
                }
                invoice.put("email", mail);

                if (TextUtils.isEmpty(title)) {
                    ToastUtils.showToast(context.getString(R.string.toast_invoice));
                    return;
                }
                invoice.put("title", title);

                // Personal invoices send an empty tax number.
                if (personalInvoiceRadio.isChecked()) {
                    invoice.put("title_type", "1");
                    invoice.put("tax_number", "");
                } else {
                    invoice.put("title_type", "2");
                    if (TextUtils.isEmpty(number)) {
                        ToastUtils.showToast(context.getString(R.string.toast_tax_id));
                        return;
                    }
                    invoice.put("tax_number", number);
                }

                // The remaining invoice keys are always sent as empty strings.
                invoice.put("address", "");
                invoice.put("phone", "");
                invoice.put("bank", "");
                invoice.put("account", "");

            }

            // The loading dialog appears only after all checks have passed.
            loadingDialog.show(context.getString(R.string.submitting));

            // Only success is handled here: a toast, RESULT_OK with an empty intent for the
            // caller, then finish.
            PatrolApiClient.getInstance().updateOrder(json)
                    .compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<OrderInfo>>(loadingDialog) {
                        @Override
                        public void onNext(HttpResult<OrderInfo> data) {
                            ToastUtils.showToast(context.getString(R.string.modify_success));
                            setResult(Activity.RESULT_OK, new Intent());
                            finish();
                        }
                    });

        }
    }
}
