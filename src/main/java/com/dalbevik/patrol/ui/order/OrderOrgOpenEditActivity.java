/*
 * Lets the user build an order for opening an organization's service, then asks them to phone to
 * purchase it. The screen reads an OrgServiceInfo from the intent extra "info", shows unit prices
 * for the service type and the selected radio option, and enables the tag, Bluetooth and NFC
 * reader inputs only for goods that exist and have nonzero inventory. Every edit, radio change or
 * year pick runs updateTotalPrice, which recomputes the total and writes the parsed counts back
 * into orderInfo. onBackPressed and the commit check read those stored counts, so they always
 * reflect the last recalculation.
 */
package com.dalbevik.patrol.ui.order;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.PopupWindowCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalbevik.libs.base.BasePopupWindow;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.HexUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.GoodsInfo;
import com.dalbevik.patrol.model.entity.OrgServiceInfo;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

/**
 * 企业开通
 */

public class OrderOrgOpenEditActivity extends SwipeBackActivity implements View.OnClickListener, TextWatcher {

  /**
   * Its checked state chooses the goods id used for pricing: 401 when checked and 402 when not for
   * service_type 1, and 411 or 412 for any other type.
   */
  private RadioButton rbOption1;
  private TextView yearCountView;
  private EditText siteCountInput;
  private EditText tagCountInput;
  private EditText bluetoothCountInput;
  private EditText nfcReaderCountInput;

  private TextView servicePriceView;
  private TextView sitePriceView;
  private TextView tagPriceView;
  private TextView bluetoothPriceView;
  private TextView nfcReaderPriceView;
  private TextView tagStatusView;
  private TextView bluetoothStatusView;
  private TextView nfcReaderStatusView;
  private TextView totalPriceView;

  /**
   * Formats with grouping and two decimals; for example, 1234.5 becomes "1,234.50".
   */
  private DecimalFormat priceFormat = new DecimalFormat("#,##0.00");
  /**
   * Holds the price source (goodsInfoMap, functions_list, the goods ids) and the order being built
   * (day_count and the counts that updateTotalPrice stores).
   */
  private OrgServiceInfo orderInfo;

