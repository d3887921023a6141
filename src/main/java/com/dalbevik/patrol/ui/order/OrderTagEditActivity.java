/*
 * Lets the user enter purchase quantities for six hardware items, shows each item's unit price and
 * availability, and keeps a running total. The OrgServiceInfo arrives in the "info" intent extra,
 * and onCreate sets up each item's row from the matching entry in its goodsInfoMap. Every edit to
 * any quantity field runs updateTotalPrice, which writes the parsed counts back into the
 * OrgServiceInfo and sets the total text. The commit button reads those stored counts, so it only
 * sees what the last recalculation wrote. Once at least one count is non-zero, it offers to open
 * the phone dialer.
 */
package com.dalbevik.patrol.ui.order;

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
import com.dalbevik.libs.utils.HexUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.GoodsInfo;
import com.dalbevik.patrol.model.entity.OrgServiceInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

/**
 * Listens for its own commit click and for text changes on all six quantity fields, so one
 * onTextChanged handles every input.
 */
public class OrderTagEditActivity extends SwipeBackActivity implements View.OnClickListener, TextWatcher {
    /**
     * Uses grouping separators and exactly two decimals; for example 1234.5 formats as "1,234.50"
     * and 0 as "0.00".
     */
    private DecimalFormat priceFormat = new DecimalFormat("#,##0.00");

    /**
     * Holds the data passed in by the caller; its per-item *_count fields are overwritten by
     * updateTotalPrice and then read by onClick.
     */
    private OrgServiceInfo orgServiceInfo;
    /**
     * Each product below has three views: a quantity input, a unit-price label, and a status label
     * that is visible only while the item cannot be ordered.
     */
    private TextView totalPriceView;

    private EditText tagCountInput;
    private TextView tagPriceView;
    private TextView tagStatusView;

    private EditText bluetoothCountInput;
    private TextView bluetoothPriceView;
    private TextView bluetoothStatusView;

    private EditText nfcReaderCountInput;
    private TextView nfcReaderPriceView;
    private TextView nfcReaderStatusView;

    private EditText vibrationAlarmCountInput;
    private TextView vibrationAlarmPriceView;
    private TextView vibrationAlarmStatusView;

    private EditText positionTrackingAlarmCountInput;
    private TextView positionTrackingAlarmPriceView;
    private TextView positionTrackingAlarmStatusView;

