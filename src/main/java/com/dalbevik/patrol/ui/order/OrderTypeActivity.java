/*
 * Shows a menu of five purchase types and sends each tap to a different flow. Types 1 and 4 open
 * the upgrade and hardware-quantity screens, passing the received OrgServiceInfo as "info", under
 * request code 1. Types 2 and 3 show the same dialog offering to open the dialer. Type 5 opens the
 * custom-features screen without waiting for a result. A request-code-1 result that carries data
 * is passed back to this screen's caller, and this screen closes, so a finished purchase unwinds
 * both screens.
 */
package com.dalbevik.patrol.ui.order;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.model.entity.OrgServiceInfo;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

public class OrderTypeActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Read from the "info" extra in onCreate and passed unchanged to the screens opened for types
     * 1 and 4.
     */
    private OrgServiceInfo orgServiceInfo;

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> {
            finish();
        });
        ((TextView) findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.purchase_type));

        findCachedView(R.id.layout_type_1).setOnClickListener(this);
        findCachedView(R.id.layout_type_2).setOnClickListener(this);
        findCachedView(R.id.layout_type_3).setOnClickListener(this);
        findCachedView(R.id.layout_type_4).setOnClickListener(this);
        findCachedView(R.id.layout_type_5).setOnClickListener(this);
    }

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
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v))
            return;
        if (v.getId() == R.id.layout_type_1) {
            Intent intent = new Intent(context, OrderUpgradeActivity.class);
            intent.putExtra("info", orgServiceInfo);
            startActivityForResult(intent, 1);
        } else if (v.getId() == R.id.layout_type_2) {
            // Types 2 and 3 have identical handling: the dialer is opened only if an activity can
            // resolve the intent, and any failure is just printed.
            CustomDialog dialog = new CustomDialog(context);
            dialog.setMessage(context.getString(R.string.contact_manager_to_purchase));
            dialog.setPositiveButton(context.getString(R.string.contact_now), () -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
            dialog.show();
        } else if (v.getId() == R.id.layout_type_3) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setMessage(context.getString(R.string.contact_manager_to_purchase));
            dialog.setPositiveButton(context.getString(R.string.contact_now), () -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
            dialog.show();
        } else if (v.getId() == R.id.layout_type_4) {
            MobclickAgent.onEvent(context, "order_hardware");
            Intent intent = new Intent(context, OrderTagEditActivity.class);
            intent.putExtra("info", orgServiceInfo);
            startActivityForResult(intent, 1);
        } else if (v.getId() == R.id.layout_type_5) {
            // Started without a request code or the info extra, so nothing from this screen
            // reaches onActivityResult.
            Intent intent = new Intent(context, OrderCustomFeaturesActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_type);

        // Read before the click listeners are attached, so any handled tap sees the value.
        orgServiceInfo = (OrgServiceInfo) getIntent().getSerializableExtra("info");

        initViews();
    }

}