  /**
   * Must run after orderInfo is assigned, because the radio and popup listeners read it as soon as
   * they fire.
   */
  private void bindViews()
  {
    ImageView ivBack = findCachedView(R.id.iv_top_back);
    ivBack.setOnClickListener(v -> onBackPressed());

    TextView tvTitle = findCachedView(R.id.tv_top_title);
    tvTitle.setText(context.getString(R.string.purchase_goods));

    rbOption1 = findCachedView(R.id.rb_1);
    // Refreshes the one price label that onCreate left visible for this service type, then
    // recomputes the total, because the selected goods id changes both.
    rbOption1.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (orderInfo.service_type == 1) {
        if (rbOption1.isChecked()) {
          sitePriceView.setText(priceFormat.format(orderInfo.goodsInfoMap.get(401L).price) + context.getString(R.string.Yuan_ge_day));
        }
        else {
          sitePriceView.setText(priceFormat.format(orderInfo.goodsInfoMap.get(402L).price) + context.getString(R.string.Yuan_ge_day));
        }
      }
      else {
        if (rbOption1.isChecked()) {
          servicePriceView.setText(priceFormat.format(orderInfo.goodsInfoMap.get(411L).price) + context.getString(R.string.Yuan_year));
        }
        else {
          servicePriceView.setText(priceFormat.format(orderInfo.goodsInfoMap.get(412L).price) + context.getString(R.string.Yuan_year));
        }
      }
      updateTotalPrice();

    });

    findCachedView(R.id.iv_order_tips).setOnClickListener(v -> {
      // A repeated tap is dropped before the screen starts, so a double tap doesn't open
      // OrderUpgradeActivity twice.
      if (RepeatCallFilter.isRepeatedCall(v)) { return; }
      startActivity(new Intent(context, OrderUpgradeActivity.class));
    });

    servicePriceView = findCachedView(R.id.tv_service_price);
    yearCountView = findCachedView(R.id.tv_year_count);
    yearCountView.setOnClickListener(this);
    siteCountInput = findCachedView(R.id.et_site_count);
    // All four count inputs share this activity as their TextWatcher, so any keystroke in any of
    // them recalculates the whole total.
    siteCountInput.addTextChangedListener(this);
    sitePriceView = findCachedView(R.id.tv_site_price);
    tagCountInput = findCachedView(R.id.et_tag_count);
    tagCountInput.addTextChangedListener(this);
    tagStatusView = findCachedView(R.id.tv_tag_status);
    tagPriceView = findCachedView(R.id.tv_tag_price);
    bluetoothCountInput = findCachedView(R.id.et_bluetooth_count);
    bluetoothCountInput.addTextChangedListener(this);
    bluetoothStatusView = findCachedView(R.id.tv_bluetooth_status);
    bluetoothPriceView = findCachedView(R.id.tv_bluetooth_price);
    nfcReaderCountInput = findCachedView(R.id.et_nfc_reader_count);
    nfcReaderCountInput.addTextChangedListener(this);
    nfcReaderStatusView = findCachedView(R.id.tv_nfc_reader_status);
    nfcReaderPriceView = findCachedView(R.id.tv_nfc_reader_price);
    totalPriceView = findCachedView(R.id.tv_total_price);

    findCachedView(R.id.tv_commit).setOnClickListener(this);
  }

  /**
   * Rebuilds the total from zero each time rather than adjusting it. Each count is reset to 0
   * before it is parsed, so a cleared field, a missing goods entry or zero inventory leaves that
   * count at 0 in orderInfo.
   */
  private void updateTotalPrice() {
    double totalPrice = 0;
    orderInfo.site_count = 0;
    if (siteCountInput.length() > 0) {
      String siteCountStr = siteCountInput.getText().toString().trim();
      // The trimmed text goes through HexUtils.parseCount, and the result becomes the stored site
      // count used below.
      orderInfo.site_count = HexUtils.parseCount(siteCountStr);
    }

    // Types other than 1 prorate a yearly price by day_count/365 and ignore the site count; for
    // example, a price of 730.00 with day_count 730 adds 1460.00. Type 1 charges per site per day;
    // for example, 0.50 × 30 days × 10 sites adds 150.00.
    if (orderInfo.service_type != 1) {
      if (rbOption1.isChecked()) {
        totalPrice += (orderInfo.goodsInfoMap.get(411L).price * orderInfo.day_count) / 365.0;
      }
      else {
        totalPrice += (orderInfo.goodsInfoMap.get(412L).price * orderInfo.day_count) / 365.0;
      }
    }
    else {
      if (rbOption1.isChecked()) {
        totalPrice += orderInfo.goodsInfoMap.get(401L).price * orderInfo.day_count * orderInfo.site_count;
      }
      else {
        totalPrice += orderInfo.goodsInfoMap.get(402L).price * orderInfo.day_count * orderInfo.site_count;
      }
    }

    orderInfo.tag_count = 0;
    GoodsInfo tagGoodsInfo = orderInfo.goodsInfoMap.get(orderInfo.tag_goods_id);
    // These are the same goods and inventory conditions onCreate uses to enable the input, so text
    // left in a disabled field never adds to the price.
    if (tagGoodsInfo != null && tagGoodsInfo.inventory != 0 && tagCountInput.length() > 0) {
      String tagCountStr = tagCountInput.getText().toString().trim();
      orderInfo.tag_count = HexUtils.parseCount(tagCountStr);
      totalPrice += tagGoodsInfo.price * orderInfo.tag_count;
    }

    orderInfo.bluetooth_count = 0;
    GoodsInfo bluetoothGoodsInfo = orderInfo.goodsInfoMap.get(orderInfo.bluetooth_goods_id);
    if (bluetoothGoodsInfo != null && bluetoothGoodsInfo.inventory != 0 && bluetoothCountInput.length() > 0) {
      String bluetoothCountStr = bluetoothCountInput.getText().toString().trim();
      orderInfo.bluetooth_count = HexUtils.parseCount(bluetoothCountStr);
      totalPrice += bluetoothGoodsInfo.price * orderInfo.bluetooth_count;
    }

    orderInfo.nfc_reader_count= 0;
    GoodsInfo nfcReaderGoodsInfo = orderInfo.goodsInfoMap.get(orderInfo.nfc_reader_goods_id);
    if (nfcReaderGoodsInfo != null && nfcReaderGoodsInfo.inventory != 0 && nfcReaderCountInput.length() > 0) {
      String nfcReaderCountStr = nfcReaderCountInput.getText().toString().trim();
      orderInfo.nfc_reader_count = HexUtils.parseCount(nfcReaderCountStr);
      totalPrice += nfcReaderGoodsInfo.price * orderInfo.nfc_reader_count;
    }

    // Each function add-on costs price × day_count, whatever the site count. functions_list must
    // be non-null, because the loop dereferences it.
    for (GoodsInfo goodsInfo : orderInfo.functions_list) {
      totalPrice += goodsInfo.price * orderInfo.day_count;
    }

    // For example, a total of 1500 is shown as "¥1,500.00".
    totalPriceView.setText("¥" + priceFormat.format(totalPrice));
  }

  /**
   * An answer to request 1 that carries data is passed back to this screen's caller as RESULT_OK,
   * and this screen closes. A null data is ignored.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data == null) { return; }

    if (requestCode == 1) {
      setResult(RESULT_OK, data);
      finish();
    }
  }

  /**
   * Asks before leaving once any count stored by updateTotalPrice is above zero. Only the right
   * button is given an action, and that action finishes the activity.
   */
  @Override public void onBackPressed() {
    if (orderInfo.site_count > 0 || orderInfo.tag_count > 0 || orderInfo.bluetooth_count > 0 ||
        orderInfo.nfc_reader_count > 0) {
      CustomDialog dialog = new CustomDialog(context);
      dialog.setTitleText(context.getString(R.string.confirm_exit_order));
      dialog.setContent(context.getString(R.string.not_save_yet));
      dialog.setRightButton(context.getString(R.string.exit), () -> {
        finish();
        return true;});
      dialog.show();
    }
    else {
      super.onBackPressed();
    }
  }

  /**
   * Taps are filtered for repeats before the year-picker or commit branch runs.
   */
  @Override public void onClick(View v) {
    if (RepeatCallFilter.isRepeatedCall(v)) { return; }
    int vId =v.getId();
    if (v == yearCountView) {
      // 选择年限
      BasePopupWindow yearPickPopup = new BasePopupWindow(context, R.layout.popup_order_year_pick);
      yearPickPopup.setClickableIds(R.id.tv_1, R.id.tv_2, R.id.tv_3,R.id.tv_4, R.id.tv_5);
      // tv_1 to tv_5 map to 1 to 5 years, with 1 as the fallback. setDayCountByYear must run
      // before updateTotalPrice, because the total reads day_count.
      yearPickPopup.setInterceptor(id -> {
        int year = 1;
        if (id == R.id.tv_1) {
          year = 1;
        }
        else if (id == R.id.tv_2) {
          year = 2;
        }
        else if (id == R.id.tv_3) {
          year = 3;
        }
        else if (id == R.id.tv_4) {
          year = 4;
        }
        else if (id == R.id.tv_5) {
          year = 5;
        }
        yearCountView.setText(year + "年");
        orderInfo.setDayCountByYear(year);
        updateTotalPrice();
        return true;
      });
      // Shifted up by the anchor's own height, so the popup's top lines up with the top of the
      // year view rather than appearing below it.
      PopupWindowCompat.showAsDropDown(yearPickPopup, v, 0, -v.getHeight(), Gravity.TOP);
    }
    else if (vId == R.id.tv_commit) {
      // Commit needs at least one site, plus a tag or Bluetooth count above zero. An order that
      // has only NFC readers stops at the second check.
      if (orderInfo.site_count == 0) {
        ToastUtils.showToast(context.getString(R.string.toast_input_point_count));
        return;
      }
      if (orderInfo.tag_count == 0 && orderInfo.bluetooth_count == 0) {
        ToastUtils.showToast(context.getString(R.string.toast_buy_count));
        return;
      }
      // The analytics event is recorded only after both checks pass, just before the contact
      // dialog appears.
      MobclickAgent.onEvent(context, "order_buy_new");
      CustomDialog dialog = new CustomDialog(context);
      dialog.setContent(context.getString(R.string.contact_manager_to_purchase));
      // The dial intent starts only when some activity can handle it, and any exception is printed
      // rather than thrown.
      dialog.setRightButton(context.getString(R.string.contact_now), () -> {
        try {
          Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "4000000000"));
          if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        return true;});
      dialog.show();
    }
  }

  /**
   * The order of steps matters: orderInfo must exist before bindViews attaches listeners that read
   * it. The default of one year and a freight count of 1 are set before the first total. The final
   * updateTotalPrice shows the starting price.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_order_org_open_edit);
    orderInfo= (OrgServiceInfo) getIntent().getSerializableExtra("info");
    orderInfo.setDayCountByYear(1);
    orderInfo.freight_count = 1;

    bindViews();

    // Only one unit-price label stays visible: the site label for type 1, or the yearly service
    // label for any other type.
    if (orderInfo.service_type == 1) {
      servicePriceView.setVisibility(View.GONE);
      if (rbOption1.isChecked()) {
        sitePriceView.setText(priceFormat.format(orderInfo.goodsInfoMap.get(401L).price) + context.getString(R.string.Yuan_ge_day));
      }
      else {
        sitePriceView.setText(priceFormat.format(orderInfo.goodsInfoMap.get(402L).price) + context.getString(R.string.Yuan_ge_day));
      }
    }
    else {
      sitePriceView.setVisibility(View.GONE);
      if (rbOption1.isChecked()) {
        servicePriceView.setText(priceFormat.format(orderInfo.goodsInfoMap.get(411L).price) + context.getString(R.string.Yuan_year));
      }
      else {
        servicePriceView.setText(priceFormat.format(orderInfo.goodsInfoMap.get(412L).price) + context.getString(R.string.Yuan_year));
      }
    }

    // If the goods entry is missing, the input is disabled, the status view is shown and the price
    // reads 0.00. If it is present but inventory is 0, the real price is shown and the input is
    // still disabled. Bluetooth and NFC reader below follow the same pattern.
    GoodsInfo tagGoodsInfo = orderInfo.goodsInfoMap.get(orderInfo.tag_goods_id);
    if (tagGoodsInfo == null) {
      tagCountInput.setEnabled(false);
      tagStatusView.setVisibility(View.VISIBLE);
      tagPriceView.setText(priceFormat.format(0) + context.getString(R.string.Yuan_ge));
    }
    else {
      tagPriceView.setText(priceFormat.format(tagGoodsInfo.price) + context.getString(R.string.Yuan_ge));
      if (tagGoodsInfo.inventory != 0) {
        tagCountInput.setEnabled(true);
        tagStatusView.setVisibility(View.GONE);
      }
      else {
        tagCountInput.setEnabled(false);
        tagStatusView.setVisibility(View.VISIBLE);
      }
    }

    GoodsInfo bluetoothGoodsInfo = orderInfo.goodsInfoMap.get(orderInfo.bluetooth_goods_id);
    if (bluetoothGoodsInfo == null) {
      bluetoothCountInput.setEnabled(false);
      bluetoothStatusView.setVisibility(View.VISIBLE);
      bluetoothPriceView.setText(priceFormat.format(0) + context.getString(R.string.Yuan_ge));
    }
    else {
      bluetoothPriceView.setText(priceFormat.format(bluetoothGoodsInfo.price) + context.getString(R.string.Yuan_ge));
      if (bluetoothGoodsInfo.inventory != 0) {
        bluetoothCountInput.setEnabled(true);
        bluetoothStatusView.setVisibility(View.GONE);
      }
      else {
        bluetoothCountInput.setEnabled(false);
        bluetoothStatusView.setVisibility(View.VISIBLE);
      }
    }

    GoodsInfo nfcReaderGoodsInfo = orderInfo.goodsInfoMap.get(orderInfo.nfc_reader_goods_id);
    if (nfcReaderGoodsInfo == null) {
      nfcReaderCountInput.setEnabled(false);
      nfcReaderStatusView.setVisibility(View.VISIBLE);
      nfcReaderPriceView.setText(priceFormat.format(0) + context.getString(R.string.Yuan_ge));
    }
    else {
      nfcReaderPriceView.setText(priceFormat.format(nfcReaderGoodsInfo.price) + context.getString(R.string.Yuan_ge));
      if (nfcReaderGoodsInfo.inventory != 0) {
        nfcReaderCountInput.setEnabled(true);
        nfcReaderStatusView.setVisibility(View.GONE);
      }
      else {
        nfcReaderCountInput.setEnabled(false);
        nfcReaderStatusView.setVisibility(View.VISIBLE);
      }
    }

    updateTotalPrice();
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  /**
   * Recalculating here, rather than in afterTextChanged, updates the total on every change; the
   * other two callbacks are left empty.
   */
  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    updateTotalPrice();
  }

  @Override public void afterTextChanged(Editable s) {

  }
}