    private EditText smokeAlarmCountInput;
    private TextView smokeAlarmPriceView;
    private TextView smokeAlarmStatusView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null)
            return;
        // Pass the purchase result back to the caller
        if (requestCode == 1) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v))
            return;
        if (v.getId() == R.id.tv_commit) {
            // These counts are the ones updateTotalPrice last stored, so empty, disabled or
            // unavailable items count as zero here and an all-zero order is refused with a hint
            // toast.
            if (orgServiceInfo.tag_count == 0
                && orgServiceInfo.bluetooth_count == 0
                && orgServiceInfo.nfc_reader_count == 0
                && orgServiceInfo.vibration_alarm_count == 0
                && orgServiceInfo.position_tracking_alarm_count == 0
                && orgServiceInfo.smoke_alarm_count == 0) {
                ToastUtils.showToast(context.getString(R.string.hint_buy_hardware_count));
                return;
            }
            MobclickAgent.onEvent(context, "order_buy_new");
            // The purchase itself is not submitted from here; the dialog only offers to open the
            // dialer.
            CustomDialog dialog = new CustomDialog(context);
            dialog.setMessage(context.getString(R.string.contact_manager_to_purchase));
            dialog.setPositiveButton(context.getString(R.string.contact_now), () -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                    // The dial intent is launched only when some activity can resolve it, and any
                    // exception is just printed, so a device without a dialer does nothing.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews has to run before the row setup below, because that code uses the view fields
        // initViews assigns.
        setContentView(R.layout.activity_order_tag_edit);

        initViews();

        // The counts are recalculated at the end of onCreate, so orgServiceInfo must be set before
        // updateTotalPrice runs.
        orgServiceInfo = (OrgServiceInfo) getIntent().getSerializableExtra("info");
        orgServiceInfo.day_count = 0;
        orgServiceInfo.freight_count = 1;

        // Each item's row follows the same rule. With no goods entry, the input is disabled, the
        // status is shown and the price reads zero. With an entry, the real price is shown and the
        // input is enabled only while inventory is non-zero. For example, price 12.5 with
        // inventory 3 shows "12.50" plus the R.string.Yuan_ge text, with input enabled and status
        // hidden.
        GoodsInfo goodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.tag_goods_id);
        if (goodsInfo == null) {
            tagCountInput.setEnabled(false);
            tagStatusView.setVisibility(View.VISIBLE);
            tagPriceView.setText(priceFormat.format(0) + context.getString(R.string.Yuan_ge));
        } else {
            tagPriceView.setText(priceFormat.format(goodsInfo.price) + context.getString(R.string.Yuan_ge));
            if (goodsInfo.inventory != 0) {
                tagCountInput.setEnabled(true);
                tagStatusView.setVisibility(View.GONE);
            } else {
                tagCountInput.setEnabled(false);
                tagStatusView.setVisibility(View.VISIBLE);
            }
        }

        goodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.bluetooth_goods_id);
        if (goodsInfo == null) {
            bluetoothCountInput.setEnabled(false);
            bluetoothStatusView.setVisibility(View.VISIBLE);
            bluetoothPriceView.setText(priceFormat.format(0) + context.getString(R.string.Yuan_ge));
        } else {
            bluetoothPriceView.setText(priceFormat.format(goodsInfo.price) + context.getString(R.string.Yuan_ge));
            if (goodsInfo.inventory != 0) {
                bluetoothCountInput.setEnabled(true);
                bluetoothStatusView.setVisibility(View.GONE);
            } else {
                bluetoothCountInput.setEnabled(false);
                bluetoothStatusView.setVisibility(View.VISIBLE);
            }
        }

        goodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.nfc_reader_goods_id);
        if (goodsInfo == null) {
            nfcReaderCountInput.setEnabled(false);
            nfcReaderStatusView.setVisibility(View.VISIBLE);
            nfcReaderPriceView.setText(priceFormat.format(0) + context.getString(R.string.Yuan_ge));
        } else {
            nfcReaderPriceView.setText(priceFormat.format(goodsInfo.price) + context.getString(R.string.Yuan_ge));
            if (goodsInfo.inventory != 0) {
                nfcReaderCountInput.setEnabled(true);
                nfcReaderStatusView.setVisibility(View.GONE);
            } else {
                nfcReaderCountInput.setEnabled(false);
                nfcReaderStatusView.setVisibility(View.VISIBLE);
            }
        }

        goodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.vibration_alarm_goods_id);
        if (goodsInfo == null) {
            vibrationAlarmCountInput.setEnabled(false);
            vibrationAlarmStatusView.setVisibility(View.VISIBLE);
            vibrationAlarmPriceView.setText(priceFormat.format(0) + context.getString(R.string.Yuan_ge));
        } else {
            vibrationAlarmPriceView.setText(priceFormat.format(goodsInfo.price) + context.getString(R.string.Yuan_ge));
            if (goodsInfo.inventory != 0) {
                vibrationAlarmCountInput.setEnabled(true);
                vibrationAlarmStatusView.setVisibility(View.GONE);
            } else {
                vibrationAlarmCountInput.setEnabled(false);
                vibrationAlarmStatusView.setVisibility(View.VISIBLE);
            }
        }

        goodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.position_tracking_alarm_goods_id);
        if (goodsInfo == null) {
            positionTrackingAlarmCountInput.setEnabled(false);
            positionTrackingAlarmStatusView.setVisibility(View.VISIBLE);
            positionTrackingAlarmPriceView.setText(priceFormat.format(0) + context.getString(R.string.Yuan_ge));
        } else {
            positionTrackingAlarmPriceView.setText(priceFormat.format(goodsInfo.price) + context.getString(R.string.Yuan_ge));
            if (goodsInfo.inventory != 0) {
                positionTrackingAlarmCountInput.setEnabled(true);
                positionTrackingAlarmStatusView.setVisibility(View.GONE);
            } else {
                positionTrackingAlarmCountInput.setEnabled(false);
                positionTrackingAlarmStatusView.setVisibility(View.VISIBLE);
            }
        }

        goodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.smoke_alarm_goods_id);
        if (goodsInfo == null) {
            smokeAlarmCountInput.setEnabled(false);
            smokeAlarmStatusView.setVisibility(View.VISIBLE);
            smokeAlarmPriceView.setText(priceFormat.format(0) + context.getString(R.string.Yuan_ge));
        } else {
            smokeAlarmPriceView.setText(priceFormat.format(goodsInfo.price) + context.getString(R.string.Yuan_ge));
            if (goodsInfo.inventory != 0) {
                smokeAlarmCountInput.setEnabled(true);
                smokeAlarmStatusView.setVisibility(View.GONE);
            } else {
                smokeAlarmCountInput.setEnabled(false);
                smokeAlarmStatusView.setVisibility(View.VISIBLE);
            }
        }

        // Fills in the total and the stored counts before any typing, so a commit with untouched
        // fields sees all zeros.
        updateTotalPrice();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateTotalPrice();
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> {
            onBackPressed();
        });
        ((TextView) findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.buy_hardware));

        RefreshView swipeRefreshLayout = (RefreshView) findCachedView(R.id.refreshView);
        // Each refresh asks PatrolApiClient for the org service data and hands the stream to an
        // OrderTagEditSubscriber, given this activity and the refresh view.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            PatrolApiClient.getInstance().getOrgService()
                    .compose(bindLifecycleDefault())
                    .subscribe(new OrderTagEditSubscriber(this, swipeRefreshLayout));
        });
        // onRefresh is invoked directly once the listener is set, not left waiting for a user
        // swipe.
        swipeRefreshLayout.onRefresh();

        tagCountInput = (EditText) findCachedView(R.id.et_tag_count);
        // This activity is registered as the watcher on every quantity field, which is what links
        // typing to updateTotalPrice.
        tagCountInput.addTextChangedListener(this);
        tagStatusView = (TextView) findCachedView(R.id.tv_tag_status);
        tagPriceView = (TextView) findCachedView(R.id.tv_tag_price);
        bluetoothCountInput = (EditText) findCachedView(R.id.et_bluetooth_count);
        bluetoothCountInput.addTextChangedListener(this);
        bluetoothStatusView = (TextView) findCachedView(R.id.tv_bluetooth_status);
        bluetoothPriceView = (TextView) findCachedView(R.id.tv_bluetooth_price);
        nfcReaderCountInput = (EditText) findCachedView(R.id.et_nfc_reader_count);
        nfcReaderCountInput.addTextChangedListener(this);
        nfcReaderStatusView = (TextView) findCachedView(R.id.tv_nfc_reader_status);
        nfcReaderPriceView = (TextView) findCachedView(R.id.tv_nfc_reader_price);
        vibrationAlarmCountInput = (EditText) findCachedView(R.id.et_vibration_alarm_count);
        vibrationAlarmCountInput.addTextChangedListener(this);
        vibrationAlarmStatusView = (TextView) findCachedView(R.id.tv_vibration_alarm_status);
        vibrationAlarmPriceView = (TextView) findCachedView(R.id.tv_vibration_alarm_price);
        positionTrackingAlarmCountInput = (EditText) findCachedView(R.id.et_position_tracking_alarm_count);
        positionTrackingAlarmCountInput.addTextChangedListener(this);
        positionTrackingAlarmStatusView = (TextView) findCachedView(R.id.tv_position_tracking_alarm_status);
        positionTrackingAlarmPriceView = (TextView) findCachedView(R.id.tv_position_tracking_alarm_price);
        smokeAlarmCountInput = (EditText) findCachedView(R.id.et_smoke_alarm_count);
        smokeAlarmCountInput.addTextChangedListener(this);
        smokeAlarmStatusView = (TextView) findCachedView(R.id.tv_smoke_alarm_status);
        smokeAlarmPriceView = (TextView) findCachedView(R.id.tv_smoke_alarm_price);

        totalPriceView = (TextView) findCachedView(R.id.tv_total_price);

        // Only the commit button goes through onClick; the back arrow uses its own lambda set
        // above.
        findCachedView(R.id.tv_commit).setOnClickListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    private void updateTotalPrice() {
        // Sums price times count over the six items, storing each count in orgServiceInfo along
        // the way.
        double totalPrice = 0;

        // Each count is reset to zero first, so an item that is missing, out of stock or left
        // empty adds nothing and leaves no stale count from an earlier edit.
        orgServiceInfo.tag_count = 0;
        GoodsInfo goodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.tag_goods_id);
        if (goodsInfo != null && goodsInfo.inventory != 0) {
            if (tagCountInput.length() > 0) {
                String countString = tagCountInput.getText().toString().trim();
                // The trimmed text goes through HexUtils.toInt, and its result becomes both the
                // stored count and the multiplier for the price.
                orgServiceInfo.tag_count = HexUtils.toInt(countString);
                totalPrice += goodsInfo.price * orgServiceInfo.tag_count;
            }
        }

        // The five blocks below follow the same pattern as the tag block, each with its own goods
        // id, input and count field.
        orgServiceInfo.bluetooth_count = 0;
        goodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.bluetooth_goods_id);
        if (goodsInfo != null && goodsInfo.inventory != 0) {
            if (bluetoothCountInput.length() > 0) {
                String countString = bluetoothCountInput.getText().toString().trim();
                orgServiceInfo.bluetooth_count = HexUtils.toInt(countString);
                totalPrice += goodsInfo.price * orgServiceInfo.bluetooth_count;
            }
        }

        orgServiceInfo.nfc_reader_count = 0;
        goodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.nfc_reader_goods_id);
        if (goodsInfo != null && goodsInfo.inventory != 0) {
            if (nfcReaderCountInput.length() > 0) {
                String countString = nfcReaderCountInput.getText().toString().trim();
                orgServiceInfo.nfc_reader_count = HexUtils.toInt(countString);
                totalPrice += goodsInfo.price * orgServiceInfo.nfc_reader_count;
            }
        }

        orgServiceInfo.vibration_alarm_count = 0;
        goodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.vibration_alarm_goods_id);
        if (goodsInfo != null && goodsInfo.inventory != 0) {
            if (vibrationAlarmCountInput.length() > 0) {
                String countString = vibrationAlarmCountInput.getText().toString().trim();
                orgServiceInfo.vibration_alarm_count = HexUtils.toInt(countString);
                totalPrice += goodsInfo.price * orgServiceInfo.vibration_alarm_count;
            }
        }

        orgServiceInfo.position_tracking_alarm_count = 0;
        goodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.position_tracking_alarm_goods_id);
        if (goodsInfo != null && goodsInfo.inventory != 0) {
            if (positionTrackingAlarmCountInput.length() > 0) {
                String countString = positionTrackingAlarmCountInput.getText().toString().trim();
                orgServiceInfo.position_tracking_alarm_count = HexUtils.toInt(countString);
                totalPrice += goodsInfo.price * orgServiceInfo.position_tracking_alarm_count;
            }
        }

        orgServiceInfo.smoke_alarm_count = 0;
        goodsInfo = orgServiceInfo.goodsInfoMap.get(orgServiceInfo.smoke_alarm_goods_id);
        if (goodsInfo != null && goodsInfo.inventory != 0) {
            if (smokeAlarmCountInput.length() > 0) {
                String countString = smokeAlarmCountInput.getText().toString().trim();
                orgServiceInfo.smoke_alarm_count = HexUtils.toInt(countString);
                totalPrice += goodsInfo.price * orgServiceInfo.smoke_alarm_count;
            }
        }

        // Example: tag price 12.5 with count 4 plus bluetooth price 100 with count 2 gives 250.0,
        // shown as "¥250.00".
        totalPriceView.setText("¥" + priceFormat.format(totalPrice));
    }

}
